/*
 * Lets the user pick an x, y or z axis, shows a matching picture, and on Distribute hands an axis
 * code plus the scene model's current selection to a DistributeListener. setDistributeListener
 * registers this panel as that listener's PositioningListener. When the work ends,
 * positioningFinished records the changed objects with the SceneController and, on the event
 * thread, enables Undo if the change took effect. One undo button alternates between setUndo and
 * setRedo through the isUndo flag, and reset returns it to a disabled Undo after each Distribute
 * press. Layout uses the org.jdesktop.layout GroupLayout.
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

import org.jdesktop.layout.GroupLayout;

/**
 * A panel that handles which axis to distribute along for a set of selected nodes.
 */
public class DistributeObjectsPanel extends JPanel implements PositioningListener
{
	
	ResourceBundle bundle = ResourceBundle.getBundle(
      "no/zenriro/hvrc/create/layouttool/layouttool");

	// Images Icon Files
	protected final URL DISTRIBUTE_ALONG_X_AXIS_ICON = ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/layout/positioning/ui/images/distr_xaxis.gif"); 
	
	/**
	 * Each URL is resolved through the system class loader when the instance is built;
	 * getSystemResource gives null for a missing resource.
	 */
	protected final URL DISTRIBUTE_ALONG_Y_AXIS_ICON = ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/layout/positioning/ui/images/distr_yaxis.gif");
	
	protected final URL DISTRIBUTE_ALONG_Z_AXIS_ICON = ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/layout/positioning/ui/images/distr_zaxis.gif");

	/**
	 * Null until setDistributeListener is called; notifyObjectDistributor dereferences it without
	 * a check, so that call has to come before the first Distribute press.
	 */
	private DistributeListener distributeListener;

  /**
   * The controller serves undo, redo and change recording; the model supplies the selection sent
   * for distribution and later reported as changed.
   */
  private final SceneController sceneController;
	private final SceneModel sceneModel;

  /**
   * Stores whether the last button press is Undo (or redo).
   */
  private boolean isUndo = true;





  /** Creates new form DistributeObjectsPanel */
  public DistributeObjectsPanel(final SceneController sceneController, final SceneModel sceneModel)
  {
    this.sceneController = sceneController;
    this.sceneModel = sceneModel;

    // initComponents must come first because updateIllustrativeIcon and addListeners read the
    // buttons and label it creates.
    initComponents();
    updateIllustrativeIcon();
    addListeners();
  }

  private void addListeners() {
  	// One listener serves the three axis buttons since a click only redraws the picture; the axis
  	// itself is read when Distribute is pressed.
  	final RadioButtonListener buttonListener = new RadioButtonListener();

  	xAxisRadio.addActionListener(buttonListener);
  	yAxisRadio.addActionListener(buttonListener);
  	zAxisRadio.addActionListener(buttonListener);

  	okButton.addActionListener(new ButtonListener());
  }

  /**
   * Runs after every Distribute press, so the next undo press undoes the latest distribution; Undo
   * stays disabled until positioningFinished enables it.
   */
  public void reset()
  {
  	isUndo = true;
    undoButton.setText(LayoutToolI18N.getString("Undo")); //NOI18N
    undoButton.setEnabled(false);
  }

	/**
	 * A new ImageIcon is built from the URL on every change; if no axis button is selected the
	 * label keeps its previous icon.
	 */
	private void updateIllustrativeIcon()
	{
		if(this.xAxisRadio.isSelected()) {
			illustrationLabel.setIcon(new ImageIcon(DISTRIBUTE_ALONG_X_AXIS_ICON));
		} else if(this.yAxisRadio.isSelected()) {
			illustrationLabel.setIcon(new ImageIcon(DISTRIBUTE_ALONG_Y_AXIS_ICON));
		} else if(this.zAxisRadio.isSelected()) {
			illustrationLabel.setIcon(new ImageIcon(DISTRIBUTE_ALONG_Z_AXIS_ICON));
		}
	}

  /**
   * Public, so it can also be triggered without the button, in which case reset is not run.
   */
  public void notifyObjectDistributor()
  {
    // Find out which axis is selected and only distribute along an axis.
  	final int axis;

  	// Axis codes are 1 for x, 2 for y and 3 for z, with -1 only when no button is selected; with
  	// the default x selection the listener receives 1.
  	if(this.xAxisRadio.isSelected()) axis = 1;
  	else if(this.yAxisRadio.isSelected()) axis = 2;
  	else if(this.zAxisRadio.isSelected()) axis = 3;
  	else axis = -1;

  	distributeListener.distributeObjectRequested(
  			axis,
  			sceneModel.getSelection().getSelection()
      );
  }

	/**
	 * Registers this panel back with the listener so that finished distribution reaches
	 * positioningFinished.
	 */
	public void setDistributeListener(final DistributeListener distributeListener) {
		this.distributeListener = distributeListener;
		this.distributeListener.setPositioningListener(this);
	}


  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {
    radioButtonGroup = new ButtonGroup();
    buttonPanel = new JPanel();
    okButton = new JButton();
    undoButton = new JButton();
    radioButtonPanel = new JPanel();
    illustrationLabel = new JLabel();
    descriptionLabel = new JLabel();
    jPanel1 = new JPanel();
    zAxisRadio = new JRadioButton();
    xAxisRadio = new JRadioButton();
    yAxisRadio = new JRadioButton();

    // Not opaque, so the parent's background shows through; the two sub-panels below fill the
    // SOUTH and CENTER areas.
    setMinimumSize(new Dimension(260, 200));
    setOpaque(false);
    setPreferredSize(new Dimension(320, 240));
    setLayout(new BorderLayout());

    buttonPanel.setMinimumSize(new Dimension(200, 29));
    buttonPanel.setOpaque(false);
    buttonPanel.setPreferredSize(new Dimension(200, 39));
    // The same localized Distribute text is used as the change name in positioningFinished.
    okButton.setText(LayoutToolI18N.getString("Distribute")); //NOI18N
    okButton.setMinimumSize(new Dimension(91, 22));
    buttonPanel.add(okButton);

    undoButton.setText(LayoutToolI18N.getString("Undo")); //NOI18N
    // Undo starts disabled and is only enabled by positioningFinished after an effective change.
    undoButton.setEnabled(false);
    undoButton.setMinimumSize(new Dimension(75, 22));
    undoButton.addActionListener(this::undoButtonActionPerformed);
    buttonPanel.add(undoButton);

    add(buttonPanel, BorderLayout.SOUTH);

    radioButtonPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    radioButtonPanel.setMinimumSize(new Dimension(280, 150));
    radioButtonPanel.setOpaque(false);
    radioButtonPanel.setPreferredSize(new Dimension(300, 180));
    illustrationLabel.setText(" ");
    illustrationLabel.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Button.shadow")));
    illustrationLabel.setMaximumSize(new Dimension(128, 128));
    illustrationLabel.setMinimumSize(new Dimension(128, 128));
    illustrationLabel.setOpaque(true);
    illustrationLabel.setPreferredSize(new Dimension(128, 128));
    descriptionLabel.setText(LayoutToolI18N.getString("Axis_to_distribute_along:")); //NOI18N

    // jPanel1 holds just the three axis buttons in a column.
    jPanel1.setOpaque(false);
    // Group membership makes the three buttons mutually exclusive; the order they are added in
    // does not matter, and x is made the default just below.
    radioButtonGroup.add(zAxisRadio);
    zAxisRadio.setText(LayoutToolI18N.getString("Z_Axis")); //NOI18N
    zAxisRadio.setMaximumSize(new Dimension(120, 25));
    zAxisRadio.setMinimumSize(new Dimension(100, 25));
    zAxisRadio.setOpaque(false);
    zAxisRadio.setPreferredSize(new Dimension(100, 25));

    radioButtonGroup.add(xAxisRadio);
    xAxisRadio.setSelected(true);
    xAxisRadio.setText(LayoutToolI18N.getString("X_Axis")); //NOI18N
    xAxisRadio.setMaximumSize(new Dimension(120, 25));
    xAxisRadio.setMinimumSize(new Dimension(100, 25));
    xAxisRadio.setOpaque(false);
    xAxisRadio.setPreferredSize(new Dimension(100, 25));

    radioButtonGroup.add(yAxisRadio);
    yAxisRadio.setText(LayoutToolI18N.getString("Y_Axis")); //NOI18N
    yAxisRadio.setMaximumSize(new Dimension(120, 25));
    yAxisRadio.setMinimumSize(new Dimension(100, 25));
    yAxisRadio.setOpaque(false);
    yAxisRadio.setPreferredSize(new Dimension(100, 25));

    // Each radio button keeps its preferred size, and the trailing container gaps may grow up to
    // Short.MAX_VALUE, so extra space goes to the right and bottom and the column stays at the top
    // left.
    final GroupLayout layout = new GroupLayout (jPanel1);
    jPanel1.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup (GroupLayout.LEADING).
            add(layout.createSequentialGroup().
                                     addContainerGap().
                                                      add(layout.createParallelGroup (GroupLayout.LEADING).
                                                                                                    add(xAxisRadio, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).
                                                      add(yAxisRadio, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).
                                                      add(zAxisRadio, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).
                                                      addContainerGap(-1, Short.MAX_VALUE)));
    layout.setVerticalGroup(
        layout.createParallelGroup (GroupLayout.LEADING).
            add(layout.createSequentialGroup().
                                     addContainerGap().
                                                      add(xAxisRadio, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).
                                                      addPreferredGap (1).
                                                      add(yAxisRadio, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).
                                                      addPreferredGap (1).
                                                      add(zAxisRadio, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).
                                                      addContainerGap(-1, Short.MAX_VALUE)));
    // The description label sits above a row holding jPanel1, which may stretch horizontally, and
    // the picture at its preferred size; trailing gaps start at 23 and 53 pixels and can grow to
    // take spare space.
    GroupLayout layout1 = new GroupLayout (radioButtonPanel);
    radioButtonPanel.setLayout(layout1);
    layout1.setHorizontalGroup(
        layout1.createParallelGroup (GroupLayout.LEADING).
            add(layout1.createSequentialGroup().
                                      addContainerGap().
                                                       add(layout1.createParallelGroup (GroupLayout.LEADING).
                                                                                                       add(descriptionLabel).
                                                       add(layout1.createSequentialGroup().
                                                                                         add(jPanel1, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE).
                                                                                         addPreferredGap (0).
                                                                                         add(illustrationLabel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))).
                                                                                         addContainerGap(23, Short.MAX_VALUE)));
    layout1.setVerticalGroup(
        layout1.createParallelGroup (GroupLayout.LEADING).
            add(layout1.createSequentialGroup().
                                      addContainerGap().
                                                       add(descriptionLabel).
                                                       addPreferredGap (1).
                                                       add(layout1.createParallelGroup (GroupLayout.LEADING).
                                                                                                       add(illustrationLabel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).
                                                       add(jPanel1, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).
                                                       addContainerGap(53, Short.MAX_VALUE)));

    add(radioButtonPanel, BorderLayout.CENTER);

  }

  private void undoButtonActionPerformed (final ActionEvent evt)
  {

      // The first press after reset calls setUndo; later presses alternate, so three presses give
      // undo, redo, undo.
      if (isUndo)
        sceneController.setUndo ();
      else
        sceneController.setRedo ();
    
           
      // Flipping the flag and label together keeps the text naming the action the next press will
      // take.
      isUndo = !isUndo;
      undoButton.setText (isUndo ? LayoutToolI18N.getString("Undo")
                              : LayoutToolI18N.getString("Redo")); //NOI18N
  }

  /**
   * Created in initComponents and not replaced afterwards; radioButtonGroup keeps one axis
   * selected once x is preselected.
   */
  private ButtonGroup radioButtonGroup;
  private JPanel radioButtonPanel;
  private JRadioButton xAxisRadio;
  private JRadioButton yAxisRadio;
  private JRadioButton zAxisRadio;
  private JButton undoButton;
  private JButton okButton;
  private JPanel buttonPanel;
  private JLabel descriptionLabel;
  private JLabel illustrationLabel;
  private JPanel jPanel1;

  /**
   * Gives subclasses and same-package code the Distribute button.
   */
  protected JButton getOKButton()
  {
    return okButton;
  }

	/**
	 * Called through the listener registered in setDistributeListener. The selection is read at
	 * completion time and recorded under the Distribute label only when the distribution changed
	 * something.
	 */
	@Override
	public void positioningFinished(final boolean wasEffective) {
		

		// Tell the scene controller the positioning has
		// been applied to the selected set of TransformObjects.
		if(wasEffective) sceneController.setChangedObjects(
				sceneModel.getSelection().getSelection(),
				LayoutToolI18N.getString("Distribute"));
		
		// Repaint code is performed on AWT Event Dispatch thread 
		SwingUtilities.invokeLater(
			new Runnable() {
      // Runs later on the event thread; when positioningFinished is called on that thread during a
      // Distribute press, this comes after that press's reset, so Undo ends enabled exactly when
      // wasEffective is true.
      public void run() {
      	okButton.setEnabled(true);
      	undoButton.setEnabled(wasEffective);
      }
  });
	}


	 /**
	  * Only redraws the picture; the axis code is computed when Distribute is pressed.
	  */
	 private class RadioButtonListener implements ActionListener
	 {
	   public void actionPerformed (final java.awt.event.ActionEvent pEvt)
	   {
	     updateIllustrativeIcon ();
	   }
	 }

	 /**
	  * Sends the request before resetting the undo cycle, in the same order as the align panel.
	  */
	 private class ButtonListener implements ActionListener
	 {
	   public void actionPerformed (final java.awt.event.ActionEvent pEvt)
	   {
	     notifyObjectDistributor();
	     reset ();
	   }
	 }

}
