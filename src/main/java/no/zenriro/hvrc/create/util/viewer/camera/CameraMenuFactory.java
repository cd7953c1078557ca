/*
 * Builds and maintains a Swing camera menu that drives a CameraHandler and mirrors its state back
 * to the user. The constructor registers this object as viewpoint, navigation-mode and perspective
 * listener on the handler, then builds the menu tree, key bindings and action listeners in that
 * order. Menu actions call handler methods, and handler callbacks update item selection,
 * enablement and the per-viewpoint entries; add, select and mode callbacks are queued onto the
 * Swing event thread. An ordered list and two maps share the per-viewpoint items. Two nested
 * classes supply a submenu whose popup scrolls once it holds more than fifteen entries.
 */
package no.zenriro.hvrc.create.util.viewer.camera;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.MenuItemUI;
import javax.swing.plaf.PopupMenuUI;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler.NavigationMode;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler.ViewType;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint.Type;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointChangeListener;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.Pair;

/**
 * Navigation menu factory.
 */
public class CameraMenuFactory implements ViewpointChangeListener, NavigationModeListener, PerspectiveModeListener {
    
    /**
     * Used only at FINE level, for travel speed, field-of-view and viewpoint removal events.
     */
    private static final Logger log = Logger.getLogger(CameraMenuFactory.class.getName());

    private CameraHandler cameraHandler;
    /**
     * Master switch set by setEnabled; changeNavigationMode ANDs it with the per-mode rules, so no
     * item is enabled by a mode change while this is false.
     */
    private boolean enabled = false;
    
    //Menu items
    public final JMenu menuCamera = new JMenu();
    private JMenuItem menuCameraPanToSelection = new JMenuItem();
    private JMenuItem menuCameraZoomToSelection = new JMenuItem();
    private JMenuItem menuCameraAlignWithSelection = new JMenuItem();
    /**
     * Scrolling submenu holding one check box per reported viewpoint; all of them sit in
     * viewpointButtonGroup, so at most one shows as checked.
     */
    private JScrollMenu menuCameraViewpoints = new JScrollMenu();
    private JMenuItem menuCameraViewpointNext = new JMenuItem();
    private JMenuItem menuCameraViewpointPrevious = new JMenuItem();
    private JMenu menuCameraViewpointManage = new JMenu();
    private JMenuItem menuCameraViewpointManageAdd = new JMenuItem();
    /**
     * Scrolling submenu holding one plain entry per CUSTOM viewpoint; built-in viewpoints never
     * appear here.
     */
    private JScrollMenu menuCameraViewpointManageRemove = new JScrollMenu();
    /**
     * Its checked state is the menu's record of perspective mode: setPerspectiveMode compares
     * requests against it and clicks it to change the handler.
     */
    private JCheckBoxMenuItem menuCameraModePerspective = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuCameraModeFly = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuCameraModeWalk = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuCameraModeOrbit = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuCameraModePan = new JCheckBoxMenuItem();
    private JMenuItem menuCameraTravelSpeed = new JMenuItem();
    private JMenuItem menuCameraResetViewpoint = new JMenuItem();
    private JMenuItem menuCameraStraighten = new JMenuItem();
    private JMenuItem menuCameraSeek = new JMenuItem();
    private JMenuItem menuCameraFieldOfView = new JMenuItem();
    
    //Dependencies
    private Component parentComponent = null;
    
    //Helpers
    private final ButtonGroup viewpointButtonGroup = new ButtonGroup();
    /**
     * Insertion-ordered viewpoint and item pairs; this order defines next and previous cycling,
     * and pairs are located by reference identity when a viewpoint is removed.
     */
    private final List<Pair<Viewpoint, JCheckBoxMenuItem>> viewpoints = new ArrayList<>();
    /**
     * Lookup from viewpoint to its selection item for the select, edit and remove callbacks; as a
     * HashMap it matches keys through the viewpoint's equals and hashCode.
     */
    private final HashMap<Viewpoint, JCheckBoxMenuItem> viewpointSelectionMap = new HashMap<>();
    /**
     * Filled only for CUSTOM viewpoints, so lookups for built-in ones return null and are skipped
     * by the callers.
     */
    private final HashMap<Viewpoint, JMenuItem> viewpointRemoveMap = new HashMap<>();
    

    /**
     * Creates a new Factory instance.
     */
    public CameraMenuFactory(CameraHandler cameraHandler) {
        // Field initializers have already created every menu item, so a callback arriving during
        // the registrations below finds non-null components even before initMenu has set texts and
        // structure.
        this.cameraHandler = cameraHandler;
        
        //Bind to view handling
        cameraHandler.addViewpointChangeListener(this);
        cameraHandler.addNavigationModeListener(this);
        cameraHandler.addPerspectiveModeListener(this);
        
        // Order matters: initMenu sets texts and structure, key bindings attach accelerators to
        // the built items, and action listeners are attached last.
        initMenu();
        initKeyBindings();
        initActionListeners();
    }
    
    /**
     * Assembles the menu tree and leaves nearly every item disabled; they stay disabled until
     * setEnabled or a navigation-mode callback turns them on.
     */
    private void initMenu() {
        //Sets default state
        
        //Camera menu
        menuCamera.setRequestFocusEnabled(false);
        menuCamera.setText(CameraI18N.getString("Camera"));
        menuCamera.add(menuCameraZoomToSelection);
        menuCamera.add(menuCameraPanToSelection);
        menuCamera.add(menuCameraAlignWithSelection);
        menuCamera.add(new JSeparator());
        // Starts empty; addMenuEntry fills it as the handler reports viewpoints.
        menuCamera.add(menuCameraViewpoints);
        menuCamera.add(menuCameraViewpointNext);
        menuCamera.add(menuCameraViewpointPrevious);
        menuCamera.add(menuCameraViewpointManage);
         menuCameraViewpointManage.add(menuCameraViewpointManageAdd);
         menuCameraViewpointManage.add(menuCameraViewpointManageRemove);
        menuCamera.add(menuCameraResetViewpoint);
        menuCamera.add(new JSeparator());
        menuCamera.add(menuCameraModePerspective);
        menuCamera.add(new JSeparator());
        //  Navigation modes
        ButtonGroup navGroup = new ButtonGroup();
        menuCamera.add(menuCameraModeFly);
        navGroup.add(menuCameraModeFly);
        // The walk item joins the navigation button group in every build but only appears in the
        // menu when the debug flag is set, so the group always has four members.
        if (CREATEVersion.DEBUG) {
            menuCamera.add(menuCameraModeWalk);
        }
        navGroup.add(menuCameraModeWalk);
        menuCamera.add(menuCameraModeOrbit);
        navGroup.add(menuCameraModeOrbit);
        menuCamera.add(menuCameraModePan);
        navGroup.add(menuCameraModePan);
        menuCamera.add(new JSeparator());
        menuCamera.add(menuCameraTravelSpeed);
        menuCamera.add(new JSeparator());
        menuCamera.add(menuCameraStraighten);
        menuCamera.add(new JSeparator());
        menuCamera.add(menuCameraSeek);
        menuCamera.add(new JSeparator());
        menuCamera.add(menuCameraFieldOfView);
        
        //CS camera pan to selection item
        menuCameraPanToSelection.setText(CameraI18N.getString("Pan_To_Selection") );
        menuCameraPanToSelection.setEnabled(false);
        
        //CS camera zoom to selection item
        menuCameraZoomToSelection.setText(CameraI18N.getString("Zoom_To_Selection") );
        menuCameraZoomToSelection.setEnabled(false);  
        
        //CS camera align with selection item
        menuCameraAlignWithSelection.setText(CameraI18N.getString("Align_With_Selection") );
        menuCameraAlignWithSelection.setEnabled(false);    
        
        //CS camera viewpoints menu
        menuCameraViewpoints.setText(CameraI18N.getString("Viewpoints"));
        menuCameraViewpoints.setEnabled(false);
        
        //CS camera next viewpoint menu item
        menuCameraViewpointNext.setText(CameraI18N.getString("Next_Viewpoint"));
        menuCameraViewpointNext.setEnabled(false);
        
        //CS camera previous viewpoint menu item
        menuCameraViewpointPrevious.setText(CameraI18N.getString("Previous_Viewpoint"));
        menuCameraViewpointPrevious.setEnabled(false);
        
        //CS camera manage viewpoints menu
        menuCameraViewpointManage.setText(CameraI18N.getString("Manage_Viewpoints"));
        menuCameraViewpointManage.setEnabled(false);
         //CS camera add viewpoints menu
        menuCameraViewpointManageAdd.setText(CameraI18N.getString("Add_Viewpoint") + "...");
         //CS camera remove viewpoints menu
        menuCameraViewpointManageRemove.setText(CameraI18N.getString("Remove_Viewpoint"));
        
        //CS camera reset viewpoint
        menuCameraResetViewpoint.setText(CameraI18N.getString("Reset_Current_Viewpoint") );
        menuCameraResetViewpoint.setEnabled(false);
        
        //CS camera perspective menu item
        menuCameraModePerspective.setText(CameraI18N.getString("Perspective"));
        // Starts checked, so a later setPerspectiveMode(true) does nothing while
        // setPerspectiveMode(false) clicks it off.
        menuCameraModePerspective.setSelected(true);
        menuCameraModePerspective.setEnabled(false);
        
        //Navigation modes
         //CS camera fly navigation mode item
        menuCameraModeFly.setText(CameraI18N.getString("Fly"));
        // Fly is the checked mode in the navigation group until a mode callback selects another
        // item.
        menuCameraModeFly.setSelected(true);
        menuCameraModeFly.setEnabled(false);
         //CS camera walk navigation mode item
        menuCameraModeWalk.setText(CameraI18N.getString("Walk"));
        menuCameraModeWalk.setEnabled(false);
         //CS camera orbit navigation mode item
        menuCameraModeOrbit.setText(CameraI18N.getString("Orbit"));
        menuCameraModeOrbit.setEnabled(false);
         //CS camera pan navigation mode item
        menuCameraModePan.setText(CameraI18N.getString("Pan"));
        menuCameraModePan.setEnabled(false);
        
        //CS travel speed menu item
        menuCameraTravelSpeed.setText(CameraI18N.getString("Travel_Speed") + "...");
        menuCameraTravelSpeed.setEnabled(false);

        //CS straighten menu item
        menuCameraStraighten.setText(CameraI18N.getString("Straighten") );
        menuCameraStraighten.setEnabled(false);

        //CS seek menu item
        menuCameraSeek.setText(CameraI18N.getString("Seek") );
        menuCameraSeek.setEnabled(false);

        //CS field-of-view menu item
        menuCameraFieldOfView.setText(CameraI18N.getString("Field_Of_View") + "...");
        menuCameraFieldOfView.setEnabled(false);
    }

    /**
     * Shortcuts built from KeyMappings.getChar are typed-character keystrokes, so both the mapped
     * character and its lower-case form are registered to match either case of the key.
     */
    private void initKeyBindings() {
        //Get default menu shortcut key (platform dependent);
        final int SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        
        //Zoom/pan to and align with selection
        menuCameraAlignWithSelection.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, SHORTCUT_KEY_MASK | InputEvent.ALT_DOWN_MASK));
        menuCameraPanToSelection.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, SHORTCUT_KEY_MASK | InputEvent.SHIFT_DOWN_MASK));
        // Zoom to selection gets three strokes: the mapped F character, its lower-case form and
        // shortcut+F.
        UIUtils.registerMapping(menuCameraZoomToSelection, KeyStroke.getKeyStroke(KeyMappings.getChar(KeyEvent.VK_F)), KeyStroke.getKeyStroke(Character.toLowerCase(KeyMappings.getChar(KeyEvent.VK_F))),
                                                                KeyStroke.getKeyStroke(KeyEvent.VK_F, SHORTCUT_KEY_MASK));
        
        //Change viewpoint
        menuCameraViewpointNext.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, SHORTCUT_KEY_MASK | InputEvent.ALT_DOWN_MASK));
        menuCameraViewpointPrevious.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, SHORTCUT_KEY_MASK | InputEvent.ALT_DOWN_MASK));
        
        //Change navigation mode
         //Orbit
        UIUtils.addShortcutOnly(menuCameraModeOrbit, KeyStroke.getKeyStroke(KeyMappings.getChar(KeyEvent.VK_W)));
         //Fly
        UIUtils.addShortcutOnly(menuCameraModeFly, KeyStroke.getKeyStroke(KeyMappings.getChar(KeyEvent.VK_E)));
        
        //Straighten (not bound to a plain space bar outside OS X)
        if (HostPlatform.isMacOSX() || !Character.isSpaceChar(KeyMappings.getChar(KeyEvent.VK_SPACE))) {
            // Reached on macOS, or elsewhere only when the character mapped to the space key is
            // not a space character.
            UIUtils.registerMapping(menuCameraStraighten, KeyStroke.getKeyStroke(KeyMappings.getChar(KeyEvent.VK_SPACE)),
                                                                        KeyStroke.getKeyStroke(Character.toLowerCase(KeyMappings.getChar(KeyEvent.VK_SPACE))));
        }
        
        //Seek
        UIUtils.addShortcutOnly(menuCameraSeek, KeyStroke.getKeyStroke(KeyMappings.getChar(KeyEvent.VK_T)));
    }
    
    /**
     * Each item forwards to a CameraHandler method; the perspective and navigation items read
     * their own selection state, which Swing has already toggled before firing the action.
     */
    private void initActionListeners() {
        //Pan to selection
        menuCameraPanToSelection.addActionListener(event -> cameraHandler.panToSelection());
        menuCameraZoomToSelection.addActionListener(event -> cameraHandler.zoomToSelection());
        menuCameraAlignWithSelection.addActionListener(event -> cameraHandler.alignWithSelection());
        
        //Change viewpoint
        menuCameraViewpointNext.addActionListener(event -> selectNextViewpoint(viewpoints));
        menuCameraViewpointPrevious.addActionListener(event -> selectPreviousViewpoint(viewpoints));
        menuCameraViewpointManageAdd.addActionListener(event -> cameraHandler.addViewpoint());
        
        //Set perspective mode
        menuCameraModePerspective.addActionListener(event -> cameraHandler.setPerspectiveOn(menuCameraModePerspective.isSelected()));
        
        //Select navigation mode
        menuCameraModeFly.addActionListener(event -> {
            // Only an item that is checked sends its mode, so the handler never receives a mode
            // whose item shows unchecked.
            if (menuCameraModeFly.isSelected()) {
                cameraHandler.setNavigationMode(CameraHandler.NavigationMode.FLY);
            }
        });
        menuCameraModeWalk.addActionListener(event -> {
            if (menuCameraModeWalk.isSelected()) {
                cameraHandler.setNavigationMode(CameraHandler.NavigationMode.WALK);
            }
        });
        menuCameraModeOrbit.addActionListener(event -> {
            if (menuCameraModeOrbit.isSelected()) {
                cameraHandler.setNavigationMode(CameraHandler.NavigationMode.ORBIT);
            }
        });
        menuCameraModePan.addActionListener(event -> {
            if (menuCameraModePan.isSelected()) {
                cameraHandler.setNavigationMode(CameraHandler.NavigationMode.PAN);
            }
        });
        
        //Set travel speed
        menuCameraTravelSpeed.addActionListener(new ActionListener() {
            // f holds the last parsed value and persists between clicks of this item; it starts at
            // -1, so nothing is applied until a positive number has been entered once.
            private float f = -1;
            
            @Override
            public void actionPerformed(ActionEvent event) {
                // Zero, negatives and the -1 produced by an unparsable entry all leave the travel
                // speed unchanged.
                if (getValue() > 0) {
                    cameraHandler.setTravelSpeed(f);
                    log.log(Level.FINE, "Travel speed changed to: {0}", f);
                }
            }
            
            // Shows a text input dialog prefilled with the current speed rounded to two places; a
            // non-null String result replaces f, while cancelling leaves f as it was from the
            // previous call.
            private float getValue() {
                //Prompt for a new value
                Object input = JOptionPane.showInputDialog(parentComponent,
                                                                            CameraI18N.getString("Enter_A_New_Travel_Speed"),
                                                                            CameraI18N.getString("Travel_Speed"),
                                                                            JOptionPane.PLAIN_MESSAGE,
                                                                            null, null,
                                                                            round(cameraHandler.getTravelSpeed(), 2));
                
                
                //Parse return value, if possible
                if (input != null && (input instanceof String)) {
                    // Example: input "2,5" becomes 2.5, input "fast" becomes -1.
                    f = asFloat((String)input);
                }
                
                return f;
            }
        });
        
        //Reset current viewpoint
        menuCameraResetViewpoint.addActionListener(event -> cameraHandler.resetViewpoint());
        
        //Straightens the current viewpoint
        menuCameraStraighten.addActionListener(event -> cameraHandler.straighten());
        
        //Seek
        menuCameraSeek.addActionListener(event -> cameraHandler.seek());
        
        //Change field-of-view
        menuCameraFieldOfView.addActionListener(new ActionListener() {
            // Same scheme as the travel speed listener in double precision: the -1 start value,
            // the positive-only check and f carried over between clicks.
            private double f = -1;
            
            @Override
            public void actionPerformed(ActionEvent event) {
                // Only a positive field of view reaches the handler.
                if (getValue() > 0) {
                    cameraHandler.setFieldOfView(f);
                    log.log(Level.FINE, "Filed of View changed to: {0}", f);
                }
            }
            
            // Prefills the dialog with the current field of view rounded to two places; cancelling
            // keeps the earlier f.
            private double getValue() {
                //Prompt for a new value
                Object input = JOptionPane.showInputDialog(parentComponent,
                                                                            CameraI18N.getString("Enter_A_New_Field_Of_View"),
                                                                            CameraI18N.getString("Field_Of_View"),
                                                                            JOptionPane.PLAIN_MESSAGE,
                                                                            null, null,
                                                                            round(cameraHandler.getFieldOfView(), 2));
                
                
                //Parse return value, if possible
                if (input != null && (input instanceof String)) {
                    f = asDouble((String)input);
                }
                
                return f;
            }
        });
    }

    private static void selectNextViewpoint(List<Pair<Viewpoint, JCheckBoxMenuItem>> viewpoints) {
        selectNextOrPreviousViewpoint(viewpoints, true);
    }

    private static void selectPreviousViewpoint(List<Pair<Viewpoint, JCheckBoxMenuItem>> viewpoints) {
        selectNextOrPreviousViewpoint(viewpoints, false);
    }

    /**
     * Finds the first checked item in list order and clicks its neighbour, wrapping at both ends;
     * with no checked item, which includes an empty list, nothing happens.
     */
    private static void selectNextOrPreviousViewpoint(List<Pair<Viewpoint, JCheckBoxMenuItem>> viewpoints, boolean nextItem) {
        int selectedItemIndex = -1;
        
        //Find currently active item
        for (int i = 0; i < viewpoints.size(); i++) {
            if (viewpoints.get(i).getSecond().isSelected()) {
                selectedItemIndex = i;
                break;
            }
        }
        // Example with three entries: next from index 2 wraps to 0, previous from 0 wraps to 2;
        // with one entry both land on the same item. doClick runs that item's listener, so the
        // handler's viewpoint changes as if the user had picked it.
        if (selectedItemIndex != -1) {
            //Select next/previous viewpoint
            if (nextItem) {
                //Select next item (or wrap around to first, if at end)
                selectedItemIndex = selectedItemIndex < viewpoints.size()-1 ? selectedItemIndex + 1 : 0;
            } else {
                //Select previous item (or wrap around to last, if at start)
                selectedItemIndex = selectedItemIndex > 0 ? selectedItemIndex - 1 : viewpoints.size() - 1;
            }
            
            //Activate the chosen viewpoint item
            viewpoints.get(selectedItemIndex).getSecond().doClick();
        }
    }    
    
    /**
     * Accepts a comma as decimal separator by rewriting it to a period; an unparsable string
     * yields -1, which the callers treat as no value. Callers only pass non-null dialog results.
     */
    private static float asFloat(String s) {
        float f = -1;
        try {
            //Replace any comma characters by period
            f = Float.parseFloat(s.replace(',', '.'));
        } catch (NumberFormatException ex) { /* Do nothing */ }
        
        return f;
    }
    
    /**
     * Double counterpart of asFloat with the same comma handling and the same -1 result on parse
     * failure.
     */
    private static double asDouble(String s) {
        double f = -1;
        try {
            //Replace any comma characters by period
            f = Double.parseDouble(s.replace(',', '.'));
        } catch (NumberFormatException ex) { /* Do nothing */ }
        
        return f;
    }
    
    /**
     * Rounds a BigDecimal built from the exact binary value of d, so HALF_UP applies to that
     * value: 1.23456 becomes 1.23, while 2.675, stored slightly below, becomes 2.67. A negative
     * place count throws IllegalArgumentException.
     */
    private static double round(double d, int decimalPlace) {
        if (decimalPlace < 0) {
            throw new IllegalArgumentException();
        }
        
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        
        return bd.doubleValue();
    }
    
    /* Public methods */
    
    public void setEnabled(boolean enabled) {
        // Stores the flag for later mode changes and applies it to all items without the per-mode
        // rules; perspective and walk are set disabled here whatever the flag, and only a
        // following navigation-mode callback can enable perspective again.
        this.enabled = enabled;
        
        //Update menu
        menuCameraPanToSelection.setEnabled(enabled);
        menuCameraZoomToSelection.setEnabled(enabled);
        menuCameraAlignWithSelection.setEnabled(enabled);
        menuCameraViewpoints.setEnabled(enabled);
        menuCameraViewpointNext.setEnabled(enabled);
        menuCameraViewpointPrevious.setEnabled(enabled);
        menuCameraViewpointManage.setEnabled(enabled);
        menuCameraModePerspective.setEnabled(false);
        menuCameraModeFly.setEnabled(enabled);
        menuCameraModeWalk.setEnabled(false);
        menuCameraModeOrbit.setEnabled(enabled);
        menuCameraModePan.setEnabled(enabled);
        menuCameraTravelSpeed.setEnabled(enabled);
        menuCameraResetViewpoint.setEnabled(enabled);
        menuCameraStraighten.setEnabled(enabled);
        menuCameraSeek.setEnabled(enabled);
        menuCameraFieldOfView.setEnabled(enabled);
    }

    /**
     * Used only as the owner of the travel speed, field-of-view and removal dialogs; with null,
     * JOptionPane falls back to its default frame.
     */
    public void setParentComponent(Component c) {
        this.parentComponent = c;
    }
    
    /**
     * Read-only detaches the manage submenu; otherwise it is reinserted right after the
     * previous-viewpoint item, but only when it has no parent, so repeated calls do not insert it
     * twice.
     */
    public void setViewpointsReadOnly(boolean readOnly) {        
        if (readOnly) {
            //Remove manage viewpoints menu
            menuCamera.remove(menuCameraViewpointManage);
        } else if (menuCameraViewpointManage.getParent() == null) {
            //Get menu items
            final Component[] menuComponents = menuCamera.getMenuComponents();
            
            //Find index (after viewpoint previous)
            int addIndex = -1;
            // The loop keeps the last match; if the previous item is not in the menu, addIndex
            // stays -1 and the submenu is not restored.
            for (int i = 0; i < menuComponents.length; i++) {
                if (menuCameraViewpointPrevious == menuComponents[i]) {
                    addIndex = i + 1;
                }
            }
            
            //Add manage viewpoints menu (if possible)
            if (addIndex != -1) {
                menuCamera.insert(menuCameraViewpointManage, addIndex);
            }
        }
    }
    
    /* Navigation mode related */
    
    @Override
    public void navigationModeChanged(final NavigationMode mode) {
        // Queued with invokeLater so the menu changes run on the Swing event thread whichever
        // thread the handler notifies from.
        SwingUtilities.invokeLater(() -> changeNavigationMode(mode));
    }
    
    private void changeNavigationMode(NavigationMode mode) {
        // setSelected on a grouped item unchecks the others without firing action events, so the
        // handler is not called back. SELECTION and any other mode hit the default branch and
        // leave the previous radio choice checked.
        switch(mode) {
            case FLY:
                menuCameraModeFly.setSelected(true);
                break;
            case ORBIT:
                menuCameraModeOrbit.setSelected(true);
                break;
            case WALK:
                menuCameraModeWalk.setSelected(true);
                break;
            case PAN:
                menuCameraModePan.setSelected(true);
                break;
            default:
                break;
        }
        
        //Update CS menu item state (based on current navigation mode)
        menuCameraPanToSelection.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION));  
        menuCameraZoomToSelection.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION));  
        menuCameraAlignWithSelection.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION)); 
        menuCameraViewpoints.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION));
        menuCameraViewpointNext.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION));
        menuCameraViewpointPrevious.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION));
        menuCameraViewpointManage.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION));
        
        // ORBIT, PAN and SELECTION allow an orthographic view; FLY and WALK do not.
        final boolean isOrthoView = isModeType(mode, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION);
        if (!isOrthoView && !menuCameraModePerspective.isSelected()) {
            //Modes without ortho support always use perspective
            setPerspectiveMode(true);
        }
        // Perspective can only be toggled in the ortho-capable modes; in FLY it was forced on just
        // above and is then greyed out.
        menuCameraModePerspective.setEnabled(enabled && isOrthoView);
        menuCameraResetViewpoint.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION));
        // Straighten leaves out PAN, so it stays disabled while panning even when the menu is
        // enabled.
        menuCameraStraighten.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.SELECTION));
        menuCameraSeek.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION));
        menuCameraFieldOfView.setEnabled(enabled && isModeType(mode, NavigationMode.FLY, NavigationMode.ORBIT, NavigationMode.PAN, NavigationMode.SELECTION));
    }
    
    /**
     * Linear identity check over the varargs list; an empty list or a mode not listed yields
     * false.
     */
    private boolean isModeType(NavigationMode mode, NavigationMode... modes) {
        for (NavigationMode m : modes) {
            if (mode == m) {
                return true;
            }
        }

        return false;
    }
    
    /* Perspective mode related */
    
    @Override
    public void setPerspectiveMode(boolean perspectiveOn) {
        // Clicking instead of calling setSelected fires the item's listener, so the new state also
        // reaches cameraHandler.setPerspectiveOn; the equality check keeps a matching request from
        // toggling it the wrong way.
        if (perspectiveOn != menuCameraModePerspective.isSelected()) {
            //Fire an action
            menuCameraModePerspective.doClick();
        }
    }
    
    /* Viewpoint related */
    
    @Override
    public void viewpointSelected(final Viewpoint selectedViewpoint) {
        // viewpointAdded queues as well, so a select reported after an add runs after that
        // viewpoint's entry exists.
        SwingUtilities.invokeLater(() -> selectViewpoint(selectedViewpoint));
    }
    
    /**
     * setSelected on a grouped item unchecks the previous choice without firing any action, so the
     * handler is not asked to set the viewpoint again; an unknown viewpoint is ignored.
     */
    private void selectViewpoint(Viewpoint selectedViewpoint) {
        JCheckBoxMenuItem menuItem = viewpointSelectionMap.get(selectedViewpoint);
        if (menuItem != null) {
            menuItem.setSelected(true);
        }
    }
    
    @Override
    public void viewpointAdded(final Viewpoint newViewpoint) {
        // Queued on the event thread like the select and mode callbacks, keeping menu order equal
        // to report order.
        SwingUtilities.invokeLater(() -> addMenuEntry(newViewpoint));
    }

    @Override
    public void viewpointEdited(Viewpoint editedViewpoint) {
        // Renames the selection entry and, for custom viewpoints, the removal entry; a viewpoint
        // with no entries is ignored.
        JCheckBoxMenuItem menuItem = viewpointSelectionMap.get(editedViewpoint);
        if (menuItem != null) {
            //Update menu item
            menuItem.setText(editedViewpoint.getName());
        }
        JMenuItem removeMenuItem = viewpointRemoveMap.get(editedViewpoint);
        if (removeMenuItem != null) {
            //Update menu item name
            removeMenuItem.setText(editedViewpoint.getName());
        }
    }
    
    /**
     * Creates a check box in the shared group, attaches any view-type accelerator and records it
     * in the map and ordered list; custom viewpoints also get a removal entry. Adding the same
     * viewpoint twice yields two items, with the maps keeping only the later one.
     */
    private void addMenuEntry(final Viewpoint viewpoint) {
        //Create new menu item
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
        menuItem.setText(viewpoint.getName());
        // The listener captures this viewpoint object, so clicking selects exactly the viewpoint
        // the handler reported.
        menuItem.addActionListener((ActionEvent event) -> {
            //Set the current viewpoint
            cameraHandler.setViewpoint(viewpoint);
        });        
        
        //Add new item to menu
        viewpointButtonGroup.add(menuItem);
        addKeybinding(viewpoint, menuItem);
        menuCameraViewpoints.add(menuItem);
        viewpointSelectionMap.put(viewpoint, menuItem);
        
        //Add menu item for allowing user to remove viewpoint
        if (viewpoint.type.equals(Type.CUSTOM)) {
            //Create new menu item
            JMenuItem removeMenuItem = new JMenuItem();
            removeMenuItem.setText(viewpoint.getName());
            removeMenuItem.addActionListener((ActionEvent event) -> {
                // Only YES asks the handler to remove the viewpoint; NO or closing the dialog
                // leaves everything as it was. This listener does not touch the menus, which are
                // updated in viewpointRemoved.
                if (JOptionPane.showConfirmDialog(parentComponent,
                                                  CameraI18N.getString("Are_You_Sure_You_Want_To_Remove_Viewpoint") + " \"" + viewpoint.getName() + "\"?\n\n(" +  CameraI18N.getString("This_Action_Cannot_Be_Undone") + ")." ,
                                                  CameraI18N.getString("Confirmation"),
                                                  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    cameraHandler.removeViewpoint(viewpoint);
                }
            });

            //Add new item to menu
            menuCameraViewpointManageRemove.add(removeMenuItem);
            viewpointRemoveMap.put(viewpoint, removeMenuItem);
        }
        
        //Add to viewpoint list
        viewpoints.add(new Pair<>(viewpoint, menuItem));
    }

    /**
     * Viewpoints whose names map to a built-in view get an accelerator; all others get none.
     */
    private void addKeybinding(Viewpoint viewpoint, JCheckBoxMenuItem menuItem) {
        KeyStroke keyStroke = getKeyStroke(viewpoint);
        if (keyStroke != null) {
            menuItem.setAccelerator(keyStroke);
        }
    }

    /**
     * Maps the viewpoint's name through ViewType.getAsType; TOP, FRONT, LEFT, RIGHT, BACK, BOTTOM
     * and EXPLORE get shortcut+1 to shortcut+7 in that order, and a name with no view type, or any
     * other type, yields null.
     */
    private KeyStroke getKeyStroke(Viewpoint viewpoint) {
        //Get default menu shortcut key (platform dependent);
        final int SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        ViewType viewType = ViewType.getAsType(viewpoint.getName());
        if (viewType != null) {
            switch (viewType) {
                case TOP:
                    return KeyStroke.getKeyStroke(KeyEvent.VK_1, SHORTCUT_KEY_MASK);
                case FRONT:
                    return KeyStroke.getKeyStroke(KeyEvent.VK_2, SHORTCUT_KEY_MASK);
                case LEFT:
                    return KeyStroke.getKeyStroke(KeyEvent.VK_3, SHORTCUT_KEY_MASK);
                case RIGHT:
                    return KeyStroke.getKeyStroke(KeyEvent.VK_4, SHORTCUT_KEY_MASK);
                case BACK:
                    return KeyStroke.getKeyStroke(KeyEvent.VK_5, SHORTCUT_KEY_MASK);
                case BOTTOM:
                    return KeyStroke.getKeyStroke(KeyEvent.VK_6, SHORTCUT_KEY_MASK);
                case EXPLORE:
                    return KeyStroke.getKeyStroke(KeyEvent.VK_7, SHORTCUT_KEY_MASK);
                default: //Do nothing
            }
        }

        return null;
    }

    /**
     * If the removed entry is checked, clicking Next first moves the camera to the following
     * viewpoint while the entry is still in the list, so the wrap-around index is valid; with a
     * single viewpoint, Next re-selects the one being removed.
     */
    @Override
    public void viewpointRemoved(Viewpoint removedViewpoint) {
        log.log(Level.FINE, "Viewpoint removed: {0}", removedViewpoint);

        JCheckBoxMenuItem menuItem = viewpointSelectionMap.get(removedViewpoint);
        if (menuItem != null) {
            //Update selection menu
            if (menuItem.isSelected()) {
                menuCameraViewpointNext.doClick();
            }
            menuCameraViewpoints.remove(menuItem);
        }
        
        //Remove menu item
        JMenuItem removeMenuItem = viewpointRemoveMap.get(removedViewpoint);
        if (removeMenuItem != null) {
            menuCameraViewpointManageRemove.remove(removeMenuItem);
        }
        
        //Remove from viewpoint list
        Pair<Viewpoint, JCheckBoxMenuItem> removePair = null;
        // Searched by reference, unlike the maps, which use equals; only the first matching pair
        // is dropped.
        for (Pair<Viewpoint, JCheckBoxMenuItem> pair : viewpoints) {
            if (removedViewpoint == pair.getFirst()) {
                removePair = pair;
                break;
            }
        }
        if (removePair != null) {
            viewpoints.remove(removePair);
        }
    }

    /**
     * Clears both submenus and all three collections together; unlike viewpointRemoved, no
     * replacement viewpoint is clicked.
     */
    @Override
    public void allViewpointsRemoved() {
        //Reset fields
        menuCameraViewpoints.removeAll();
        menuCameraViewpointManageRemove.removeAll();
        viewpoints.clear();
        viewpointSelectionMap.clear();
        viewpointRemoveMap.clear();
    }
    
    /* Static class(es) */
    
    private static class JScrollPopupMenu extends JPopupMenu {
        /**
         * Rows shown before scrolling starts; with 15, a sixteenth item makes the scroll bar
         * appear.
         */
        private int maxVisibleRows = 15;
        /**
         * Created lazily by getScrollBar and added first in the constructor, so it is child 0:
         * component count minus one is the item count, and child indices are one higher than item
         * positions.
         */
        private JScrollBar scrollBar;

        /**
         * super(null) gives the popup no label; the custom Layout replaces the default one, and
         * the hidden scroll bar goes in through super.add so it becomes the first child.
         */
        public JScrollPopupMenu() {
            super(null);
            setLayout(new Layout());
            super.add(getScrollBar());
            addMouseWheelListener(e -> {
                JScrollBar scrollBar = getScrollBar();
                // Unit scrolling moves by units times the row height, block scrolling by one page
                // up or down; e.g. three units with 20-pixel rows shift 60 pixels. The event is
                // consumed so nothing else handles it.
                int scrollAmount = (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
                        ? e.getUnitsToScroll() * scrollBar.getUnitIncrement() : (e.getWheelRotation() < 0 ? -1 : 1)
                        * scrollBar.getBlockIncrement();
                // JScrollBar clamps the value to its range, so scrolling past either end stops
                // there.
                scrollBar.setValue(scrollBar.getValue() + scrollAmount);
                e.consume();
            });
        }

        /**
         * Every adjustment re-runs layout and repaint, because Layout positions the items from the
         * bar's current value.
         */
        JScrollBar getScrollBar() {
            if (scrollBar == null) {
                scrollBar = new JScrollBar(JScrollBar.VERTICAL);
                scrollBar.addAdjustmentListener(e -> {
                    doLayout();
                    repaint();
                });
                scrollBar.setVisible(false);
            }
            return scrollBar;
        }

        /**
         * Clips to the area inside the top and bottom insets, so items shifted by scrolling do not
         * draw over the popup border.
         */
        @Override
        public void paintChildren(Graphics g) {
            Insets insets = getInsets();
            g.clipRect(insets.left, insets.top, getWidth(), getHeight() - insets.top - insets.bottom);
            super.paintChildren(g);
        }

        @Override
        protected void addImpl(Component c, Object constraints, int index) {
            super.addImpl(c, constraints, index);
            if (maxVisibleRows < (getComponentCount() - 1)) {
                getScrollBar().setVisible(true);
            }
        }
        
        @Override
        public void remove(int index) {
            if (index >= 0 && super.getComponent(index) != getScrollBar()) {
                super.remove(index);
                
                //Check if scroll bar must be removed
                if (maxVisibleRows >= (getComponentCount() - 1)) {
                    getScrollBar().setVisible(false);
                }
            }
        }
        
        @Override
        public void show(Component invoker, int x, int y) {
            JScrollBar scrollBar = getScrollBar();
            if (scrollBar.isVisible()) {
                int blockSize = 0;
                int maximumSize = 0;
                int itemCount = 0;
                int itemHeight = -1;
                int width = 0;
                int selectedIndex = -1;

                int index = 0;
                // index counts every child including the scroll bar, so selectedIndex is one more
                // than the checked item's position among the items.
                for(Component c : getComponents()) {
                    if (!(c instanceof JScrollBar)) {
                        Dimension d = c.getPreferredSize();
                        width = Math.max(width, d.width);
                        if (itemHeight < 0) {
                            itemHeight = d.height;
                        }
                        // Post-increment: items counted 0 to 14 add to blockSize, so blockSize is
                        // the height of the first 15 items.
                        if (itemCount ++ < maxVisibleRows) {
                            blockSize += d.height;
                        }
                        maximumSize += d.height;
                    }
                    if (c instanceof JCheckBoxMenuItem) {
                        if (((JCheckBoxMenuItem)c).isSelected()) {
                            selectedIndex = index;
                        }
                    }
                    index++;
                }
                Insets insets = getInsets();
                int deltaWidth = insets.left + insets.right;
                int deltaHeight = insets.top + insets.bottom;
                scrollBar.setUnitIncrement(itemHeight);
                scrollBar.setBlockIncrement(blockSize);
                int scrollValue = scrollBar.getValue();
                int scrollMaximum = scrollBar.getMaximum();
                // The position is kept only if the content height matches the range set by the
                // last show; otherwise it is recomputed from the checked item. A new JScrollBar
                // has maximum 100, so the first show normally recomputes.
                if (!(scrollValue >= 0 && scrollMaximum == deltaHeight + maximumSize)) {
                    // With 20-pixel rows: 20 items and checked child index 18 give 20 - 18 = 2 <
                    // 15, so 18*20 - 20*15 = 60, the end of the 100-pixel range; 40 items and
                    // index 20 give 20, not below 15, so 400 - 20*7 = 260, placing it mid-page.
                    if (selectedIndex <= maxVisibleRows) {
                        scrollValue = 0;
                    } else {
                        scrollValue = selectedIndex * itemHeight
                                - itemHeight
                                        * ((itemCount - selectedIndex) < maxVisibleRows
                                                ? maxVisibleRows
                                                : maxVisibleRows / 2);
                    }
                }
                // The visible amount is one page, so the scrollable range is full content height
                // minus a page; Layout also reads this visible amount as the popup's height cap.
                scrollBar.setValues(scrollValue, deltaHeight + blockSize, 0, deltaHeight + maximumSize);
                int popupWidth = width + scrollBar.getPreferredSize().width + deltaWidth;
                setPopupSize(new Dimension(popupWidth, deltaHeight + blockSize));
            }
            // Shown in every case; with the bar hidden the popup keeps its normal preferred size.
            super.show(invoker, x, y);
        }

        /**
         * Stacks visible items top to bottom at the popup's inner width minus any visible scroll
         * bar, shifted up by the bar's current value.
         */
        protected static class Layout implements LayoutManager {

            /**
             * Constraints are ignored; every size is read from the children on each call.
             */
            @Override
            public void addLayoutComponent(String name, Component comp) {
            }

            @Override
            public void removeLayoutComponent(Component comp) {
            }

            @Override
            public Dimension preferredLayoutSize(Container parent) {
                // A visible scroll bar caps the height at its visible amount, one page; with the
                // bar hidden the cap stays at Integer.MAX_VALUE and the full stack plus insets is
                // returned.
                int maximumHeight = Integer.MAX_VALUE;
                Dimension dimension = new Dimension();
                for (Component c : parent.getComponents()) {
                    if (c.isVisible()) {
                        if (c instanceof JScrollBar) {
                            maximumHeight = ((JScrollBar) c).getVisibleAmount();
                        } else {
                            Dimension d = c.getPreferredSize();
                            dimension.width = Math.max(dimension.width, d.width);
                            dimension.height += d.height;
                        }
                    }
                }
                Insets insets = parent.getInsets();
                dimension.height = Math.min(dimension.height + insets.top + insets.bottom, maximumHeight);
                return dimension;
            }

            @Override
            public Dimension minimumLayoutSize(Container parent) {
                // Same rule as preferredLayoutSize, summing minimum sizes instead of preferred
                // ones.
                int minimumHeight = Integer.MAX_VALUE;
                Dimension dimension = new Dimension();
                for (Component c : parent.getComponents()) {
                    if (c.isVisible()) {
                        if (c instanceof JScrollBar) {
                            minimumHeight = ((JScrollBar) c).getVisibleAmount();
                        } else {
                            Dimension d = c.getMinimumSize();
                            dimension.width = Math.max(dimension.width, d.width);
                            dimension.height += d.height;
                        }
                    }
                }
                Insets insets = parent.getInsets();
                dimension.height = Math.min(dimension.height + insets.top + insets.bottom, minimumHeight);
                return dimension;
            }

            @Override
            public void layoutContainer(Container parent) {
                // A visible bar takes the right edge at full inner height, its width is taken from
                // the items' width and its value becomes the upward offset; e.g. value 60 starts
                // the first item 60 pixels above the top inset, where the paintChildren clip hides
                // it.
                Insets insets = parent.getInsets();
                int parentWidth = parent.getWidth() - insets.left - insets.right;
                int parentHeight = parent.getHeight() - insets.top - insets.bottom;
                int x = insets.left;
                int y = insets.top;
                int scrollValue = 0;
                for (Component c : parent.getComponents()) {
                    if (c instanceof JScrollBar && c.isVisible()) {
                        Dimension d = c.getPreferredSize();
                        c.setBounds(x + parentWidth - d.width, y, d.width, parentHeight);
                        parentWidth -= d.width;
                        scrollValue = ((JScrollBar) c).getValue();
                    }
                }
                int offset = y - scrollValue;
                for (Component c : parent.getComponents()) {
                    if (!(c instanceof JScrollBar) && c.isVisible()) {
                        Dimension d = c.getPreferredSize();
                        c.setBounds(x, offset, parentWidth, d.height);
                        offset += d.height;
                    }
                }
            }
        }
    }

    private static class JScrollMenu extends JMenu {
        /**
         * JMenu keeps its own popup private, so this subclass holds a JScrollPopupMenu here and
         * overrides each method that reaches the popup to use this field instead.
         */
        private JPopupMenu popupMenu;
        
        public JScrollMenu() {
            this("");
        }
        
        public JScrollMenu(String s) {
            super(s);
        }
        
        /**
         * Creates the scrolling popup on first use, makes this menu its invoker and attaches
         * JMenu's window listener through createWinListener, storing it in JMenu's protected
         * popupListener field.
         */
        protected void ensurePopupMenuCreated() {
            if (popupMenu == null) {
                popupMenu = new JScrollPopupMenu();
                popupMenu.setInvoker(this);
                popupListener = createWinListener(popupMenu);
            }
        }
        
        @Override
        public void updateUI() {
            // Also runs from the JMenu constructor, before popupMenu is assigned, hence the null
            // check; later calls refresh the popup's look and feel as well.
            setUI((MenuItemUI)UIManager.getUI(this));
            if (popupMenu != null) {
                popupMenu.setUI((PopupMenuUI)UIManager.getUI(popupMenu));
            }
        }
        
        @Override
        public boolean isPopupMenuVisible() {
            // Creates the popup if needed, so the visibility check never reads a null field.
            ensurePopupMenuCreated();
            return popupMenu.isVisible();
        }
        
        @Override
        public void setMenuLocation(int x, int y) {
            // Keeps this menu's popup at the location JMenu computes; before creation there is
            // nothing to move.
            super.setMenuLocation(x, y);
            if (popupMenu != null) {
                popupMenu.setLocation(x, y);
            }
        }
        
        @Override
        public JMenuItem add(JMenuItem menuItem) {
            // Every addition goes to the scrolling popup, whose addImpl decides when the scroll
            // bar shows.
            ensurePopupMenuCreated();
            return popupMenu.add(menuItem);
        }
        
        @Override
        public Component add(Component component) {
            ensurePopupMenuCreated();
            popupMenu.add(component);
            return component;
        }
        
        @Override
        public Component add(Component component, int index) {
            ensurePopupMenuCreated();
            popupMenu.add(component, index);
            return component;
        }
        
        @Override
        public void addSeparator() {
            ensurePopupMenuCreated();
            popupMenu.addSeparator();
        }
        
        @Override
        public void insert(String s, int pos) {
            // Rejects negative positions before creating the popup; positions are popup child
            // indices, where 0 is the scroll bar.
            if (pos < 0) {
                throw new IllegalArgumentException("index less than zero.");                
            }
            
            ensurePopupMenuCreated();        
            popupMenu.insert(new JMenuItem(s), pos);
        }
        
        @Override
        public JMenuItem insert(JMenuItem mi, int pos) {
            if (pos < 0) {
                throw new IllegalArgumentException("index less than zero.");
            } 
            
            ensurePopupMenuCreated();        
            popupMenu.insert(mi, pos);
            return mi;
        }
        
        @Override
        public JMenuItem insert(Action a, int pos) {
            if (pos < 0) {
                throw new IllegalArgumentException("index less than zero.");
            }  
            
            ensurePopupMenuCreated();        
            // Like JMenu's own insert(Action), the text trails the icon and is centred vertically.
            JMenuItem mi = new JMenuItem(a);
            mi.setHorizontalTextPosition(SwingConstants.TRAILING);
            mi.setVerticalTextPosition(SwingConstants.CENTER);
            popupMenu.insert(mi, pos);
            return mi;
        }
        
        @Override
        public void insertSeparator(int index) {
            if (index < 0) {
                throw new IllegalArgumentException("index less than zero.");    
            }
            
            ensurePopupMenuCreated();
            popupMenu.insert(new JPopupMenu.Separator(), index);
        }
        
        @Override
        public void remove(JMenuItem mi) {
            // Removing before anything was added is a no-op.
            if (popupMenu != null) {
                popupMenu.remove(mi);
            }
        }
        
        @Override
        public void remove(int pos) {
            // pos is a popup child index, where 0 is the scroll bar and is ignored by the popup's
            // remove; pos equal to getItemCount passes this check.
            if (pos < 0) {
                throw new IllegalArgumentException("index less than zero.");    
            } else if (pos > getItemCount()) {
                throw new IllegalArgumentException("index greater than the number of items.");
            }
            if (popupMenu != null) {
                popupMenu.remove(pos);
            }
        }
        
        @Override
        public void remove(Component c) {
            if (popupMenu != null) {
                popupMenu.remove(c);
            }
        }
        
        @Override
        public void removeAll() {
            if (popupMenu != null) {
                // Used by allViewpointsRemoved to clear every entry from the popup at once.
                popupMenu.removeAll();
            }
        }
        
        @Override
        public int getMenuComponentCount() {
            // The count includes the scroll bar child, so n items report n + 1 once the popup
            // exists.
            return popupMenu == null ? 0 : popupMenu.getComponentCount();
        }
        
        @Override
        public Component getMenuComponent(int n) {
            return popupMenu == null ? null : popupMenu.getComponent(n);
        }
        
        @Override
        public Component[] getMenuComponents() {
            // Returns an empty array before the popup exists rather than creating it.
            return popupMenu == null ? new Component[0] : popupMenu.getComponents();
        }
        
        @Override
        public JPopupMenu getPopupMenu() {
            // Unlike the getters above, this one creates the popup so callers always get a
            // non-null menu.
            ensurePopupMenuCreated();
            return popupMenu;
        }
        
        @Override
        public MenuElement[] getSubElements() {
            // Exposes the popup as the only sub-element so menu selection paths can reach it; none
            // before creation.
            return popupMenu == null ? new MenuElement[0] : new MenuElement[]{popupMenu};
        }
        
        @Override
        public void applyComponentOrientation(ComponentOrientation o) {
            // super handles this menu itself; the items live in the private popup, so orientation
            // is passed to each of them and then to the popup here.
            super.applyComponentOrientation(o);
            if (popupMenu != null) {
                for(int i = 0, c = getMenuComponentCount(); i < c; i++) {
                    getMenuComponent(i).applyComponentOrientation(o);
                }
                popupMenu.setComponentOrientation(o);
            }
        }
        
        @Override
        public void setComponentOrientation(ComponentOrientation o) {
            // Keeps the popup's orientation in step with the menu once the popup exists.
            super.setComponentOrientation(o);
            if (popupMenu != null) {
                popupMenu.setComponentOrientation(o);
            }
        }
    }
}
