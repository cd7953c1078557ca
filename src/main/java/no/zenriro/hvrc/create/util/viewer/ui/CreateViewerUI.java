/*
 * Assembles the viewer's Swing layout around a Java 3D canvas: a tabbed tool area on top, the
 * canvas in the centre, and a bottom strip with the navigation toolbar on the left and a
 * miscellaneous toolbar on the right. The constructor builds everything through initGUI, then
 * makes the tab pane's contents unfocusable so keyboard input keeps reaching the 3D behaviours.
 * Callers reach the buttons through getters, mirror camera mode changes with
 * updateNavigationButton, and add tool tabs later. Enabling and tab insertion are queued on the
 * Swing event thread, while addToolbarTab acts on the calling thread.
 */
package no.zenriro.hvrc.create.util.viewer.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.picking.PickingButton;
import no.zenriro.hvrc.create.util.viewer.picking.RotateButton;
import no.zenriro.hvrc.utils.roominfo.ui.tree.RoomConfiguratorTreeButton;
import no.zenriro.hvrc.utils.roominfo.ui.tree.RoomConfiguratorTreeDialog;

import org.jogamp.java3d.Canvas3D;

/**
 * Main UI layout.
 */
public class CreateViewerUI {

	private JPanel rootPanel; // main panel
	/**
	 * Created in createTopPanel, so it is non-null once the constructor has returned.
	 */
	private JTabbedPane toolsTabbedPane; // tabbed pane for tools
	
	private JPanel bottomPanel; // hold the bottom toolbars
	private JToolBar navigationToolbar; 
	private ButtonGroup navigationButtonGroup;
	private PickingButton pickBtn = new PickingButton();
	private RotateButton rotateButton = new RotateButton();
	private JToggleButton navigateButton = new JToggleButton();
	private JButton seek = new JButton();
	
	// Navigation Button
	private ImageIcon flyIcon;
	/**
	 * Loaded in addNavigationControlsUI and swapped onto navigateButton by updateNavigationButton,
	 * together with the matching tooltip strings below.
	 */
	private ImageIcon orbitIcon;
	private ImageIcon panIcon;
	private String flyTooltip = "";
	private String orbitTooltip = "";
	private String panTooltip = "";

	// Miscellaneous
  private RoomConfiguratorTreeButton roomConfiguratorButton;
  private RoomConfiguratorTreeDialog roomConfigurator;  // Room configurator.
	private JToolBar miscToolbar;
	
	
	public CreateViewerUI(Canvas3D canvas3D) {

		// Use heavyweight popups so that tooltips are not hidden behind the heavyweight 3D canvas.
    ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false); // Must do before init UI.
    
    this.initGUI(canvas3D);      // Init user interface.
    // Only the components the tab pane holds at this point become unfocusable. Tabs added later
    // through insertToolbarTab or addToolbarTab keep their own focus settings.
    setComponentsNotFocusable(this.toolsTabbedPane.getComponents());
	}
	
	/**
	 * Any component that gains input focus prevents keyboard navigation from working with our KeyBoardBehaviors.
	 */
	private void setComponentsNotFocusable(Component[] components) {
		// Recurses into each container before switching the component itself, so every nested
		// child of a container in the array ends up unfocusable.
		for (Component component: components) {
			if (component instanceof Container) {
				setComponentsNotFocusable(((Container)component).getComponents());
			}
			component.setFocusable(false);
		}
  }

	private void initGUI(Canvas3D canvas3D) {
    rootPanel = new JPanel();
    rootPanel.setLayout(new BorderLayout()); 
    // rootPanel must exist before the panel builders run, since each of them adds its part to it.
    createTopPanel();
    createBottomPanel(canvas3D);
    rootPanel.add(canvas3D, java.awt.BorderLayout.CENTER);
  }
  
	
	private void createTopPanel() {
		toolsTabbedPane = new JTabbedPane();
		rootPanel.add(toolsTabbedPane, BorderLayout.NORTH);
	}

	private void createBottomPanel(Canvas3D canvas3D) {
	  bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
    rootPanel.add(bottomPanel, java.awt.BorderLayout.PAGE_END);
		addNavigationToolbar(canvas3D);
    rootPanel.add(bottomPanel, java.awt.BorderLayout.PAGE_END);
	}

	/*
	 * Navigation toolbar on the left, miscellaneous toolbar on the right.
	 */
	private void addNavigationToolbar(Canvas3D canvas3D) {
		navigationToolbar = new JToolBar();
		navigationToolbar.setFloatable(false);
		navigationToolbar.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
		navigationToolbar.setRollover(true);

		// Navigation Mode - Allow only 1 of pick/navigate to be selected
		navigationButtonGroup = new ButtonGroup();
		
		navigationToolbar.addSeparator(new Dimension(2, 2));
		addNavigationControlsUI();
		navigationToolbar.addSeparator(new Dimension(2, 2));
		// Creates miscToolbar. This call must come before the bottomPanel placement below, which
		// would otherwise add a null toolbar.
		addNavigationOtherToolsUI(canvas3D);

    bottomPanel.add(navigationToolbar, BorderLayout.WEST);
    bottomPanel.add(miscToolbar, BorderLayout.EAST);
	}

	/*
	 * Add navigation data UI components.
	 */
	private void addNavigationControlsUI() {
		
		// Pick button
		navigationButtonGroup.add(pickBtn);
		// pickBtn and navigateButton share navigationButtonGroup, so selecting one deselects the
		// other. The rotate and seek buttons are outside the group and never change the mode
		// selection.
		pickBtn.setSelected(true); // default to pick mode
		pickBtn.setFocusable(false);
		pickBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		pickBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
		navigationToolbar.add(pickBtn);
		navigationToolbar.addSeparator(new Dimension(2, 2));
		
		// Rotate button
		navigationToolbar.add(rotateButton);
		navigationToolbar.addSeparator(new Dimension(2, 2));

		// Icons for the different navigation modes
		flyIcon = new ImageIcon(this.getClass().getResource("/no/zenriro/hvrc/create/util/viewer/images/ButtonFly.gif"));
		orbitIcon = new ImageIcon(this.getClass().getResource("/no/zenriro/hvrc/create/util/viewer/images/ButtonOrbit.gif"));
		panIcon = new ImageIcon(this.getClass().getResource("/no/zenriro/hvrc/create/util/viewer/images/ButtonPan.gif"));
		// Each tooltip is the bundle's Current_Navigation_Mode_Is text, a space, then the mode
		// name. A missing key makes getString throw MissingResourceException and aborts
		// construction.
		ResourceBundle rb = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/viewer/camera/camera");
		flyTooltip = rb.getString("Current_Navigation_Mode_Is") + " " + rb.getString("Fly");
		orbitTooltip = rb.getString("Current_Navigation_Mode_Is") + " " + rb.getString("Orbit");
		panTooltip = rb.getString("Current_Navigation_Mode_Is") + " " + rb.getString("Pan");

		// Navigation mode button
		navigationButtonGroup.add(navigateButton);
		// The button shows orbit mode until updateNavigationButton reports a different mode.
		navigateButton.setIcon(orbitIcon);
		navigateButton.setToolTipText(orbitTooltip);
		navigateButton.setFocusable(false);
		navigateButton.setHorizontalTextPosition(SwingConstants.CENTER);
		navigateButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		navigationToolbar.add(navigateButton);
		navigationToolbar.addSeparator(new Dimension(2, 2));

		ImageIcon icon = new ImageIcon(this.getClass().getResource(
				"/no/zenriro/hvrc/navigation/tools/seek/ui/images/ButtonSeek24.gif"));
		seek.setIcon(icon);
		seek.setMargin(new Insets(0, 0, 0, 0));
		seek.setBorderPainted(false);
		seek.setFocusable(false);
		seek.setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools")
				.getString("Seek"));
		navigationToolbar.add(seek);
	}

	/**
	 * Builds the miscellaneous toolbar with the room configurator button and its dialog.
	 */
	private void addNavigationOtherToolsUI(final Canvas3D canvas3D) {
    miscToolbar = new JToolBar();
    miscToolbar.setFloatable(false);
    miscToolbar.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
    miscToolbar.setRollover(true);

    roomConfiguratorButton = new RoomConfiguratorTreeButton();
    miscToolbar.add(roomConfiguratorButton);

    // The dialog's owner is the canvas's window cast to JFrame, so the canvas must sit inside a
    // JFrame or in no window yet, which gives a null owner. Passing false makes the dialog
    // non-modal, so the viewer stays usable while it is open.
    roomConfigurator = new RoomConfiguratorTreeDialog((JFrame)SwingUtilities.getWindowAncestor(canvas3D), false);
    // postFinishInit repeats these two calls later.
    roomConfigurator.setLocationRelativeTo(roomConfiguratorButton);
    roomConfigurator.setAlwaysOnTop(true);
    roomConfiguratorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JToggleButton button = (JToggleButton)e.getSource();
        // The toggle state drives visibility: a selected button shows the dialog and a deselected
        // one hides it.
        if (button.isSelected()) {    
        	roomConfigurator.setVisible(true);
        } else {
          roomConfigurator.setVisible(false);
        }
      }
    });
    
    // Keeps the toggle in step when the dialog window is closed, so the next click shows the
    // dialog again instead of only deselecting the button.
    roomConfigurator.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
        // Deselect the button.
				roomConfiguratorButton.setSelected(false);
      }
    });
	}

	public JTabbedPane getToolsTabbedPane() {
		return toolsTabbedPane;
	}
	
	public void insertToolbarTab(final String name, final Icon icon, final Component toolbar, final String tooltip, final int index) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// index must lie between 0 and the tab count at the time the task runs, or
				// insertTab throws. Inserting at 0 also selects the new tab; for example,
				// inserting at 0 into two tabs makes the new first tab current.
				toolsTabbedPane.insertTab(name, icon, toolbar, tooltip, index);
		    if (index == 0) toolsTabbedPane.setSelectedIndex(index);
			}
		});
	}
	
	public void addToolbarTab(final String name, final JToolBar toolbar) {
		// Runs directly on the caller's thread, unlike insertToolbarTab, and appends at the end.
		// Per JTabbedPane behaviour, only the first tab added to an empty pane becomes selected.
		toolsTabbedPane.addTab(name, toolbar);
	}
	
	public PickingButton getPickButton() {
		return pickBtn;
	}
	
	public RotateButton getRotateButton() {
		return rotateButton;
	}

	public JToggleButton getNavigationButton() {
		return navigateButton;
	}
	
	public JButton getSeekButton() {
		return seek;
	}
	
	/**
	 * Modes for which isNavigation is false leave the button untouched. Navigation modes other
	 * than FLY, ORBIT and PAN keep the current icon but still select the button, which through the
	 * group deselects pickBtn.
	 */
	public void updateNavigationButton(CameraHandler.NavigationMode lastNavigatedState) {
		if (lastNavigatedState.isNavigation()) {
			switch (lastNavigatedState) {
        case FLY:
          getNavigationButton().setIcon(flyIcon);
          getNavigationButton().setToolTipText(flyTooltip); 
          break;
        case ORBIT:
          getNavigationButton().setIcon(orbitIcon);
          getNavigationButton().setToolTipText(orbitTooltip); 
          break;
        case PAN:
          getNavigationButton().setToolTipText(panTooltip); 
          getNavigationButton().setIcon(panIcon);
          break;
        default:
          break;
			}
			getNavigationButton().setSelected(true);
		}
	}
	
	public void setEnabled(boolean enable) {
		
		setJToolBarEnabled(navigationToolbar, enable);
		setJToolBarEnabled(miscToolbar, enable);
		
		// The toolbar tasks skip rotateButton, so this value stands. It is evaluated right away,
		// on the calling thread; for example, setEnabled(true) while navigateButton is selected
		// leaves rotate disabled.
		rotateButton.setEnabled(enable && pickBtn.isSelected()); // Rotate button is usable only while picking
	}

	private void setJToolBarEnabled(final JToolBar toolbar, final boolean enable) {
		// Queued on the event thread, so the change takes effect after this method returns and
		// after any tasks queued earlier.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Reads the children when the queued task runs and switches only direct children;
				// components nested deeper and the rotate button, which setEnabled sets, are not changed.
				Component[] components = toolbar.getComponents();
				for (Component component: components) {
					if (component != rotateButton)
						component.setEnabled(enable);
				}
			}
		});
	}
	
	/**
	 * setLocationRelativeTo uses the button's position at the time of the call, so calling this
	 * after the button is showing places the dialog against that position.
	 */
	public void postFinishInit() {

    roomConfigurator.setLocationRelativeTo(roomConfiguratorButton);
    roomConfigurator.setAlwaysOnTop(true);
	}

	public RoomConfiguratorTreeDialog getRoomConfigurator() {
		return roomConfigurator;
	}

	public JPanel getPanel() {
		return rootPanel;
	}
}
