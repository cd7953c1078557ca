/*
 * Provides a text area for viewing or editing text loaded from a URL or a string, with a
 * right-click popup for undo, cut, copy and paste. initComponents must run first to build the
 * layout, popup and listeners. getText(URL) or getText(String) then fill the area. When isEditable
 * is set, they also unlock editing and record originalText as the baseline. hasUnsavedChanges
 * compares the area with that baseline, saved moves the baseline on success or reports failure,
 * and clearText and setReadOnly lock the area again. The undo item only calls the listeners added
 * through addResetActionListener.
 */
package no.zenriro.hvrc.create.core.panel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.gui.LinedTextArea;
import no.zenriro.hvrc.utils.util.PrintUtilities;
import no.zenriro.hvrc.utils.util.TextUtils;

public class TextInputPanel extends JPanel {

	/**
	 * Parent window for the error dialogs shown by saved.
	 */
	private JFrame owner;

	private JScrollPane textScrollPane = new javax.swing.JScrollPane();

	private LinedTextArea textText = new LinedTextArea();

	private JPopupMenu popup = new JPopupMenu();
	/**
	 * props is static, so it is loaded when the class initialises, before these instance fields
	 * use it, even though it is declared at the bottom.
	 */
	private JMenuItem undoMenuItem = new JMenuItem(props.getString("Undo"));

	private JMenuItem cutMenuItem = new JMenuItem(props.getString("Cut"));
	private JMenuItem copyMenuItem = new JMenuItem(props.getString("Copy"));
	private JMenuItem pasteMenuItem = new JMenuItem(props.getString("Paste"));

	/**
	 * Decides whether loaded content may be edited; it does not itself change the text area's
	 * editable state.
	 */
	private boolean isEditable = true;
	/**
	 * The baseline for hasUnsavedChanges; null means nothing editable is loaded, and then no
	 * changes are reported.
	 */
	private String originalText = null;

	public void initComponents(JFrame ownerFrame) {
		owner = ownerFrame;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(textScrollPane);
		textScrollPane.setVisible(true);
		textScrollPane.setPreferredSize(new java.awt.Dimension(540, 90));
		textScrollPane.getViewport().add(textText);
		textText.setLineWrap(true);
		textText.setVisible(true);
		textText.setWrapStyleWord(true);
		textText.setDoubleBuffered(true);
		// The area starts read-only and becomes editable only when getText loads content into an
		// editable panel.
		textText.setEditable(false);

		popup.add(undoMenuItem);
		popup.add(new JPopupMenu.Separator());
		popup.add(cutMenuItem);
		popup.add(copyMenuItem);
		popup.add(pasteMenuItem);

		// All popup actions stay disabled until content is loaded.
		undoMenuItem.setEnabled(false);
		cutMenuItem.setEnabled(false);
		copyMenuItem.setEnabled(false);
		pasteMenuItem.setEnabled(false);

		// Both press and release are checked because the popup trigger comes on press on some
		// platforms and on release on others.
		textText.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent event) {
				maybeShowPopup(event);
			}

			@Override
			public void mousePressed(MouseEvent event) {
				maybeShowPopup(event);
			}

			private void maybeShowPopup(MouseEvent event) {
				if (event.isPopupTrigger()) {
					popup.show(event.getComponent(), event.getX(), event.getY());
				}
			}
		});

		cutMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				cut();
			}
		});
		copyMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				copy();
			}
		});
		pasteMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				paste();
			}
		});

		// Read-only panels skip the large-font preference below, so isEditable must be set before
		// this method runs.
		if (!isEditable)
			return;

		String propertyAsString = UserPreferences.getPrefs().getProperty(
				"create.guideline.useLargeTextAreaFont");
		// Boolean.valueOf is true only for "true" in any letter case. The size is truncated: 12
		// becomes 18, and 13 becomes 19 (19.5 cut down).
		if (null != propertyAsString && Boolean.valueOf(propertyAsString)) {
			Font font = textText.getFont();
			Font biggerFont = font.deriveFont(Font.PLAIN,
					(int) (font.getSize() * 1.5));
			textText.setFont(biggerFont);
		}
		JPanel panel2 = new JPanel();
		panel2.setMaximumSize(new Dimension(5, 10000));

	};

	/**
	 * The panel does not restore originalText itself; undo happens only through listeners added
	 * here.
	 */
	public void addResetActionListener(ActionListener l) {
		undoMenuItem.addActionListener(l);
	}

	/**
	 * clearText runs first and locks the area. On an IOException, an editable panel gets "" so the
	 * user can write fresh text, while a read-only panel gets null, which leaves the area empty
	 * with copy disabled.
	 */
	public void getText(URL url) {
		clearText();
		String msg = null;
		try {
			msg = TextUtils.getTextContentFromURL(url.openConnection(), TextUtils.getDefaultCharset());
		} catch (IOException e) {
			msg = (isEditable) ? "" : null;
		}
		getText(msg);
	}

	public void getText(String msg) {
		// Only whitespace-only text is trimmed, so "  \n" becomes ""; other text keeps its
		// surrounding whitespace.
		if (msg != null && msg.trim().compareTo("") == 0)
			msg = msg.trim();

		if (msg != null) {
			textText.setText(msg);

			if (isEditable) {
				originalText = msg;

				undoMenuItem.setEnabled(true);
				cutMenuItem.setEnabled(true);
				pasteMenuItem.setEnabled(true);
				textText.setEditable(true);
			}
			copyMenuItem.setEnabled(true);
		}
		// Moves the caret to the start so the view shows the top of the text.
		textText.setCaretPosition(0);
	}

	/**
	 * Code 1 means success, and the current text becomes the new baseline. Code 2 reports a failed
	 * database update; any other code reports that the server database was not found.
	 */
	public void saved(int resultCode) {

		switch (resultCode) {
		case 1:
			originalText = textText.getText();
			break;
		case 2:
			JOptionPane.showMessageDialog(owner,
					props.getString("Failed_to_upload") + " "
							+ props.getString("(database_update_failed_on_server)"),
							props.getString("Error"),
							JOptionPane.ERROR_MESSAGE);
			break;
		default:
			JOptionPane.showMessageDialog(
					owner,
					props.getString("Failed_to_upload") +" "
							+ props.getString("(failed_to_locate_server_database)"),
							props.getString("Error"),
							JOptionPane.ERROR_MESSAGE);
		}
	}

	public void clearText() {
		textText.setText("");
		originalText = null;

		// setReadOnly enables copy, so copy is disabled again here because the area is now empty.
		setReadOnly();
		copyMenuItem.setEnabled(false);
	}

	/**
	 * Comparing with "" ignoring case is the same as an exact empty check.
	 */
	public boolean isEmpty() {
		if (textText.getText() == null)
			return true;

		return textText.getText().equalsIgnoreCase("");
	}

	public void setReadOnly() {
		// This is like clearText() but does not clear the text field
		textText.setEditable(false);
		cutMenuItem.setEnabled(false);
		undoMenuItem.setEnabled(false);
		cutMenuItem.setEnabled(false);
		// Copy stays enabled so read-only text can still be copied.
		copyMenuItem.setEnabled(true);
		pasteMenuItem.setEnabled(false);
	}

	public String getSelectedText() {
		return textText.getSelectedText();
	}

	public String getText() {
		return textText.getText();
	};

	public void cut() {
		textText.cut();
	};

	public void copy() {
		textText.copy();
	};

	public void paste() {
		textText.paste();
	};

	/**
	 * Returns false whenever the baseline is null, whatever the area holds.
	 */
	public boolean hasUnsavedChanges() {
		if ((originalText != null) && (!originalText.equals(textText.getText())))
			return true;
		else
			return false;
	}

	/**
	 * Only stores the flag; it takes effect at the next initComponents or getText call.
	 */
	public void setEditable(boolean value) { isEditable = value; }

	public boolean isEditable() { return isEditable; }

	
    
	/**
	 * The area is made read-only while printing.
	 */
	public void printOut() {
		boolean originalEditable = textText.isEditable();
		textText.setEditable(false);
		new PrintUtilities(textText).print();
		// Afterwards editability is restored to the state the area had before printing.
		textText.setEditable(originalEditable);
	}

	/**
	 * Empty text prints nothing. showPrintDialog chooses print, which shows the dialog, over
	 * printComponent, which does not.
	 */
	public void printOut(PrintUtilities printer, boolean showPrintDialog) {
		if (textText.getText().equalsIgnoreCase(""))
			return; // nothing to print

		boolean originalEditable = textText.isEditable();
		textText.setEditable(false);

		printer.setPrintableComponent(textText);
		if (showPrintDialog)
			printer.print();
		else
			printer.printComponent();

		textText.setEditable(originalEditable);
	}

	/**
	 * Supplies the menu labels and error messages used throughout this panel.
	 */
	private static ResourceBundle props = ResourceBundle
			.getBundle("no/zenriro/hvrc/create/core/core");


}
