/*
 * Integer spinner panel: a right-aligned four-column text field beside up and down arrow buttons,
 * with the current number kept in value. Each arrow click adds or subtracts the IntegerConstraints
 * increment, and keeps the result only if it lies within the constraint's minimum and maximum,
 * inclusive. setValue writes both the field and the stored number and does no range check.
 * Registered JSpinnerListener objects are only called when notifyJSpinnerListeners is invoked.
 */
package no.zenriro.hvrc.lodtool.gui;

import com.trapezium.chisel.IntegerConstraints;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.zenriro.hvrc.utils.JSpinner.JSpinnerListener;

public class LODToolSpinner extends JPanel {

  // GUI
  private JPanel buttonPanel;
  private JTextField valueJTF;
  private JButton upButton;
  private JButton downButton;
  // DATA
  private Vector listeners = new Vector();
  /**
   * The number getValue returns; text typed into an editable field is not read back into it by any
   * code here.
   */
  private int value;
  private LODToolSpinner thisJSpinner;
  private IntegerConstraints constraint;

  /**
   * Set once in the constructor; setValue puts the field back into this state after each write.
   */
  private boolean editable = false;

  public LODToolSpinner(IntegerConstraints c, int v) {
    this(c,v,false);
  }

  public LODToolSpinner(IntegerConstraints c, int v, boolean e) {
    ImageIcon upImage, downImage;
    // The initial value is stored as given, without a check against the constraint.
    value = v;
    constraint = c;
    editable = e;
    buttonPanel = new JPanel(new BorderLayout());

    // Both arrow icons are loaded as system class-path resources.
    upImage = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/utils/JSpinner/images/upArrow.gif"));
    downImage = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/utils/JSpinner/images/downArrow.gif"));
    upButton = new JButton(upImage);
    upButton.setMinimumSize(new Dimension(11, 11));
    upButton.setPreferredSize(new Dimension(12, 11));
    upButton.setMaximumSize(new Dimension(13, 13));
    upButton.addActionListener(new LTSActionListener());
    downButton = new JButton(downImage);
    downButton.setMinimumSize(new Dimension(11, 11));
    downButton.setPreferredSize(new Dimension(12, 10));
    downButton.setMaximumSize(new Dimension(13, 13));
    downButton.addActionListener(new LTSActionListener());

    valueJTF = new JTextField((new Integer(value)).toString(), 4);
    valueJTF.setEditable(editable);
    valueJTF.setHorizontalAlignment(JTextField.RIGHT);
    buttonPanel.add(upButton, BorderLayout.NORTH);
    buttonPanel.add(downButton, BorderLayout.SOUTH);
    thisJSpinner = this;
    add(valueJTF);
    add(buttonPanel);
    updateUI();
  }

  public JTextField getValueJTF() {
    return valueJTF;
  }

  public JButton getDownButton() {
    return downButton;
  }

  public JButton getUpButton() {
    return upButton;
  }

  public double getDifferenceValue() {
    return (double)constraint.getIncrement();
  }

  public int getValue() {
    return value;
  }

  /**
   * Turns editing on for the write, then restores the constructor's editable flag, so a read-only
   * field stays read-only.
   */
  public void setValue(int v) {
    valueJTF.setEditable(true);
    value = v;
    valueJTF.setText((new Integer(value)).toString());
    valueJTF.setEditable(editable);
  }

  /**
   * Calls jSpinnerCallback on every registered listener in the order they were added, passing the
   * given source and value unchanged.
   */
  public void notifyJSpinnerListeners(Object source, double value) {

    Enumeration e = listeners.elements();
    JSpinnerListener listener;
    while(e.hasMoreElements()) {
      listener = (JSpinnerListener)e.nextElement();
      listener.jSpinnerCallback(source, value);
    }
  }

  public void addJSpinnerListener(JSpinnerListener l) {
		// Null listeners are dropped; a listener added twice is called twice.
		if(l != null) {
			listeners.add(l);
		}
  }

	/**
	 * Toggles the two buttons and the text field only.
	 */
	public void setEnabled(boolean b) {
		upButton.setEnabled(b);
		downButton.setEnabled(b);
		valueJTF.setEnabled(b);
	}

  /**
   * One instance is attached to each arrow, and it tells them apart by comparing the event source.
   * Example with IntegerConstraints(1,100,1) and value 100: up gives 101, outside the range, so
   * the value stays 100; down gives 99, which is stored.
   */
  class LTSActionListener implements ActionListener {
    Object source;
    int newValue;
    public void actionPerformed(ActionEvent e) {
      newValue = getValue();
      source = e.getSource();
      if (source == getUpButton()) {
        newValue += constraint.getIncrement();
      }
      if (source == getDownButton()) {
        newValue -= constraint.getIncrement();
      }

      if (newValue >= constraint.getMinimum() && newValue <= constraint.getMaximum()) {
        setValue(newValue);
      }
    }
  }
}
