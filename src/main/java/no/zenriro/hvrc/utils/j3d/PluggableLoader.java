/*
 * Maps lowercase file extensions to Java 3D Loader classes and loads scenes through them. When a
 * load fails, it returns a placeholder Error scene instead of throwing. The shared INSTANCE holds
 * the registry and an ordered list of scene post-processors, and the static methods forward to it.
 * The static initializer registers two post-processors and a VRML loader by class name, so a
 * missing loader class only prints a message. Each load looks up the extension, runs the optional
 * pre-instantiation hook, builds a fresh loader, runs the post-instantiation hook, loads, then
 * passes the scene through every post-processor in list order.
 */
package no.zenriro.hvrc.utils.j3d;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.util.NetUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Sound;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.loaders.Loader;
import org.jogamp.java3d.loaders.Scene;

public class PluggableLoader {
	public static final Instance INSTANCE = new Instance();

	static {
		// Post-processors run in list order, so shared groups are already replaced with clones
		// before the transparency pass walks the Shape3D nodes.
		INSTANCE.scenePostProcessors.add(new PluggableLoader.ReplaceSharedGroupsWithClones());
		INSTANCE.scenePostProcessors.add(new PluggableLoader.AddRenderingAttributesToTransparentAppearances());

		// These system properties are set in initBeforeInstantiation, so they are written again
		// before every VRML loader is constructed, not just once here.
		addLoader("org.jdesktop.j3d.loaders.vrml97.VrmlLoader", new LoaderInit() {
			@Override
			public void initBeforeInstantiation() {
				//	vj3d settings
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate", "true");
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "true");
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.nonpowtwo", "false");
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.inline.relativebase","true");
			}

			@Override
			public void initLoader(Loader loader) {
			}
		}, "wrl");
	}

	/**
	 * The static methods all act on INSTANCE; code that needs a separate registry can copy it with
	 * new Instance(INSTANCE) and change the copy.
	 */
	public static void addLoader(String className, LoaderInit init, String... extensions) {
		INSTANCE.addLoader(className, init, extensions);
	}

	public static void addLoader(Class<? extends Loader> clazz, LoaderInit init, String... extensions) {
		INSTANCE.addLoader(clazz, init, extensions);
	}

	public static void addLoader(LoaderWrapper loaderWrapper, String... extensions) {
		INSTANCE.addLoader(loaderWrapper, extensions);
	}

	public static Collection<String> getSupportedExtensions() {
		return INSTANCE.getSupportedExtensions();
	}

	public static String getSupportedExtensionAsCommaSeparatedSortedString() {
		return INSTANCE.getSupportedExtensionAsCommaSeparatedSortedString();
	}

	public static LoaderWrapper getLoaderForExtension(String ext) {
		return INSTANCE.getLoaderForExtension(ext);
	}

	public static synchronized void setScenePostProcessors(Collection<ScenePostProcessor> scenePostProcessors) {
		INSTANCE.setScenePostProcessors(scenePostProcessors);
	}

	public static synchronized List<ScenePostProcessor> getScenePostProcessors() {
		return INSTANCE.getScenePostProcessors();
	}

	public static Scene load(URL url) {
		return INSTANCE.load(url);
	}

	public static Scene load(Reader r, URL base, String ext) {
		return INSTANCE.load(r, base, ext);
	}

	/**
	 * Two hooks around each load: the first runs before the loader object exists (the VRML
	 * registration uses it to set system properties), the second receives the new loader instance.
	 */
	public interface LoaderInit {
		public void initBeforeInstantiation();

		public void initLoader(Loader loader);
	}

	/**
	 * Pairs a loader class with its optional init hooks; one wrapper may be registered under
	 * several extensions.
	 */
	public static class LoaderWrapper {
		public final Class<? extends Loader> loaderClass;
		public final LoaderInit init;

		public LoaderWrapper(Class<? extends Loader> loaderClass, LoaderInit init) {
			this.loaderClass = loaderClass;
			this.init = init;
		}
	}

	public static class Instance {
		/**
		 * Writes through setScenePostProcessors and reads through getScenePostProcessors hold the
		 * instance lock; load iterates over a snapshot, so replacing the list during a load does
		 * not affect that load.
		 */
		private List<ScenePostProcessor> scenePostProcessors = new ArrayList<ScenePostProcessor>();
		/**
		 * Keys are lowercased extensions; a concurrent map lets load and the lookup methods read
		 * without taking the instance lock.
		 */
		private Map<String, LoaderWrapper> extLoaderMap = new ConcurrentHashMap<String, LoaderWrapper>();

		public Instance() {
		}

		/**
		 * The new instance gets its own list and map, but the wrappers and post-processor objects
		 * in them are shared with base.
		 */
		public Instance(Instance base) {
			scenePostProcessors.addAll(base.scenePostProcessors);
			extLoaderMap.putAll(base.extLoaderMap);
		}

		/**
		 * Any Throwable, such as a class that cannot be found or fails to initialise, is printed
		 * to stderr and nothing is registered; a class that does not implement Loader is likewise
		 * only reported.
		 */
		public void addLoader(String className, LoaderInit init, String... extensions) {
			try {
				Class<?> loaderClass = Class.forName(className);
				if (!Loader.class.isAssignableFrom(loaderClass)) {
					System.err.println(PluggableLoader.class.getSimpleName() + ".addLoader " + className + " is not a loader");
					return;
				}
				// This cast is backed by the isAssignableFrom check above.
				addLoader((Class<? extends Loader>) loaderClass, init, extensions);
			} catch (Throwable e) {
				System.err.println(PluggableLoader.class.getSimpleName() + ".addLoader failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
			}
		}

		public void addLoader(Class<? extends Loader> clazz, LoaderInit init, String... extensions) {
			addLoader(new LoaderWrapper(clazz, init), extensions);
		}

		/**
		 * Each extension is lowercased, and registering an extension again replaces its previous
		 * wrapper; with no extensions passed, nothing changes.
		 */
		public void addLoader(LoaderWrapper loaderWrapper, String... extensions) {
			for (String ext : extensions)
				extLoaderMap.put(ext.toLowerCase(), loaderWrapper);
		}

		public Collection<String> getSupportedExtensions() {
			// Returns the map's live key view, so it reflects later registrations.
			return extLoaderMap.keySet();
		}

		/**
		 * Sorts the keys alphabetically and joins them with ", ", e.g. {"wrl", "obj", "3ds"} gives
		 * "3ds, obj, wrl"; an empty registry gives "".
		 */
		public String getSupportedExtensionAsCommaSeparatedSortedString() {
			StringBuilder sb = new StringBuilder();
			String[] exts = getSupportedExtensions().toArray(new String[0]);
			Arrays.sort(exts);
			for (int i = 0; i < exts.length; ++i) {
				sb.append(exts[i]);
				if (i != exts.length - 1)
					sb.append(", ");
			}
			return sb.toString();
		}

		/**
		 * The key is matched as passed, without lowercasing, so "WRL" finds nothing even when
		 * "wrl" is registered; a null ext throws from ConcurrentHashMap.
		 */
		public LoaderWrapper getLoaderForExtension(String ext) {
			if (extLoaderMap.containsKey(ext))
				return extLoaderMap.get(ext);

			// no loader
			return null;
		}

		public synchronized void setScenePostProcessors(Collection<ScenePostProcessor> scenePostProcessors) {
			this.scenePostProcessors.clear();
			this.scenePostProcessors.addAll(scenePostProcessors);
		}

		public synchronized List<ScenePostProcessor> getScenePostProcessors() {
			// Returns a copy so callers, and load, can iterate without holding the lock.
			return new ArrayList<ScenePostProcessor>(scenePostProcessors);
		}

		/**
		 * Every failure path returns an Error scene rather than throwing; callers detect failure
		 * with instanceof Error and can read the cause through getException.
		 */
		public Scene load(URL url) {
			if (url == null)
				return new Error("URL is null", null);

			// check extension
			String ext = FileUtils.getExtensionKeepCase(url.toExternalForm());
			// The extension keeps its case for the error message and is lowercased only for the
			// lookup.
			LoaderWrapper loaderWrapper = extLoaderMap.get(ext.toLowerCase());
			if (loaderWrapper == null)
				return new Error("No loader registered for extension " + ext, null);

			// invoke the initialise method for the loader before instantiation
			try {
				if (loaderWrapper.init != null)
					loaderWrapper.init.initBeforeInstantiation();
			} catch (Exception e) {
				return new Error("Failed to do pre-initialision of loader " + loaderWrapper.loaderClass + ". " + e.getMessage(), e);
			}

			// instantiate the loader
			Loader loader = null;
			try {
				// A new loader is created on every call through its no-argument constructor, so
				// loader state is never shared between loads; a class without such a constructor
				// yields an Error.
				loader = loaderWrapper.loaderClass.getDeclaredConstructor().newInstance();
			} catch (IllegalAccessException | IllegalArgumentException | InstantiationException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
				return new Error("Failed to instantiate loader " + loaderWrapper.loaderClass + ". " + e.getMessage(), e);
			}

			// invoke the initialise method for the loader after instantiation
			try {
				if (loaderWrapper.init != null)
					loaderWrapper.init.initLoader(loader);
			} catch (Exception e) {
				return new Error("Failed to initialise loader " + loaderWrapper.loaderClass + ". " + e.getMessage(), e);
			}

			// load the scene
			try {
				// The base URL is set before loading so the loader can resolve relative references
				// against the model's location.
				loader.setBaseUrl(NetUtils.getBase(url));
				Scene scene = loader.load(url);
				// Each processor receives the previous processor's result and may return a
				// different Scene object.
				for (ScenePostProcessor processor : getScenePostProcessors())
					scene = processor.process(scene);
				return scene;
			} catch (Exception e) {
				e.printStackTrace();
				return new Error("Failed to load scene: " + url + " " + e.getMessage(), e);
			}
		}

		/**
		 * Same sequence as the URL variant, except the caller supplies the extension and an
		 * optional base; fileExt must be non-null, because toLowerCase on null throws outside the
		 * Error handling.
		 */
		public Scene load(Reader r, URL base, String fileExt) {
			if (r == null)
				return new Error("Reader is null", null);

			// check if a loader is registered for the passed extension
			LoaderWrapper loaderWrapper = extLoaderMap.get(fileExt.toLowerCase());
			if (loaderWrapper == null)
				return new Error("No loader registered for extension " + fileExt, null);

			// invoke the initialise method for the loader before instantiation
			try {
				if (loaderWrapper.init != null)
					loaderWrapper.init.initBeforeInstantiation();
			} catch (Exception e) {
				return new Error("Failed to do pre-initialision of loader " + loaderWrapper.loaderClass + ". " + e.getMessage(), e);
			}

			// instantiate the loader
			Loader loader = null;
			try {
				// Catches every Exception here, a wider set than the URL variant lists explicitly.
				loader = loaderWrapper.loaderClass.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				return new Error("Failed to instantiate loader " + loaderWrapper.loaderClass + ". " + e.getMessage(), e);
			}

			// invoke the initialise method for the loader after instantiation
			try {
				if (loaderWrapper.init != null)
					loaderWrapper.init.initLoader(loader);
			} catch (Exception e) {
				return new Error("Failed to initialise loader " + loaderWrapper.loaderClass + ". " + e.getMessage(), e);
			}

			// load the scene
			try {
				// Without a base, setBaseUrl is never called on the new loader.
				if (base != null)
					loader.setBaseUrl(base);
				Scene scene = loader.load(r);
				for (ScenePostProcessor processor : getScenePostProcessors())
					scene = processor.process(scene);
				return scene;
			} catch (Exception e) {
				e.printStackTrace();
				return new Error("Failed to load scene from reader: " + base + " " + fileExt + " " + e.getMessage(), e);
			}
		}
	}

	/**
	 * An empty scene that stands in for a failed load: empty arrays, an empty table and its own
	 * branch group let code that walks the result proceed without null checks. The message is
	 * reported through getDescription, and only PluggableLoader can construct one.
	 */
	public static class Error implements Scene {
		private final String message;
		private final Exception exception;
		private BranchGroup bg = SGUtils.createBranchGroup();

		private Error(String message, Exception e) {
			this.message = message;
			this.exception = e;
		}

		@Override
		public BranchGroup getSceneGroup() {
			return bg;
		}

		@Override
		public TransformGroup[] getViewGroups() {
			return new TransformGroup[0];
		}

		@Override
		public float[] getHorizontalFOVs() {
			return new float[0];
		}

		@Override
		public Light[] getLightNodes() {
			return new Light[0];
		}

		@Override
		public Hashtable getNamedObjects() {
			return new Hashtable();
		}

		@Override
		public Background[] getBackgroundNodes() {
			return new Background[0];
		}

		@Override
		public Fog[] getFogNodes() {
			return new Fog[0];
		}

		@Override
		public Behavior[] getBehaviorNodes() {
			return new Behavior[0];
		}

		@Override
		public Sound[] getSoundNodes() {
			return new Sound[0];
		}

		@Override
		public String getDescription() {
			return message;
		}

		public Exception getException() {
			return exception;
		}
	}

	/**
	 * Modifies the scene's branch group in place and returns the same Scene.
	 */
	public static class ReplaceSharedGroupsWithClones implements ScenePostProcessor {
		@Override
		public Scene process(Scene scene) {
			SGUtils.replaceSharedGroupsWithClones(scene.getSceneGroup());
			return scene;
		}
	}

	/**
	 * For each Shape3D whose transparency mode has either of its two low bits set, gives the
	 * appearance a default RenderingAttributes when it has none; shapes without an appearance or
	 * transparency attributes, and existing rendering attributes, are left unchanged.
	 */
	private static class AddRenderingAttributesToTransparentAppearances implements ScenePostProcessor {
		@Override
		public Scene process(Scene scene) {
			for (Shape3D shape : SGUtils.getNodesByType(scene.getSceneGroup(), Shape3D.class)) {
				Appearance app = shape.getAppearance();
				if (app == null)
					continue;

				TransparencyAttributes ta = app.getTransparencyAttributes();
				if (ta == null)
					continue;

				if ((ta.getTransparencyMode() & 3) != 0) {
					if (app.getRenderingAttributes() == null)
						app.setRenderingAttributes(new RenderingAttributes());
				}
			}
			return scene;
		}
	}
}
