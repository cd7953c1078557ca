package paulscode.sound.libraries;

/**
 * Stand-in for the paulscode JavaSound library plug-in: names the javax.sound output, the one
 * this stand-in plays through.
 */
public class LibraryJavaSound {

	public static boolean libraryCompatible() {
		return true;
	}
}
