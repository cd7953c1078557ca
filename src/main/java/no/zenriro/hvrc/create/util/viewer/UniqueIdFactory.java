package no.zenriro.hvrc.create.util.viewer;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * One static name list is shared by the whole program, with no synchronization.
 */
public class UniqueIdFactory {

	private static final ArrayList<String> nameList = new ArrayList<String>();

	private static ArrayList<String> getNameList() {
		return nameList;
	}

	public static void clear() {
		if (CREATEVersion.DEBUG) {
			System.out.println(UniqueIdFactory.class.getSimpleName() + ".clear");
		}
		getNameList().clear();
	}

	public static boolean contains(String name) {
		return getNameList().contains(name);
	}

	public static void removeName(String name) {
		if (getNameList().contains(name)) {
			// Removes only the first occurrence if the name was added more than once.
			getNameList().remove(name);
		}
	}

	/**
	 * Add a name that might be occupied, e.g. object names that are not managed by this class.
	 * <p>
	 * The legalised form of the name is what gets checked and added.
	 * 
	 * @param name
	 *            the attempted new name
	 * @param silent
	 *            if true, no error message is shown when the name already exists
	 * 
	 * @return true if the name had not already been added, false if the given name conflicts with an already added name.
	 */
	public static boolean addName(String name, boolean silent) {
		// Checks and stores the legalised name, so "a b" and "a-b" both map to "a_b".
		final String legalName = legaliseName(name);
		if (getNameList().contains(legalName)) {
			if (!silent) {
				showErrorMessage();
			}
			return false;
		}
		getNameList().add(legalName);
		return true;
	}

	public static void showErrorMessage() {
		JOptionPane.showMessageDialog(null, UtilViewerI18N.getString("Name_on_object_already_exists,") + " " + UtilViewerI18N.getString("the_name_was_not_changed"),
				UtilViewerI18N.getString("Name_already_exist"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Generate a name with the appended string (a number). First check to see if the name exists in the list, if so then add the next number to the
	 * name and try again until found a unique name
	 */
	public static String generateUniqueName(String name) {
		boolean done = false;
		int count = 1;
		String workName = legaliseName(name);

		while (!done) {
			if (getNameList().contains(workName)) {
				// Without an underscore the index is 0 and the postfix is the whole name.
				int index = workName.lastIndexOf('_') + 1;
				final String postfix = workName.substring(index, workName.length());
				boolean hasLegalPostfix = !postfix.isEmpty();
				// check that are only digits in the postfix
				for (int i = 0; i < postfix.length(); i++) {
					if (!Character.isDigit(postfix.charAt(i))) {
						hasLegalPostfix = false;
					}
				}

				if (hasLegalPostfix) {
					int start;
					try {
						// Digit postfixes beyond int range fail to parse and restart at 1.
						// Example: "part_99999999999" becomes "part_1".
						start = Integer.parseInt(postfix);
					} catch (NumberFormatException e) {
						start = 0;
					}
					start++;
					try {
						// Example: "part_3" taken gives "part_4".
						workName = workName.substring(0, index - 1) + "_" + start;
					} catch (StringIndexOutOfBoundsException e) {
						workName = start + "_1";
					}
				} else {
					count++;
					// Example: "box" taken gives "box_2". If that is taken too, the digit branch
					// then gives "box_3".
					workName = workName + "_" + count;
				}
			} else {
				workName = legaliseName(workName);

				getNameList().add(workName);
				done = true;
			}
		}

		return workName;
	}

	/**
	 * Replace illegal characters in the name. The result begins with a letter or underscore and only consists of letters, numbers and underscores
	 */
	public static String legaliseName(String name) {
		// The name must be non-empty, or charAt(0) throws. Example: "3d model" becomes "_d_model".
		final StringBuffer newName = new StringBuffer(name);
		if ((!Character.isLetter(newName.charAt(0))) && (newName.charAt(0) != '_')) {
			newName.setCharAt(0, '_');
		}
		for (int i = 1; i < name.length(); i++) {
			if ((!Character.isLetterOrDigit(newName.charAt(i))) && (newName.charAt(i) != '_')) {
				newName.setCharAt(i, '_');
			}
		}
		return newName.toString().trim();
	}

	/**
	 * Reopens the dialog until the user cancels, which returns null, or enters a legal unused
	 * name. Empty input just reopens it, and keeping currentName is accepted.
	 */
	public static String validateName(String currentName, String message, String title, Component component) {
		boolean success = false;
		Object result;
		String name = null;
		while (!success) {
			result = JOptionPane.showInputDialog(component, message, title, JOptionPane.INFORMATION_MESSAGE, null, null, currentName);

			if (result == null) {
				success = true;
				name = null;
			} else {

				name = result.toString().trim();

				if (!name.equals("")) {
					name = TextUtils.replaceSpaces(name);
					if (TextUtils.checkLegalFileName(name)) {
						name = UniqueIdFactory.legaliseName(name);
						// The conflict test uses the legalised form, so an input that legalises to
						// currentName counts as unchanged.
						if (getNameList().contains(name) && !name.equals(currentName)) {
							showErrorMessage();
						} else {
							success = true;
						}
					} else {
						showWarning(UtilViewerI18N.getString("The_name_supplied_is_not_a_legal_object_name") + "\n", UtilViewerI18N
								.getString("Illegal_Object_Name"));
					}
				}
			}
		}

		return name;
	}

	private static void showWarning(String message, String title) {
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
	}
}
