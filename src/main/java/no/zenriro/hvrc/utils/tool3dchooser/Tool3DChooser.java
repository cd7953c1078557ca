package no.zenriro.hvrc.utils.tool3dchooser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

/**
 * A JToolBar that holds a combo box for selecting things to view, and
 * two buttons for stepping forward or back by a step.
 *
 */
public class Tool3DChooser extends JToolBar implements ActionListener {
	/** Image id for back/previous button */
	private static final String PREVIOUS_BUTTON = "no/zenriro/hvrc/utils/tool3dchooser/images/ButtonBack.gif";

	/** Image id for forward/next button */
	private static final String NEXT_BUTTON = "no/zenriro/hvrc/utils/tool3dchooser/images/ButtonForward.gif";

	/** JComboBox handle */
	JComboBox objectsComboBox;

	/** back button */
	JButton previousButton;

	/** forward button */
	JButton nextButton;

	/**
	 * Constructor makes a toolbar that contains a button to go to the previous
	 * item in the drop-down list, a combo-box with the list, and a button to go
	 * to the next item in the list.
	 */
	public Tool3DChooser() {
		super();

		// Items are aligned left with a 2-pixel horizontal gap and no vertical gap.
		setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
		setFloatable(false);

		// make previous button
		previousButton = new JButton();
		Icon icon5 = new ImageIcon(ClassLoader.getSystemResource(PREVIOUS_BUTTON));
		previousButton.setIcon(icon5);
		// With no margin or border, each button takes only the size of its icon.
		previousButton.setMargin( new Insets(0, 0, 0, 0) );
		previousButton.setBorderPainted(false);
		// A missing "Previous" key in the bundle makes getString throw MissingResourceException.
		previousButton.setToolTipText(ResourceBundle.getBundle(
				"no/zenriro/hvrc/utils/utils").getString("Previous"));
		// Both buttons report to this toolbar, and actionPerformed tells them apart by the event
		// source.
		previousButton.addActionListener(this);
		add(previousButton);

		// make combo box
		objectsComboBox = new JComboBox();
		// FlowLayout uses preferred sizes, so this sets the width at which the combo box is shown.
		objectsComboBox.setPreferredSize(new Dimension(155, 30));
		// A heavyweight popup can draw over heavyweight components, such as a 3D canvas, that
		// would hide a lightweight one.
		objectsComboBox.setLightWeightPopupEnabled(false);
		add(objectsComboBox);

		// make next button
		nextButton = new JButton();
		Icon icon6 = new ImageIcon(ClassLoader.getSystemResource(NEXT_BUTTON));
		nextButton.setIcon(icon6);
		nextButton.setMargin( new Insets(0, 0, 0, 0) );
		nextButton.setBorderPainted(false);
		nextButton.setToolTipText(ResourceBundle.getBundle(
				"no/zenriro/hvrc/utils/utils").getString("Next"));
		nextButton.addActionListener(this);
		add(nextButton);
	}

	/**
	 * Steps through the list with the back (previous) and forward (next)
	 * buttons, wrapping around at either end.
	 */
	public void actionPerformed(ActionEvent e) {
		// nothing to step through when the list is empty
		int maxIndex;
		// The item count is also the exclusive upper bound used for wrapping. When nothing is
		// selected (index -1), next selects item 0.
		if ((maxIndex = objectsComboBox.getItemCount()) < 1)
			return;

		// handle 'back'/'previous' button
		if (e.getSource() == previousButton) {
			// if already at lowest, select highest (last); otherwise step back
			if (objectsComboBox.getSelectedIndex() <= 0)
				objectsComboBox.setSelectedIndex(maxIndex - 1);
			else
				objectsComboBox.setSelectedIndex(objectsComboBox.getSelectedIndex() - 1);
		}

		// handle next button
		if (e.getSource() == nextButton) {
			// if already at highest, select lowest (first); otherwise step forward
			if (objectsComboBox.getSelectedIndex() == (maxIndex - 1))
				objectsComboBox.setSelectedIndex(0);
			else
				objectsComboBox.setSelectedIndex(objectsComboBox.getSelectedIndex() + 1);
		}
	}

	/**
	 * Gives access to the internal combo box.
	 */
	public JComboBox getObjectsComboBox() {
		return objectsComboBox;
	}

	/**
	 * Only the three controls are switched. The toolbar's own enabled flag is never changed.
	 */
	public void setEnabled(boolean val) {
		objectsComboBox.setEnabled(val);
		previousButton.setEnabled(val);
		nextButton.setEnabled(val);
	}
}
