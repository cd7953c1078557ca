/*
 * Shows a snapshot image in a dialog and lets the user save it as JPEG, print it or dismiss it.
 * Each constructor wraps the image in an ImageIcon and calls initComponents. If the icon is
 * unusable, initComponents shows an error and disposes the dialog; otherwise it lays out the image
 * and a row of buttons, and the constructor then makes the dialog visible. Saving keeps static
 * state that every viewer shares. The Dismiss button, the ESC key and closing the window all flush
 * the image and dispose the dialog.
 */
package no.zenriro.hvrc.create.util.viewer.snapshot.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.util.PrintUtilities;

/**
 *  Bare bones dialog for showing a snapshot image and allowing the user to save it to a file.
 */

public class SnapshotViewer extends JDialog {

	/**
	 * Shared by all viewers and increased only after a successful save; 0 suggests the plain
	 * untitled name, and a value n suggests the untitled name followed by n and ".jpg".
	 */
	private static int imageNumber = 0;
	/**
	 * Parent directory of the last approved save; while null, the chooser opens in its default
	 * directory.
	 */
	private static File lastDirectory = null;

	private JPanel jPanel1 = new JPanel();
	private JLabel jLabel = new JLabel();
	private ImageIcon ic = null;


	/**
	 * Modal with no owner, so setVisible(true) blocks this constructor until the dialog is closed.
	 */
	public SnapshotViewer(BufferedImage image) {
		super((JFrame) null, ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Snapshot"), true);
		ic = new ImageIcon(image);
		if (this.initComponents())
			this.setVisible(true);
	}


	/**
	 * The modal flag decides whether the call to setVisible(true) blocks this constructor.
	 */
	public SnapshotViewer(JFrame frame, BufferedImage bufferedImage, boolean modal) {
		super(frame, ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Snapshot"), modal);
		ic = new ImageIcon(bufferedImage);
		if (this.initComponents())
			this.setVisible(true);
	}


	/**
	 *  Component initialization.
	 *
	 */
	protected final boolean initComponents() {
		int buttonHeight = 65;
		// A null icon or one with a width or height of zero or less gets an error message and no
		// dialog; returning false tells the constructor not to show it.
		if (ic == null || (ic.getIconWidth() <= 0) || (ic.getIconHeight() <= 0)) {
			JOptionPane.showMessageDialog(this,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Failed_to_read_image"),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Error"),
					JOptionPane.ERROR_MESSAGE);
			this.setVisible(false);
			this.dispose();
			return false;
		}
		jPanel1.setLocation(new Point(0, 0));
		jPanel1.setVisible(true);
		// With zero gaps and a panel width of max(image width, 420), the image width plus the
		// 420-pixel button row never fits on one line, so the buttons always wrap below the image,
		// centered.
		jPanel1.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		jPanel1.add(jLabel);
		jLabel.setIcon(ic);
		jLabel.setVisible(true);
		this.setLocation(new Point(50, 50));
		// The content pane has no layout, so jPanel1 appears only through its explicit location
		// and size.
		this.getContentPane().setLayout(null);
		this.setResizable(false);
		int width = ic.getIconWidth();
		// A minimum width of 420 matches the button row's preferred width. For example, a 300x200
		// image gives a 420x265 dialog, with 65 pixels added below the image for the buttons.
		int minWidth = 420;
		if (width < minWidth) {
			width = minWidth;
		}
		jPanel1.setSize(new Dimension(width, ic.getIconHeight() + buttonHeight));
		this.setSize(new Dimension(width, ic.getIconHeight() + buttonHeight));
		this.getContentPane().add(jPanel1);
		JPanel buttonsPanel = new JPanel();
		JButton saveButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Save..."));
		JButton printButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Print..."));
		JButton dismissButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Dismiss"));
		buttonsPanel.setPreferredSize(new Dimension(420, 40));
		saveButton.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Save..."));
		printButton.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Print..."));
		dismissButton.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Dismiss"));
		dismissButton.requestFocus();
		buttonsPanel.add(saveButton);
		buttonsPanel.add(printButton);
		buttonsPanel.add(dismissButton);
		jPanel1.add(buttonsPanel);

		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveButtonActionPerformed(e);
			}
		});
		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printButtonActionPerformed(e);
			}
		});
		dismissButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDismiss();
			}
		});
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				thisWindowClosing(e);
			}
		});
		// Pressing Enter triggers Dismiss.
		this.getRootPane().setDefaultButton(dismissButton);
		return true;
	}


	private void doDismiss() {
		// Flushing releases the image's resources before the dialog is disposed.
		if (ic != null) {
			ic.getImage().flush();
		}
		this.setVisible(false);
		this.dispose();
	}


	private void saveButtonActionPerformed(ActionEvent e) {
		saveSnapshotToFile();
	}


	private void printButtonActionPerformed(ActionEvent e) {
		// The wait cursor is shown only for the duration of the print call on the label that holds
		// the image.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		PrintUtilities printme = new PrintUtilities(jLabel);
		printme.print();
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		this.repaint();
	}


	public void addNotify() {
		super.addNotify();
	}


	/**
	 *  Releases the image and closes the dialog when the window is closed.
	 *
	 * @param  e  The window event
	 */
	void thisWindowClosing(WindowEvent e) {
		// Does the same cleanup as doDismiss.
		if (ic != null) {
			ic.getImage().flush();
		}
		this.setVisible(false);
		this.dispose();
	}


	/**  Lets the user choose a file and saves the snapshot image to it as JPEG. */
	private void saveSnapshotToFile() {
		JFileChooser jFileChooser;
		if (lastDirectory == null) {
			jFileChooser = new JFileChooser();
		} else {
			jFileChooser = new JFileChooser(lastDirectory);
		}

		if (imageNumber == 0) {
			jFileChooser.setSelectedFile(new File(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledImage.jpg")));
		} else {
			jFileChooser.setSelectedFile(new File(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledImage") + String.valueOf(imageNumber) + ".jpg"));
		}
		int w = jFileChooser.showSaveDialog(this);
		if (w == JFileChooser.APPROVE_OPTION) {
			// Remembered so that the next chooser in any viewer opens in this directory.
			lastDirectory = jFileChooser.getSelectedFile().getAbsoluteFile().getParentFile();
			String dirPath = lastDirectory.getPath();
			String filename = jFileChooser.getSelectedFile().getName();
			// An empty name falls back to the suggested untitled name. Other names get ".jpg"
			// added unless they end in ".jpg" or ".jpeg", and the check is case-sensitive, so
			// "pic.JPG" becomes "pic.JPG.jpg".
			if (filename.isEmpty()) {
				if (imageNumber == 0) {
					filename = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledImage.jpg");
				} else {
					filename = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledImage") + String.valueOf(imageNumber) + ".jpg";
				}
			} else if (!filename.endsWith(".jpg") && !filename.endsWith(".jpeg")) {
				filename += ".jpg";
			}
			try {
				// The counter is increased only after the write succeeds, so a failed save leaves
				// the same suggested name for the next attempt.
				ImageUtil.saveImage(ic.getImage(), dirPath + File.separator + filename, "jpg");
				imageNumber++;
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this,
						ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("An_error_occured_while_attempting_to_save_the_image."),
						ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Save_Failed"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	 *  Overridden so we can allow ESC closes dialog
	 *
	 * @return    The root pane with the ESC binding
	 */
	protected JRootPane createRootPane() {
		// JDialog calls createRootPane while it is being constructed, so this ESC binding exists
		// before initComponents runs. WHEN_IN_FOCUSED_WINDOW makes ESC work whichever component
		// has focus.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						doDismiss();
					}
				},
				stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
}
