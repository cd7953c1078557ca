/*
 * Builds the layout tool's View menu and keeps its toggles in step with two models: LTModel for
 * catalogue and window settings, and SceneModel for scene display settings. Each item forwards a
 * click to LayoutToolController or SceneController. It does this either through a lambda or
 * through a java.beans.EventHandler that passes on the checkbox state. The controllers report
 * changes back through modelPropertyChange, which updates the matching item's selection. Items
 * tied to a loaded scene start disabled. They are enabled on NewSceneLoaded and disabled again on
 * ClearScene, and their selections are reread from the models on each new scene.
 */
package no.zenriro.hvrc.create.layouttool.ui.menu;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.LTModel;
import no.zenriro.hvrc.create.layouttool.application.LayoutToolController;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.util.viewer.camera.CameraI18N;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * The view menu
 */
public class ViewMenu extends JMenu implements AbstractView {
    
    /**
     * Asks the controller for a catalogue refresh, and stays disabled while no scene is loaded.
     */
    private final JMenuItem         refreshCatalogue = new JMenuItem();
    /**
     * The small and large icon items share a ButtonGroup in initMenu, so selecting one deselects
     * the other.
     */
    private final JRadioButtonMenuItem smallCatalogueIcons = new JRadioButtonMenuItem();
    private final JRadioButtonMenuItem largeCatalogueIcons = new JRadioButtonMenuItem();
    private final JCheckBoxMenuItem showIconText = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem showEditors = new JCheckBoxMenuItem();
    /**
     * This item is added to the menu only when the editors are undocked at construction time; see
     * initMenu.
     */
    private final JCheckBoxMenuItem showCatalogue = new JCheckBoxMenuItem();
    private final JMenuItem resetWindowPositions = new JMenuItem();
    private final JCheckBoxMenuItem showBackground = new JCheckBoxMenuItem();
    private final JMenuItem backgroundColor = new JMenuItem();
    private final JCheckBoxMenuItem showGrid = new JCheckBoxMenuItem();
    private final JMenuItem gridOptions = new JMenuItem();
    private final JCheckBoxMenuItem showAnnotations = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem showSnapBoxes = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem showSelectionDimensions = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem showViewpoints = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem showCompass = new JCheckBoxMenuItem();
    /**
     * Toggles the camera pivot point; its label is built from two CameraI18N strings.
     */
    private final JCheckBoxMenuItem showOrigo = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem showWireframe = new JCheckBoxMenuItem();
    /**
     * Submenu holding the indoor lighting toggle; disabling it in setMenusEnabled also blocks
     * access to that toggle.
     */
    private final JMenu lightMenu = new JMenu();
        private final JCheckBoxMenuItem viewMenuIndoorLights = new JCheckBoxMenuItem();

    /**
     * Both models are only read: they seed item selections in resetMenuItems, and ltModel also
     * decides whether the window items are added.
     */
    private final LTModel ltModel;
    private final SceneModel sceneModel;

    public ViewMenu(LayoutToolController controller,
                                        LTModel ltModel, SceneController sceneController, SceneModel sceneModel) {

        super();
        this.ltModel = ltModel;
        this.sceneModel = sceneModel;
        setText(LayoutToolI18N.getString("View"));

        // Items are built and their listeners attached before the menu registers as a view, so any
        // event delivered after registration finds every item already configured.
        initMenu(controller, sceneController);
        
        // Registering with both controllers means modelPropertyChange gets events from both
        // models, told apart only by property name.
        controller.addView(this); // listen to model
        sceneController.addView(this); // listen to scenemodel
    }
    
    private void initMenu(final LayoutToolController controller,
                                        final SceneController sceneController) {
                                                
        refreshCatalogue.setText(LayoutToolI18N.getString("Refresh_Catalog"));
        // Plain actions with no state to pass use lambdas, while most toggles below use
        // EventHandler instead.
        refreshCatalogue.addActionListener(e -> controller.setRefreshCatalogue());

        smallCatalogueIcons.setText(LayoutToolI18N.getString("Small_Icons"));
        smallCatalogueIcons.addActionListener(e -> controller.setSmallCatalogueIcons());

        largeCatalogueIcons.setText(LayoutToolI18N.getString("Large_Icons"));
        largeCatalogueIcons.addActionListener(e -> controller.setLargeCatalogueIcons());

        // The group only enforces exclusive selection; the controller still gets a separate call
        // for whichever item was clicked.
        final ButtonGroup group = new ButtonGroup();
        group.add(smallCatalogueIcons);
        group.add(largeCatalogueIcons);

        showIconText.setText(LayoutToolI18N.getString("Icon_Text"));
        // EventHandler builds an ActionListener that reads source.state, the checkbox's
        // getState(), and passes that boolean to the controller's ShowCatalogueIconText action,
        // which the library resolves to a method or property setter of that name.
        showIconText.addActionListener(EventHandler.create(ActionListener.class, controller,
                "ShowCatalogueIconText", "source.state"));
        
        showEditors.setText(LayoutToolI18N.getString("Editors"));
        showEditors.addActionListener(EventHandler.create(ActionListener.class, controller,
                "ShowEditors", "source.state"));
        // getMenuShortcutKeyMaskEx gives the platform's menu modifier, so the shortcut is Ctrl+E
        // on Windows and Linux and Command+E on macOS.
        showEditors.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        showCatalogue.setText(LayoutToolI18N.getString("Show_Catalogue"));
        showCatalogue.addActionListener(EventHandler.create(ActionListener.class, controller,
                "ShowCatalogue", "source.state"));
        
        resetWindowPositions.setText(LayoutToolI18N.getString("Reset_Window_Positions"));
        resetWindowPositions.addActionListener(e -> controller.setResetWindowPositions());

        showBackground.setText(LayoutToolI18N.getString("Show_Background"));
        // Scene toggles go to sceneController rather than controller, matching the SceneModel
        // values that seed them in resetMenuItems.
        showBackground.addActionListener(EventHandler.create(ActionListener.class, sceneController,
                "ShowBackground", "source.state"));
        
        backgroundColor.setText(LayoutToolI18N.getString("Set_Background_Color"));
        backgroundColor.addActionListener(e -> sceneController.setBackgroundOptions());

        // Annotation text comes from a separate resource bundle rather than LayoutToolI18N;
        // getBundle throws MissingResourceException if that bundle cannot be found, which would
        // abort construction.
        final ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/utils/annotation/annotation");
        showAnnotations.setText(bundle.getString("Show_Annotations"));
        showAnnotations.addActionListener(EventHandler.create(ActionListener.class, sceneController,
                "ShowAnnotations", "source.state"));

        showSnapBoxes.setText(LayoutToolI18N.getString("Show_SnapBoxes"));
        showSnapBoxes.addActionListener(EventHandler.create(ActionListener.class, sceneController,
                "ShowSnapBox", "source.state"));
        
        showSelectionDimensions.setText(LayoutToolI18N.getString("Selection_Dimensions"));
        showSelectionDimensions.addActionListener(EventHandler.create(ActionListener.class, sceneController,
                "ShowDimensions", "source.state"));

        showGrid.setText(LayoutToolI18N.getString("Show_Grid"));
        showGrid.addActionListener(EventHandler.create(ActionListener.class, sceneController,
                "ShowGrid", "source.state"));
        UIUtils.addShortcutOnly(showGrid, KeyStroke.getKeyStroke(KeyMappings.getChar(KeyEvent.VK_G)));

        gridOptions.setText(LayoutToolI18N.getString("Grid_Options..."));
        gridOptions.addActionListener(e -> sceneController.setGridOptions());
        
        showViewpoints.setText(CameraI18N.getString("Show_Viewpoints"));
        showViewpoints.addActionListener(EventHandler.create(ActionListener.class, sceneController,
                "ShowViewpoints", "source.state"));

        showCompass.setText(CameraI18N.getString("Show_Compass"));
        showCompass.addActionListener(EventHandler.create(ActionListener.class, sceneController,
                "ShowCompass", "source.state"));

        showOrigo.setText(CameraI18N.getString("Show_Camera_Pivot_Point") + " ("
                + CameraI18N.getString("Orbit") + ")");
        showOrigo.addActionListener(EventHandler.create(ActionListener.class, sceneController,
                "ShowOrigo", "source.state"));
        
        showWireframe.setText(LayoutToolI18N.getString("Show_Wireframe"));
        // Unlike the other toggles, the wireframe item passes no checkbox state to the controller.
        showWireframe.addActionListener(e -> sceneController.setWireframe());

        // indoor/outdoor light handling
        lightMenu.setText(LayoutToolI18N.getString("Default_Lighting"));
        viewMenuIndoorLights.setText(LayoutToolI18N.getString("Indoor_Lighting"));
        // This default is overwritten by resetMenuItems at the end of initMenu, which reads
        // isIndoorLighting from the scene model.
        viewMenuIndoorLights.setSelected(true);
        viewMenuIndoorLights.addActionListener(EventHandler.create(ActionListener.class, sceneController,
                "IndoorLights", "source.state"));
        lightMenu.add(viewMenuIndoorLights);

        add(refreshCatalogue);
        add(new JSeparator());
        add(smallCatalogueIcons);
        add(largeCatalogueIcons);
        add(new JSeparator());

        add(showIconText);

        add(new JSeparator());
        add(showEditors);
        // The undocked check runs only once, here, so a later change to that setting neither adds
        // nor removes these two items.
        if (ltModel.isEditorsUndocked()) {
            add(showCatalogue);
            add(resetWindowPositions);
        }

        add(new JSeparator());
        add(showWireframe);

        add(new JSeparator());
        add(showSelectionDimensions);
        add(new JSeparator());
        add(showBackground);
        add(backgroundColor);
        add(new JSeparator());

        add(showGrid);
        add(gridOptions);

        add(new JSeparator());
        add(showAnnotations);
        add(showSnapBoxes);

        // Viewpoints are shown only in debug builds, but the item is still enabled, disabled and
        // synced like the others.
        if (CREATEVersion.DEBUG) {
            // debug-only options
            add(new JSeparator());
            add(showViewpoints);
        }

        add(new JSeparator());
        add(showCompass);
        add(showOrigo);

        add(new JSeparator());
        add(lightMenu);

        // Seeds all selections from the models, then disables the scene-dependent items until a
        // NewSceneLoaded event arrives.
        resetMenuItems();
        setMenusEnabled(false);
    }

    /**
     * Set the enabled state of the menu items
     * 
     * @param state
     *            true to enable the scene dependent items
     */
    private void setMenusEnabled(final boolean state) {

        // Only refreshCatalogue and the items from showAnnotations down follow state; the
        // catalogue icon, editor, window and background items are set enabled whatever value is
        // passed.
        refreshCatalogue.setEnabled(state);
        smallCatalogueIcons.setEnabled(true);
        largeCatalogueIcons.setEnabled(true);
        showIconText.setEnabled(true);
        showEditors.setEnabled(true);
        showCatalogue.setEnabled(true);
        resetWindowPositions.setEnabled(true);
        showBackground.setEnabled(true);
        backgroundColor.setEnabled(true);
        showAnnotations.setEnabled(state);
        showSnapBoxes.setEnabled(state);
        showSelectionDimensions.setEnabled(state);
        showGrid.setEnabled(state);        
        gridOptions.setEnabled(state);        
        showViewpoints.setEnabled(state);
        showCompass.setEnabled(state);
        showOrigo.setEnabled(state);
        showWireframe.setEnabled(state);
        lightMenu.setEnabled(state);
    }

    /**
     * Set the menu item states to the model values
     */
    private void resetMenuItems() {
        
        // One model flag drives both radio items: if isLargeCatalogueIcons returns true, small is
        // deselected and large selected; if false, the reverse.
        smallCatalogueIcons.setSelected(!ltModel.isLargeCatalogueIcons());
        largeCatalogueIcons.setSelected(ltModel.isLargeCatalogueIcons());
        showIconText.setSelected(ltModel.isShowCatalogueIconText());
        showEditors.setSelected(ltModel.isShowEditors());
        showCatalogue.setSelected(ltModel.isShowCatalogue());
        showBackground.setSelected(sceneModel.isShowBackground());
        showAnnotations.setSelected(sceneModel.isShowAnnotations());
        showSnapBoxes.setSelected(sceneModel.isShowSnapBox());
        showSelectionDimensions.setSelected(sceneModel.isShowDimensions());
        showGrid.setSelected(sceneModel.isShowGrid());
        showViewpoints.setSelected(sceneModel.isShowViewpoints());
        showCompass.setSelected(sceneModel.isShowCompass());
        showOrigo.setSelected(sceneModel.isShowOrigo());
        showWireframe.setSelected(sceneModel.isWireframe());
        viewMenuIndoorLights.setSelected(sceneModel.isIndoorLighting());
    }

    @Override
    public void modelPropertyChange(final PropertyChangeEvent evt) {
                
        // Property names are matched exactly, and names with no branch are ignored. Each value
        // branch casts getNewValue to Boolean, so the event must carry a non-null Boolean or the
        // cast or the unboxing throws.
        if (evt.getPropertyName().equals("RefreshCatalogue")) {
            
            refreshCatalogue.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("SmallCatalogueIcons")) {
            
            smallCatalogueIcons.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("LargeCatalogueIcons")) {
            
            largeCatalogueIcons.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowCatalogueIconText")) {
            
            showIconText.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowEditors")) {
            
            showEditors.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowBackground")) {
            
            showBackground.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowAnnotations")) {
            
            showAnnotations.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowSnapBox")) {
            
            showSnapBoxes.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowDimensions")) {
            
            showSelectionDimensions.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowGrid")) {
            
            showGrid.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowViewpoints")) {

            showViewpoints.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("NewSceneLoaded")) {
            
            resetMenuItems();  // called when a new scene is loaded to sync settings in scene with menu
            // After resyncing, every scene-dependent item is enabled, together with the ones that
            // setMenusEnabled always enables.
            setMenusEnabled(true);
        } else if (evt.getPropertyName().equals("ClearScene")) {

            // Items are disabled but keep their selections until the next NewSceneLoaded resyncs
            // them from the models.
            setMenusEnabled(false);
        } else if (evt.getPropertyName().equals("ShowCompass")) { 

            showCompass.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowOrigo")) { 

            showOrigo.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("Wireframe")) { 

            showWireframe.setSelected((Boolean)evt.getNewValue());
        } else if (evt.getPropertyName().equals("IndoorLights")) {
            
            // Unlike the other branches, this update is queued with invokeLater, so it runs later
            // on the Swing event dispatch thread rather than within this call.
            SwingUtilities.invokeLater(() -> viewMenuIndoorLights.setSelected((Boolean)evt.getNewValue()));
        }
    }
}
