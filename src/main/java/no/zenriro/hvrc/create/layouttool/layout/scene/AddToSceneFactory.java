package no.zenriro.hvrc.create.layouttool.layout.scene;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.create.core.tags.TagsI18N;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.LSDComponent;
import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelNodeComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TagComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.io.LoadErrorListener;
import no.zenriro.hvrc.create.layouttool.layout.io.LocalAssetHandler;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.ui.MBModelSelectionPanel;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabaseCacheHandler;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSD;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.parametric.room.WallDefinition;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.create.util.viewer.archive.ContentArchive;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.PolygonModeUpdater;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.loaders.Scene;

public class AddToSceneFactory{

	private static final Logger log = Logger.getLogger(AddToSceneFactory.class.getName());

	/**
	 * True once a room has been set, false after the scene is deleted
	 */
	private static boolean isRoomLoaded = false;

	// objects that will be notified incase of a load error
	private static Collection<LoadErrorListener> loadErrorListeners = new ArrayList<LoadErrorListener>();

	// cache handler for the model bank
	private static HttpModelDatabaseCacheHandler modelBankCacheHandler;

	// loader
	private static final MemoryCacheLoader loader = new MemoryCacheLoader();

	// the tree objects will be added beneath the visibility switch
	// this is used to toggle the scene in from the GUI
	// whenever the scene is removed all of the tree objects
	// will be removed, but not the visibility switch (atm)
	private static Switch sceneVisibilitySwitch;
	private static BranchGroup sceneBG;

	// branch group and switch holding the scene lights
	private static BranchGroup lightBG;
	private static Switch lightSwitch;

	private static TransformObject roomTO;
	
	public static final ArchiveLoader archiveLoader = new ContentArchive();
	public static LocalAssetHandler localAssetHandler = null;

	/**
	 * Creates the visibility switch and adds it under the sg root. Creates the switches lights and light switch and
	 * adds them to the scene
	 *
	 * @param sgroot
	 *          the sg root
	 * @param mb
	 *          the model database used by the model bank cache handler
	 */
	public static void initialize(BranchGroup sgroot, ModelDatabase mb) {
		// TODO this should be moved, the correct side to implement this would be the visuals class
		PolygonModeUpdater.POLYGON_CULL_MODE = PolygonAttributes.CULL_NONE;

		// create the visibility switch and add it under the sg root
		sceneVisibilitySwitch = SGUtils.createSwitch();
		// The switch is attached before setSceneVisibility is called, and every other accessor
		// here needs initialize to have run first. Until then the cache handler is null, so model
		// bank caching is off.
		sgroot.addChild(SGUtils.wrapInBrancGroup(sceneVisibilitySwitch));

		// trick to make the scene invisible untill it has been fully loaded
		setSceneVisibility(false);

		// Group that wraps the scene for easy relocation of the scene
		BranchGroup BG = SGUtils.createBranchGroup();
		// contains all of the scene parts, like room, lights and furnitures
		sceneBG = SGUtils.createBranchGroup();
		// wrap the scene inside the BG
		BG.addChild(sceneBG);
		// add the BG group under the visibility switch
		sceneVisibilitySwitch.addChild(BG);

		// create the lights
		lightSwitch = SGUtils.createSwitch();
		lightSwitch.addChild(SGUtils.createIndoorLights());

		// wrap the light switch in its own branch group
		lightBG = SGUtils.createBranchGroup();
		lightBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		lightBG.addChild(lightSwitch);

		// add the lights to the scene
		sceneBG.addChild(lightBG);
		
		modelBankCacheHandler = new HttpModelDatabaseCacheHandler(mb, UserPreferences.getPrefs().getPropertyHandler());
	}

	/**
	 * Get the branchgroup that will contain all of the loaded scene objects.
	 *
	 * @return scene root BG
	 */
	public static BranchGroup getSceneRoot() {
		return sceneBG;
	}

	/**
	 * @return the branch group holding the scene lights
	 */
	public static BranchGroup getLightBG() {
		return lightBG;
	}

	/**
	 * Change scene visibility. Here on simply an on/off method.
	 */
	public static void setSceneVisibility(boolean value) {
		log.log(Level.FINE, "Set scene visibility = {0}", value);
		sceneVisibilitySwitch.setWhichChild(value ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}

	public static void setLightsEnabled(boolean value) {
		log.log(Level.FINE, "Set lights enabled = {0}", value);
		lightSwitch.setWhichChild(value ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}

	public static boolean isLightsEnabled() {
		// Any child selection other than CHILD_NONE, including a single child index, counts as
		// enabled.
		return (lightSwitch.getWhichChild() == Switch.CHILD_NONE) ? false : true;
	}

	/**
	 * Replaces the archives of the archive loader with the given ones.
	 *
	 * @param archives
	 *          the archives to use
	 */
	public static void setArchives(Archive... archives) {
		// With no arguments, the loader is left with no archives at all.
		archiveLoader.removeArchives();
		for (Archive archive : archives) {
			archiveLoader.addArchive(archive);
		}
	}

	/**
	 * Create an instance of a parametric object.
	 *
	 * @param parent
	 *          the parent for the parametric object
	 * @param definition
	 *          the definition data that will be used to create the object
	 * @param transform
	 *          the transform for the parametric object
	 * @return a TranformObject that contains a parametric object component holding the ParametricObject
	 */
	public static TransformObject createParametricObject(TransformObject parent, ParametricObject definition,
			Transform3D transform) {
		TransformObject po = new TransformObject(TransformObject.ObjectType.PARAMETRIC);
		po.setName(UniqueIdFactory.generateUniqueName(definition.getClass().getSimpleName()));
		po.setTransform(transform);

		po.addComponent(ParametricObjectComponent.class).setParametricObject(definition);

		// add the LSD component to the object if it is an LSD
		if (definition instanceof LSD) {
			po.addComponent(LSDComponent.class);
		}

		// If there are any boxes that are need to base the positioning of the object we add them here.
		SnapObjectsHandler.initSnapBoxes(po);

		// add the object to the parent
		parent.addChildObj(po);
		
		return po;
	}

	public static TransformObject createObjectFromAbsolutePath(String location, Transform3D trans, TransformObject.ObjectType type){
		// if not http we should get the correct host path
		if (!(location.startsWith("http:") || location.startsWith("https:"))){
			// A bare path such as "a/b.wrl" becomes the host followed by "CREATE/items/a/b.wrl"
			// before the scheme conversion.
			final String HOST = Server.getHost()+"CREATE/items/";
			location = HOST+location;
		}

		// convert to scheme
		location = archiveLoader.toScheme(location);

		return createObject(location, trans, type);
	}

	public static TransformObject createObjectFromRelativePath(String location, Transform3D trans, TransformObject.ObjectType type){
		// Example: "a/b.wrl" becomes "mbt:a/b.wrl", and a location that already has the prefix is
		// left as is.
		if (!location.startsWith("mbt:")){
			location = "mbt:"+location;
		}
		return createObject(location, trans, type);
	}
	
	private static TransformObject createObject(String location, Transform3D trans, TransformObject.ObjectType type){
		// pick name from location
		String objName = extractObjectName(location);
		
		switch(type){
		case CR_OBJECT:
			return addCRObject(trans, location, objName);
		case ROOM:
			// When a room already exists, its model is swapped in place. It keeps its transform,
			// children and identity, and only its ModelComponent url and name change. PARAMETRIC
			// and any other type return null.
			if (getRoomTO() != null){
				return replaceParametricRoom(location, objName);
			}
			return addRoomObject(location, objName);
		case PARAMETRIC:
			break;
		default:
			// add more logic here if need
		}
		return null;
	}
	
	private static TransformObject addCRObject(Transform3D trans, String modelId, String objName){
		// The new object is not attached to any parent; the caller must add it to the tree.
		TransformObject albash = new TransformObject(TransformObject.ObjectType.CR_OBJECT);
		albash.setName(UniqueIdFactory.generateUniqueName(objName));
		albash.setTransform(trans);
		albash.addComponent(ModelComponent.class).url.set(modelId);

		// If there are any boxes that are need to base the positioning of the object we add them here.
		SnapObjectsHandler.initSnapBoxes(albash);
		
		return albash;
	}
	
	private static TransformObject replaceParametricRoom(String model, String objName){
		TransformObject room = getRoomTO();
		if (room != null){
			// if there is a parametric object component here if should be removed
			room.removeComponent(ParametricObjectComponent.class);
			ModelComponent mdl = room.getComponent(ModelComponent.class);
			if (mdl == null)
				mdl = room.addComponent(ModelComponent.class);
			mdl.url.set(model);
			String oldId = room.getName();
			// The old name is released before a new one is generated, so the old name may be
			// handed out again.
			UniqueIdFactory.removeName(oldId);
			room.setName(UniqueIdFactory.generateUniqueName(objName));
		}
		return room;
	}
	
	private static TransformObject addRoomObject(String model, String objName){
		TransformObject room = new TransformObject(TransformObject.ObjectType.ROOM);
		// Unlike the other factories, the room name is used exactly as extracted from the location
		// and is not made unique.
		room.setName(objName);
		room.setTransform(new Transform3D());
		room.addComponent(ModelComponent.class).url.set(model);
		AddToSceneFactory.setRoom(room);
		return room;
	}
	
	/**
	 * Extracts the object name from the model id.
	 * @param modelId the model id
	 * @return the model name
	 */
	public static String extractObjectName(String modelId) {
		// Example: "mbt:a/chair.v2.wrl" gives "chair.v2". Precondition: the last segment must
		// contain a dot, otherwise the second substring is given -1 and throws.
		String objName = modelId.substring(modelId.lastIndexOf('/') + 1, modelId.length());
		objName = objName.substring(0, objName.lastIndexOf("."));
		return objName;
	}

	/**
	 * Strips an http(s) location down to the part after "items/".
	 *
	 * @param location
	 * @return the model bank address, or the location unchanged if it is not an http(s) url
	 */
	private static String extractModelBankAddress(String location) {
		if (location.startsWith("http:") || location.startsWith("https:")) {
			String mbtRoot = "items/";
			int startAddressIdx = location.indexOf(mbtRoot);

			// first slash after the scheme part
			int firstPathFromRootIdx = location.indexOf("/", 7);

			if (startAddressIdx < firstPathFromRootIdx) {
				// search again behind the host part
				startAddressIdx = location.indexOf(mbtRoot, firstPathFromRootIdx);
			}

			if (startAddressIdx != -1) {
				location = location.substring(startAddressIdx + mbtRoot.length(), location.length());
			}
		}
		// if not url, should be mbt:
		return location;
	}

	public static String getModelId(final String url) {
		// if inside MB get relative modelId
		return getRelativeModelId(archiveLoader.removeScheme(stripModelBank(url)));
	}

	// Return the minimum amount of information needed to create a unique model-id
	// by cutting off the last three path segments
	private static String getRelativeModelId(String modelId) {
		// Worked example: for "a/b/c/d/e.wrl" (length 13) the three searches find the slashes at
		// 7, 5 and 3, so the result is "a/b". When there are fewer than three slashes, idx ends at
		// -1 and the id is returned unchanged.
		int idx = modelId.length() - 1;
		for (int i = 0; i < 3; i++) {
			idx = modelId.lastIndexOf('/', idx - 1);
		}

		if (idx >= 0 && idx <= modelId.length()) {
			modelId = modelId.substring(0, idx);
		}
		return modelId;
	}

	// strip the whole url from the model bank addresss
	private static String stripModelBank(String url) {
		if (url.toLowerCase().startsWith(Server.getModelBankHome().toLowerCase()))
			url = url.substring(Server.getModelBankHome().length());

		return url;
	}

	/**
	 * Returns a string referring to a image if any (this should be implemented better sometime later)
	 *
	 * @return a string refering to a image (located at the same spot as the model url new File().exists() should
	 *         confirm it
	 */
	public static String getModelImage(String modelId) {
		// This assumes a three-letter extension: "a/chair.wrl" becomes "a/chair.jpg".
		return modelId.substring(0, modelId.length() - 3) + "jpg";
	}

	/**
	 * Register a listener that will be notified if something fails with a loader.
	 *
	 * @param l
	 *          the listener, null is ignored
	 */
	public static void addLoadErrorListener(LoadErrorListener l) {
		if (l != null)
			loadErrorListeners.add(l);
	}

	/**
	 * Get the absolute url
	 *
	 * @param id
	 *          the model id
	 *
	 * @return the model URL
	 */
	public static URL getAbsoluteUrl(String id) {
		
		return archiveLoader.toURL(new RelativePath(id, FileType.MODEL));
	}

	/**
	 * Load a model
	 *
	 * @param modelId
	 *          a models id, also used when trying to load a rebuilt cached model if the normal loading fails
	 *
	 * @return a Scene containing a tree structure with unique names it hopefully worked
	 */
	public static Scene load(String modelId) {
		log.log(Level.FINE, "load {0}", modelId);
		Scene scene = null;
		
		URL url = archiveLoader.toURL(new RelativePath(modelId, FileType.MODEL));
		if (url != null) {
			boolean useLocalMBCache = useLocalMBCache();
			boolean cachingFailed = false;
			String cacheId;
			String sourceUrl = url.toExternalForm();
			
			// Zip models never use the model bank cache, so the rebuild-and-retry path below is
			// never taken for them. If no local asset handler is set, the zip url itself is passed
			// to the loader.
			if(url.toExternalForm().endsWith("zip")){
					useLocalMBCache = false;
					cacheId = "SPECIAL_ZIP";
				
					if(localAssetHandler != null){
						try {
							
							File archive = null; 
							
							String scheme = url.toURI().getScheme();
							if(scheme != null){
								if(scheme.startsWith("http")){
									// For a cached http zip, the cache entry may be the zip file
									// itself. In that case its extracted directory is used
									// instead.
									if(localAssetHandler.hasLocalCache(modelId)){
										archive = localAssetHandler.getLocalCache(modelId);
										if(archive.getName().endsWith(".zip"))
											archive = localAssetHandler.getArchiveMapping(archive);
									}else{					
										File dst = localAssetHandler.createAssetDirectory(null);
										
										int ok = HttpUtils.downloadAndExtractZip(url, dst);
										
										// Only a result of 1 counts as a successful download. On
										// any other value, archive stays null and nothing is
										// cached, so the next load tries the download again.
										if(ok == 1){
											archive = dst;
											//Mark the extracted files for deletion when the JVM exits
											FileUtils.getAllFiles(archive).forEach(e -> {
												e.deleteOnExit();
											});
											//Remember where we downloaded the zip file here for possible later use
											localAssetHandler.cacheLocal(modelId, dst);
										}
									}
								}else if(scheme.startsWith("file")){
									File location = new File(url.toURI());

									// A local zip is extracted once. Its mapping, keyed by the zip
									// file, is reused on every later load.
									boolean extracted = (localAssetHandler.getArchiveMapping(location) != null) ? true : false;
									
									if(extracted){
										archive = localAssetHandler.getArchiveMapping(location);
									}else{
										File dst = localAssetHandler.extractZipArchive(location);
										localAssetHandler.addArchiveMapping(location, dst);
										archive = dst;
									}
								}
							}
							
							//Check if there are any supported files
							File file = FileUtils.findFile(archive, new CustomFilter(PluggableLoader.getSupportedExtensions()));
							
							// The first file with a loader-supported extension replaces the url.
							// If none is found, the original zip url is loaded.
							if(file != null){
								try {
									url = file.toURI().toURL();
								} catch (MalformedURLException e1) {
									e1.printStackTrace();
								} 
							}
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
						}
					}
			}else{
				cacheId = AddToSceneFactory.getModelId(url.toExternalForm());
				/*
				 * If we should use the cache
				 */
				if (useLocalMBCache) {
					log.log(Level.FINER, "Use local model bank cache");
					URL cacheURL = cacheModel(url.toExternalForm(), cacheId, false);
					
					cachingFailed = (cacheURL == null);
					log.log(Level.FINER, "Load from cache {0}", !cachingFailed ? cacheURL.toExternalForm() : "null (ignored)");
					// if sucess, use it as the url for loading, if failure use the original url
					url = (!cachingFailed) ? cacheURL : url;
				}
			}
					
			// load the scene
			try {
				scene = load(url);
			} catch (Exception exception) {
				log.log(Level.SEVERE, exception.toString(), exception);
				// if scene not loaded OK and cache was used
				if (useLocalMBCache && !cachingFailed) {
					log.log(Level.SEVERE, "Attempting to rebuild local model bank cache.");
					// throw cache and try again
					URL cacheURL = cacheModel(sourceUrl, cacheId, true);
					if (cacheURL != null) {
						try {
							scene = load(cacheURL);
						} catch (Exception exception2) {
							log.log(Level.SEVERE, exception2.toString(), exception2);
						}
					}
				}
			}
		} else {
			log.log(Level.WARNING, "Could not get relative mbt url for scene location = {0}", modelId);
		}

		log.log(Level.FINE, "Scene loaded {0}", (scene!=null) ? "successfully" : "unsuccessfully");
		
		return scene;
	}

	private static boolean useLocalMBCache() {
		// Caching needs both the user preference and a cache handler, which exists only after
		// initialize.
		return (UserPreferences.getPrefs().getBooleanProperty("create.caching")
				&& modelBankCacheHandler != null);
	}

	/**
	 * Creates (or rebuilds) the local model bank cache entry for a model.
	 *
	 * @param url
	 * @return the url of the cached model, or null if it could not be created
	 */
	private static URL cacheModel(String url, String modelId, boolean rebuild) {
		URL cacheURL = null;
		try {
			// Any malformed cache location is logged and turned into a null result.
			cacheURL = URLUtils.createURL(modelBankCacheHandler.createCache(url, modelId, rebuild));
		} catch (MalformedURLException exception) {
			// url was missformed
			log.log(Level.SEVERE, exception.toString(), exception);
		}
		return cacheURL;
	}

	/**
	 * Loads the scene from the url through the memory cache loader.
	 * 
	 * @param url
	 * @return the loaded scene
	 */
	public static Scene load(URL url) {
		return loader.load(url);
	}

	/**
	 * Notify all errorlisteners that we have had a load error from a loader.
	 *
	 * @param type
	 *          is a error code that has not been defined yet
	 */
	private static void notifyLoadErrorListener(int type) {
		for (LoadErrorListener listener : loadErrorListeners) {
			if (listener != null)
				listener.loaderError(type);
		}
	}

	public static void setRoom(TransformObject room) {
		// Precondition: room must not be null, since its transform is dereferenced below. Setting
		// the same room again only sets the loaded flag.
		if (!isRoomLoaded)
			isRoomLoaded = true;

		if(roomTO == null || !(roomTO.equals(room))){
			log.log(Level.FINE, "Set room object: {0}", room);
			// remove old roomTO from the transformtree
			if (roomTO != null){
				log.log(Level.FINE, "Forcing old room ({0}) to have parent \"null\"", roomTO);
				// Remove parent incase it was set
				roomTO.getTransform().parentTransformObject_.forceSet("null");
			}
			
			roomTO = room;
			// The new room's parent is set before the scene group is moved under it. Because the
			// lights live inside the scene group, they move with it to the new room.
			roomTO.getTransform().parentTransformObject_.set("SG_ROOT");
			// set the new node as the scene node
			sceneBG.moveTo(room.getRoot());
		}
	}

	public static boolean isRoomLoaded() {
		return isRoomLoaded;
	}

	/**
	 * @return the room TransformObject, or null if no room is set.
	 */
	public static TransformObject getRoomTO() {
		return roomTO;
	}

	/**
	 * Checks if a node is beneath the scene node
	 *
	 * @param node
	 *          the possible live node
	 * @return true if live else false.
	 */
	public static boolean isLive(TransformObject node) {
		// if we have a root node
		return (node != null) ? (
				(node.isDescendant(AddToSceneFactory.getRoomTO())
						|| (node == AddToSceneFactory.getRoomTO())) ? true : false)
				: false;
	}

	/**
	 * Get the transformobject connected to the sgNode.
	 *
	 * @param node
	 *          containing the sg node.
	 * @return if found a corresponding transformobject else null.
	 */
	public static TransformObject getTransformObject(Node node) {
		return getTransformObject(node, AddToSceneFactory.getRoomTO());
	}

	private static TransformObject getTransformObject(Node node, TransformObject to) {
		// Precondition: a room must be set, because a null root throws here, unlike in the uuid
		// and name searches.
		if (to.getRoot().equals(node)) {
			return to;
		} else {
			TransformObject[] children = to.getComponent(TransformComponent.class).getChildren();
			for (TransformObject child : children) {
				TransformObject result = getTransformObject(node, child);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * Search the room tree for a TransformObject with a specific uuid.
	 *
	 * @param uuid
	 *          the uuid
	 *
	 * @return the TransformObject containing the uuid if found, else null
	 */
	public static TransformObject searchForUUID(String uuid) {
		TransformObject to = getTransformObjectByUUID(uuid, AddToSceneFactory.getRoomTO());
		// In legacy develop mode, a uuid that is not found is retried as an object name.
		if(UserPreferences.getPrefs().isLegacyDevelopMode() && to == null){
			log.log(Level.WARNING, "Using compatibility search for uuid, using uuid as obj name.");
			to = search(uuid);
		}
			
		return to;
	}

	/**
	 * Search the entire root tree for a TransformObject with a specific uuid.
	 *
	 * @param uuid
	 *          the uuid
	 * @param treeRoot
	 *          the root of the tree to be searched
	 *
	 * @return the TransformObject containing the uuid if found, else null
	 */
	public static TransformObject getTransformObjectByUUID(String uuid, TransformObject treeRoot) {
		TransformObject result = null;

		if (treeRoot != null) {
			if (treeRoot.getUUID().equals(uuid))
				result = treeRoot;
			else {
				TransformObject[] children = treeRoot.getComponent(TransformComponent.class).getChildren();
				for (TransformObject child : children) {
					result = getTransformObjectByUUID(uuid, child);
					if (result != null)
						break;
				}
			}
		}
		return result;
	}

	/**
	 * Will search from the room node for the TOBJ.
	 *
	 * @param name
	 * @return the TransformObject if found else null
	 */
	public static TransformObject search(String name) {
		return getTransformObject(name, AddToSceneFactory.getRoomTO());
	}

	/**
	 * Search a tree for a TransformObject with a specific name.
	 *
	 * @param name
	 *          the name of the TranformObject
	 * @param to
	 *          the root of the tree
	 *
	 * @return the TransformObject if found else null
	 */
	public static TransformObject getTransformObject(String name, TransformObject to) {
		if (to != null) {
			if (to.getName().equals(name))
				return to;

			TransformObject[] children = to.getComponent(TransformComponent.class).getChildren();
			for (TransformObject child : children) {
				TransformObject childVal = getTransformObject(name, child);
				if (childVal != null)
					return childVal;
			}
		}
		return null;
	}

	/**
	 * Get a list containing all TransformObjects under the room
	 *
	 * @return a list of type TransformObject
	 */
	public static List<TransformObject> getTransformObjectList() {
		return getTransformObjects(AddToSceneFactory.getRoomTO());
	}

	public static List<TransformObject> getTransformObjects(TransformObject root) {
		List<TransformObject> objList = new ArrayList<TransformObject>();
		getTransformObjects(root, objList);
		return objList;
	}

	public static void getTransformObjects(TransformObject root, List<TransformObject> objList) {
		// The contains check keeps an object reachable twice from being listed twice, at the cost
		// of a linear scan per object. The order is depth-first pre-order with the root first.
		if (!objList.contains(root))
			objList.add(root);

		// search for children
		for (TransformObject child : root.getTransform().getChildren())
			getTransformObjects(child, objList);
	}

	public static List<TransformObject> getTransformObjectsDepthSearch(TransformObject root) {
		List<TransformObject> objList = new ArrayList<TransformObject>();
		getTransformObjects(root, objList);
		return objList;
	}

	public static List<TransformObject> getTransformObjectsBreadthSearch(TransformObject root) {
		List<TransformObject> objList = new ArrayList<TransformObject>();
		Deque<TransformObject> nextToSearch = new ArrayDeque<TransformObject>();
		// ArrayDeque rejects null, so root must not be null. Unlike the depth search, there is no
		// duplicate check.
		nextToSearch.add(root);
		while (!nextToSearch.isEmpty()) {
			TransformObject to = nextToSearch.removeFirst();
			objList.add(to);
			Collections.addAll(nextToSearch, to.getChildrenList());
		}
		return objList;
	}

	/**
	 * @return all objects under the room that have the given component
	 */
	public static <T extends LTComponent> List<TransformObject> getObjsWithComponent(Class<T> comp) {
		// Precondition: a room must be set, since the traversal dereferences the root.
		return getObjsWithComponent(comp, AddToSceneFactory.getRoomTO());
	}

	public static <T extends LTComponent> List<TransformObject> getObjsWithComponent(Class<T> comp,
			TransformObject root) {
		List<TransformObject> objList = new ArrayList<TransformObject>();
		List<TransformObject> list = new ArrayList<TransformObject>();
		getTransformObjects(root, list);

		objList.addAll(
				list.stream().filter((transformObject) -> (transformObject.hasComponent(comp))).collect(Collectors.toList()));

		return objList;
	}

	/**
	 * @return all components of the given type in the tree below root
	 */
	public static <T extends LTComponent> List<T> getComponents(Class<T> comp, TransformObject root) {
		List<T> componentList = new ArrayList<>();
		List<TransformObject> list = new ArrayList<TransformObject>();
		getTransformObjects(root, list);
		list.forEach((transformObject) -> {
			componentList.addAll(transformObject.getComponents(comp));
		});
		return componentList;
	}

	public static void deleteScene() {
		log.log(Level.FINE, "Delete scene");

		isRoomLoaded = false;

		if (AddToSceneFactory.getRoomTO() != null) {
			// Detaching the room root also removes the scene group and its lights, which were
			// moved under it by setRoom. The visibility switch stays attached to the sg root.
			AddToSceneFactory.getRoomTO().getRoot().detach();
		}
		roomTO = null;
	}

	/**
	 * Create a transformObject representing a wall
	 *
	 * @return the wall object
	 */
	public static TransformObject createWall(TransformObject parent, WallDefinition def, String name, int idx) {
		TransformObject wallTO = new TransformObject(TransformObject.ObjectType.WALL);
		wallTO.setName(name);
		wallTO.addComponent(ParametricObjectComponent.class).setParametricObject(new POWall());

		WallComponent wall = wallTO.addComponent(WallComponent.class);
		wall.setWallDefinition(def);
		wall.currentIdx.set(idx);

		if (parent != null)
			parent.addChildObj(wallTO);

		return wallTO;
	}

	public static List<TransformObject> getAllTypesUpwards(TransformObject obj, TransformObject.ObjectType type) {
		List<TransformObject> list = new ArrayList<>();
		if (obj != null) {
			if (obj.getType().equals(type))
				list.add(obj);

			// Results are ordered from obj upwards, nearest first.
			list.addAll(getAllTypesUpwards(obj.getParentTransformObject(), type));
		}
		return list;
	}

	public static TransformObject getFirstTypeUpwards(TransformObject obj, TransformObject.ObjectType type) {
		if (obj != null) {
			if (!obj.getType().equals(type)) {
				// Returns null when neither obj nor any ancestor has the type.
				return getFirstTypeUpwards(obj.getParentTransformObject(), type);
			}
		}
		return obj;
	}

	/**
	 * Returns the topmost object of the given type in the hierarchy of obj, or obj itself if there is none.
	 *
	 * @param obj
	 * @param type
	 * @return the topmost matching object, else obj
	 */
	public static TransformObject getLastTypeUpwards(TransformObject obj, TransformObject.ObjectType type) {
		// Index 0 is obj and the last index is the topmost ancestor, so scanning backwards finds
		// the highest match. Unlike getFirstTypeUpwards, this returns obj, not null, when nothing
		// matches.
		List<TransformObject> l = getTransformObjectHierarchy(obj);

		for (int i = l.size() - 1; i >= 0; i--) {
			if (l.get(i).getType().equals(type)) {
				return l.get(i);
			}
		}
		return obj;
	}

	/**
	 * The list runs from obj up to the root. A null obj gives an empty list.
	 */
	public static List<TransformObject> getTransformObjectHierarchy(TransformObject obj) {
		List<TransformObject> l = new ArrayList<>();
		while (obj != null) {
			l.add(obj);
			obj = obj.getParentTransformObject();
		}
		return l;
	}

	public static <T extends LTComponent> List<TransformObject> getTransformObjectsInHierarchy(TransformObject obj,
			Class<T> comp) {
		List<TransformObject> l = getTransformObjectHierarchy(obj);
		return l.stream().filter((transformObject) -> (transformObject.hasComponent(comp))).collect(Collectors.toList());
	}

	public static boolean isObjectGrouped(TransformObject to) {
		return to.getParentTransformObject() != null
				&& to.getParentTransformObject().getType().equals(TransformObject.ObjectType.GROUP);
	}

	/**
	 * Removes the objects that are descendants of other objects in the list.
	 *
	 * @param objs
	 * @return the objects that are not below another object of the list
	 */
	public static List<TransformObject> filterToTopParents(List<TransformObject> objs) {
		List<TransformObject> list = new ArrayList<>();
		List<TransformObject> isChild = new ArrayList<>();
		// Input order is kept. Objects are compared by reference, so the same object listed twice
		// is kept twice. Objects already found to be children are not used as parents.
		for (TransformObject childObj : objs) {
			boolean isSolid = true;

			for (TransformObject parentObj : objs) {
				if (childObj != parentObj) {
					if (!isChild.contains(parentObj)) {
						if (childObj.isDescendant(parentObj)) {
							isSolid = false;
							isChild.add(childObj);
							break;
						}
					}
				}
			}

			if (isSolid) {
				list.add(childObj);
			}
		}
		return list;
	}

	/**
	 * This method will compare a PropertyChangeEvent with a group of properties to see if they match any of them
	 *
	 * @param evt
	 * @param properties
	 * @return true if the event's property name matches one of the properties
	 */
	public static boolean isEvent(PropertyChangeEvent evt, String... properties) {
		for (String s : properties) {
			// An empty property list gives false. Precondition: the event must have a property
			// name.
			if (evt.getPropertyName().equals(s))
				return true;
		}
		return false;
	}

	/**
	 * Attempts to get model url from object
	 *
	 * @param tobj
	 * @return the model url, or an empty string if none is found
	 */
	public static String getModelUrl(TransformObject tobj) {
		// The first component found wins, in the order model, manikin, model node.
		if (tobj != null) {
			if (tobj.hasComponent(ModelComponent.class))
				return tobj.getComponent(ModelComponent.class).url.get();
			if (tobj.hasComponent(ManikinComponent.class))
				return tobj.getComponent(ManikinComponent.class).url.get();
			if (tobj.hasComponent(ModelNodeComponent.class))
				return tobj.getComponent(ModelNodeComponent.class).url.get();
		}
		return "";
	}

	/**
	 * Will, for each given model, update the tags that are currently associated with the model. All
	 * TransformObjects with the same modelurl will be updated with the same value as it maps to the url. (get it from
	 * modelbank just once per url)
	 * <p>
	 * This method is not intended to be called from the EDT.
	 * <p>
	 * Returns a list of changed objects
	 *
	 * @param list
	 */
	public static List<TransformObject> updateTags(List<TransformObject> list, ModelDatabase modelDatabase,
			List<String> yTags) {
		Map<String, List<String>> urlTagMapping = new HashMap<>();
		List<TransformObject> changed = new ArrayList<>();

		for (TransformObject tobj : list) {
			if (tobj.hasComponent(ModelComponent.class)) {
				String url = tobj.getComponent(ModelComponent.class).url.get();
				List<String> modelTags;

				// Each url is looked up in the database at most once when it resolves. A url that
				// does not resolve gets no mapping, so its objects are skipped and the lookup is
				// repeated for each of them.
				if (!urlTagMapping.containsKey(url)) {
					RelativePath path = new RelativePath(url, FileType.MODEL);
					URL murl = archiveLoader.toURL(path);
					
					if (murl != null) {
						modelTags = Arrays.asList(
								TagUtils.split(modelDatabase.getModelAttribute(murl.toExternalForm(), null, "tags")));
						urlTagMapping.put(url, modelTags);
						
						log.log(Level.FINE, "Add mapping for url = {0}, Tags = {1}", new Object[] { url, urlTagMapping.get(url) });
					}
				}

				modelTags = urlTagMapping.get(url);

				if (modelTags != null) {
					TagComponent tc = tobj.getComponent(TagComponent.class);
					// A tag component is added whenever model tags are known, even if the tags
					// then turn out unchanged.
					if (tc == null)
						tc = tobj.addComponent(TagComponent.class);

					List<String> currentTags = tc.getTags_();
					
					log.log(Level.FINE, "Current tags for {0}: {1}", new Object[] { tobj, currentTags });
					
					List<String> updatedTags = TagUtils.updateTags(currentTags, modelTags, yTags);

				
					// Tags are compared as sets, so changes in order or duplicates alone do not
					// mark the object as changed.
					if (!new HashSet<>(currentTags).equals(new HashSet<>(updatedTags))) {
						log.log(Level.FINE, "Tags updated for {0}: {1}", new Object[] { tobj, updatedTags });
						tc.tags.set(TagUtils.combine(updatedTags.toArray(new String[updatedTags.size()])));
						changed.add(tobj);
					}
				}
			}
		}

		return changed;
	}

	/**
	 * Runs the tag update above in a background worker while showing a progress monitor, and reports the changed
	 * objects to the scene controller.
	 *
	 * @param list
	 * @param tags
	 */
	public static void updateTags(List<TransformObject> list, ModelDatabase modelDatabase, List<String> tags,
			final SceneController sceneController, final Window owner) {
		final ProgressMonitor mon = new ProgressMonitor(owner, TagsI18N.getString("Updating_Tags"));
		final List<TransformObject> changedObjects = new ArrayList<>();

		// do the extraction in the background so it doesn't jam immediately
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				mon.setProgress("...");
				changedObjects.addAll(AddToSceneFactory.updateTags(list, modelDatabase, tags));
				return true;
			}

			@Override
			public void finished() {
				mon.setVisible(false);
				if (!changedObjects.isEmpty()) {
					log.log(Level.FINE, "Objects were changed, notifying SceneController.");
					sceneController.setChangedObjects(changedObjects, TagsI18N.getString("Tags_Synced_With_Model_Bank"));
				} else {
					log.log(Level.FINE, "No objects were changed.");
				}
			}
		};
		// The worker is started before the monitor is shown. If showing the monitor blocks, the
		// work is already running and its finished step hides it.
		worker.start();

		mon.setVisible(true);
	}

	/**
	 * Runs the model version update below in a background worker while showing a progress monitor, and reports the
	 * changed objects to the scene controller.
	 *
	 * @param list
	 */
	public static void updateModelVersion(List<TransformObject> list, ModelDatabase modelDatabase, final SceneController sceneController,
			final Window owner) {
		final ProgressMonitor mon = new ProgressMonitor(owner, LayoutToolI18N.getString("Update_Models_To_Latest_Version"));
		final List<TransformObject> changedObjects = new ArrayList<>();

		// do the extraction in the background so it doesn't jam immediately
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				mon.setProgress("...");
				changedObjects.addAll(AddToSceneFactory.updateModelVersion(list, modelDatabase));
				return true;
			}

			@Override
			public void finished() {
				mon.setVisible(false);
				if (!changedObjects.isEmpty()) {
					log.log(Level.FINE, "Objects were changed, notifying SceneController.");
					sceneController.setChangedObjects(changedObjects, LayoutToolI18N.getString("Update_Models_To_Latest_Version"));
				} else {
					log.log(Level.FINE, "No objects were changed.");
				}
			}
		};
		// The worker is started before the monitor is shown. If showing the monitor blocks, the
		// work is already running and its finished step hides it.
		worker.start();

		mon.setVisible(true);
	}

	/**
	 * Will, for each given model, update the model revision that is currently associated with the model.
	 * <p>
	 * This method is not intended to be called from the EDT.
	 * <p>
	 * Returns a list of changed objects
	 *
	 * @param list
	 */
	public static List<TransformObject> updateModelVersion(List<TransformObject> list, ModelDatabase modelDatabase) {
		Map<String, Integer> modelVersionMap = new HashMap<>();
		List<TransformObject> changed = new ArrayList<>();

		for (TransformObject tobj : list) {
			ModelComponent mc = tobj.getComponent(ModelComponent.class);

      if (mc != null) {

				String url = mc.url.get();
				// The key drops the last three segments, which include the revision segment found
				// by splitModelRevision. All revisions of one model therefore share a key, and the
				// database is asked only once per model.
				String modelKey = getModelId(url);
				
				if (!modelVersionMap.containsKey(modelKey)) 
					modelVersionMap.put(modelKey, getLatestModelRevision(url, modelDatabase));
					
				String[] urlSplit = splitModelRevision(url);
				
				// Only a full three-part split with a non-negative numeric revision is considered.
				// Any other url is left untouched.
				if (urlSplit.length == 3) {
					int urlVersion = -1;
					try {
						urlVersion = Integer.parseInt(urlSplit[1]);
					} catch (NumberFormatException e) {
						urlVersion = -1;
					}
				
					if(urlVersion >= 0){
						int latestVersion = modelVersionMap.get(modelKey);
	
						// A latest revision of -1 (lookup failed) never replaces a url, since
						// urlVersion is at least 0 here. The url changes only when moving to a
						// strictly higher revision, never downward.
						if (urlVersion < latestVersion) {
							urlSplit[1] = String.valueOf(latestVersion);
							url = urlSplit[0] + urlSplit[1] + urlSplit[2];
							mc.url.set(url);
							changed.add(tobj);
						}					
					}	
				}				 
			}
		}

		return changed;
	}

	/**
	 * Splits the url around the path segment that lies before the last two path segments.
	 *
	 * @param url
	 * @return String array, containing base, revision number and the rest of the model url, or an array containing the url
	 *         if parsing fails
	 */
	private static String[] splitModelRevision(String url) {

		// The revision is taken to be the path segment that lies before the last two segments. An
		// empty url returns at once, because lastIndexOf would otherwise start from -1.
		int last = url.length();
		if (last <= 0)
			return new String[] { url };
		for (int i = 0; i < 2; i++) {
			last = url.lastIndexOf('/', last - 1);
		}

		int first = url.lastIndexOf('/', last - 1) + 1;

		if (last >= 0 && last <= url.length() && first >= 0 && first <= url.length()) {
			// Worked example: "x/m/7/v/m.wrl" gives last = 5 and first = 4, so the parts are
			// "x/m/", "7" and "/v/m.wrl". With fewer than two slashes, last ends at -1 and the
			// single-element array is returned. With exactly two slashes, first is 0 and the
			// revision is the first segment.
			return new String[] { url.substring(0, first), url.substring(first, last), url.substring(last, url.length()) };
		} else {
			return new String[] { url };
		}
	}

	/**
	 * Returns the current model revision, or -1 if it fails.
	 *
	 * @param modelURL
	 * @return the latest revision number, or -1
	 */
	public static int getLatestModelRevision(String modelURL, ModelDatabase modelDatabase) {
		RelativePath path = new RelativePath(modelURL, FileType.MODEL);
		URL url = archiveLoader.toURL(path);
		
		if (url != null) {
			String urlVersion = modelDatabase.getModelAttribute(url.toExternalForm(), null, "version");
			int version = -1;
			if (urlVersion != null && !urlVersion.isEmpty()) {
				// Every non-digit is dropped, so "v12" gives 12 and "1.2" also gives 12. A value
				// with no digits leaves an empty string, and a digit run too large for an int
				// makes parseInt throw. Both cases yield -1.
				String val = urlVersion.replaceAll("[^0-9]", ""); // keep only the digits

				try {
					version = Integer.parseInt(val);
				} catch (NumberFormatException e) {
					version = -1;
				}
			}
			return version;
		}
		return -1;
	}

	public static void changeObjectModel(TransformObject to, List<TransformObject> allChildren, ModelDatabase modelDatabase,
			final SceneController sceneController, final Frame owner) {
		MBModelSelectionPanel p = new MBModelSelectionPanel(modelDatabase, to, allChildren, sceneController);
		final JDialog tags = new JDialog(owner, "Select New Model", true);

		tags.setContentPane(p.getPanel());
		tags.pack();
		// Closing is handled only by the listener below, which hides and disposes the dialog.
		// Because the dialog is modal, setVisible(true) returns only after it is closed.
		tags.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		tags.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				tags.setVisible(false);
				tags.dispose();
			}
		});
		tags.setVisible(true);
	}
}
