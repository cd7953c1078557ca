package no.zenriro.hvrc.create.layouttool.application;

import no.zenriro.hvrc.create.core.application.mvc.AbstractController;
import no.zenriro.hvrc.create.util.project.Project;

/**
 * The SoftVR-HVRC Layout Tool Controller.
 *
 */
public class LayoutToolController extends AbstractController {

    /**
     * Constant that identifies the Project Selected property change.
     * This property is fired when the user selects a new project.
     */
    public static final String PROJECT_SELECTED = "ProjectSelected";

    /**
     * Constant that identifies the New Layout property change.
     * This property is fired when the user selects a new layout.
     */
    public static final String NEW_LAYOUT = "NewLayout";

    /**
     * Constant that identifies the Open Layout property change.
     * This property is fired when the user wants to open a layout.
     */
    public static final String OPEN_LAYOUT = "OpenLayout";

    /**
     * Constant that identifies the Open local Layout property change.
     * This property is fired when the user wants to open a local layout.
     */
    public static final String OPEN_LOCAL_LAYOUT = "OpenLocalLayout";

    /**
     * Constant that identifies the Save Layout property change.
     * This property is fired when the user wants to save the layout.
     */
    public static final String SAVE_LAYOUT = "SaveLayout";

    /**
     * Constant that identifies the Save Layout as property change.
     * This property is fired when the user wants to save layout as a new name.
     */
    public static final String SAVE_LAYOUT_AS = "SaveLayoutAs";

    /**
     * Constant that identifies the Save local Layout property change.
     * This property is fired when the user wants to save the local layout.
     */
    public static final String SAVE_LAYOUT_LOCAL = "SaveLayoutLocal";

    /**
     * Constant that identifies the Revert property change.
     * This property is fired when the user wants to revert the layout.
     */
    public static final String REVERT = "Revert";

    /**
     * Constant that identifies the Release Lock property change.
     * This property is fired when the user wants to release all locks.
     */
    public static final String RELEASE_LOCK = "ReleaseLock";

    /**
     * Constant that identifies the Publish property change.
     * This property is fired when the user wants to publish the layout.
     */
    public static final String PUBLISH = "Publish";

    /**
     * Constant that identifies the Revisions property change.
     * This property is fired when the user wants to see the revisions.
     */
    public static final String REVISIONS = "Revisions";

    /**
     * Constant that identifies the Revision property change.
     * This proorty is fired when the user selects a revsion within the Revisions property.
     */
    public static final String REVISION = "Revision";

    /**
     * Constant that identifies the Import property change.
     * This property is fired when the user wants to import a layout.
     */
    public static final String IMPORT = "Import";

    /**
     * Constant that identifies the Export VRML property change.
     * This property is fired when the user wants to export the layout as VRML.
     */
    public static final String EXPORT_VRML = "ExportVRML";
    
    /**
     * Constant that identifies the Export OGRE property change.
     * This property is fired when the user wants to export the layout as OGRE model.
     */
    public static final String EXPORT_OGRE = "ExportOGRE";
    
    /**
     * Constant that identifies the Export Collada property change.
     * This property is fired when the user wants to export the layout as Collada.
     */
    public static final String EXPORT_COLLADA = "ExportCollada";
    
    /**
     * Constant that identifies the Export USD property change.
     * This property is fired when the user wants to export the layout as USD.
     */
    public static final String EXPORT_USD = "ExportUsd";

    /**
     * Constant that identifies the export Layout property change.
     * This property is fired when the user wants to export the layout.
     */
    public static final String EXPORT_LAYOUT = "ExportLayout";
 
    /**
     * Constant that identifies the Export 2D Image property change.
     * This property is fired when the user wants to export the layout as a 2D image.
     */
    public static final String EXPORT_2D_IMAGE = "Export2DImage";
    
    /**
     * Constant that identifies the Page Setup property change.
     * This property is fired when the user wants to setup the print page.
     */
    public static final String PAGE_SETUP = "PageSetup";
    
    /**
     * Constant that identifies the Print property change.
     * This property is fired when the user wants to print the current layout.
     */
    public static final String PRINT = "Print";
    
    /**
     * Constant that identifies the Exit property change.
     * This property is fired when the user wants to exit the program.
     */
    public static final String EXIT = "Exit";
    
    /**
     * Constant that identifies the Published property change.
     * This property is fired when the user has performed the published on save dialog.
     */
    public static final String WAS_PUBLISHED = "WasPublished";
    
    /**
     * Constant that identifies the Lock Released property change.
     * This property is fired when the user has performed the release lock command.
     */
    public static final String LOCK_RELEASED = "LockReleased";
    
    /**
     * Constant that identifies the Lock Set property change.
     * This property is fired when the user has performed a set lock command.
     */
    public static final String LOCK_SET = "LockSet";
    
    /**
     * Constant that identifies the Preferances property change.
     * This property is fired when the user has perform a preferances command.
     */
    public static final String OPEN_PREFERENCES = "OpenPreferences";

    /**
     * Constant that identifies the Password property change.
     * This property is fired when the user change the password of a user.
     */
    public static final String SET_PASSWORD = "Password";

    /**
     * Constant that identifies the Inventory Report property change.
     * This property is fired when the user want to view, save or print inventory report.
     */
    public static final String INVENTORY_REPORT = "InventoryReport";

    /**
     * Constant that identifies the Reviewer Report property change.
     * This property is fired when the reviewer wants to read, print or save
     * the reviewer report.
     */
    public static final String REVIEWER_REPORT = "ReviewerReport";

    /**
     * Constant that identifies the Design Guidelines property change.
     * This property is fired when the user want to set, edit or print design guidelines.
     */
    public static final String DESIGN_GUIDELINES = "DesignGuideline";

    /**
     * Constant that identifies the Project Messages property change.
     * This property is fired when the user want to add messages and show all project
     * messages.
     */
    public static final String PROJECT_MESSAGES = "ProjectMessages";
    
    /**
     * Constant that identifies the Project Details property change.
     * This property is fired when the user want to show project details.
     */
    public static final String PROJECT_DETAILS = "ProjectDetails";
    
    /**
     * Constant that identifies the Layout Info property change.
     * This property is fired when the user want to see info about the layout.
     */
    public static final String LAYOUT_INFO = "LayoutInfo";
    
    /**
     * Constant that identifies the Annotations property change.
     * This property is fired when the user want to add annotations is free space in the 
     * VRWorld.
     */
    public static final String ANNOTATIONS = "Annotations";
    
    /**
     * Constant that identifies the Export World property change.
     * This property is fired when the user wants to export the world.
     */
    public static final String EXPORT_WORLD = "ExportWorld";
    
    /**
     * Constant that identifies manikin configuration change.
     * This property is fired when the user has changed manikin configuration.
     */
    public static final String MANIKIN_CONFIG_CHANGED = "ManikinConfigChanged";

    /**
     * Constant that identifies show editors.
     * This property is fired when the user has done show editors command.
     */
    public static final String SHOW_EDITORS = "ShowEditors";

    /**
     * Constant that identifies show catalogue view.
     * This property is fired when the user has done show catalogue view command.
     */
    public static final String SHOW_CATALOGUE = "ShowCatalogue";

    /**
     * Constant that identifies show catalogue icon text.
     * This property is fired when the user has done show catalogue icon text command.
     */
    public static final String SHOW_CATALOGUE_ICON_TEXT = "ShowCatalogueIconText";

    /**
     * Constant that identifies small catalogue icons.
     * This property is fired when the user has done small catalogue icons command.
     */
    public static final String SMALL_CATALOGUE_ICONS = "SmallCatalogueIcons";

    /**
     * Constant that identifies large catalogue icons.
     * This property is fired when the user has done large catalogue icons command.
     */
    public static final String LARGE_CATALOGUE_ICONS = "LargeCatalogueIcons";

    /**
     * Constant that identifies refresh catalogue icons.
     * This property is fired when the user has done refresh catalogue icons command.
     */
    public static final String REFRESH_CATALOGUE = "RefreshCatalogue";
    
    /**
     * Constant that identifies host changed.
     * This property is fired when the user has done change of host command.
     */
    public static final String HOST_CHANGED = "HostChanged";
    
    /**
     * Constant that identifies reset window positions.
     * This property is fired when the user has done a reset windows positions menu command.
     */
    public static final String RESET_WINDOW_POSITIONS = "ResetWindowPositions";
    
    /**
     * Set a new project selected.
     *
     * @param newProjectSelected The new project selected
     */
    public void setProjectSelected(Project newProjectSelected) {
        // Each call hands a property name and a value to setModelProperty. Every name string
        // matches the suffix of a package-private LTModel setter, as "ProjectSelected" matches
        // setProjectSelected. LTModel fires its events under these same constants, so listeners
        // see these strings as property names. Changing a string changes the name that listeners
        // see.
        setModelProperty(PROJECT_SELECTED, newProjectSelected);
    }

    /**
     * Set to true to do a new layout.
     */
    public void setNewLayout() {
        // Commands always pass Boolean.TRUE and never false. LTModel fires false to true for each
        // one, so a repeated command still arrives as a change.
        setModelProperty(NEW_LAYOUT, Boolean.TRUE);
    }

    /**
     * Set to true to open a layout.
     */
    public void setOpenLayout() {
        setModelProperty(OPEN_LAYOUT, Boolean.TRUE);
    }
    
    /**
     * Set to true to open a local layout.
     */
    public void setOpenLocalLayout(){
        setModelProperty(OPEN_LOCAL_LAYOUT, Boolean.TRUE);
    }

    /**
     * Set to true to save a layout.
     */
    public void setSaveLayout() {
        setModelProperty(SAVE_LAYOUT, Boolean.TRUE);
    }

    /**
     * Set to true to save a layout as.
     */
    public void setSaveLayoutAs() {
        setModelProperty(SAVE_LAYOUT_AS, Boolean.TRUE);
    }

    /**
     * Set to true to save a local layout.
     */
    public void setSaveLayoutLocal() {
        setModelProperty(SAVE_LAYOUT_LOCAL, Boolean.TRUE);
    }

    /**
     * Set to true to revert layout.
     */
    public void setRevert() {
        setModelProperty(REVERT, Boolean.TRUE);
    }

    /**
     * Set to true to release lock.
     */
    public void setReleaseLock() {
        setModelProperty(RELEASE_LOCK, Boolean.TRUE);
    }

    /**
     * Set to true to publish layout.
     */
    public void setPublish() {
        setModelProperty(PUBLISH, Boolean.TRUE);
    }

    /**
     * Set to true to see layout revisions.
     */
    public void setRevisions() {
        setModelProperty(REVISIONS, Boolean.TRUE);
    }

    /**
     * Set with the selected revision id.
     *
     * @param revision The selected revision
     */
    public void setRevision(int revision) {
        // The int is boxed to Integer, the parameter type of LTModel.setRevision. Any int is
        // passed on, including negative ones; no range check is made here.
        setModelProperty(REVISION, Integer.valueOf(revision));
    }

    /**
     * Set to true to import a layout.
     */
    public void setImport() {
        setModelProperty(IMPORT, Boolean.TRUE);
    }

    /**
     * Set to true to export a layout as VRML,
     */
    public void setExportVRML() {
        setModelProperty(EXPORT_VRML, Boolean.TRUE);
    }

    /**
     * Set to true to export a layout as OGRE,
     */
    public void setExportOGRE() {
        setModelProperty(EXPORT_OGRE, Boolean.TRUE);
    }

    /**
     * Set to true to export a layout as Collada,
     */
    public void setExportCollada() {
        setModelProperty(EXPORT_COLLADA, Boolean.TRUE);
    }

    /**
     * Set to true to export a layout as USD,
     */
    public void setExportUsd() {
        setModelProperty(EXPORT_USD, Boolean.TRUE);
    }

    /**
     * Set to true to export a layout.
     */
    public void setExportLayout() {
        setModelProperty(EXPORT_LAYOUT, Boolean.TRUE);
    }

    /**
     * Set to true to export a layout as 2D image.
     */
    public void setExport2DImage() {
        setModelProperty(EXPORT_2D_IMAGE, Boolean.TRUE);
    }

    /**
     * Set to true to setup a printer page.
     */
    public void setPageSetup() {
        setModelProperty(PAGE_SETUP, Boolean.TRUE);
    }

    /**
     * Set to true to print the current layout.
     */
    public void setPrint() {
        setModelProperty(PRINT, Boolean.TRUE);
    }

    /**
     * Set to true to exit the program.
     */
    public void setExit() {
        setModelProperty(EXIT, Boolean.TRUE);
    }

    /**
     * Set to true to open preferences.
     */
    public void setOpenPreferences() {
        setModelProperty(OPEN_PREFERENCES, Boolean.TRUE);
    }

    /**
     * Set to true to set user password.
     */
    public void setPassword() {
        // The constant is named SET_PASSWORD, but its string is "Password", which matches
        // LTModel.setPassword rather than the constant's name.
        setModelProperty(SET_PASSWORD, Boolean.TRUE);
    }

    /**
     * Set to true to save, open and export inventory report.
     */
    public void setInventoryReport() {
        setModelProperty(INVENTORY_REPORT, Boolean.TRUE);
    }

    /**
     * Set to true to save, open and export reviewer report.
     */
    public void setReviewerReport() {
        setModelProperty(REVIEWER_REPORT, Boolean.TRUE);
    }

    /**
     * Set to true to edit, open and print design guidelines.
     */
    public void setDesignGuidelines() {
        // The method name is plural, but the string is "DesignGuideline", which matches
        // LTModel.setDesignGuideline.
        setModelProperty(DESIGN_GUIDELINES, Boolean.TRUE);
    }

    /**
     * Set with true to add and show project messages.
     */
    public void setProjectMessages() {
        setModelProperty(PROJECT_MESSAGES, Boolean.TRUE);
    }
    
    /**
     * Set with true to show project details.
     */
    public void setProjectDetails() {
        setModelProperty(PROJECT_DETAILS, Boolean.TRUE);
    }
    
    /**
     * Set with true to show layout info.
     */
    public void setLayoutInfo() {
        setModelProperty(LAYOUT_INFO, Boolean.TRUE);
    }
    
    /**
     * Set with true to edit annotations.
     */
    public void setAnnotations() {
        setModelProperty(ANNOTATIONS, Boolean.TRUE);
    }

    /**
     * Set with true to export world.
     */
    public void setExportWorld() {
        setModelProperty(EXPORT_WORLD, Boolean.TRUE);
    }

    /**
     * Set with manikin configuration.
     * 
     * @param mikinConfig manikin configuration file
     */
    public void setManikinConfigChanged(String mikinConfig) {
        // The file name is passed on unchanged, null included. LTModel fires it with a null old
        // value, so reporting the same file twice still arrives as a change.
        setModelProperty(MANIKIN_CONFIG_CHANGED, mikinConfig);
    }

    /**
     * Layout show editors view.
     *
     * @param showEditors Set to true if editors view is to be shown.
     */
    public void setShowEditors(Boolean showEditors) {
        // Unlike the commands, the view setters pass on the caller's Boolean, so false is possible
        // here. A null value that reaches LTModel.setShowEditors fails there when unboxed into the
        // field.
        setModelProperty(SHOW_EDITORS, showEditors);
    }

    /**
     * Layout show catalogue view.
     *
     * @param showCatalogue Set to true if catalogue view is to be shown.
     */
    public void setShowCatalogue(Boolean showCatalogue) {
        // Same as setShowEditors. The model also saves the chosen value as a preference, so it
        // lasts across starts.
        setModelProperty(SHOW_CATALOGUE, showCatalogue);
    }

    /**
     * Layout show text below the catalogue icons.
     *
     * @param showCatalogueText Set to true if catalogue icons have text
     */
    public void setShowCatalogueIconText(Boolean showCatalogueText) {
        // The caller's value is passed on as is. The model saves it under a key that has no
        // absent-key default at startup.
        setModelProperty(SHOW_CATALOGUE_ICON_TEXT, showCatalogueText);
    }

    /**
     * Layout small catalogue icons.
     */
    public void setSmallCatalogueIcons() {
        // False cannot be passed here. Switching back goes through setLargeCatalogueIcons, which
        // fires under LARGE_CATALOGUE_ICONS instead. Both end in the same stored flag in LTModel.
        setModelProperty(SMALL_CATALOGUE_ICONS, Boolean.TRUE);
    }

    /**
     * Layout large catalogue icons.
     */
    public void setLargeCatalogueIcons() {
        // Fires under a different name than setSmallCatalogueIcons. Listeners that watch only one
        // of the names miss changes made through the other.
        setModelProperty(LARGE_CATALOGUE_ICONS, Boolean.TRUE);
    }

    /**
     * Refresh the catalogue icons.
     */
    public void setRefreshCatalogue() {
        // A one-shot request like the commands; the model keeps no refresh state.
        setModelProperty(REFRESH_CATALOGUE, Boolean.TRUE);
    }
    
    /**
     * Set to true for the entire layout was published and can be locked.
     */
    public void setWasPublished() {
        // Reports a step already done rather than asking for one. It still fires each time, like
        // the commands.
        setModelProperty(WAS_PUBLISHED, Boolean.TRUE);
    }
    
    /**
     * Set to true for the set lock was released.
     */
    public void setLockReleased() {
        setModelProperty(LOCK_RELEASED, Boolean.TRUE);
    }
    
    /**
     * Set to true for the set lock was set.
     */
    public void setLockSet() {
        setModelProperty(LOCK_SET, Boolean.TRUE);
    }
    
    /**
     * Set to true for the host has been changed
     */
    public void setHostChanged() {
        setModelProperty(HOST_CHANGED, Boolean.TRUE);
    }
    
    /**
     * Set to true to reset window positions for TWL windows.
     */
    public void setResetWindowPositions() {
        // A one-shot request; the model stores no window positions itself.
        setModelProperty(RESET_WINDOW_POSITIONS, Boolean.TRUE);
    }
}
