/*
 * Builds the layout tool's File menu, wiring each item to one controller command, and keeps the
 * items' enabled states in step with the model events passed to modelPropertyChange. The
 * constructor adds the items in a fixed order. Debug-only items and the USD export are shown only
 * in debug builds or when a user preference allows them, and everything that needs an open layout
 * starts disabled. NewSceneLoaded enables all items and then narrows save, lock, publish and
 * export from the server session, licence and current layout state. ClearScene disables them
 * again, and the publish and lock events adjust the save-related items.
 */
package no.zenriro.hvrc.create.layouttool.ui.menu;

import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.MainFrame;
import no.zenriro.hvrc.create.layouttool.application.LayoutToolController;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.utils.preferences.HostPlatform;

class FileMenu extends JMenu implements AbstractView {

  /**
   * Each item is created and wired once in the constructor; items that are never added to the menu
   * still have their enabled state set by the methods below.
   */
  private final JMenuItem newLayout;
  private final JMenuItem openLayout;
  private final JMenuItem debugOpenLocalLayout;
  private final JMenuItem save;
  private final JMenuItem saveAs;
  private final JMenuItem debugSaveLayoutLocally;
  private final JMenuItem revert;
  private final JMenuItem releaseLock;
  private final JMenuItem publish;
  private final JMenuItem revisions;
  private final JMenuItem importLayout;
  private final JMenuItem exportVRML;
  private final JMenuItem exportCollada;
  private final JMenuItem exportUsd;
  private final JMenuItem exportOGRE;
  private final JMenuItem exportLayout;
  private final JMenuItem export2DGraphic;
  private final JMenuItem exportWorld;
  private final JMenuItem pageSetup;
  private final JMenuItem print;
  private final JMenuItem quit;

  public FileMenu(LayoutToolController layoutToolController) {
    LayoutToolController controller = layoutToolController;
    this.setText(LayoutToolI18N.getString("File"));

    // The platform's menu shortcut modifier (Ctrl on most systems, Command on macOS), so every
    // accelerator below follows the host convention.
    int shortcutKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    newLayout = new JMenuItem(LayoutToolI18N.getString("New..."));
    newLayout.addActionListener(event -> controller.setNewLayout());
    newLayout.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, shortcutKey));

    openLayout = new JMenuItem(LayoutToolI18N.getString("Open..."));
    openLayout.addActionListener(event -> controller.setOpenLayout());
    openLayout.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, shortcutKey));

    // This label is not looked up through LayoutToolI18N, so it shows the same text in every
    // locale.
    debugOpenLocalLayout = new JMenuItem("Open Local Layout...");
    debugOpenLocalLayout.addActionListener(event -> controller.setOpenLocalLayout());

    save = new JMenuItem(LayoutToolI18N.getString("Save"));
    save.addActionListener(event -> controller.setSaveLayout());
    save.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, shortcutKey));

    saveAs = new JMenuItem(LayoutToolI18N.getString("Save_as..."));
    saveAs.addActionListener(event -> controller.setSaveLayoutAs());
    // Save As reuses the S key with Shift added to the shortcut mask; the masks are separate bits,
    // so adding them equals OR-ing them.
    saveAs.setAccelerator(
        KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, shortcutKey + java.awt.event.KeyEvent.SHIFT_DOWN_MASK));

    debugSaveLayoutLocally = new JMenuItem("Save Layout Local...");
    debugSaveLayoutLocally.addActionListener(event -> controller.setSaveLayoutLocal());

    revert = new JMenuItem(LayoutToolI18N.getString("Revert"));
    revert.addActionListener(event -> controller.setRevert());

    releaseLock = new JMenuItem(LayoutToolI18N.getString("Release_Lock..."));
    releaseLock.addActionListener(event -> controller.setReleaseLock());

    publish = new JMenuItem(LayoutToolI18N.getString("Publish..."));
    publish.addActionListener(event -> controller.setPublish());

    revisions = new JMenuItem(LayoutToolI18N.getString("Revisions") + "...");
    revisions.addActionListener(event -> controller.setRevisions());

    importLayout = new JMenuItem(LayoutToolI18N.getString("Import_Layout..."));
    importLayout.addActionListener(event -> controller.setImport());

    exportVRML = new JMenuItem(LayoutToolI18N.getString("Export_VRML..."));
    exportVRML.addActionListener(event -> controller.setExportVRML());

    exportCollada = new JMenuItem(LayoutToolI18N.getString("Export_COLLADA..."));
    exportCollada.addActionListener(event -> controller.setExportCollada());

    exportUsd = new JMenuItem("Export USD...");
    exportUsd.addActionListener(event -> controller.setExportUsd());

    exportOGRE = new JMenuItem(LayoutToolI18N.getString("Export_OGRE..."));
    exportOGRE.addActionListener(event -> controller.setExportOGRE());

    exportWorld = new JMenuItem("Export World...");
    exportWorld.addActionListener(event -> controller.setExportWorld());

    exportLayout = new JMenuItem(LayoutToolI18N.getString("Export_Layout..."));
    exportLayout.addActionListener(event -> controller.setExportLayout());

    export2DGraphic = new JMenuItem(LayoutToolI18N.getString("Export_2D_Graphic..."));
    export2DGraphic.addActionListener(event -> controller.setExport2DImage());

    pageSetup = new JMenuItem(LayoutToolI18N.getString("Page_Setup..."));
    pageSetup.addActionListener(event -> controller.setPageSetup());

    print = new JMenuItem(LayoutToolI18N.getString("Print..."));
    print.addActionListener(event -> controller.setPrint());
    print.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, shortcutKey));

    quit = new JMenuItem(LayoutToolI18N.getString("Exit"));
    quit.addActionListener(event -> controller.setExit());
    quit.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, shortcutKey));

    add(newLayout);
    add(openLayout);
    if (CREATEVersion.DEBUG) {
      add(debugOpenLocalLayout);
    }
    add(new JSeparator());
    add(save);
    add(saveAs);
    if (CREATEVersion.DEBUG) {
      add(debugSaveLayoutLocally);
    }
    add(revert);
    add(new JSeparator());
    add(releaseLock);
    add(new JSeparator());
    add(publish);
    add(new JSeparator());
    add(revisions);
    add(new JSeparator());
    add(importLayout);
    add(new JSeparator());
    add(exportCollada);
    // USD export appears in debug builds or when the preference create.enableUSDExport is true;
    // the preference is read only here, so a change takes effect only for a menu built afterwards.
    if (CREATEVersion.DEBUG || accessToExportUsd()) {
      add(exportUsd);
    }
    add(exportVRML);
    add(exportLayout);
    if (CREATEVersion.DEBUG) {
      add(exportOGRE);
      add(exportWorld);
    }
    add(export2DGraphic);
    add(new JSeparator());
    add(pageSetup);
    add(print);

    // place quit on the File menu on all platforms except OS X
    if (!HostPlatform.isMacOSX()) {
      add(new JSeparator());
      add(quit);
    }

    // Before any layout is loaded, only new, open, import and quit are usable.
    setMenusEnabled(false);
  }

  /*
   * Check that a property is set to allow access to this command.
   */
  private boolean accessToExportUsd() {
    UserPreferences prefs = UserPreferences.getPrefs();
    return prefs.getBooleanProperty("create.enableUSDExport");
  }

  /**
   * A true flag enables the items that need a loaded layout and a false flag disables them. New,
   * open, local open, import and quit are set enabled in both cases, so this method never greys
   * them out.
   */
  private void setMenusEnabled(boolean flag) {

    newLayout.setEnabled(true);
    openLayout.setEnabled(true);
    debugOpenLocalLayout.setEnabled(true);

    save.setEnabled(flag);
    saveAs.setEnabled(flag);
    debugSaveLayoutLocally.setEnabled(flag);
    revert.setEnabled(flag);
    releaseLock.setEnabled(flag);
    publish.setEnabled(flag);
    revisions.setEnabled(flag);

    importLayout.setEnabled(true);

    exportVRML.setEnabled(flag);
    exportCollada.setEnabled(flag);
    exportUsd.setEnabled(flag);
    exportOGRE.setEnabled(flag);
    exportLayout.setEnabled(flag);
    export2DGraphic.setEnabled(flag);
    exportWorld.setEnabled(flag);

    pageSetup.setEnabled(flag);
    print.setEnabled(flag);

    quit.setEnabled(true);
  }

  @Override
  public void modelPropertyChange(PropertyChangeEvent evt) {
    // Property names are matched exactly; any other name leaves the menu unchanged.
    if (evt.getPropertyName().equals("NewSceneLoaded")) {
      setMenusOnNewSceneEnabled();
    } else if (evt.getPropertyName().equals("ClearScene")) {
      setMenusEnabled(false);
    } else if (evt.getPropertyName().equals("WasPublished")) {
      // layout is published so disable Save, Release Lock and Publish
      save.setEnabled(false);
      releaseLock.setEnabled(false);
      publish.setEnabled(false);
    } else if (evt.getPropertyName().equals("LockReleased")) {
      // layout lock is released so disable Save, Release Lock and Publish
      save.setEnabled(false);
      releaseLock.setEnabled(false);
      publish.setEnabled(false);
    } else if (evt.getPropertyName().equals("LockSet")) {
      // Acquiring a lock recomputes save, revert, release lock, publish and revisions from the
      // current layout rather than simply re-enabling them.
      setSaveLockPublishMenusEnabled();
    }
  }

  /**
   * Order matters: the blanket enable runs first and the two narrower methods override it.
   * Reversed, setMenusEnabled(true) would re-enable items the checks had disabled.
   */
  private void setMenusOnNewSceneEnabled() {
    setMenusEnabled(true);
    setSaveLockPublishMenusEnabled();
    setImportExportMenusEnabled();
  }

  private void setSaveLockPublishMenusEnabled() {
    // set the save, revert, release lock, and publish menus
    boolean readOnly = Server.isReadOnly();
    // Reads the current project's current layout, so this must run only while a layout is loaded.
    Layout layout = ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout();
    boolean isNew = layout.isNewLayout();
    boolean isPublished = layout.isPublished();
    boolean isLocked = layout.isLocked();
    String lockOwnerId = layout.getLockOwnerId();
    String username = ProjectDatabase.getInstance().getUsername();
    // Only a lock whose owner id differs from the logged-in username blocks editing. A lock held
    // by the current user does not, and an unlocked layout never counts, whatever its owner id.
    boolean isLockedByOther = isLocked && !username.equals(lockOwnerId);
    if (CREATEVersion.DEBUG) {
      System.out.println("Layout.isNewLayout = " + isNew);
      System.out.println("Layout.isPublished = " + isPublished);
      System.out.println("Layout.isLocked = " + isLockedByOther);
      System.out.println("Layout.lockOwnerId = " + lockOwnerId);
      System.out.println("Server.username = " + username);
      System.out.println("Server.readOnly = " + readOnly);
      System.out.println("Server.isDemoSession = " + Server.isDemoSession());
    }
    // Save needs all five conditions. For example, an existing, unpublished layout locked by the
    // current user in a writable, non-demo session gives true; the same layout locked by another
    // user gives false.
    save.setEnabled(!readOnly && !isNew && !isPublished && !isLockedByOther && !Server.isDemoSession());
    saveAs.setEnabled(!readOnly && !Server.isDemoSession());
    revert.setEnabled(!isNew);
    releaseLock.setEnabled(!isLockedByOther && !isPublished && !isNew);
    boolean hasLicense = Server.getLicense() != null && Server.getLicense().isValid();
    // Publish is blocked without a valid licence, or on a read-only server unless the user is a
    // project manager. A read-only project manager with a valid licence can still publish an
    // unpublished layout that is neither new nor locked by someone else.
    boolean disablePublish = (Server.isReadOnly() && !Server.isPrjManager()) || !hasLicense;
    publish.setEnabled(!disablePublish && !isPublished && !isLockedByOther && !isNew);
    revisions.setEnabled(!isNew);
  }

  private void setImportExportMenusEnabled() {
    // set the import/export menus
    boolean hasLicense = Server.getLicense() != null && Server.getLicense().isValid();
    // importExport gates only Import; the versioned flag adds the restricted-session check and
    // gates every export.
    boolean importExport = MainFrame.checkEnableImportExport();
    boolean versionedImportExport = MainFrame.checkEnableImportExport() && !Server.isRestrictedSession();
    importLayout.setEnabled(importExport);
    // Most exports also need a valid licence or the project-manager role. The 2D graphic export
    // needs only the versioned flag, so an unlicensed non-manager in an unrestricted session can
    // still export 2D graphics.
    exportVRML.setEnabled((hasLicense || Server.isPrjManager()) && versionedImportExport);
    exportCollada.setEnabled((hasLicense || Server.isPrjManager()) && versionedImportExport);
    exportUsd.setEnabled((hasLicense || Server.isPrjManager()) && versionedImportExport);
    exportOGRE.setEnabled((hasLicense || Server.isPrjManager()) && versionedImportExport);
    exportLayout.setEnabled((hasLicense || Server.isPrjManager()) && versionedImportExport);
    export2DGraphic.setEnabled(versionedImportExport);
    exportWorld.setEnabled((hasLicense || Server.isPrjManager()) && versionedImportExport);
  }
}
