package no.zenriro.hvrc.create.layouttool.application;

import no.zenriro.hvrc.create.core.application.mvc.AbstractModel;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.project.Project;

/**
 * The SoftVR-HVRC Layout Tool model.
 */
public class LTModel extends AbstractModel {

    /**
     * User preferences
     */
    private final UserPreferences preferences;

    /**
     * The currently selected project
     */
    private Project currentProject = null;

    /**
     * Flag to indicate whether to show the catalogue editor.
     */
    private boolean isShowCatalogue = true;

    /**
     * Flag to indicate whether to use large icons in the catalogue panel.
     */
    private boolean isLargeCatalogueIcons = true;

    /**
     * Flag to indicate whether to show icon text.
     */
    private boolean isShowCatalogueIconText = true;

    /**
     * Flag to indicate whether to show the 2D/3D editors.
     */
    private boolean isShowEditors = true;

    /**
     * Flag to indicate whether to undock Editors as separate windows 
     * or as docked components inside the main TWL container.
     * If set to false, docked mode is used.
     */
    private boolean isEditorsUndocked = false;


    /**
     * Construct a SoftVR Layout Tool model.
     *
     * @param preferences initial user preferences, cannot be null
     */
    public LTModel(UserPreferences preferences) {
        // Every view flag is read from preferences once, here. The setters write later changes
        // back. The undock flag has no setter and keeps the value read here for the life of the
        // model.
        super();

        // save ref to user preferences
        this.preferences = preferences;

        // read layout tool dock/undock panels prefs
        this.isEditorsUndocked = preferences.getBooleanProperty("create.lt.undockedEditors");

        // read show catalogue prefs, default: enabled.
        this.isShowCatalogue = preferences.getBooleanProperty("create.lt.mbpanel.visible");
        // A false reading may be a stored false or a key that is not there. The catalogue is made
        // visible only when the raw property is null. That default is saved, so the next start
        // reads an explicit true. A stored false is kept as the user's choice.
        if (!this.isShowCatalogue && preferences.getProperty("create.lt.mbpanel.visible") == null) {
            this.isShowCatalogue = true;
            preferences.setBooleanPropertyAndSave("create.lt.mbpanel.visible", true);
        }

        // read show editors prefs, default: enabled.
        this.isShowEditors = preferences.getBooleanProperty("create.lt.editor.visible");
        // Same absent-key check as for the catalogue: a missing key shows the editors and stores
        // true, while an explicit false is kept.
        if (!this.isShowEditors && preferences.getProperty("create.lt.editor.visible") == null) {
            this.isShowEditors = true;
            preferences.setBooleanPropertyAndSave("create.lt.editor.visible", true);
        }

        // read catalogue icon size and text prefs
        this.isLargeCatalogueIcons = !preferences.getBooleanProperty("create.lt.smallIcons");
        // Icon size is stored inverted as a small-icons flag, so a false reading gives large
        // icons. Icon text has no absent-key default and keeps whatever the boolean read returns.
        this.isShowCatalogueIconText = preferences.getBooleanProperty("create.lt.iconText");
    }
    
    /**
     * Set a new project selected.
     *
     * @param newProjectSelected The new project selected
     */
    void setProjectSelected(Project newProjectSelected) {
        // The event is fired before the field changes. Listeners that call getCurrentProject
        // during notification still get the previous project. The old value sent is that project,
        // or null on the first selection.
        firePropertyChange(LayoutToolController.PROJECT_SELECTED,
                currentProject, newProjectSelected);
        currentProject = newProjectSelected;
    }

    /**
     * Get the current project.
     *
     * @return the current project
     */
    public Project getCurrentProject() {
        return currentProject;
    }

    /**
     * Set with true to do a new layout.
     *
     * @param newLayout Set to true to enable this action
     */
    void setNewLayout(Boolean newLayout) {
        // The action setters store nothing and only fire an event. The negation is passed as the
        // old value, so old and new always differ and a repeated command still reaches listeners.
        // A null argument fails when it is unboxed for the negation.
        firePropertyChange(LayoutToolController.NEW_LAYOUT,
                !newLayout, newLayout);
    }

    /**
     * Set with true to open a layout.
     *
     * @param openLayout Set to true to enable this action
     */
    void setOpenLayout(Boolean openLayout) {
        firePropertyChange(LayoutToolController.OPEN_LAYOUT,
                !openLayout, openLayout);
    }

    /**
     * Set with true to open a local layout.
     *
     * @param openLocalLayout Set to true to enable this action
     */
    void setOpenLocalLayout(Boolean openLocalLayout) {
        firePropertyChange(LayoutToolController.OPEN_LOCAL_LAYOUT,
                !openLocalLayout, openLocalLayout);
    }

    /**
     * Set with true to save a layout.
     *
     * @param saveLayout Set to true to enable this action
     */
    void setSaveLayout(Boolean saveLayout) {
        firePropertyChange(LayoutToolController.SAVE_LAYOUT,
                !saveLayout, saveLayout);
    }

    /**
     * Set with true to save a layout as.
     *
     * @param saveLayoutAs Set to true to enable this action
     */
    void setSaveLayoutAs(Boolean saveLayoutAs) {
        firePropertyChange(LayoutToolController.SAVE_LAYOUT_AS,
                !saveLayoutAs, saveLayoutAs);
    }

    /**
     * Set with true to save a local layout.
     *
     * @param saveLayoutLocal Set to true to enable this action
     */
    void setSaveLayoutLocal(Boolean saveLayoutLocal) {
        firePropertyChange(LayoutToolController.SAVE_LAYOUT_LOCAL,
                !saveLayoutLocal, saveLayoutLocal);
    }

    /**
     * Set with true to revert.
     *
     * @param revert Set to true to enable this action
     */
    void setRevert(Boolean revert) {
        firePropertyChange(LayoutToolController.REVERT,
                !revert, revert);
    }

    /**
     * Set with true to release a lock.
     *
     * @param releaseLock Set to true to enable this action
     */
    void setReleaseLock(Boolean releaseLock) {
        firePropertyChange(LayoutToolController.RELEASE_LOCK,
                !releaseLock, releaseLock);
    }

    /**
     * Set with true to publish.
     *
     * @param publish Set to true to enable this action.
     */
    void setPublish(Boolean publish) {
        firePropertyChange(LayoutToolController.PUBLISH,
                !publish, publish);
    }

    /**
     * Set with true to revisions.
     *
     * @param revisions Set to true to enable this action.
     */
    void setRevisions(Boolean revisions) {
        firePropertyChange(LayoutToolController.REVISIONS,
                !revisions, revisions);
    }

    /**
     * Set with the selected layout revisions id.
     *
     * @param revision Then selected revision
     */
    void setRevision(Integer revision) {
        // A revision is a value, not a flag, so the old value is null rather than a negation.
        // Every selection arrives as a change, even when the same revision id is picked twice.
        firePropertyChange(LayoutToolController.REVISION,
                null, revision);
    }

    /**
     * Set with true to import.
     *
     * @param importLayout Set to true to enable this action.
     */
    void setImport(Boolean importLayout) {
        firePropertyChange(LayoutToolController.IMPORT,
                !importLayout, importLayout);
    }

    /**
     * Set with true to export.
     *
     * @param exportVRML Set to true to enable this action.
     */
    void setExportVRML(Boolean exportVRML) {
        firePropertyChange(LayoutToolController.EXPORT_VRML,
                !exportVRML, exportVRML);
    }

    /**
     * Set with true to export.
     *
     * @param exportOGRE Set to true to enable this action.
     */
    void setExportOGRE(Boolean exportOGRE) {
        firePropertyChange(LayoutToolController.EXPORT_OGRE,
                !exportOGRE, exportOGRE);
    }

    /**
     * Set with true to export.
     *
     * @param exportCollada Set to true to enable this action.
     */
    void setExportCollada(Boolean exportCollada) {
        firePropertyChange(LayoutToolController.EXPORT_COLLADA,
                !exportCollada, exportCollada);
    }

    /**
     * Set with true to export.
     *
     * @param exportUsd Set to true to enable this action.
     */
    void setExportUsd(Boolean exportUsd) {
        firePropertyChange(LayoutToolController.EXPORT_USD,
                !exportUsd, exportUsd);
    }

    /**
     * Set with true to export layout.
     *
     * @param exportLayout Set to true to enable this action.
     */
    void setExportLayout(Boolean exportLayout) {
        firePropertyChange(LayoutToolController.EXPORT_LAYOUT,
                !exportLayout, exportLayout);
    }

    /**
     * Set with true to export 2D image.
     *
     * @param export2DImage Set to true to enable this action.
     */
    void setExport2DImage(Boolean export2DImage) {
        firePropertyChange(LayoutToolController.EXPORT_2D_IMAGE,
                !export2DImage, export2DImage);
    }

    /**
     * Set with true to setup the printer page.
     *
     * @param pageSetup Set to true to enable this action.
     */
    void setPageSetup(Boolean pageSetup) {
        firePropertyChange(LayoutToolController.PAGE_SETUP,
                !pageSetup, pageSetup);
    }

    /**
     * Set with true to print the current layout.
     *
     * @param print Set to true to enable this action.
     */
    void setPrint(Boolean print) {
        firePropertyChange(LayoutToolController.PRINT,
                !print, print);
    }

    /**
     * Set with true to exit the program.
     *
     * @param exit Set to true to enable this action.
     */
    void setExit(Boolean exit) {
        firePropertyChange(LayoutToolController.EXIT,
                !exit, exit);
    }

    /**
     * Set with true to open preferences.
     *
     * @param openPreferences Set to true to enable this action.
     */
    void setOpenPreferences(Boolean openPreferences) {
        firePropertyChange(LayoutToolController.OPEN_PREFERENCES,
                !openPreferences, openPreferences);
    }

    /**
     * Set with true set password.
     *
     * @param password Set to true to enable this action.
     */
    void setPassword(Boolean password) {
        firePropertyChange(LayoutToolController.SET_PASSWORD,
                !password, password);
    }

    /**
     * Set with true to save open and export inventory report.
     *
     * @param inventoryReport Set to true to enable this action.
     */
    void setInventoryReport(Boolean inventoryReport) {
        firePropertyChange(LayoutToolController.INVENTORY_REPORT,
                !inventoryReport, inventoryReport);
    }

    /**
     * Set with true to save, open and export reviewer report.
     *
     * @param reviewerReport Set to true to enable this action.
     */
    void setReviewerReport(Boolean reviewerReport) {
        firePropertyChange(LayoutToolController.REVIEWER_REPORT,
                !reviewerReport, reviewerReport);
    }

    /**
     * Set with true to edit, open and export guidelines.
     *
     * @param designGuideline Set to true to enable this action.
     */
    void setDesignGuideline(Boolean designGuideline) {
        firePropertyChange(LayoutToolController.DESIGN_GUIDELINES,
                !designGuideline, designGuideline);
    }

    /**
     * Set wit true to add and show project messages.
     *
     * @param projectMessages Set to true to enable this action.
     */
    void setProjectMessages(Boolean projectMessages) {
        firePropertyChange(LayoutToolController.PROJECT_MESSAGES,
                !projectMessages, projectMessages);
    }
   
    /**
     * Set wit true to show project details.
     *
     * @param projectDetails Set to true to enable this action.
     */
    void setProjectDetails(Boolean projectDetails) {
        firePropertyChange(LayoutToolController.PROJECT_DETAILS,
                !projectDetails, projectDetails);
    }
    
    /**
     * Set with true to show layout info.
     *
     * @param layoutInfo Set to true to enable this action.
     */
    void setLayoutInfo(Boolean layoutInfo) {
        firePropertyChange(LayoutToolController.LAYOUT_INFO,
                !layoutInfo, layoutInfo);
    }

    /**
     * Set with true to edit annotations .
     *
     * @param annotations Set to true to enable this action.
     */
    void setAnnotations(Boolean annotations) {
        firePropertyChange(LayoutToolController.ANNOTATIONS,
                !annotations, annotations);
    }

    /**
     * Set with true to export world .
     *
     * @param exportWorld Set to true to enable this action.
     */
    void setExportWorld(Boolean exportWorld) {
        firePropertyChange(LayoutToolController.EXPORT_WORLD,
                !exportWorld, exportWorld);
    }

    /**
     * Manikin configuration changed.
     *
     * @param mikinConfig Manikin configuration file
     */
    void setManikinConfigChanged(String mikinConfig) {
        // The old value is null for the same reason as in setRevision: every configuration
        // reported arrives as a change, including a repeat of the last one.
        firePropertyChange(LayoutToolController.MANIKIN_CONFIG_CHANGED,
                null, mikinConfig);
    }

    /**
     * Layout show editors view.
     *
     * @param showEditors Set to true if editors view is to be shown.
     */
    void setShowEditors(Boolean showEditors) {
        // Unlike the action setters, the old value here is the stored flag. Setting the current
        // value again passes equal old and new values. The event fires before the field is updated
        // and saved, so listeners that read isShowEditors see the previous state.
        firePropertyChange(LayoutToolController.SHOW_EDITORS, isShowEditors, showEditors);
        // A null argument has already been fired as the new value and then fails here when
        // unboxed. The field and the preference stay unchanged.
        isShowEditors = showEditors;
        // Saving on every call keeps the preference in step with the shown state, and the
        // constructor reads it at the next start.
        preferences.setBooleanPropertyAndSave("create.lt.editor.visible", isShowEditors);
    }

    /**
     * Flag to indicate whether to show the editors view.
     *
     * @return true if editors view is shown
     */
    public boolean isShowEditors() {
        return isShowEditors;
    }

    /**
     * Layout show catalogue view.
     *
     * @param showCatalogue Set to true if view catalogue view is to be shown.
     */
    void setShowCatalogue(Boolean showCatalogue) {
        firePropertyChange(LayoutToolController.SHOW_CATALOGUE,
                isShowCatalogue, showCatalogue);
        isShowCatalogue = showCatalogue;
        // Saved under the same key the constructor checks for absence. Once stored, the
        // visible-by-default rule no longer applies.
        preferences.setBooleanPropertyAndSave("create.lt.mbpanel.visible", isShowCatalogue);
    }

    /**
     * Flag to indicate whether to show the catalogue view.
     *
     * @return true if view catalogue is shown
     */
    public boolean isShowCatalogue() {
        return isShowCatalogue;
    }

    /**
     * Set whether to show text beneath the catalogue icons.
     *
     * @param showCatalogueText Set to true if view catalogue icons should have text
     */
    void setShowCatalogueIconText(Boolean showCatalogueText) {
        firePropertyChange(LayoutToolController.SHOW_CATALOGUE_ICON_TEXT,
                isShowCatalogueIconText, showCatalogueText);
        isShowCatalogueIconText = showCatalogueText;
        // The constructor has no absent-key default for this key. The first save here makes the
        // stored value explicit.
        preferences.setBooleanPropertyAndSave("create.lt.iconText", isShowCatalogueIconText);
    }

    /**
     * Flag to indicate whether to show text below catalogue icons.
     *
     * @return true if view catalogue icons should have text
     */
    public boolean isShowCatalogueIconText() {
        return isShowCatalogueIconText;
    }

    /**
     * Set to true to use small icons in the catalogue view.
     *
     * @param showSmallIcons Set to true if small icons are to be used.
     */
    void setSmallCatalogueIcons(Boolean showSmallIcons) {
        // Small and large icons are one stored state seen from two sides. The old value is the
        // current small state, the negation of the large flag. Example: with large icons on,
        // setSmallCatalogueIcons(true) fires old false and new true, sets the large flag to false
        // and saves smallIcons as true.
        firePropertyChange(LayoutToolController.SMALL_CATALOGUE_ICONS,
                !isLargeCatalogueIcons, showSmallIcons);
        isLargeCatalogueIcons = !showSmallIcons;
        preferences.setBooleanPropertyAndSave("create.lt.smallIcons", !isLargeCatalogueIcons);
    }

    /**
     * Set to true to use large icons in the catalogue view.
     *
     * @param showLargeIcons Set to true if large icons are to be used.
     */
    void setLargeCatalogueIcons(Boolean showLargeIcons) {
        // Fires under a different property name than setSmallCatalogueIcons but changes the same
        // flag. Listeners for only one of the names miss changes made through the other. Example:
        // setLargeCatalogueIcons(false) fires old true and new false and saves smallIcons as true.
        firePropertyChange(LayoutToolController.LARGE_CATALOGUE_ICONS,
                isLargeCatalogueIcons, showLargeIcons);
        isLargeCatalogueIcons = showLargeIcons;
        // The preference always holds the small state, the inverse of this field.
        preferences.setBooleanPropertyAndSave("create.lt.smallIcons", !isLargeCatalogueIcons);
    }

    /**
     * Flag to indicate whether to use large icons in the catalogue panel.
     *
     * @return true if large icons are to be used.
     */
    public boolean isLargeCatalogueIcons() {
        return isLargeCatalogueIcons;
    }

    /**
     * Set to true to refresh the catalogue view.
     *
     * @param refreshCatalogue Set to true to refresh the catalogue view.
     */
    void setRefreshCatalogue(Boolean refreshCatalogue) {
        // Refresh is a one-shot request like the action setters; nothing is stored.
        firePropertyChange(LayoutToolController.REFRESH_CATALOGUE,
                !refreshCatalogue, refreshCatalogue);
    }
    
    /**
     * Set to true for the entire layout was published and can be locked.
     *
     * @param wasPublished Set to true if this action was done.
     */
    void setWasPublished(Boolean wasPublished) {
        // Reports a step already done rather than asking for one. It uses the same negation, so
        // every report fires.
        firePropertyChange(LayoutToolController.WAS_PUBLISHED,
                !wasPublished, wasPublished);
    }
    
    /**
     * Set to true for the set lock was released.
     *
     * @param lockReleased Set to true if this action was done.
     */
    void setLockReleased(Boolean lockReleased) {
        firePropertyChange(LayoutToolController.LOCK_RELEASED,
                !lockReleased, lockReleased);
    }
    
    /**
     * Set to true for the set lock was set.
     *
     * @param lockSet Set to true if this action was done.
     */
    void setLockSet(Boolean lockSet) {
        firePropertyChange(LayoutToolController.LOCK_SET,
                !lockSet, lockSet);
    }
    
    /**
     * Set to true for the host has been changed.
     *
     * @param hostChanged Set to true if this action was done.
     */
    void setHostChanged(Boolean hostChanged) {
        firePropertyChange(LayoutToolController.HOST_CHANGED,
                !hostChanged, hostChanged);
    }
    
    /**
     * Get flag for whether to undock Editors as separate windows or as docked
     * components inside the main TWL container.
     *
     * @return flag for whether to undock Editors
     */
    public boolean isEditorsUndocked() {
        // No setter exists, so this stays at the value read from preferences when the model was
        // built.
        return isEditorsUndocked;
    }

    /**
     * Set to true to reset position for TWL windows.
     *
     * @param resetWindowPositions Set to true reset position for TWL windows.
     */
    void setResetWindowPositions(Boolean resetWindowPositions) {
        firePropertyChange(LayoutToolController.RESET_WINDOW_POSITIONS,
                !resetWindowPositions, resetWindowPositions);
    }
}
