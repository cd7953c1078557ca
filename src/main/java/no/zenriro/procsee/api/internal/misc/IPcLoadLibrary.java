package no.zenriro.procsee.api.internal.misc;

import java.lang.reflect.Field;
import java.util.HashSet;

import javax.swing.JOptionPane;

import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

/*
 * This class defines a method that loads the library.
 */
public class IPcLoadLibrary
{
// ******************************************************************************************
/*
 * This function will load the libraries 
 */
	public static void load()
	{
		// Any failure, including one thrown by System.load, shows an error dialog and ends the JVM
		// with status 1, so this method never throws.
		try {
			// 1. Check that the archictecture environmental variable is defined
			final String pArch = System.getenv("ARCH");
			if (pArch == null) {
				throw new PcErrorException("The environment variables ARCH is not set");
			}
			// Windows naming applies only when ARCH equals "winArch", ignoring case. Any other
			// value gives Unix names and .so files.
			IPcEnvironment.IPeArch arch = pArch.compareToIgnoreCase("winArch") == 0
					? IPcEnvironment.IPeArch.IPeWindows
							: IPcEnvironment.IPeArch.IPeUnix;
			final String ext = (arch == IPcEnvironment.IPeArch.IPeWindows) ? ".dll" : ".so";

			// 2. Check if the JAPI environmental variable PROCSEE_JAPI_PATH is defined;
			// if it is, the debug libraries are loaded from that directory.
			String pPath = IPcEnvironment.getPath(new String[] {"%PROCSEE_JAPI_PATH"}, arch);
			// The %-lookup leaves PROCSEE_JAPI_PATH unterminated. Passing it as a plain element
			// below appends a separator unless it already ends in one.
			if (pPath != null) {
				// Suffix of the debug library names
				final String debug = (arch == IPcEnvironment.IPeArch.IPeWindows)
						? "_d" : "_debug";
				String library = "@ProcSeeAPIJavaUtils"+debug+ext;
				System.load(IPcEnvironment.getPath(new String[] {pPath,library}, arch));
				// This call stays between the two loads, so the Java bin directories are on the
				// search path before the native library is loaded.
				setJavaPath(arch);
				library = "@ProcSeeAPIJavaNative"+debug+ext;
				System.load(IPcEnvironment.getPath(new String[] {pPath,library}, arch));
			} else {
				// Step 1. Load the utility library.
				final String library = "@ProcSeeAPIJavaUtils"+ext;
				String path = IPcEnvironment.getPath(new String[] {
						"$PROCSEE_DIR", "lib/java", "$ARCH", library }, arch);
				// The second lookup below uses the same variables, both already checked, so its
				// result is not tested for null.
				if (path == null) {
					throw new PcErrorException("PROCSEE_DIR environment variable is not set");
				}
				System.load(path);
				setJavaPath(arch);
				path = IPcEnvironment.getPath(new String[] {
						"$PROCSEE_DIR", "lib/java", "$ARCH", "@ProcSeeAPIJavaNative"+ext }, arch);
				System.load(path);
			}
		} catch (Exception e) {
			final String errorMsg = e.getMessage();
			JOptionPane.showConfirmDialog(null, errorMsg, "Failed to load japi native library", 
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

/*
 * Adds the Java bin and bin/client directories to the library search path.
 */
	private static void setJavaPath(IPcEnvironment.IPeArch arch)
	{
		// The @ prefix takes java.home literally, with no separator added. "/bin" then gets a
		// trailing "/". For example, /usr/java gives "/usr/java/bin/", which is trimmed below to
		// "/usr/java/bin".
		final String jHome = System.getProperty("java.home");
		// Add binary to path
		String jPath = IPcEnvironment.getPath(new String[]{ "@"+jHome, "/bin" }, arch);
		// Add client to path
		String jClient = IPcEnvironment.getPath(new String[]{ "@"+jHome, "/bin/client" }, arch);
		// Remove trailing \ or /
		jPath = jPath.substring(0, jPath.length()-1);
		jClient = jClient.substring(0, jClient.length()-1);
		addLibraryPaths(new String[]{ jPath, jClient });
	}


	/*
	 * Method that will front the directory in front of the search path.
	 */
	private static void addLibraryPath(String pathToAdd)
	{
		addLibraryPaths(new String[] { pathToAdd });
	}


	/*
	 * Method that will front all new directories in front of the search path.
	 */
	private static void addLibraryPaths(String[] paths)
	{
		try {
			// Get unique set of directories to add
			// Remove all paths already defined in the search path
			HashSet<String> pathSet = new HashSet<>();
			for (String path: paths) {
				if (!pathSet.contains(path)) {
					pathSet.add(path);
				}
			}
			// Get search path with protected access
			Field fieldUsrPaths = ClassLoader.class.getDeclaredField("usr_paths");
			fieldUsrPaths.setAccessible(true);
			String[] usrPaths = (String[]) fieldUsrPaths.get(null);
			// Remove those which are already in the search path
			for (String path: usrPaths) {
				if (pathSet.contains(path)) {
					pathSet.remove(path);
				}
			}
			// Add unique to front and putback search path
			if (!pathSet.isEmpty()) {
				int i = 0;
				int n = usrPaths.length + pathSet.size();
				String[] newUsrPaths = new String[n]; 
				// A path is passed to IPcNative.MuAddToPath only when it is not already in
				// usr_paths.
				for (String path: pathSet) {
					newUsrPaths[i++] = path;
					IPcNative.MuAddToPath(path);
				}
				for (String path: usrPaths) {
					newUsrPaths[i++] = path;
				}
				// Store new search path
				fieldUsrPaths.set(null, newUsrPaths);
			}
		} catch (Exception ex) {
			// Ignore all exceptions
		}
	}

}
