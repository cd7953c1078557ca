/*
 * Builds the Expert preferences tab. Each add method registers one user preference on a
 * GenericPreferencesTab.Builder under a fixed key, with a localized caption and a default, and
 * returns the resulting Property. The two factory methods differ only in the 3D View category. One
 * holds a single clip plane ratio, and the other holds explicit front and back clip distances.
 * main shows the explicit-clip-plane variant in a standalone PreferencesFrame backed by the user
 * preferences.
 */
package no.zenriro.hvrc.utils.preferences;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JFrame;

import no.zenriro.hvrc.property.Property;

public class ExpertTab {
    public static PreferenceTab create() {
        GenericPreferencesTab.Builder tab = new GenericPreferencesTab.Builder(PreferencesI18N.get("Expert"));

        tab.category(PreferencesI18N.get("General")+":");
        addVersionAutocheck(tab);
        addShowLicenseeWatermark(tab);
        addLoglevel(tab);
        addEnableExperimental3DLoaders(tab);
        tab.category(PreferencesI18N.get("3D_View")+":");
        addClipPlaneRatio(tab);

        return tab.create();
    }

    public static PreferenceTab createWithExplicitClipPlanes() {
        GenericPreferencesTab.Builder tab = new GenericPreferencesTab.Builder(PreferencesI18N.get("Expert"));

        tab.category(PreferencesI18N.get("General")+":");
        addVersionAutocheck(tab);
        addShowLicenseeWatermark(tab);
        addLoglevel(tab);
        addEnableExperimental3DLoaders(tab);
        tab.category(PreferencesI18N.get("3D_View")+":");
        addFrontClipDistance(tab);
        addBackClipDistance(tab);

        return tab.create();
    }

    public static Property addVersionAutocheck(GenericPreferencesTab.Builder tab) {
        String key = "hvrc.version.autocheck";
        String caption = PreferencesI18N.get("Automatic_version_check");
        String desc = PreferencesI18N.get("Check_for_new_release_of_HVRC_CREATE_when_a_tool_starts_up");
        return tab.property(key, caption, desc, Boolean.class, Boolean.TRUE);
    }

    public static Property addShowLicenseeWatermark(GenericPreferencesTab.Builder tab) {
        String key = "hvrc.showLicenseeWatermark";
        String caption = PreferencesI18N.get("Show_licensee_as_watermark_on_snapshots");
        String desc = PreferencesI18N.get("Show_licensee_as_watermark_on_snapshots_tooltip");
        return tab.property(key, caption, desc, Boolean.class, Boolean.FALSE);
    }

    public static Property addLoglevel(GenericPreferencesTab.Builder tab) {
        String key = "hvrc.loglevel";
        String caption = PreferencesI18N.get("Detailed_technical_log_in_About_box");
        String desc = PreferencesI18N.get("Detailed_technical_log_in_About_box");
        // Stored as a log level: INFO when detailed logging is on, WARNING otherwise
        GenericPreferencesTab.IO io = new GenericPreferencesTab.IO() {
            @Override
            public String toString(Property prop) {
                // With java.util.logging values INFO = 800 and WARNING = 900, true is written as
                // "800" and false as "900".
                return Boolean.TRUE.equals(prop.get()) ? Integer.toString(Level.INFO.intValue()) : Integer.toString(Level.WARNING.intValue());
            }
            @Override
            public void fromString(Property prop, String s) {
                // Only the WARNING value reads back as false, so "900" gives false while "800",
                // any other number or any other text gives true; a null string throws.
                prop.set(!s.equalsIgnoreCase(Integer.toString(Level.WARNING.intValue())));
            }
        };
        // The TRUE default means detailed logging, which is stored as the INFO level until the
        // user turns it off.
        return tab.property(key, caption, desc, Boolean.class, Boolean.TRUE, io);
    }

    public static Property addEnableExperimental3DLoaders(GenericPreferencesTab.Builder tab) {
        String key = "hvrc.enableExperimental3DLoaders";
        String caption = PreferencesI18N.get("Enable_experimental_3D_loaders");
        String desc = PreferencesI18N.get("Enable_experimental_3D_loaders_for_3D_model_import");
        return tab.property(key, caption, desc, Boolean.class, Boolean.TRUE);
    }

    public static Property addClipPlaneRatio(GenericPreferencesTab.Builder tab) {
        String key = "hvrc.clipPlaneRatio";
        String caption = PreferencesI18N.get("Clip_plane_ratio");
        String desc = null;
        NumberFormat nf = NumberFormat.getInstance();
        // Zero fraction digits mean a value such as 1000.6 is formatted as a whole number, 1001
        // under the default half-even rounding.
        nf.setMaximumFractionDigits(0);
        return tab.floatProperty(key, caption, desc, 1000f, nf);
    }

    public static Property addFrontClipDistance(GenericPreferencesTab.Builder tab) {
        String key = "hvrc.frontClipDistance";
        String caption = PreferencesI18N.get("Front_Clip_Distance");
        String desc = null;
        NumberFormat nf = NumberFormat.getInstance();
        // Two fraction digits keep the default 0.25 intact, while 0.125 would be formatted as 0.12
        // under half-even rounding.
        nf.setMaximumFractionDigits(2);
        return tab.floatProperty(key, caption, desc, 0.25f, nf);
    }

    public static Property addBackClipDistance(GenericPreferencesTab.Builder tab) {
        String key = "hvrc.backClipDistance";
        String caption = PreferencesI18N.get("Back_Clip_Distance");
        String desc = null;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        return tab.floatProperty(key, caption, desc, 5000f, nf);
    }

    public static void main(String[] args) {
        UserPreferences prefs = UserPreferences.getPrefs();
        List<PreferenceTab> tabs = new ArrayList<PreferenceTab>();
        // Only the explicit clip plane variant is shown here; create() is not exercised by this
        // entry point.
        tabs.add(createWithExplicitClipPlanes());
        PreferencesFrame prefsFrame = new PreferencesFrame(prefs, tabs.toArray(new PreferenceTab[0]));
        prefsFrame.setLocationRelativeTo(null);
        prefsFrame.updateFields();
        prefsFrame.setResizable(true);
        // Closing the window exits the JVM, because this frame is the whole application when run
        // from main.
        prefsFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        prefsFrame.setVisible(true);
    }
}
