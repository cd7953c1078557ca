/*
 * Keeps three fly sub-mode toggle buttons and three radio menu items (fly, tilt, pan) in step with
 * the viewer and the navigation handler. Clicking any of them maps the source to an integer
 * navigation state, switches the viewer to fly mode and binds that state to mouse button 1 on the
 * handler. As a mode listener and state listener, the class then reselects widgets on the Swing
 * event thread. In fly mode it picks the pair matching the current state. Otherwise it selects a
 * hidden dummy in each ButtonGroup, which is how every visible member gets deselected. Buttons and
 * menu items are in separate groups, so each matching pair is selected explicitly.
 */
package no.zenriro.hvrc.navigation.tools.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.navigation.navigation.NavigationHandler;
import no.zenriro.hvrc.navigation.navigation.NavigationStateListener;
import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.viewer.GenericViewer;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class FlyButtons implements ActionListener, NavigationModeListener, NavigationStateListener {

  private static final String PAN_BUTTON =
    "no/zenriro/hvrc/navigation/tools/ui/images/ButtonPan.gif";

  private static final String TILT_BUTTON =
    "no/zenriro/hvrc/navigation/tools/ui/images/ButtonTilt.gif";
  
  private static final String FLY_BUTTON =
   "no/zenriro/hvrc/navigation/tools/ui/images/ButtonFly.gif";
    
  /**
   * Makes the three toolbar buttons plus the hidden dummy mutually exclusive.
   */
  private final ButtonGroup navStateGroup;
  /**
   * Separate exclusive group for the menu items, so selecting a button does not select its menu
   * item by itself.
   */
  private final ButtonGroup menuItemStateGroup;
  private final JToggleButton flyButton;
  private final JToggleButton tiltButton;
  private final JToggleButton panButton;
  private final JToggleButton dummyButton; // used to deselect other real buttons
  private final JRadioButtonMenuItem flyMenuItem;
  private final JRadioButtonMenuItem tiltMenuItem;
  private final JRadioButtonMenuItem panMenuItem;
  private final JRadioButtonMenuItem dummyMenuItem; // used to deselect other menu items

  /**
   * State most recently chosen by a click or reported by the handler; setNavigationMode reads it
   * to pick which pair to select.
   */
  private int navigationState = 4;
  /**
   * Last state chosen by a click, restored when the handler reports state 0.
   */
  private int button1State    = 4;

  private final NavigationHandler navigationHandler;

  private final GenericViewerInterface viewer;
  
  // navigation states assigned to the fly, tilt and pan buttons
  private int btn1State = 4;
  private int btn2State = 2;
  private int btn3State = 3;
  
  
  /**
   * Registers with both viewer and handler before building the widgets. Their callbacks touch
   * widgets only inside invokeLater, on the event thread.
   */
  public FlyButtons(GenericViewer viewer, NavigationHandler navigationHandler) {
    this.viewer = viewer;
    this.navigationHandler = navigationHandler;
    viewer.addNavigationModeListener(this);
    navigationHandler.addNavigationStateListener(this);

    ResourceBundle resourceBundle =
      ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools");

    navStateGroup = new ButtonGroup();

    // ################# FLY BUTTON  ######################################
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    ImageIcon fly = new ImageIcon(classLoader.getResource(FLY_BUTTON));
    // Starts unselected; selection is driven later by mode and state callbacks.
    flyButton = new JToggleButton(fly, false);
    flyButton.setMargin(new Insets(0,0,0,0));
    flyButton.setToolTipText(resourceBundle.getString("Fly"));
    flyButton.addActionListener(this);
    navStateGroup.add(flyButton);
    // ################# TILT BUTTON  ######################################
    ImageIcon roll = new ImageIcon(classLoader.getResource(TILT_BUTTON));
    tiltButton = new JToggleButton(roll, false);
    tiltButton.setMargin(new Insets(0,0,0,0));
    tiltButton.setToolTipText(resourceBundle.getString("Tilt"));
    tiltButton.addActionListener(this);
    navStateGroup.add(tiltButton);
    // ################# PAN BUTTON  ######################################
    ImageIcon pan = new ImageIcon(classLoader.getResource(PAN_BUTTON));
    panButton = new JToggleButton(pan, false);
    panButton.setMargin(new Insets(0,0,0,0));
    panButton.setToolTipText(resourceBundle.getString("Pan"));
    panButton.addActionListener(this);
    navStateGroup.add(panButton);
    // #################  BUTTON  ######################################
    dummyButton = new JToggleButton("dummy");
    dummyButton.setVisible(false);
    navStateGroup.add(dummyButton);
   
    // ################# MENU FOR MENU BAR #########################"
    menuItemStateGroup = new ButtonGroup();
    // ################# FLY MENUITEM  ######################################
    flyMenuItem = new JRadioButtonMenuItem(resourceBundle.getString("Fly"),
					   false);
    flyMenuItem.setToolTipText(resourceBundle.getString("Fly"));
    flyMenuItem.addActionListener(this);
    menuItemStateGroup.add(flyMenuItem);
    // ################# TILT MENUITEM  ######################################
    tiltMenuItem = new JRadioButtonMenuItem(resourceBundle.getString("Tilt"),
					    false);
    tiltMenuItem.setToolTipText(resourceBundle.getString("Tilt"));
    tiltMenuItem.addActionListener(this);
    menuItemStateGroup.add(tiltMenuItem);
    // ################# PAN MENUITEM  ######################################
    panMenuItem = new JRadioButtonMenuItem(resourceBundle.getString("Pan"),
					   false);
    panMenuItem.setToolTipText(resourceBundle.getString("Pan"));
    panMenuItem.addActionListener(this);
    menuItemStateGroup.add(panMenuItem);
    // #################  BUTTON  ######################################
    dummyMenuItem = new JRadioButtonMenuItem("dummy");
    dummyMenuItem.setVisible(false);
    menuItemStateGroup.add(dummyMenuItem);
  }

  public JToggleButton getFlyButton() {
    return flyButton;
  }
	
  public JToggleButton getTiltButton() {
    return tiltButton;
  }
	
  public JToggleButton getPanButton() {
    return panButton;
  }
	
  public JRadioButtonMenuItem getFlyMenuItem() {
    return flyMenuItem;
  }
	
  public JRadioButtonMenuItem getTiltMenuItem() {
    return tiltMenuItem;
  }
	
  public JRadioButtonMenuItem getPanMenuItem() {
    return panMenuItem;
  }

  /**
   * Example: clicking the tilt menu item sets navigationState to btn2State (2 by default). The
   * viewer is switched to fly mode, state 2 is bound to mouse button 1, and 2 is saved as
   * button1State. An unrecognised source keeps the previous state but still switches the mode and
   * rebinds.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if ((source == flyButton) || (source == flyMenuItem)) {
      navigationState = btn1State;
    } else if ((source == tiltButton) || (source == tiltMenuItem)) {
      navigationState = btn2State;
    } else if ((source == panButton) || (source == panMenuItem)) {
      navigationState = btn3State;
    }
    
    viewer.setNavigationMode(NavigationMode.FLY_NAVIGATION);
    // Binds the chosen sub-mode to the left mouse button only; other buttons keep their bindings.
    navigationHandler.setButtonNavigation(MouseEvent.BUTTON1_MASK, navigationState);

    // save button state
    button1State = navigationState;
  }

  /**
   * Widget updates are deferred to the event thread, so they are safe to trigger from any thread.
   * navigationState is read when the runnable runs, not when it is scheduled.
   */
  public void setNavigationMode(NavigationMode navigation) {
    final NavigationMode newMode = navigation;
    // Event handling thread
    SwingUtilities.invokeLater(new Runnable() {
	public void run() {
	  // this has a side-effect:
	  // if flyButton is the current selection
	  // then pressing on different button (tilt or pan)
	  // will deselect fly-button
	  if (newMode != NavigationMode.FLY_NAVIGATION) {
	    dummyButton.setSelected(true); // Deselect previous button
	    
	    dummyMenuItem.setSelected(true); // Deselect previous button
	    return;
	  }
	  
	  // Compares with the literals 4, 2 and 3, matching the default btn1State to btn3State. Any
	  // other value leaves the current selection unchanged.
	  if (navigationState == 4) {
	    flyButton.setSelected(true);
	    flyMenuItem.setSelected(true);
	  } else	if (navigationState == 2) {
	    tiltButton.setSelected(true);
	    tiltMenuItem.setSelected(true);
	  } else 	if (navigationState == 3) {
	    panButton.setSelected(true);
	    panMenuItem.setSelected(true);
	  }
	}
      });
  }

  /**
   * A reported state of 0 is replaced by the last clicked state. For example, after the user
   * clicks pan (3), a report of 0 sets navigationState to 3, and the pan pair is reselected. Every
   * call then refreshes the selection as fly mode.
   */
  public void setNavigationState(int state) {
    navigationState = state;
    if (navigationState == 0) {
      navigationState = button1State;
    }
    setNavigationMode(NavigationMode.FLY_NAVIGATION);
  }

  public int getNavigationState() {
    return navigationState;
  }

  /**
   * Remaps which navigation state a click sends. setNavigationMode only recognises 4, 2 and 3 when
   * choosing which pair to select.
   */
  public void setButton1State(int state) {
    btn1State = state;
  }

  public void setButton2State(int state) {
    btn2State = state;
  }

  public void setButton3State(int state) {
    btn3State = state;
  }
}
