package no.zenriro.hvrc.utils.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A resource bundle that never throws: a missing bundle or a missing key answers with the key
 * itself, so a label still shows something readable. exists() and contains(key) tell whether a
 * translation is really there.
 */
public class SafeBundle {

	private static final Logger log = Logger.getLogger(SafeBundle.class.getName());

	private final String baseName;
	/** null when no bundle of that name could be loaded. */
	private final ResourceBundle bundle;

	/**
	 * @param baseName bundle name with slashes, e.g. "no/zenriro/hvrc/vreng/vreng"
	 */
	public SafeBundle(String baseName) {
		this.baseName = baseName;
		ResourceBundle b = null;
		try {
			b = ResourceBundle.getBundle(baseName);
		} catch (MissingResourceException e) {
			log.log(Level.WARNING, "Missing resource bundle {0}", baseName);
		}
		this.bundle = b;
	}

	/**
	 * The bundle a package keeps for itself: the package folder followed by the last part of the
	 * package name, e.g. no.zenriro.hvrc.vreng.event gives "no/zenriro/hvrc/vreng/event/event".
	 */
	public static SafeBundle createBundleFromPackage(Package pakke) {
		String name = pakke.getName();
		return new SafeBundle(name.replace('.', '/') + "/" + name.substring(name.lastIndexOf('.') + 1));
	}

	/**
	 * Returns the text for the key, or the key itself when the bundle or the key is missing.
	 */
	public String get(String key) {
		if (contains(key)) {
			return bundle.getString(key);
		}
		return key;
	}

	/**
	 * Same as get(key).
	 */
	public String getString(String key) {
		return get(key);
	}

	public boolean contains(String key) {
		return bundle != null && key != null && bundle.containsKey(key);
	}

	/**
	 * @return true if the bundle was found.
	 */
	public boolean exists() {
		return bundle != null;
	}

	/**
	 * @return the loaded bundle, or null if it is missing.
	 */
	public ResourceBundle getBundle() {
		return bundle;
	}

	public String getBaseName() {
		return baseName;
	}
}
