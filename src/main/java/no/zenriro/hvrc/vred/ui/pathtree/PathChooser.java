/*
 * Shows a modal dialog holding a project file tree and returns the path the user picks, or null
 * when the user cancels. choosePath builds the chooser and calls show. show blocks in setVisible
 * until OK, Cancel or a double-click on a file hides the dialog, then reads the chosen option from
 * the pane.
 */
package no.zenriro.hvrc.vred.ui.pathtree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

public final class PathChooser
{
	private RelativePath selection;
	private PathTree tree;
	private final JOptionPane pane;
	private final JDialog dialog;

	private PathChooser(Editor editor, RelativePath informSelection)
	{
		this.selection = informSelection;
		// The tree gets no inspector. A double-click on a directory is ignored, while a
		// double-click on a file acts like pressing OK.
		tree = new PathTree(editor, null)
		{
			@Override
			public void handleDoubleClick(MouseEvent e) 
			{
				RelativePath file = getSelectedFile();
				File f = project.toFile(file);
				if (f != null && !f.isDirectory())
				{
					PathChooser.this.pane.setValue(JOptionPane.OK_OPTION);
					PathChooser.this.dialog.setVisible(false);
				}
			}
		};
		tree.setProject(editor.getWorld().getProject());
		if (selection != null)
			tree.select(selection);
		JScrollPane treeScrollPane = new JScrollPane(tree);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(treeScrollPane, BorderLayout.CENTER);
		panel.setMinimumSize(new Dimension(300, 250));
		panel.setPreferredSize(new Dimension(300, 250));
		pane = new JOptionPane(panel,
			JOptionPane.QUESTION_MESSAGE,
			JOptionPane.OK_CANCEL_OPTION);
		dialog = pane.createDialog(editor.getFrame(),
			VREditorI18N.get("Choose_File"));
		if (selection != null)
			tree.scrollPathToVisible(tree.getTreePath(selection));
	}

	private RelativePath show()
	{
		//  Show
		dialog.setVisible(true);
		dialog.dispose();
		Integer dialogResult = (Integer) pane.getValue();
		// A closed window leaves the pane's value null, which is treated like Cancel.
		if (dialogResult != null && 
			dialogResult.intValue() == JOptionPane.OK_OPTION)
		{
			FileType fileType =
				selection == null ? FileType.UNKNOWN : selection.getFileType();
			return new RelativePath(tree.getSelectedFile().getRelativePath(), fileType);
		}
		else
		{
			return null;
		}
	}

	public static RelativePath choosePath(Editor editor, RelativePath informSelection)
	{
		return new PathChooser(editor, informSelection).show();
	}
}
