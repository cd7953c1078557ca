/*
 * Loads a model file into a viewer world for read-only playback, then connects the loaded world to
 * the UI, lights, fog, manikins and rule set. load(String) stores the model URL and decides from
 * its ".wrl" ending whether the legacy path applies. It installs the matching loader and post
 * processors in the global PluggableLoader, then on the Swing thread opens the world stream and
 * passes it to the EditorHelper. When the helper reports the world, the listener wraps it in a
 * NeoWorldImpl and fits the clip planes and camera settings. It then queues UI reset, manikin
 * loading and the end of the loading progress on the Swing thread. Property changes either set the
 * property directly or go through the helper.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.result.RuleResult;
import no.zenriro.hvrc.create.util.rules.rule.LSDLineOfSightRule;
import no.zenriro.hvrc.create.util.rules.rule.LSDTextReadabilityRule;
import no.zenriro.hvrc.create.util.rules.ui.RuleListener;
import no.zenriro.hvrc.create.util.rules.ui.api.RuleSetHandler;
import no.zenriro.hvrc.create.util.viewer.SimpleCreateViewer;
import no.zenriro.hvrc.create.util.viewer.archive.ContentArchive;
import no.zenriro.hvrc.create.util.viewer.background.ColorSelector;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.fog.j3d.J3DFog;
import no.zenriro.hvrc.create.util.viewer.manikin.CreateManikinManager;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoComponent;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.neoviewer.NeoViewerI18N;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.ManikinComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.LegacyCreateRoomLoader;
import no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi.NeoWorldImpl;
import no.zenriro.hvrc.create.util.viewer.snapobject.SnapBox;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.ScenePostProcessor;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.distancefieldtext.DistanceFieldText;
import no.zenriro.hvrc.utils.j3d.lights.LightHandler;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.progress.ProgressLoader;
import no.zenriro.hvrc.utils.progress.UpdatingProgressDialog;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.EditTransformer;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.editor.EditorHelper;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.application.ApplicationPreferences;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.BlockingSchemeToUrlArchive;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.loaders.Loader;
import org.jogamp.vecmath.Color3f;

/**
 * Implementation of a playback 'Editor' used by NeoViewer.
 *
 * <pre>
 * World -- SimulationObject
 *             -- SimulationComponent
 * </pre>
 */

public class NeoEditor implements Editor, RuleListener, ProgressLoader {

  private static final Logger log = Logger.getLogger(NeoEditor.class.getName());

  /**
   * Resource path of the world file used when loading legacy (.wrl) models.
   */
  static final String LegacyWorld = "no/zenriro/hvrc/create/util/viewer/neoviewer/editor/tools/legacy.world";

  private static final double DEFAULT_FRONT_CLIP = 0.1;

  private static final double DEFAULT_BACK_CLIP = 25;

  /**
   * Initial navigation mode when a world is loaded.
   */
  public static final CameraHandler.NavigationMode DEFAULT_NAV_MODE = CameraHandler.NavigationMode.ORBIT;

  private static double clipPlaneRatio = -1;

  /**
   * Owning viewer, used here for the frame, cursor, camera handler, manikin config string, rule
   * set handler and load notifications.
   */
  public final NeoViewer neoViewer;

  private final NeoUI neoUI;

  private final ApplicationPreferences appPrefs;

  private final TrainingViewer trainViewer;

  private final Selection selection;

  public final NeoSelectionVisualisationUpdator neoSelectionVisualisationUpdator;

  /**
   * Created by the first enableLights call, which the constructor makes; later calls only toggle
   * it.
   */
  private LightHandler lightHandler;

  /**
   * Built by addSceneFog on the background branch; its colour and range are later reset by
   * setBackgroundColor and updateClipPlanes.
   */
  private J3DFog fogNode = null;

  /**
   * Null until the helper first reports a world; replaced with a new NeoWorldImpl on each
   * worldChanged.
   */
  private NeoWorld neoWorld = null;

  public final RuleSetHandler ruleSetHandler;

  private final UpdatingProgressDialog progressDialog;

  /**
   * Either the helper's own Progress or a new one; in both cases its listener is the progress
   * dialog, so helper and editor progress show in one place.
   */
  private final Progress progress;

  /**
   * Key of the "Loading_Data" progress started when load is queued; stopped by doChanged on
   * success or by worldChangeFailed.
   */
  private Object worldLoadingKey;

  /**
   * Set only by setVersion from the model URL; read by useLegacy, getWorldURL and doChanged.
   */
  private boolean legacy = false;

  /**
   * Holds the archives given to setArchives; passed to the helper before each load, to the legacy
   * room loader and to guideline manikin loading.
   */
  public final ContentArchive archiveLoader = new ContentArchive();

  /**
   * Loads the world and handles property changes on it.
   */
  private final EditorHelper helper = new EditorHelper(this, null, new EditorHelper.Listener() {


    @Override
    public void undoChanged() {
    }


    @Override
    public void projectFileChanged() {
    }


    // The UI work is moved to doChanged through invokeLater, so it runs on the Swing event thread
    // in queue order.
    @Override
    public void worldChanged(World world) {

      // Requires the helper's world to have a SceneGraphSystem, since its root branch group is
      // read without a null check.
      neoWorld = new NeoWorldImpl(helper.getWorld(), helper.getWorld().getSystem(SceneGraphSystem.class).getRootBG());

      // In legacy mode the helper loaded the bundled legacy.world resource, so the .wrl model
      // itself is loaded here as room objects and added to the wrapped world.
      if (useLegacy() && !isUseDebugDialog()) {

        LegacyCreateRoomLoader.loadRoom(urlToModelFile, archiveLoader).forEach(neoWorld::addSimulationObject);
      }

      // Clip planes and fog
      //
      updateClipPlanes();
      //
      // Compass, field of view, travel speed
      //
      updateMiscSettings();

      SwingUtilities.invokeLater(this::doChanged);

    }


    // Step order: open a "Reset_User_Interface" progress, restore loader settings, end the loading
    // progress, hide the world background, load manikins, rebuild the UI, report success, switch
    // lights on, set orbit navigation, then close its own progress.
    private void doChanged() {

      Object progressKey = startProgress(NeoViewerI18N.get("Reset_User_Interface"));

      // PluggableLoader settings are global, so the settings chosen by setVersion for this model
      // are installed again before any further loading.
      setLegacyLoaderSettings(legacy);

      stopProgress(worldLoadingKey);

      // The world's own background is turned off so that the background branch added in
      // setBackgroundColor stays the one in effect.
      disableBackground(neoWorld.getSystem(SceneGraphSystem.class));

      //
      // Loading optional manikins
      //
      loadManikins(neoWorld.getSystem(ManikinSystem.class));

      updateNeoUI(neoWorld);

      neoViewer.resetCursor();
      neoViewer.notifyModelLoaderListener(true);

      enableLights(true);

      neoViewer.getCameraHandler().setNavigationMode(DEFAULT_NAV_MODE);

      stopProgress(progressKey);
    }


    /**
     * Disables the background of the scene graph system, if there is one.
     *
     * @param sceneGraphSystem
     */
    private void disableBackground(SceneGraphSystem sceneGraphSystem) {
      if (sceneGraphSystem != null) {
        sceneGraphSystem.setBackgroundEnabled(false);
      }
    }


    // Manikins come from two sources: the viewer's config string, loaded with a callback that
    // registers them, and guideline manikins provided by the active rule set.
    private void loadManikins(ManikinSystem manikinSystem) {

      String manikinConfigString = neoViewer.getManikinConfigString();

      if ((manikinConfigString != null) && (manikinSystem != null)) {

        // The callback runs once the config manikins are added, and wires each ManikinComponent in
        // the world to the UI.
        manikinSystem.addManikinsFromConfig(manikinConfigString, progress, () -> {
          registerLoadedManikinComponents(manikinSystem);
        });

        manikinSystem.addManikinSystemListener(getUI().manikinsManager);

      }

      // Guideline manikins are only loaded when the rule set provides them
      //
      if (neoViewer.getRuleSetHandler().hasGuidelineManikins() && (manikinSystem != null)) {

        // When present, the guideline database location is added ahead of the content archives.
        List<Archive> archives = new ArrayList<>();

        URL url = neoViewer.getRuleSetHandler().getActiveGuidelinesDatabase().getLocation(neoViewer.getRuleSetHandler().getActiveGuidelineSet());

        if (url != null) {

          String mimeSubtype = "mbt";

          String urlAsString = url.toExternalForm();

          archives.add(new BlockingSchemeToUrlArchive(urlAsString, mimeSubtype));
        }

        archives.addAll(archiveLoader.getArchives());

        //
        // Loads the manikins from the archives.
        //
        manikinSystem.addManikins(ruleSetHandler.getGuidelineManikins(), progress, archives);
        //
        // then set the rule manikins.
        //
        manikinSystem.setRuleManikin(neoViewer.getRuleSetHandler().getMaleGuidelineManikin());
        // Two calls, so both the male and the female guideline manikins are set as rule manikins.
        manikinSystem.setRuleManikin(neoViewer.getRuleSetHandler().getFemaleGuidelineManikin());
      }
      else {

        // Logged whenever guideline manikins are not available, even if config manikins were
        // loaded above.
        log.log(Level.FINE, "ManikinSet not configured for this Project/Review. Automated rules that rely on manikin configurations will not work.");
      }
    }


    // For each ManikinComponent in the world, wraps its object and looks up its ManikinInfo by the
    // component id. It then gives the manikin the object's id, attaches the manikin components and
    // keeps the object out of picking. Finally it fixes line of sight and registers the manikin
    // with the handler and the manikins manager.
    private void registerLoadedManikinComponents(ManikinSystem manikinSystem) {

      // Now the manikins are configured, we build the world objects
      //
      CreateManikinManager manikinManager = getUI().manikinsManager;

      for (ManikinComponent component : getNeoWorld().getWorld().getComponents(ManikinComponent.class)) {

        NeoObject manikinObject = getNeoWorld().wrap(component.getSimulationObject());

        // Each component id is expected to have a ManikinInfo, because the result is read without
        // a null check.
        ManikinInfo mi = manikinSystem.getManikinInfo(component.id.get(), true);
        Manikin manikin = mi.manikin;

        manikin.setManikinID(NeoManikinHandler.getManikinId(manikinObject));

        NeoWorldImpl.addManikinComponents(manikinObject.getSimulationObject(), mi, false);

        // neoWorld is only ever assigned a NeoWorldImpl in this class, so this check passes for
        // worlds loaded here.
        if (getNeoWorld() instanceof NeoWorldImpl) {

          ((NeoWorldImpl)getNeoWorld()).addObjectToPickIgnoreList(manikinObject.getSimulationObject());
        }

        NeoWorldImpl.fixManikinLineOfSight(manikinObject.getSimulationObject().getComponent(ManikinInfoComponent.class), getSystem(SceneGraphSystem.class));

        NeoEditor.this.neoUI.manikinsManager.getManikinHandler().addReadOnlyManikin(manikin, manikinObject);

        manikinManager.addManikin(manikin, component.name.get());

        //
        // Register manikin with the manikin handler.
        //
        if (manikinManager.getManikinHandler() instanceof NeoManikinHandler) {

          NeoManikinHandler m = (NeoManikinHandler)manikinManager.getManikinHandler();

          m.registerManikin(manikin, manikinObject);

        }
      }

    }


    // Resets the UI first, so the manikin config and the transform tree are applied to a cleared
    // UI before it is enabled again.
    private void updateNeoUI(NeoWorld neoWorld) {

      neoUI.reset();

      String manikinConfigString = neoViewer.getManikinConfigString();

      if (manikinConfigString != null) {

        getUI().manikinsManager.setManikinConfigString(manikinConfigString);

        getUI().manikinToolbar.setManikinToolbarEnabled(true);
      }

      neoUI.update(neoWorld.getWorld().transformTreeModel, neoWorld);

      updateGrid(neoWorld.getSystem(SceneGraphSystem.class));

      neoUI.setEnabled(true);
    }


    /**
     * Fits the grid to the scene bounds and applies the grid preference.
     */
    private void updateGrid(SceneGraphSystem sceneGraphSystem) {

      // With no SceneGraphSystem the grid keeps its previous size, and only its visibility is
      // updated.
      if (sceneGraphSystem != null) {

        BBox bbox = new BBox(BoundingBoxHelper.getBoundingBox(sceneGraphSystem.getRootBG()));

        neoUI.getGrid().autoAdjust(bbox, 0.2);
      }

      // The constructor hides the grid; it is shown here, once the scene bounds are known, if the
      // preference is set.
      neoUI.getGrid( ).setVisible(UserPreferences.getPrefs( ).getBooleanProperty("create.showGrid"));
    }


    // Leaves the UI reset and disabled, and reports the failure to the viewer's model loader
    // listeners.
    public void worldChangeFailed(String description) {

      // Like doChanged(), this is queued after the runnable in load() that sets worldLoadingKey.
      SwingUtilities.invokeLater(() -> {
        stopProgress(worldLoadingKey);
        neoUI.reset();
        neoUI.setEnabled(false);
        neoViewer.resetCursor();
        neoViewer.notifyModelLoaderListener(false);
      });
    }

  });


  /**
   * Detachable so setBackgroundColor can remove it, change the colour and add it back to the
   * viewer.
   */
  private BranchGroup backgroundBG;

  private Background background;

  /**
   * The wrl loader registered before this editor changed anything; it is installed again for
   * models that are not legacy.
   */
  private final PluggableLoader.LoaderWrapper defaultVrmlLoader;

  /**
   * VRML loader used for legacy (.wrl) models.
   */
  private final PluggableLoader.LoaderWrapper legacyVrmlLoader;

  /**
   * A copy of the global post processors taken at construction, plus the snap box remover added in
   * the constructor.
   */
  private final List<ScenePostProcessor> defaultScenePostProcessors = new ArrayList<>();

  /*
   * Post processors for legacy models; lights are removed.
   */
  private final ArrayList<ScenePostProcessor> legacyScenePostProcessors = new ArrayList<>();

  /**
   * Keep record of the model file url.
   */
  private String urlToModelFile;


  /**
   * The order matters: trainViewer must exist before setCapabilities and the light handler use it,
   * and addSceneFog must run before setBackgroundColor, which changes fogNode.
   */
  public NeoEditor(NeoViewer viewer) {

    this.neoViewer = viewer;

    helper.setUpdateEditorTitle(false);

    // Reusing the helper's Progress sends the helper's loading progress to the same dialog.
    Progress sharedProgress = helper.get(Progress.class);

    progress = sharedProgress != null ? sharedProgress : new Progress();

    progressDialog = new UpdatingProgressDialog(viewer.getOwner());
    // The user cannot close the progress dialog; it closes only when the progress stops.
    progressDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    progress.setListener(progressDialog);

    this.appPrefs = new ApplicationPreferences(this);

    // Creates a viewer...
    trainViewer = new TrainingViewer(this);

    setCapabilities();

    this.selection = new Selection(Selection.Type.SINGLE);

    neoSelectionVisualisationUpdator = new NeoSelectionVisualisationUpdator(this);

    neoSelectionVisualisationUpdator.setBBoxVisible(true);
    neoSelectionVisualisationUpdator.setConeVisible(true);
    neoSelectionVisualisationUpdator.setInfoBannerVisible(UserPreferences.getPrefs().getBooleanProperty("create.showNameOfSelection"));

    neoUI = new NeoUI(this);

    neoUI.initComponents();

    neoUI.addTo(viewer);

    //
    // Linked toggle action/menu item
    //
    neoUI.getGridAction().putValue("SwingSelectedKey", UserPreferences.getPrefs().getBooleanProperty("create.showGrid"));
    //
    // Grid is shown once the size of the world is known
    //
    neoUI.getGrid().setVisible(false);

    //
    // Branchgroup for background
    //
    backgroundBG = new BranchGroup();
    backgroundBG.setCapability(BranchGroup.ALLOW_DETACH);

    background = new Background();

    background.setApplicationBounds(SGUtils.infiniteSphere);
    backgroundBG.addChild(background);

    addSceneFog();

    Color3f bgColor = new Color3f(ColorSelector.getBackgroundColor(UserPreferences.getPrefs()).getColorComponents(null));

    // With trainViewer set, this adds the background branch and replaces the 20 to 25 fog range
    // from addSceneFog with one based on the back clip distance.
    setBackgroundColor(bgColor);

    //
    // This enables default lights...
    //
    enableLights(true);

    this.ruleSetHandler = new RuleSetHandler();

    // Copied once here, so global post processors registered later are not included.
    defaultScenePostProcessors.addAll(PluggableLoader.getScenePostProcessors());

    // Removes snap boxes from loaded scenes
    defaultScenePostProcessors.add((scene) -> {

      // Get all named objects in the loaded scene
      Map<String, Object> namedObjects = scene.getNamedObjects();

      // Each named object whose name SnapBox.getSnapBoxType recognises (not -1) is cut from its
      // parent; an object with no parent is left as it is.
      for (Map.Entry<String, Object> entry : namedObjects.entrySet()) {

        String name = entry.getKey();

        Object obj = entry.getValue();

        if ((SnapBox.getSnapBoxType(name) != -1) && (obj != null)) {

          log.log(Level.FINE, "key = {0} is SnapBox, will be forcefully removed", name);

          Node node = (Node)obj;

          Node parent = node.getParent();

          if (parent != null) {

            ((Group)parent).removeChild(node);
          }

        }

      }

      return scene;
    });

    // Legacy models get only the light remover, not the global post processors or the snap box
    // remover.
    legacyScenePostProcessors.add(new LegacyCreateRoomLoader.RemoveLights());

    // Only used for VRML files
    defaultVrmlLoader = PluggableLoader.getLoaderForExtension("wrl");

    // The VRML loader for legacy models, with system properties set before it is created; these
    // properties apply to the whole JVM.
    legacyVrmlLoader = new PluggableLoader.LoaderWrapper(VrmlLoader.class, new PluggableLoader.LoaderInit() {

      /**
       * Initial configuration.
       */
      public void initBeforeInstantiation() {

        // VRML loader options for legacy models
        //
        System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate", "true");
        System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "true");
        System.setProperty("org.jdesktop.j3d.loaders.vrml97.nonpowtwo", "false");
        System.setProperty("org.jdesktop.j3d.loaders.vrml97.inline.relativebase", "false");
      }


      // No per-instance settings are needed beyond the system properties.
      public void initLoader(Loader instance) {
      }
    });

    // Debug builds register two extra line-of-sight and text-readability rule classes.
    if (CREATEVersion.DEBUG) {
      RuleSetHandler.registerRule(LSDLineOfSightRule.class);
      RuleSetHandler.registerRule(LSDTextReadabilityRule.class);
    }

  }


  /**
   * Sets up distance field text on the viewer's canvas, so it needs trainViewer.
   */
  private void setCapabilities() {

    DistanceFieldText.configure(trainViewer.getCanvas3D());

  }


  /**
   * Measures the root branch group's bounds and passes the fog node to SimpleCreateViewer, so the
   * clip planes and the fog are fitted to the same box.
   */
  private void updateClipPlanes() {

    BBox bb = new BBox(BoundingBoxHelper.getBoundingBox(neoWorld.getSystem(SceneGraphSystem.class).getRootBG()));

    SimpleCreateViewer.updateClipPlanes(trainViewer.getView(), bb, fogNode);
  }


  /**
   * The field of view is applied before the travel speed is parsed, so a bad speed value still
   * leaves the new field of view in place, while a bad field of view skips both.
   */
  private void updateMiscSettings() {

    //
    // Hiding/Showing the compass
    //
    neoUI.inputManager.getCompass().setVisible(UserPreferences.getPrefs().getBooleanProperty("create.showCompass"));

    try {
      double fov = Double.parseDouble(UserPreferences.getPrefs().getProperty("create.fov"));
      neoUI.neoCameraHandler.setFieldOfView(fov);
      //
      float speed = Float.parseFloat(UserPreferences.getPrefs().getProperty("create.travelSpeed"));

      neoUI.neoCameraHandler.setTravelSpeed(speed);
    }
    catch (NumberFormatException e) {

      if (CREATEVersion.DEBUG) {

        e.printStackTrace();
      }
    }

  }


  /**
   * Starts with fog between 20 and 25 in the preferred background colour; setBackgroundColor then
   * resets this range.
   */
  private void addSceneFog() {

    // Create the fog based on the background.
    fogNode = new J3DFog(backgroundBG);

    fogNode.setFog(new Color3f(ColorSelector.getBackgroundColor(UserPreferences.getPrefs()).getColorComponents(null)), 20, 25);

    fogNode.setFogState(true);

  }


  /**
   * Clears the world and UI, releases the rule set handler, and leaves the UI disabled.
   */
  public void destroy() {

    clearScene();

    ruleSetHandler.destroy();

    neoUI.setEnabled(false);
  }


  /**
   * Destroys the current world if there is one, then the UI, whether or not a world was loaded.
   */
  public void clearScene() {

    if( neoWorld != null ) {

      neoWorld.destroy();
    }

    neoUI.destroy();
  }


  public NeoWorld getNeoWorld() {

    return neoWorld;

  }


  /**
   * Recolours the background and fog together. The fog runs from 80% to 100% of the back clip
   * distance: for a back clip of 25 it starts at 25 - 0.2 * 25 = 20 and ends at 25.
   */
  public void setBackgroundColor(Color3f color3f) {

    if (trainViewer != null) {

      backgroundBG.detach();

      background.setColor(color3f);

      trainViewer.addGeometry(backgroundBG);

      // Fog starts at 80% of the back clip distance
      fogNode.setFog(color3f, trainViewer.getView().getBackClipDistance() - (0.2 * trainViewer.getView().getBackClipDistance()), trainViewer.getView().getBackClipDistance());

    }
  }


  /**
   * Enables or disables lighting.
   *
   * @param lightsEnabled
   */
  public void enableLights(boolean lightsEnabled) {

    // The handler is created with the first requested state; later calls only switch it.
    if (lightHandler == null) {

      lightHandler = new LightHandler(trainViewer.getRoot(), lightsEnabled);

    }

    lightHandler.setLightEnabled(lightsEnabled);

  }


  @Override
  public Selection getSelection() {

    return selection;
  }


  @Override
  public void doEdit(Edit edit) {

    if (CREATEVersion.DEBUG) {
      System.err.println("*** NeoEditor.doEdit() - NOT IMPLEMENTED");
    }
  }


  public void undo() {

    if (CREATEVersion.DEBUG) {
      System.err.println("*** NeoEditor.undo() - NOT IMPLEMENTED");
    }
  }


  public void redo() {

    if (CREATEVersion.DEBUG) {
      System.err.println("*** NeoEditor.redo() - NOT IMPLEMENTED");
    }
  }


  public void showInCustomEditor(Property property) {

  }


  public void requestPropertyAdjust(Property property, Object oldValue, Object newValue) {

    // Sets the value directly, without going through the helper.
    property.set(newValue);
  }


  /**
   * Goes through the helper, unlike requestPropertyAdjust.
   */
  public void requestPropertyChange(Property property, Object oldValue, Object newValue) {

    helper.requestPropertyChange(property, oldValue, newValue);
  }


  public String getApplicationName() {

    return neoViewer.getOwner().getTitle();
  }


  /**
   * Null before the first world is reported.
   */
  public World getWorld() {

    return neoWorld != null ? neoWorld.getWorld() : null;
  }


  @Override
  public JFrame getFrame() {

    return neoViewer.getOwner();
  }


  @Override
  public TrainingViewer getTrainingViewer() {

    return trainViewer;
  }


  public String getHomeDirectory() {

    // The process's working directory.
    return ".";
  }


  public ApplicationPreferences getPreferences() {

    return appPrefs;
  }


  public <T> T get(Class<T> type) {

    // Returns null for any type.
    return null;
  }


  public void addEditTransformer(EditTransformer transformer) {

    // Transformers are registered on the helper, which handles property changes.
    helper.addEditTransformer(transformer);
  }


  public NeoUI getUI() {

    return neoUI;
  }


  /**
   * Adds the branch group to the training viewer.
   *
   * @param bg
   */

  public void addGeometry(BranchGroup bg) {

    getTrainingViewer().addGeometry(bg);

  }


  /**
   * @param urlToModelFile URL to the model file
   */
  public boolean load(String urlToModelFile) {


    // Must be stored before setVersion, which reads it, and before load(), which reads it through
    // getWorldURL.
    this.urlToModelFile = urlToModelFile;

    setVersion();

    // Returns true at once. Whether the load succeeded is reported later to the viewer's model
    // loader listeners.
    SwingUtilities.invokeLater(() -> {

      if (load()) {

        // The wait cursor is reset by doChanged or worldChangeFailed.
        neoViewer.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        //
        // Listeners in the editor will stop this.
        //
        worldLoadingKey = startProgress(NeoViewerI18N.get("Loading_Data"));

      }
      else {

        // Only the URL or stream could not be opened here, so no progress was started and the
        // cursor is reset at once.
        log.log(Level.SEVERE, "Could not load world.");
        neoViewer.resetCursor();
        neoViewer.notifyModelLoaderListener(false);

      }
    });

    return true;
  }


  private void setVersion() {

    // For example "room.wrl" gives true and "room.world" gives false. The check is case sensitive,
    // so "ROOM.WRL" also gives false.
    legacy = urlToModelFile.endsWith(".wrl") && !isUseDebugDialog();

    setLegacyLoaderSettings(legacy);

    if (CREATEVersion.DEBUG) {

      if (legacy) {
        log.log(Level.FINE, "Using legacy loader");
      }
    }

  }


  /**
   * Changes static PluggableLoader state, so every later load uses the chosen post processors and
   * wrl loader until this is called again.
   */
  private void setLegacyLoaderSettings(boolean useLegacyLoader) {

    //
    // Legacy models get a postprocessor that removes lights.
    //
    PluggableLoader.setScenePostProcessors(useLegacyLoader ? legacyScenePostProcessors : defaultScenePostProcessors);

    PluggableLoader.addLoader(useLegacyLoader ? legacyVrmlLoader : defaultVrmlLoader, "wrl");

  }


  /**
   * Passes the current archives to the helper, then opens the world. isUseDebugDialog returns
   * false, so the world is loaded from getWorldURL.
   */
  private boolean load() {

    boolean result = false;

    //
    // The archives with resource locations are set here.
    //
    helper.setArchives(archiveLoader.getArchives());

    if (isUseDebugDialog()) {

      //
      // World file is chosen from a file dialog.
      //
      File selectedFile = EditorHelper.chooseOpenFile(this);

      // If the dialog returns no file, the saved world file from preferences is used.
      if (selectedFile == null) {
        selectedFile = this.getPreferences().getSaveWorldFile();
      }

      if (selectedFile.isFile()) {

        helper.loadWorldInThread(selectedFile);
        //
        result = true;

      }

    }
    else {

      // A null URL means the resource was missing or the URL was malformed; load() then returns
      // false.
      URL worldURL = getWorldURL();

      if (worldURL != null) {

        InputStream inputStream = null;

        try {
          // The open stream goes to the helper, which loads in its own thread and later calls
          // worldChanged or worldChangeFailed.
          inputStream = worldURL.openStream();
          //
          helper.loadWorldInThread(inputStream);
          //
          result = true;

        }
        catch (IOException e) {

          e.printStackTrace();
        }
      }
    }

    return result;
  }


  private boolean isUseDebugDialog() {

    // Always false, so the file dialog branches are never taken.
    return false;
  }


  /**
   * Legacy models use the bundled world resource instead of the model URL; a malformed model URL
   * yields null.
   */
  private URL getWorldURL() {

    URL url = null;

    if (useLegacy()) {

      // Looked up through the system class loader; null if the resource is absent.
      url = ClassLoader.getSystemResource(LegacyWorld);

    }
    else {

      try {

        url = URLUtils.createURL(urlToModelFile);

      }
      catch (MalformedURLException e) {

        e.printStackTrace();
      }
    }
    return url;
  }


  /**
   * @return true when the model file has the .wrl extension.
   */
  private boolean useLegacy() {

    // Returns the flag set by setVersion, which also requires isUseDebugDialog to be false.
    return legacy;

  }


  /**
   * Progress monitoring of the world loading procedure.
   */

  @Override
  public Object startProgress(String description) {

    // The returned key must be passed to stopProgress to end this progress.
    Object start = progress.start(description);

    return start;
  }


  @Override
  public void stopProgress(Object key) {

    progress.stop(key);
  }


  @Override
  public void selectionChanged(Rule rule, RuleResult result) {

    // A null rule is ignored, so the UI keeps its current rule selection.
    if (rule != null) {

      this.getUI().setSelectedRule(rule, result);
    }
  }


  public <T> T getSystem(Class<T> classType) {

    // This returns null when no world is loaded.
    return getWorld() != null ? getWorld().getSystem(classType) : null;
  }


  /**
   * Set the archive location to be used by this editor
   *
   * @param archives
   */
  public void setArchives(Archive... archives) {

    // Replaces all archives; the change reaches the helper at the next load(). An empty argument
    // leaves no archives.
    archiveLoader.removeArchives();

    for (Archive archive : archives) {

      archiveLoader.addArchive(archive);
    }
  }

}
