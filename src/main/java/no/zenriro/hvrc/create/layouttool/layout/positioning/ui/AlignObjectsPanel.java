/*
 * Lets the user pick one axis (x, y or z) and either min or max, shows a picture that matches the
 * choice, and on Align hands an integer code plus the scene model's current selection to an
 * AlignmentListener. setAlignmentListener registers this panel as that listener's
 * PositioningListener. When the work ends, positioningFinished records the changed objects with
 * the SceneController and, on the event thread, enables Undo if the change took effect. One undo
 * button alternates between SceneController.setUndo and setRedo through the isUndo flag, and reset
 * restarts that cycle after every Align press.
 */
package no.zenriro.hvrc.create.layouttool.layout.positioning.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;

/**
 * A panel that handles which axis and max/min values to align for a set of selected nodes.
 */
public class AlignObjectsPanel extends JPanel
	implements PositioningListener
{
	
	ResourceBundle bundle = ResourceBundle.getBundle(
    "no/zenriro/hvrc/create/layouttool/layouttool");

  /**
   * Null until setAlignmentListener is called; notifyAligner dereferences it without a check, so
   * that call has to come before the first Align press.
   */
  private AlignmentListener alignmentListener;

	// Images Icon Files
	protected final URL MIN_X_AXIS_ALIGN_ICON = ClassLoader.getSystemResource ("no/zenriro/hvrc/create/layouttool/layout/positioning/ui/images/align_minxaxis.gif");
	
	/**
	 * Each URL field is resolved through the system class loader as the instance is built, before
	 * the constructor body runs; getSystemResource gives null when a resource is not found.
	 */
	protected final URL MAX_X_AXIS_ALIGN_ICON = ClassLoader.getSystemResource ("no/zenriro/hvrc/create/layouttool/layout/positioning/ui/images/align_maxxaxis.gif");

	protected final URL MIN_Y_AXIS_ALIGN_ICON = ClassLoader.getSystemResource ("no/zenriro/hvrc/create/layouttool/layout/positioning/ui/images/align_minyaxis.gif");
	
	protected final URL MAX_Y_AXIS_ALIGN_ICON = ClassLoader.getSystemResource ("no/zenriro/hvrc/create/layouttool/layout/positioning/ui/images/align_maxyaxis.gif");

	protected final URL MIN_Z_AXIS_ALIGN_ICON = ClassLoader.getSystemResource ("no/zenriro/hvrc/create/layouttool/layout/positioning/ui/images/align_minzaxis.gif");
	
	protected final URL MAX_Z_AXIS_ALIGN_ICON = ClassLoader.getSystemResource ("no/zenriro/hvrc/create/layouttool/layout/positioning/ui/images/align_maxzaxis.gif");

	/**
	 * The six icons are built once in initComponents and chosen by getImageIcon from the current
	 * radio state.
	 */
	private ImageIcon xAxisMin;
	private ImageIcon yAxisMin;
	private ImageIcon zAxisMin;
	private ImageIcon xAxisMax;
	private ImageIcon yAxisMax;
	private ImageIcon zAxisMax;
	
	/**
	 * The controller serves undo, redo and change recording; the model supplies the selection that
	 * is aligned and later reported as changed.
	 */
	private final SceneController sceneController;
	private final SceneModel sceneModel;
    
  /**
   * Stores whether the last button press is Undo (or redo).
   */
  private boolean isUndo = true;  
  
	/** Creates new form AlignObjectsPanel */
  public AlignObjectsPanel (SceneController sceneController, SceneModel sceneModel) {
    this.sceneController = sceneController;
    this.sceneModel = sceneModel;
    
    // initComponents must run first, since it creates every button and label that
    // updateIllustrativeIcon and addListeners read; the first picture then reflects the default x
    // and min choice.
    initComponents ();
    
    // try to load the default image icon
		updateIllustrativeIcon ();
		
		addListeners();
  }
  
  private void addListeners() {
  	// One listener serves all five radio buttons because a click only needs the picture redrawn;
  	// the alignment code itself is read when Align is pressed.
  	final RadioButtonListener radioButtonListener= new RadioButtonListener();

  	min.addActionListener (radioButtonListener);
	max.addActionListener (radioButtonListener);
	
	xAxis.addActionListener (radioButtonListener);
	yAxis.addActionListener (radioButtonListener);
	zAxis.addActionListener (radioButtonListener);
  	
  	
  	okButton.addActionListener (new ButtonListener());
  }
  
  public void setAlignmentListener(final AlignmentListener alignmentListener) {
  	this.alignmentListener = alignmentListener;
  	// Registers this panel back with the listener so that finished alignment reaches
  	// positioningFinished.
  	this.alignmentListener.setPositioningListener(this);
  }
  
  private void notifyAligner() {
		// Radio state and selection are both read at press time, so changing either afterwards
		// does not affect a request already sent.
		alignmentListener.alignObjectsToAxis(
				getObjectAxisInt(),
				sceneModel.getSelection().getSelection());
  }
  
	/**
	 * Updates the illustrative image in the alignment panel to reflect
	 * the currently selected alignment choices.
	 **/
	private void updateIllustrativeIcon() {

		illustrationLabel.setIcon(getImageIcon ());
	}
  
  /**
   * Returns an integer which specifies which axis to align object toward.
   * 
   * @return An integer indicating which axis to align toward.
   */
  private int getObjectAxisInt() {
  	
    // Each axis gets a pair of codes, min the even one and max the next odd one: x gives 10 or 11,
    // y 12 or 13, z 14 or 15. Example: y with max selected returns 13. The last branch catches z,
    // so the initial -1 is replaced on every path.
    int returnValue = -1;
    
    if (max.isSelected ()) 
    {
      if (xAxis.isSelected()) 
	  		returnValue = 11;
      
    	else if (yAxis.isSelected()) 
	  		returnValue = 13;
		  	
    	else
				returnValue = 15;
    }
    else 
    {
      if (xAxis.isSelected()) 
	  		returnValue = 10;
      
    	else if (yAxis.isSelected()) 
	  		returnValue = 12;
	  	
    	else   // z axis by default
				returnValue = 14;
    }
    
    return returnValue;
  }
  
	/**
	 * Selects the image icon for the currently selected configuration
	 * of radio buttons.
	 **/
  private ImageIcon getImageIcon () 
  {
  	// Uses the same branch order as getObjectAxisInt, so the picture always matches the code Align
  	// will send; with the default x and min it returns xAxisMin.
  	ImageIcon returnIcon = null;
  	
    if (max.isSelected ()) 
    {
      if (xAxis.isSelected()) 
        returnIcon = this.xAxisMax;
      
      else if (yAxis.isSelected()) 
        returnIcon = this.yAxisMax;
      
      else
				returnIcon = this.zAxisMax;
    }
    else 
    {
      if (xAxis.isSelected()) 
        returnIcon = this.xAxisMin;
      
      else if (yAxis.isSelected()) 
        returnIcon = this.yAxisMin;
      
      else // z axis by default
        returnIcon = this.zAxisMin;	
    }
  	
    return returnIcon;
  }
  
  /**
   * Refreshes the radio button panel and the illustrative icon.
   */
  public void updateViewLabels()
  {
  	// updateUI reinstalls the look-and-feel delegate of the radio panel itself before the picture
  	// is set again.
  	radioButtonPanel.updateUI();
  	updateIllustrativeIcon();
  }
  
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents ()
  {
  	// First initialize the image icons.
  	this.xAxisMax = new ImageIcon (MAX_X_AXIS_ALIGN_ICON);
  	this.yAxisMax = new ImageIcon (MAX_Y_AXIS_ALIGN_ICON);
  	this.zAxisMax = new ImageIcon (MAX_Z_AXIS_ALIGN_ICON);
  	this.xAxisMin = new ImageIcon (MIN_X_AXIS_ALIGN_ICON);
  	this.yAxisMin = new ImageIcon (MIN_Y_AXIS_ALIGN_ICON);
  	this.zAxisMin = new ImageIcon (MIN_Z_AXIS_ALIGN_ICON);

    // ****** Declaration of variables ********
  	
    final ButtonGroup axisGroup = new ButtonGroup ();
    // Each ButtonGroup makes its buttons mutually exclusive, so once the defaults below are set
    // exactly one axis and one of min or max stay selected.
    final ButtonGroup minMaxGroup = new ButtonGroup ();
    radioButtonPanel = new JPanel ();
    illustrationLabel = new JLabel ();
    final JLabel axisLabel = new JLabel ();
    max = new JRadioButton ();
    min = new JRadioButton ();
    zAxis = new JRadioButton ();
    yAxis = new JRadioButton ();
    xAxis = new JRadioButton ();
    final JPanel buttonPanel = new JPanel ();
    okButton = new JButton ();
    undoButton = new JButton ();
    
    
	// ******** Styling Panel and setting layout........
	setMinimumSize (new Dimension (260, 200));
	setOpaque(false);
	setPreferredSize (new Dimension(320, 240));
	setLayout (new BorderLayout ());
	
	// Radio button panel
	radioButtonPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
  radioButtonPanel.setMaximumSize(new Dimension(200, 200));
  radioButtonPanel.setMinimumSize(new Dimension(100, 150));
  radioButtonPanel.setOpaque(false);
  radioButtonPanel.setPreferredSize(new Dimension(100, 240));

  // ******  First Radio Panel...X,Y,Z axis..........
  axisLabel.setText (LayoutToolI18N.getString("Axis_to_align_with:")); //NOI18N

  //xAxis
  axisGroup.add (xAxis);
  // x is the default axis; together with min selected below, the first Align sends code 10 and the
  // first picture is xAxisMin.
  xAxis.setSelected(true);
  xAxis.setText(LayoutToolI18N.getString("X_Axis")); //NOI18N
  xAxis.setFocusPainted(false);
  xAxis.setMaximumSize(new Dimension(200, 50));
  xAxis.setMinimumSize(new Dimension(100, 25));
  xAxis.setOpaque(false);
  xAxis.setPreferredSize(new Dimension(100, 25));


  //yAxis
  axisGroup.add (yAxis);
  yAxis.setText(LayoutToolI18N.getString("Y_Axis")); //NOI18N
  yAxis.setMaximumSize(new Dimension(200, 50));
  yAxis.setMinimumSize(new Dimension(100, 25));
  yAxis.setOpaque(false);
  yAxis.setPreferredSize(new Dimension(100, 25));
 
  //zAxis
  axisGroup.add (zAxis);
  zAxis.setText(LayoutToolI18N.getString("Z_Axis")); //NOI18N
  zAxis.setMaximumSize(new Dimension(200, 50));
  zAxis.setMinimumSize(new Dimension(100, 25));
  zAxis.setOpaque(false);
  zAxis.setPreferredSize(new Dimension(100, 25));
  
  
  // ******* Second Radio Panel....minMaxtext.....
  final JLabel minMaxLabel = new JLabel(LayoutToolI18N.getString("Min_or_max:")); //NOI18N
  
  //max
  minMaxGroup.add (max);
  max.setText(LayoutToolI18N.getString("Max")); //NOI18N
  max.setMaximumSize(new Dimension(200, 50));
  max.setMinimumSize(new Dimension(100, 25));
  max.setOpaque(false);
  max.setPreferredSize(new Dimension(100, 25));
  
  //min
  minMaxGroup.add (min);
  // min is the default direction; even with nothing selected in this group, getObjectAxisInt would
  // fall into its min branch because max is not selected.
  min.setSelected(true);
  min.setText(LayoutToolI18N.getString("Min")); //NOI18N
  min.setFocusPainted(false);
  min.setMaximumSize(new Dimension(200, 50));
  min.setMinimumSize(new Dimension(100, 25));
  min.setOpaque(false);
  min.setPreferredSize(new Dimension(100, 25));
  
  // *******  Group Layout setting..........
  final GroupLayout layout = new GroupLayout (radioButtonPanel);
  radioButtonPanel.setLayout (layout);
  
  // Automatic gaps space the components; horizontally they share one left-aligned column, and
  // vertically they stack in the order label, x, y, z, label, min, max.
  layout.setAutoCreateGaps (true);
  layout.setAutoCreateContainerGaps (true);
  
  // Horizontal layout
  layout.setHorizontalGroup (layout.createSequentialGroup ().addGroup (layout.createParallelGroup (
  																																														GroupLayout.Alignment.LEADING).addComponent (axisLabel).addComponent (xAxis).addComponent (yAxis).addComponent (zAxis).addComponent (minMaxLabel).addComponent (min).addComponent (max)));
  
  // Vertical layout
  layout.setVerticalGroup (layout.createSequentialGroup ().addComponent (axisLabel).addComponent (xAxis).addComponent (yAxis).addComponent (zAxis).addComponent (minMaxLabel).addComponent (min).addComponent (max));
	// End of GroupLayout
  
  // ****** Illustration Label
  illustrationLabel.setBorder (BorderFactory.createLineBorder (
  																															UIManager.getDefaults ().getColor ("Button.shadow")));
  // Minimum, preferred and maximum are all 128 by 128, so layouts keep the picture at that fixed
  // size.
  illustrationLabel.setMaximumSize (new Dimension (128, 128));
  illustrationLabel.setMinimumSize (new Dimension (128, 128));
  illustrationLabel.setOpaque (true);
  illustrationLabel.setPreferredSize (new Dimension (128, 128));
	// End of Illustration Label
  
  final JPanel radioContainerPanel = new JPanel ();
	
	// Holds the radio panel and the picture side by side and fills the centre of the BorderLayout.
	radioContainerPanel.setBorder (BorderFactory.createEmptyBorder (4, 4, 4, 4));
	radioContainerPanel.setMaximumSize (new Dimension (500, 200));
	radioContainerPanel.setMinimumSize (new Dimension (280, 150));
	radioContainerPanel.setOpaque (false);
	radioContainerPanel.setPreferredSize (new Dimension (310, 240));
		
	// *********** Layout for radioContainerPanel
	final GroupLayout containerLayout = new javax.swing.GroupLayout (radioContainerPanel);
  radioContainerPanel.setLayout (containerLayout);

  containerLayout.setAutoCreateGaps (true);
  containerLayout.setAutoCreateContainerGaps (true);
  
  containerLayout.setHorizontalGroup (containerLayout.createSequentialGroup ().
    addComponent (radioButtonPanel).addComponent (illustrationLabel));
  
  // Vertically both start at the top, but the picture sits in a sequence after a 20 pixel gap, so
  // it begins lower than the radio column.
  containerLayout.setVerticalGroup (containerLayout.createParallelGroup (
  																																				GroupLayout.Alignment.LEADING).addComponent (radioButtonPanel).addGroup (containerLayout.createSequentialGroup ().addGap (20).addComponent (
  																																																																																					illustrationLabel)));
	// contains the two Radio Button Panels and the Illustration label
  add (radioContainerPanel, BorderLayout.CENTER);
  
  buttonPanel.setMinimumSize (new Dimension (200, 29));
  buttonPanel.setOpaque (false);
  buttonPanel.setPreferredSize (new Dimension (200, 39));
  
  //  the align button
  okButton.setText(LayoutToolI18N.getString("Align")); //NOI18N
  okButton.setMaximumSize (new Dimension (75, 22));
  buttonPanel.add (okButton);
  
	//  the undo button
  undoButton.setText(LayoutToolI18N.getString("Undo")); //NOI18N
  // Undo stays disabled until positioningFinished reports an effective change.
  undoButton.setEnabled (false);
  undoButton.setMaximumSize (new Dimension (75, 22));
  undoButton.addActionListener (AlignObjectsPanel.this::undoButtonActionPerformed);
  
  buttonPanel.add (undoButton);
  
  // the whole panel...
  add (buttonPanel, BorderLayout.SOUTH);


  }
  
  private void undoButtonActionPerformed (final ActionEvent evt)
  {

		// The first press after reset calls setUndo; later presses alternate, so three presses
		// give undo, redo, undo.
		if (isUndo)
      	sceneController.setUndo ();
        							
      else
        sceneController.setRedo ();
    
           
    // Flipping the flag and the label together keeps the button text naming the action the next
    // press will take.
    isUndo = !isUndo;
    undoButton.setText (isUndo ? LayoutToolI18N.getString("Undo")
															: LayoutToolI18N.getString("Redo")); //NOI18N
  }

  private JRadioButton max;
  private JRadioButton min;
  private JPanel radioButtonPanel;
  private JRadioButton xAxis;
  private JRadioButton yAxis;
  private JRadioButton zAxis;
  private JButton undoButton;
  private JButton okButton;
  private JLabel illustrationLabel;
  
  protected JButton getOKButton() { return okButton; }
  
  /**
   * Called after every Align press, so the next undo press undoes the latest alignment; the button
   * stays disabled until positioningFinished enables it.
   */
  public void reset() {
  	isUndo = true;
    undoButton.setText (LayoutToolI18N.getString("Undo")); //NOI18N
    undoButton.setEnabled(false);
  }

	/**
	 * Called through the listener registered in setAlignmentListener. The selection is read at
	 * completion time and recorded under the Align label only when the alignment changed
	 * something.
	 */
	@Override
	public void positioningFinished(final boolean wasEffective) {
		
		// Tell the scene controller the positioning has
		// been applied to the selected set of TransformObjects.
		if(wasEffective) sceneController.setChangedObjects(
				sceneModel.getSelection().getSelection(),
				LayoutToolI18N.getString("Align"));
		
		// Repaint code is performed on AWT Event Dispatch thread 
		SwingUtilities.invokeLater(
			new Runnable() {
      // Queued with invokeLater, so when positioningFinished runs on the event thread during an
      // Align press this still runs after that press's reset, leaving Undo enabled exactly when
      // wasEffective is true.
      public void run() {
      	okButton.setEnabled(true);
      	undoButton.setEnabled(wasEffective);
      }
		});
	}
  
  /**
   * Sends the request first and then resets the undo cycle to Undo.
   */
  private class ButtonListener implements ActionListener {
  	public void actionPerformed(final java.awt.event.ActionEvent pEvt) {
  		notifyAligner();
  		reset();
  	}
  }

	/**
	 * Only redraws the picture; nothing is stored, as the code is computed when Align is pressed.
	 */
	private class RadioButtonListener implements ActionListener {
		public void actionPerformed (final java.awt.event.ActionEvent pEvt) {
			updateIllustrativeIcon ();
		}
	}
}
