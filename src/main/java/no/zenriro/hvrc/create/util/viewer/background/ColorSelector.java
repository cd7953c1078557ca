/*
 * Reads and writes the viewer background colour and a show-background flag in user preferences,
 * under the keys create.background and create.showBackground. The preferences file is saved after
 * each change. With null preferences, the colour falls back to gray, the flag falls back to true,
 * and nothing is stored.
 */
package no.zenriro.hvrc.create.util.viewer.background;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JColorChooser;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;

public class ColorSelector {
	public final static Color DEFAULT_COLOR = Color.gray;

	public static Color showDialog(Component parent, UserPreferences preferences) {
		String title = ResourceBundle.getBundle(
				"no/zenriro/hvrc/create/util/util").getString(
				"Select_Background_Color");
		Color initColor = getBackgroundColor(preferences);
		// Black is used only if the preferences return null for the colour.
		if (initColor == null) {
			initColor = Color.black;
		}
		Color color = JColorChooser.showDialog(parent, title, initColor);
		// A cancelled chooser returns null, so nothing is saved and null is passed back to the
		// caller.
		if (preferences != null && color != null) {
			preferences.setColourProperty("create.background", color);
			preferences.savePreferencesFile();
		}
		return color;
	}

	public static Color getBackgroundColor(UserPreferences preferences) {
		if (preferences == null) {
			return DEFAULT_COLOR;
		} else {
			return preferences.getColourProperty("create.background",
					DEFAULT_COLOR);
		}
	}

	public static boolean getShowBackground(UserPreferences preferences) {
		if (preferences == null) {
			return true;
		} else {
			String show = preferences.getProperty("create.showBackground");
			if (show != null) {
				return Boolean.parseBoolean(show);
			} else {
				return true;
			}
		}
	}

	public static void setShowBackground(boolean show,
			UserPreferences preferences) {
		if (preferences != null) {
			preferences.setProperty("create.showBackground", "" + show);
			preferences.savePreferencesFile();
		}
	}
}
