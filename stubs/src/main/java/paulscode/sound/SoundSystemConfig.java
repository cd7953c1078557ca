package paulscode.sound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the paulscode SoundSystem configuration (3D sound library, not on Maven Central):
 * the libraries and codecs registered, attenuation models and defaults. The stand-in plays
 * through javax.sound (see SoundSystem).
 */
public class SoundSystemConfig {

	public static final int ATTENUATION_ROLLOFF = 1;
	public static final int ATTENUATION_LINEAR = 2;

	private static final List<Class> libraries = new ArrayList<Class>();
	private static final Map<String, Class> codecs = new HashMap<String, Class>();

	public static synchronized void addLibrary(Class libraryClass) {
		if (!libraries.contains(libraryClass)) {
			libraries.add(libraryClass);
		}
	}

	/** Registers the codec for files with the extension (without the dot). */
	public static synchronized void setCodec(String extension, Class codecClass) {
		codecs.put(extension.toLowerCase(), codecClass);
	}

	/** The codec registered for the extension, or null. */
	public static synchronized Class getCodec(String extension) {
		return codecs.get(extension.toLowerCase());
	}

	/** Sources fade by the rolloff model unless told otherwise. */
	public static int getDefaultAttenuation() {
		return ATTENUATION_ROLLOFF;
	}

	/** Rolloff factor of new sources. */
	public static float getDefaultRolloff() {
		return 0.03f;
	}
}
