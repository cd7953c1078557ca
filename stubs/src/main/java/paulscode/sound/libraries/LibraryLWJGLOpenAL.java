package paulscode.sound.libraries;

/**
 * Stand-in for the paulscode OpenAL (LWJGL) library plug-in. OpenAL is not part of this build,
 * so the plug-in reports itself not compatible and javax.sound is used.
 */
public class LibraryLWJGLOpenAL {

	public static boolean libraryCompatible() {
		return false;
	}
}
