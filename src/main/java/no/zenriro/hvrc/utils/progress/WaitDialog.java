/*
 * Modal dialog that shows one bordered message label and nothing else, placed relative to its
 * owner frame or dialog. The two-argument constructors make it undecorated, and the three-argument
 * one lets the caller choose. Because it is modal, showing it blocks the calling thread until it
 * is hidden.
 */
package no.zenriro.hvrc.utils.progress;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;

public class WaitDialog extends JDialog {

	private JLabel messageLabel = null;

	private Component theOwner = null;

	public WaitDialog(Frame theOwner, String theMessage) {

		super(theOwner, true);

		this.theOwner = theOwner;

		this.initComponents(theMessage, true);
	}

	public WaitDialog(Dialog theOwner, String theMessage) {

		super(theOwner, true);

		this.theOwner = theOwner;

		this.initComponents(theMessage, true);
	}

	public WaitDialog(Frame theOwner, String theMessage, boolean theUndecoratedFlag) {

		super(theOwner, true);

		this.theOwner = theOwner;

		this.initComponents(theMessage, theUndecoratedFlag);
	}

	private void initComponents(String theMessage, boolean theUndecoratedFlag) {

		this.messageLabel = new JLabel(theMessage);

		this.messageLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));

		this.setUndecorated(theUndecoratedFlag);

		this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);

		this.getContentPane().add(this.messageLabel);

		// Packing before positioning lets setLocationRelativeTo centre the dialog using its final
		// size.
		this.pack();

		this.setLocationRelativeTo(this.theOwner);
	}
}
