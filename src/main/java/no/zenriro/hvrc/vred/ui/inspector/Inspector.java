/*
 * Shows one Inspectable at a time in a scroll pane that scrolls only vertically, with its header
 * as the column header and its content in the viewport. inspect destroys the previous inspectable
 * before switching and shows an empty placeholder for null. The helper methods build inspectables
 * for simulation components, project paths and plain files.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.RelativePath;

public class Inspector extends JPanel
{
	private final Application application;
	/**
	 * The placeholder means currentInspectable is never null, so destroy can always be called. It
	 * builds new empty widgets on each call.
	 */
	private Inspectable emptyInspectable = new Inspectable()
	{
		@Override
		public JComponent getHeader()
		{
			return new JLabel();
		}

		@Override
		public JComponent getContent()
		{
			return new JPanel();
		}

		@Override
		public void destroy()
		{}
	};
	private Inspectable currentInspectable = emptyInspectable;
	private JScrollPane scroll;

	public Inspector(Application application)
	{
		super();
		this.application = application;

		scroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBorder(BorderFactory.createEmptyBorder());

		setLayout(new BorderLayout());
		add(scroll, BorderLayout.CENTER);
	}

	public void inspectSimulationComponent(SimulationComponent component)
	{
		// When the application is not a PropertyEditorListener nothing happens and the current
		// view stays.
		if (application instanceof PropertyEditorListener)
		{
			Inspectable inspectable = new SimulationComponentInspect(
					(PropertyEditorListener) application, component);
			inspect(inspectable);
		}
	}

	public void inspectPath(RelativePath path)
	{
		Inspectable fileInspect = FileInspect.fromPath(path,
				application.getWorld().getProject(), application.getFrame());
		if (fileInspect != null)
		{
			inspect(fileInspect);
		}
	}

	public void inspectFile(File file)
	{
		try
		{
			// The absolute path serves as the name, so FileInspect picks the file type from it.
			Inspectable fileInspect = FileInspect.fromUrl(file.toURI().toURL(),
					file.getAbsolutePath(), application.getFrame());
			if (fileInspect != null)
			{
				inspect(fileInspect);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void inspect(Inspectable inspectable)
	{
		// Inspecting the same instance again skips destroy and rebuild, so an audio preview, for
		// example, keeps playing.
		if (currentInspectable == inspectable)
		{
			// no need to update
			return;
		}
		if (inspectable == null)
		{
			inspectable = emptyInspectable;
		}

		currentInspectable.destroy();
		currentInspectable = inspectable;
		if (currentInspectable != null)
		{
			scroll.setViewportView(inspectable.getContent());
			scroll.setColumnHeaderView(inspectable.getHeader());
		}
		else
		{
			scroll.setViewportView(null);
			scroll.setColumnHeaderView(null);
		}
	}

	public Inspectable getInspectable()
	{
		return currentInspectable;
	}

	// allows the inspector to be shrunk to almost nothing
	@Override
	public Dimension getMinimumSize()
	{
		return new Dimension(1, 1);
	}
}
