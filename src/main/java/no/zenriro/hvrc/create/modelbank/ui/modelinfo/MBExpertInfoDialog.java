/*
 * A non-modal, non-resizable dialog stacks a header row (model icon beside a ModelInfoPanel) above
 * a ResourceInfoPanel and, only when CREATEVersion.DEBUG is set, a ModelQualityPanel. Callers fill
 * the panels through the getters and set the icon either from a URL string, which is loaded while
 * the caller waits, or from an Image already in memory. Closing by the window's close button or by
 * Escape hides the dialog instead of disposing it and sends a WINDOW_CLOSED event to each
 * registered listener. clear() resets every panel and hides the lower ones, then repacks.
 */
package no.zenriro.hvrc.create.modelbank.ui.modelinfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;

public class MBExpertInfoDialog extends JDialog {

	ModelInfoPanel modelInfoPanel;
	ResourceInfoPanel resourceInfoPanel;
	ModelQualityPanel modelQualityPanel;
	JToolBar buttonToolBar;
	JPanel buttonAndIconPanel;
	JPanel upperPanel;

	ImageIcon icon;
	JLabel iconLabel;
	/**
	 * Raw Vector holding MBExpertInfoDialogListener objects, created in initComponents; the Escape
	 * action reads it only when fired, after construction has finished.
	 */
	Vector listeners;

	/**
	 * The cast picks the Frame constructor for a dialog with no owner; false makes it non-modal.
	 */
	public MBExpertInfoDialog() {
		super((Frame) null, false);
		initComponents();
	}

	/**
	 * JDialog calls this while it is being constructed, before initComponents runs, so the Escape
	 * action must not touch fields until it fires. It hides the dialog itself, because
	 * HIDE_ON_CLOSE covers only the window's close button, and then reports WINDOW_CLOSED just as
	 * the window listener does.
	 */
	@Override
	protected JRootPane createRootPane() {

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		rootPane.putClientProperty("Window.style", "small");
		rootPane.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				setVisible(false);
				notifyListeners(new MBExpertInfoDialogEvent(MBExpertInfoDialog.this,
						MBExpertInfoDialogEvent.WINDOW_CLOSED));
			}
		}, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return (rootPane);
	}

	/**
	 * setLocationRelativeTo runs after initComponents so that pack() has already given the dialog
	 * its size before it is centered on the owner.
	 */
	public MBExpertInfoDialog(Frame window) {
		super(window, false);
		initComponents();
		setLocationRelativeTo(window);
	}

	public ModelInfoPanel getModelInfoPanel() {
		return modelInfoPanel;
	}

	public ResourceInfoPanel getResourceInfoPanel() {
		return resourceInfoPanel;
	}

	public ModelQualityPanel getModelQualityPanel() {
		return modelQualityPanel;
	}

	/**
	 * A null string clears the icon but leaves the old tooltip. Otherwise the calling thread spins
	 * with Thread.yield until the load status leaves loading: COMPLETE keeps the icon, while
	 * ABORTED or ERRORED sets it to null so the label shows none. If createURL returns null,
	 * neither icon nor tooltip changes.
	 */
	public void updateModelIcon(String toolTipText, String iconURLString) {
		if (iconURLString == null) {
			icon = null;
			iconLabel.setIcon(icon);
			System.err
					.println("MBExpertInfoDialog: Null URL passed for icon");
			return;
		}
		try {
			int status;
			URL iconURL = URLUtils.createURL(iconURLString);
			if (iconURL != null) {
				icon = new ImageIcon(iconURL);
				while ((status = icon.getImageLoadStatus()) != MediaTracker.COMPLETE) {
					Thread.yield();
					if (status == MediaTracker.ABORTED
							|| status == MediaTracker.ERRORED) {
						icon = null;
						System.err
								.println("MBExpertInfoDialog: Error loading icon from "
										+ iconURL.toString());
						break;
					}
				}
				iconLabel.setIcon(icon);
				iconLabel.setToolTipText(toolTipText);
			}
		} catch (MalformedURLException mue) {
			System.err.println(mue.toString());
			icon = null;
			iconLabel.setIcon(icon);
			iconLabel.setToolTipText(null);
		}
	}

	/**
	 * No waiting here, unlike updateModelIcon, since the image is already in hand.
	 */
	public void setModelIconImage(Image iconImage, String toolTipText) {
		icon = new ImageIcon(iconImage);
		iconLabel.setIcon(icon);
		iconLabel.setToolTipText(toolTipText);
	}
	

	/**
	 * Returns the dialog to the state initComponents leaves it in: placeholder values, no icon,
	 * lower panels hidden. pack() then shrinks the window to the header row again.
	 */
	public void clear() {
		resourceInfoPanel.clearResourceInfo();
		resourceInfoPanel.updateComponents();
		modelInfoPanel.clear();
		modelQualityPanel.clear();
		iconLabel.setIcon(null);
		iconLabel.setToolTipText(null);
		
		resourceInfoPanel.setVisible(false);
		modelQualityPanel.setVisible(false);
		pack();
		repaint();
	}

	/**
	 * Adds a MBExpertInfoDialogListener to the window.
	 * 
	 * @param listener
	 *            MBExpertInfoDialogListener
	 */
	public void addListener(MBExpertInfoDialogListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a MBExpertInfoDialogListener from the window.
	 * 
	 * @param listener
	 *            MBExpertInfoDialogListener
	 */
	public void removeListener(MBExpertInfoDialogListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies all listeners of a MBExpertInfoDialogEvent.
	 * 
	 * @param event
	 *            MBExpertInfoDialogEvent
	 */
	private void notifyListeners(MBExpertInfoDialogEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			MBExpertInfoDialogListener listener = (MBExpertInfoDialogListener) listeners
					.get(i);
			listener.setMBExpertInfoDialogEvent(event);
		}
	}

	/**
	 * All three panels are built, but the quality panel joins the content pane only in debug
	 * builds, so showing it has no effect otherwise.
	 */
	private void initComponents() {

		setResizable(false);
		this.getContentPane().setLayout(
				new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));

		upperPanel = new JPanel();
		upperPanel.setLayout(new BorderLayout());

		// Create icon panel
		iconLabel = new JLabel();
		iconLabel.setBorder(new CompoundBorder(
				new EmptyBorder(15, 14, 14, 16),
				new LineBorder(Color.gray)));
		iconLabel.setPreferredSize(new Dimension(160, 160));

		// Create model info panel
		modelInfoPanel = new ModelInfoPanel();
		modelInfoPanel.setBorder(new EmptyBorder(15, 11, 14,
				11));
		modelInfoPanel.setPreferredSize(new Dimension(340, 160));

		// Create resource info panel
		resourceInfoPanel = new ResourceInfoPanel();
		resourceInfoPanel.setPreferredSize(new Dimension(500, 200));
		resourceInfoPanel.setMinimumSize(new Dimension(500, 200));

		// Create quality info panel
		modelQualityPanel = new ModelQualityPanel();
		modelQualityPanel.setPreferredSize(new Dimension(500, 100));
		modelQualityPanel.setMinimumSize(new Dimension(500, 100));

		upperPanel.add(iconLabel, BorderLayout.WEST);
		upperPanel.add(modelInfoPanel, BorderLayout.CENTER);

		this.getContentPane().add(upperPanel);
		this.getContentPane().add(resourceInfoPanel);
		if (CREATEVersion.DEBUG) {
			this.getContentPane().add(modelQualityPanel);
		}

		// HIDE_ON_CLOSE keeps the dialog and its panels for reuse; windowClosing still fires, so
		// listeners get WINDOW_CLOSED.
		this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		listeners = new Vector();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				notifyListeners(new MBExpertInfoDialogEvent(
						MBExpertInfoDialog.this,
						MBExpertInfoDialogEvent.WINDOW_CLOSED));
			}
		});
		// Hidden before pack(), so the first size covers only the header row; callers show these
		// panels when they have content.
		resourceInfoPanel.setVisible(false);
		modelQualityPanel.setVisible(false);
		pack();
	}
}
