package no.zenriro.hvrc.create.util.viewer.manikin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.manikin.ManikinSG;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * The ManikinSystem manages Manikin objects and helps the Rules System in calculating manikin rule
 * data. Listeners can get notified of manikin modifications through the ManikinSystemListener
 * interface. To be able to get/register manikins, one needs to use the setViewerParams method.
 * 
 */
public class ManikinSystem extends SimulationSystem {

  // @formatter:off
  public enum ShoulderType {
    LEFT,
    RIGHT,
    CENTER;
  }

  public enum ManikinPose {
    STANDING,
    SITTING;

    public String getTag() {
      return toString().toLowerCase();
    }
  }

  /**
   * These are unique name identifiers for the manikin id.
   */
  public enum ManikinId {

    /**
     * The names and ids stay as given here until setRuleManikin replaces them. Enum constants are
     * shared by the whole JVM, so every ManikinSystem sees the same values.
     */
    MALE("","","", true),
    FEMALE("","","", false);

    private String name;
    private String standingId;
    private String sittingId;
    public final boolean isMale;

    ManikinId(String name, String standingId, String sittingId, boolean isMale) {
      this.name = name;
      this.standingId = standingId;
      this.sittingId = sittingId;
      this.isMale = isMale;
    }

    public String getName() {
      return name;
    }

    public String getStandingId() {
      return standingId;
    }

    public String getSittingId() {
      return sittingId;
    }
  }


  // @formatter:on

  public static interface ManikinSystemListener {
    void manikinAdded(NeoObject manikin);

    void manikinRemoved(NeoObject neoObject);

    void manikinHidden(NeoObject prevManikinSelection);

    void manikinSelected(NeoObject manikinObj);
  }

  /**
   * In case you need to override how the manikin loader works.
   */
  public static interface ManikinLoader {
    public Scene loadScene(String modelUrl);
  }

  /**
   * Overwrites the shared MALE or FEMALE constant, depending on isMale. The other one is left
   * unchanged.
   */
  public void setRuleManikin(ManikinConfig manikinConfig) {
    if (manikinConfig.isMale) {
      ManikinId.MALE.name = manikinConfig.name;
      ManikinId.MALE.standingId = manikinConfig.getStandingId();
      ManikinId.MALE.sittingId = manikinConfig.getSittingId();
    } else {
      ManikinId.FEMALE.name = manikinConfig.name;
      ManikinId.FEMALE.standingId = manikinConfig.getStandingId();
      ManikinId.FEMALE.sittingId = manikinConfig.getSittingId();
    }
  }

  /**
   * True only when both poses of both rule manikins have been registered under their current ids.
   */
  public boolean isRuleManikinsOk() {
    synchronized (manikins) {
      return manikins.containsKey(ManikinId.MALE.standingId) //
          && manikins.containsKey(ManikinId.MALE.sittingId) //
          && manikins.containsKey(ManikinId.FEMALE.standingId) //
          && manikins.containsKey(ManikinId.FEMALE.sittingId);
    }
  }

  // the public access list of all known manikin ids.
  public final List<String> manikinIds = new CopyOnWriteArrayList<>();

  // the default non live manikins, id -> info
  private final Map<String, ManikinInfo> manikins = Collections.synchronizedMap(new HashMap<>());

  // store the bounding boxes for each default ManikinSG
  private final HashMap<String, BBox> bboxMap = new HashMap<>();

  // used for creating manikins
  private JFrame owner;
  private Canvas3D canvas;
  private TransformGroup viewTG;
  private BranchGroup rootBG;

  private final List<ManikinSystemListener> manikinSystemListeners = new ArrayList<>();

  // Used if one needs to override the manikin loading
  private ManikinLoader manikinLoader = null;

  /**
   * A listener already present is not added again. Listeners are notified in the order they were
   * added.
   */
  public void addManikinSystemListener(ManikinSystemListener listener) {
    if (manikinSystemListeners.contains(listener) == false) {
      manikinSystemListeners.add(listener);
    }
  }

  public void addManikinToSystem(NeoObject manikinRootBG) {
    notifyListenersManikinAdded(manikinRootBG);
  }

  private void notifyListenersManikinAdded(NeoObject manikinRootBG) {
    for (ManikinSystemListener listener : manikinSystemListeners) {
      listener.manikinAdded(manikinRootBG);
    }
  }

  public void removeManikinFromSystem(NeoObject manikinRootBG) {
    notifyListenersManikinRemoved(manikinRootBG);
  }

  private void notifyListenersManikinRemoved(NeoObject manikinRootBG) {
    for (ManikinSystemListener listener : manikinSystemListeners) {
      listener.manikinRemoved(manikinRootBG);
    }
  }

  public void hideManikinFromSystem(NeoObject manikinRootBG) {
    notifyListenersManikinHidden(manikinRootBG);
  }

  private void notifyListenersManikinHidden(NeoObject manikinRootBG) {
    for (ManikinSystemListener listener : manikinSystemListeners) {
      listener.manikinHidden(manikinRootBG);
    }
  }

  public void selectManikin(NeoObject manikinRootBG) {
    notifyListenersManikinSelected(manikinRootBG);
  }

  private void notifyListenersManikinSelected(NeoObject manikinRootBG) {
    for (ManikinSystemListener listener : manikinSystemListeners) {
      listener.manikinSelected(manikinRootBG);
    }
  }

  /**
   * Returns a manikin info object given a manikinId of a manikin that has been added as default.
   * The returned object is unique, i.e. the manikinSG and Manikin [if shouldReturnManikinForView is
   * true] can be modified without affecting another object obtained through this method.
   * 
   * @return the manikinInfo
   */
  public ManikinInfo getManikinInfo(String manikinId, boolean shouldReturnManikinForView) {
    // Falls back to the dummy for unknown ids, so this method does not itself return null.
    ManikinInfo manikinInfo = manikins.get(manikinId);

    // Use dummy manikin info if none is found.
    if (manikinInfo == null) {
      manikinInfo = ManikinInfo.getDummy();
    }

    return createManikinInfo(manikinInfo, shouldReturnManikinForView);
  }

  /**
   * The stored default scene graph is cloned, so the copy may be modified or made live.
   * getInterpolatedTransformLocal throws if the stored one ever becomes live.
   */
  private ManikinInfo createManikinInfo(ManikinInfo manikinInfo, boolean shouldReturnManikinForView) {
    ManikinSG manikinSG = null;
    if (manikinInfo.manikinSG != null) {
      // We always clone the manikinSG.
      manikinSG = manikinInfo.manikinSG.cloneSG();
    }

    Manikin manikin = null;
    if (shouldReturnManikinForView == true) {
      // Left null when the viewer parameters are still missing or there is no scene graph.
      manikin = createManikin(manikinSG);
    }

    return new ManikinInfo(manikinInfo.id, manikinInfo.name, manikinInfo.url, manikinSG, manikin);
  }


  private Manikin createManikin(ManikinSG manikinSG) {
    if (checkViewerParameters() == false) {
      if (CREATEVersion.DEBUG) {
        System.err.println("ViewerParameters not set for ManikinSystem.");
      }
      return null;
    }
    Manikin manikin = null;
    if (manikinSG != null) {
      manikin = new Manikin(owner, manikinSG, canvas, SGUtils.createBranchGroup(), viewTG, false);
    }
    return manikin;
  }

  /**
   * Returns the Axis Aligned Bounding Box for the manikinId specified.
   * 
   * @param manikinId the manikinId to look up.
   * @return the bounding box of the manikin specified.
   */
  public BBox getBBox(String manikinId) {
    // lazy accumulation of the bounding box
    if (bboxMap.containsKey(manikinId) == false) {
      // Cached per id, including the empty box used for an unknown id. A manikin registered after
      // that lookup keeps the empty box until the stored manikins are cleared.
      ManikinInfo mInfo = manikins.get(manikinId);
      BBox bbox;
      if (mInfo != null) {
        // Measured on the stored default scene graph, not on a clone.
        bbox = new BBox(BoundingBoxHelper.getBoundingBox(mInfo.manikinSG.getRootBG()));
      } else {
        bbox = new BBox();
      }
      bboxMap.put(manikinId, bbox);
    }
    // Returns a copy, so callers can change it without touching the cache.
    return new BBox(bboxMap.get(manikinId));
  }


  /**
   * Standard initializer. Tries to fetch viewer information from the scene graph system. If this
   * system is constructed before the viewer, the information might be missing and is then obtained
   * later when needed.
   */
  @Override
  protected void init() {
    updateViewerParams();
  }


  /**
   * Walks world, scene graph system, viewer and application. If any of them is missing, it returns
   * false and leaves the fields unchanged.
   */
  private boolean updateViewerParams() {
    World world = getWorld();
    if (world != null) {
      SceneGraphSystem g3dSystem = world.getSystem(SceneGraphSystem.class);
      if (g3dSystem != null) {
        TrainingViewer g3dViewer = g3dSystem.getViewer();
        if (g3dViewer != null) {
          Application application = g3dViewer.getApplication();
          if (application != null) {
            owner = application.getFrame();
            canvas = g3dViewer.getCanvas3D();
            viewTG = g3dViewer.getNavigationTG();
            rootBG = g3dViewer.getRoot();
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Use this method to set up a ManikinSystem without a Java3D Viewer.
   */
  public void setViewerParams(JFrame owner, //
      Canvas3D canvas, //
      TransformGroup viewTG, //
      BranchGroup rootBG) {
    this.owner = owner;
    this.canvas = canvas;
    this.viewTG = viewTG;
    this.rootBG = rootBG;
  }

  /**
   * Sets a new manikin loader. Set to null if one does not wish to override the way manikins are
   * loaded.
   * 
   * @param manikinLoader A loader which can load manikins.
   */
  public void setManikinLoader(ManikinLoader manikinLoader) {
    this.manikinLoader = manikinLoader;
  }

  private boolean checkViewerParameters() {
    // A missing rootBG triggers a refresh, but only owner, canvas and viewTG are needed for
    // success.
    if (owner == null || canvas == null || viewTG == null || rootBG == null) {
      updateViewerParams();
    }
    if (owner == null || canvas == null || viewTG == null) {
      return false;
    }
    return true;
  }

  /**
   * Adds the provided manikins as default. If a manikin is already added, nothing is done.
   * 
   */
  public void addManikins(final ManikinConfig[] manikinConfigs, //
      final Progress progress, List<Archive> archives) {

    if (checkViewerParameters() == false) {
      if (CREATEVersion.DEBUG) {
        System.err.println("ViewerParameters not set for ManikinSystem.");
      }
      return;
    }
    if (manikinConfigs.length == 0) {
      if (CREATEVersion.DEBUG) {
        System.err.println("ManikinConfig array is zero length.");
      }
      return;
    }
    // Load the manikins in the background.
    new SwingWorker() {
      Object loadingManikinsKey;

      @Override
      public Object construct() {
        loadingManikinsKey = progress.start("Loading Manikins for Guidelines");
        for (int i = 0; i < manikinConfigs.length; i++) {
          ManikinConfig config = manikinConfigs[i];
          // if none set, generate the ids
          if (config.getStandingId().equals("")) {
            config.setStandingId(config.name + "_standing_" + i);
          }
          if (config.getSittingId().equals("")) {
            config.setSittingId(config.name + "_sitting_" + i);
          }
          if (manikins.containsKey(config.getStandingId()) == false) {
            // The first archive that resolves the URL wins. If none resolves it, that pose is not
            // registered.
            for (Archive ar : archives) {
              URL url = ar.toURL(new RelativePath(config.getStandingUrl(), FileType.MODEL));
              if (url != null) {
                manikinIds.add(config.getStandingId());
                ManikinSG manikinSG = new ManikinSG(url.toExternalForm());
                ManikinInfo manikinInfo = new ManikinInfo( //
                    config.getStandingId(), //
                    config.name, //
                    config.getStandingUrl(), //
                    manikinSG, //
                    null);
                if (CREATEVersion.DEBUG) {
                  System.out.println("added: " + config.getStandingId() + " - standing");
                }
                manikins.put(config.getStandingId(), manikinInfo);
                break;
              }
            }
          }
          // A config whose sitting id equals its standing id registers only the standing model.
          if (manikins.containsKey(config.getSittingId()) == false) {
            for (Archive ar : archives) {
              URL url = ar.toURL(new RelativePath(config.getSittingUrl(), FileType.MODEL));
              if (url != null) {
                manikinIds.add(config.getSittingId());
                ManikinSG manikinSG = new ManikinSG(url.toExternalForm());
                ManikinInfo manikinInfo = new ManikinInfo( //
                    config.getSittingId(), //
                    config.name, //
                    config.getSittingUrl(), //
                    manikinSG, //
                    null);
                if (CREATEVersion.DEBUG) {
                  System.out.println("added: " + config.getSittingId() + " - sitting");
                }
                manikins.put(config.getSittingId(), manikinInfo);
                break;
              }
            }
          }
        }
        return null;
      }

      @Override
      public void finished() {
        progress.stop(loadingManikinsKey);
      }
    }.start();

  }

  /**
   * Adds the manikins defined in a manikinConfig as default. The config holds the id, name and url
   * of each manikin on consecutive lines. If the manikin id is already present, it will be ignored.
   * 
   * @param manikinConfig the manikin config to parse.
   * @param progress the progress object
   * @param onFinished run when loading is done, may be null
   */
  public void addManikinsFromConfig(String manikinConfig, Progress progress, Runnable onFinished) {

    if (checkViewerParameters() == false) {
      if (CREATEVersion.DEBUG) {
        System.err.println("ViewerParameters not set for ManikinSystem.");
      }
      return;
    }

    StringTokenizer st = new StringTokenizer(manikinConfig, "\n");
    // Each manikin takes three lines. Extra lines are ignored, so 7 lines give 2 manikins.
    // StringTokenizer skips empty lines, so a blank line shifts the fields that follow it.
    int numberOfManikins = st.countTokens() / 3;

    if (numberOfManikins == 0) {
      if (CREATEVersion.DEBUG) {
        System.err.println("Invalid manikinConfig.");
      }
      return;
    }

    // Load the manikins in the background.
    new SwingWorker() {
      Object loadingManikinsKey;

      @Override
      public Object construct() {
        loadingManikinsKey = progress.start("Loading Manikins");

        for (int i = 0; i < numberOfManikins; i++) {
          // The tokenizer is consumed on the worker thread, in groups of id, name and url.
          final String id = st.nextToken().trim();
          final String name = st.nextToken().trim();
          final String url = st.nextToken().trim();

          registerManikinInfo(id, name, url);
        }
        return null;
      }

      @Override
      public void finished() {
        progress.stop(loadingManikinsKey);
        if (onFinished != null) {
          onFinished.run();
        }
      }
    }.start();
  }

  /**
   * The first registration of an id wins, and later calls with the same id do nothing.
   */
  public void registerManikinInfo(String id, String name, String url) {
    if (manikins.containsKey(id) == false) {
      manikinIds.add(id);
      ManikinSG manikinSG = null;
      if (manikinLoader != null) {
        // a null scene falls back to the default loading
        Scene scene = manikinLoader.loadScene(url);
        if (scene != null) {
          manikinSG = new ManikinSG(scene, url);
        }
      }
      if (manikinSG == null) {
        manikinSG = new ManikinSG(url);
      }

      ManikinInfo manikinInfo = new ManikinInfo(id, name, url, manikinSG, null);
      manikins.put(id, manikinInfo);
    }
  }



  /**
   * @return A list of the names of all the added manikins. These are the names users are to use,
   *         which is independent of what is used as manikinIds for the rule engine.
   */
  public List<String> getManikinNames() {
    List<String> manikinInfos = new ArrayList<>();
    for (String id : manikinIds) {
      ManikinInfo info = manikins.get(id);
      if (info != null) {
        manikinInfos.add(info.name);
      }
    }
    return manikinInfos;
  }

  public boolean containsManikinId(String manikinId) {
    return manikins.containsKey(manikinId);
  }


  /**
   * Returns a copy of the shoulder transform of the ManikinId given.
   * 
   * The shoulder transform is the transform between the left and right shoulder.
   * 
   * This is defined locally (i.e. not worldbase). This can be used directly when working in the
   * upper body part.
   * 
   * @param manikinId the id of the manikin to fetch values from.
   * @return a shoulder transform
   */
  public Mat4 getShoulderTransformLocal(String manikinId) {
    ManikinInfo manikinInfo = manikins.get(manikinId);
    if (manikinInfo == null) {
      return new Mat4();
    }
    // The midpoint between the two shoulder joints.
    return getInterpolatedTransformLocal(manikinInfo.manikinSG, "l_shoulder", "r_shoulder");
  }

  /**
   * Returns a copy of the shoulder transform of the ManikinId given.
   * 
   * The shoulder transform is the transform between the left and right shoulder.
   * 
   * This is defined locally (i.e. not worldbase). This can be used directly when working in the
   * upper body part.
   * 
   * @param manikinId the id of the manikin to fetch values from.
   * @param shoulderType should be either LEFT, RIGHT or CENTER
   * @return a shoulder transform
   */
  public Mat4 getShoulderTransformLocal(String manikinId, ShoulderType shoulderType) {
    ManikinInfo manikinInfo = manikins.get(manikinId);
    if (manikinInfo == null) {
      return new Mat4();
    }
    Mat4 shoulderTransform = new Mat4();
    // LEFT and RIGHT take the node's transform directly, without the live check used for CENTER.
    switch (shoulderType) {
      case CENTER:
        shoulderTransform.set_(getInterpolatedTransformLocal(manikinInfo.manikinSG, "l_shoulder", "r_shoulder"));
        break;
      case LEFT:
        shoulderTransform.set_(SGUtils.getWorldTransform(manikinInfo.manikinSG.getNamedNode("l_shoulder")));
        break;
      case RIGHT:
        shoulderTransform.set_(SGUtils.getWorldTransform(manikinInfo.manikinSG.getNamedNode("r_shoulder")));
        break;
    }
    return shoulderTransform;
  }

  /**
   * Returns a copy of the eye socket transform of the ManikinId given.
   * 
   * The eye socket transform is currently the middle between the left and right eye.
   * 
   * This is defined locally (i.e. not worldbase). This can be used directly when working in the
   * upper body part.
   * 
   * @param manikinId the id of the manikin to fetch values from.
   * @return an eye transform
   */
  public Mat4 getEyeTransformLocal(String manikinId) {
    ManikinInfo manikinInfo = manikins.get(manikinId);
    if (manikinInfo == null) {
      return new Mat4();
    }
    return getInterpolatedTransformLocal(manikinInfo.manikinSG, "l_eyeball_joint", "r_eyeball_joint");
  }


  /**
   * The stored default scene graph must never be live, because its transforms are read as local
   * values. If the right node is missing, the left transform is returned unchanged. Otherwise the
   * factor 0.5 gives the midpoint. Both nodes are cast to TransformGroup.
   */
  private Mat4 getInterpolatedTransformLocal(ManikinSG manikinSG, String left, String right) {
    if (manikinSG.getRootBG().isLive()) {
      throw new RuntimeException("getInterpolatedTransformLocal: Default ManikinSG is live..");
    }

    TransformGroup leftTG = (TransformGroup) manikinSG.getNamedNode(left);
    TransformGroup rightTG = (TransformGroup) manikinSG.getNamedNode(right);
    Mat4 leftMat = SGUtils.getWorldTransform(leftTG);
    if (rightTG != null) {
      Mat4 rightMat = SGUtils.getWorldTransform(rightTG);
      leftMat = Mat4.interpolate(leftMat, rightMat, 0.5);
    }
    return leftMat;
  }

  /**
   * Returns the distance from a manikins shoulder to the tip of his hand with his arm outstretched.
   * Returns 0.0 if the manikin id is not found
   * 
   * @param manikinId the manikin to obtain the distance to.
   * @return the distance the manikin can reach front with one arm fully outstretched
   */
  public float getReachDistance(String manikinId) {
    ManikinInfo manikinInfo = manikins.get(manikinId);
    if (manikinInfo != null) {
      // The result is narrowed to float.
      return (float) Manikin.getReachDistance(manikinInfo.manikinSG);
    }
    return 0.0f;
  }


  /**
   * Call when the manikin system should be cleared and prepared to be disposed of.
   */
  @Override
  public void destroy() {
    // Resets the shared enum ids to empty values, which affects every ManikinSystem. Listeners are
    // cleared only here, not in clearStoredManikins.
    setRuleManikin(new ManikinConfig("", true, "", ""));
    setRuleManikin(new ManikinConfig("", false, "", ""));
    manikinSystemListeners.clear();
    manikinIds.clear();
    manikins.clear();
    bboxMap.clear();
  }

  public void clearStoredManikins() {
    // Clears the rule ids and all cached data but keeps the listeners and viewer parameters.
    setRuleManikin(new ManikinConfig("", true, "", ""));
    setRuleManikin(new ManikinConfig("", false, "", ""));
    manikinIds.clear();
    manikins.clear();
    bboxMap.clear();
  }

}
