package no.zenriro.hvrc.utils.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/**
 * Checks at start-up that the running Java, and Java 3D if asked, are at least the versions a
 * tool needs. A failed check is shown to the user (on the console when headless) and, if asked,
 * ends the program.
 */
public class VersionCheck {

	/**
	 * @param parent owner of the message dialog, may be null
	 * @param javaVersion lowest Java specification version, e.g. "17"
	 * @param java3dVersion lowest Java 3D version, e.g. "1.7"; null when Java 3D is not needed
	 * @param exitOnFailure true to exit the program when the check fails
	 */
	public VersionCheck(Component parent, String javaVersion, String java3dVersion, boolean exitOnFailure) {
		StringBuilder problems = new StringBuilder();
		String java = System.getProperty("java.specification.version");
		if (javaVersion != null && compare(java, javaVersion) < 0) {
			problems.append("Java ").append(javaVersion).append(" or later is required (found ").append(java).append(").\n");
		}
		if (java3dVersion != null) {
			String j3d = getJava3DVersion();
			if (j3d == null || compare(j3d, java3dVersion) < 0) {
				problems.append("Java 3D ").append(java3dVersion).append(" or later is required (found ")
						.append(j3d == null ? "none" : j3d).append(").\n");
			}
		}
		if (problems.length() > 0) {
			if (GraphicsEnvironment.isHeadless()) {
				System.err.print(problems);
			} else {
				JOptionPane.showMessageDialog(parent, problems.toString(), "Version check", JOptionPane.ERROR_MESSAGE);
			}
			if (exitOnFailure) {
				System.exit(1);
			}
		}
	}

	/**
	 * Reads the version Java 3D reports about itself without starting its renderer.
	 *
	 * @return the Java 3D version, or null if Java 3D is not there
	 */
	private static String getJava3DVersion() {
		try {
			Method m = Class.forName("org.jogamp.java3d.VersionInfo").getDeclaredMethod("getVersion");
			m.setAccessible(true);
			return (String) m.invoke(null);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return null;
		}
	}

	/**
	 * Compares dotted versions by their numbers, e.g. "1.7.2" &gt; "1.7" and "17" &lt; "21";
	 * anything after the numbers of a part (as in "1.7.2-pre") is ignored.
	 */
	static int compare(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int d = Integer.compare(number(pa, i), number(pb, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		if (i >= parts.length) {
			return 0;
		}
		String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
