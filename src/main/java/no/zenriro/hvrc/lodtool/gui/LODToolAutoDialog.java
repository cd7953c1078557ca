package no.zenriro.hvrc.lodtool.gui;

import com.trapezium.chisel.IntegerConstraints;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Simple modal input dialog for LODTool to
 * set the parameters for auto generation of levels.
 */
public class LODToolAutoDialog extends JDialog implements ActionListener {

  // CONSTANTS
  public static final int GENERATE_OPTION = 1;
  /**
   * Also the result when the dialog is closed without either button, since buttonPressed starts at
   * this value.
   */
  public static final int CANCEL_OPTION = 0;

  // GUI ELEMENTS
  private JButton generateButton;
  private JButton cancelButton;
  private LODToolSpinner numLevels;
  private JCheckBox boundaryBox;
  private JCheckBox emptyNode;
  private JRadioButton defaultReduction;
  private JRadioButton customReduction;

  // VARIABLES
  private int buttonPressed = CANCEL_OPTION;


  /**
   * Constructor.
   * Builds the GUI.
   * Location is placed based on parent window position.
   *
   * @param parent
   */
  public LODToolAutoDialog(JFrame parent) {
    // Modal: showing the dialog blocks until actionPerformed hides it, after which the getters
    // read the choices.
    super(parent, true);
    // INIT WINDOW
    setTitle("Automatically Generate Levels");
    // The size must be set before putInPlace, because the centring uses this window's own size.
    setSize(250, 225);
    putInPlace(parent);
    setupGUI();
  }


  /**
   * Puts the window roughly in the centre of the
   * parent window.
   *
   * @param parent
   */
  protected void putInPlace(JFrame parent) {

		// Without a parent the dialog keeps its default location.
		if(parent == null) return;
    // PUT WINDOW IN RELATION TO CENTRE OF PARENT WINDOW
    try {
      Dimension pDim = parent.getSize();
      Point pOrig = parent.getLocation();
      Dimension wDim = this.getSize();
      // Example: a parent 800 wide at x = 100 and this dialog 250 wide give x = 100 + (800 - 250)
      // / 2 = 375.
      pOrig.x += (int)((pDim.getWidth()-wDim.getWidth())/2.0);
      pOrig.y += (int)((pDim.getHeight()-wDim.getHeight())/2.0);
      this.setLocation(pOrig);
    } catch (Exception e) {
			// parent is not created or is not shown on screen.
		}
  }


  /**
   * GUI CREATION
   *
   */
  private void setupGUI() {

    Container content = this.getContentPane();
    this.setResizable(false);
    content.setLayout(new BorderLayout());

    // NUMBER OF LEVELS ELEMENT
    JPanel line1 = new JPanel(new GridLayout(1,2));
    line1.add(new JLabel("Number Of Levels"));
    // Range 1 to 100 in steps of 1, starting at 3. The two-argument constructor makes the text
    // field read-only, so only the arrow buttons change it.
    numLevels = new LODToolSpinner(new IntegerConstraints(1,100,1), 3);
    line1.add(numLevels);

    // BOUNDARY BOX CHECKBOX
    boundaryBox = new JCheckBox("Show Boundary Box", true);

    // EMPTY NODE CHECKBOX
    emptyNode = new JCheckBox("Show Empty Group Node", true);

    // REDUCTION RADIOBUTTONS
    ButtonGroup materialTableButtons = new ButtonGroup();
    // The button group keeps exactly one reduction choice. Default is preselected, so useCustom is
    // false until the user picks the other.
    defaultReduction = new JRadioButton("Use default reduction parameters");
    materialTableButtons.add(defaultReduction);
    defaultReduction.setSelected(true);

    customReduction = new JRadioButton("Use selected reduction parameters");
    materialTableButtons.add(customReduction);

    // SETUP LEFT SIDE
    JPanel checks = new JPanel(new GridLayout(3,1));
    checks.add(line1);
    checks.add(boundaryBox);
    checks.add(emptyNode);
    JPanel ltemp = new JPanel(new FlowLayout());
    ltemp.add(checks);
    // SETUP RIGHT SIDE
    JPanel rightSide = new JPanel(new GridLayout(2,1));
    rightSide.add(defaultReduction);
    rightSide.add(customReduction);
    ltemp.add(rightSide);
    // PUT IN CENTRE
    content.add(ltemp, BorderLayout.CENTER);

    // BUTTONS AT BOTTOM
    JPanel buttons = new JPanel(new FlowLayout());
    this.generateButton = new JButton("Generate");
		generateButton.addActionListener(this);
		// This only allows the button to act as a default button; it is not registered as the root
		// pane's default here.
		generateButton.setDefaultCapable(true);
    this.cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
    buttons.add(generateButton);
    buttons.add(cancelButton);

    // FINISH UP
    content.add(buttons, BorderLayout.SOUTH);
  }


  /**
   * Sets the number of levels to generate
   * @param n the number of levels
   */
  public void setNumberLevels(int n) {
    // The value is shown as given. The 1 to 100 range is only enforced when the arrow buttons are
    // used.
    numLevels.setValue(n);
  }

  /**
   * Sets whether or not to create a boundary box node
   * @param use whether or not to use box node
   */
  public void setUseBoundaryBox(boolean use) {
    boundaryBox.setSelected(use);
  }

  /**
   * Sets whether or not to create a empty group node
   * @param use whether or not to use empty group node
   */
  public void setUseEmptyNode(boolean use) {
    emptyNode.setSelected(use);
  }


  /**
   * @return the specified number of levels to create
   */
  public int getNumberLevels() {
    return numLevels.getValue();
  }
  /**
   * @return whether or not to create a boundary box node
   */
  public boolean useBoundaryBox() {
    return (boundaryBox.isSelected());
  }

  /**
   * @return whether or not to create a empty group node
   */
  public boolean useEmptyNode() {
    return (emptyNode.isSelected());
  }

  /**
   * @return does the user wish to reduce with current table params
   */
  public boolean useCustom() {
    return (customReduction.isSelected());
  }

  /**
   * See integer constants for answers
   *
   * @return the button pushed as integer
   */
  public int getButtonPressed() {
    return buttonPressed;
  }


	public void actionPerformed(ActionEvent e) {
		// Any source other than the Generate button counts as cancel.
		buttonPressed = (e.getSource() == generateButton) ? GENERATE_OPTION : CANCEL_OPTION;
		// Hiding ends the modal wait without disposing, so the chosen values can still be read
		// afterwards.
		hide();
	}

}
