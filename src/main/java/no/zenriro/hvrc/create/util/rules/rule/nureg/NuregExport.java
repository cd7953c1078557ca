/*
 * Entry point that lets the user pick a NuregRuleFactory profile in a dialog and choose a target
 * directory. It then writes three files there: the profile's rule set, its tags, and a manikin set
 * built from fixed text. Each export runs whether or not the previous one succeeded. A single
 * summary of all three results is shown in a dialog and printed to standard output.
 */
package no.zenriro.hvrc.create.util.rules.rule.nureg;

import java.io.File;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.util.rules.RuleList;
import no.zenriro.hvrc.create.util.rules.io.Exporter;
import no.zenriro.hvrc.create.util.rules.io.RuleListType;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleList;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleListType;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.preferences.UserPreferences;
import no.zenriro.hvrc.utils.util.ApplicationUtils;

public class NuregExport {

  // CONSTANTS
  private static final String ruleSetFileName = "default";
  private static final String tagsFileName = "default";
  private static final String manikinSetFileName = "default";
  public static final String RULE_SET_EXTENSION = "ruleset";
  public static final String TAGS_EXTENSION = "tags";
  public static final String MANIKIN_SET_EXTENSION = "manikinset";

  /**
   * Each line holds four semicolon-separated fields. The two mbt: fields contain angle-bracket
   * path markers, which is why the summary message asks the user to update the paths by hand.
   */
  private static final String manikinSetDummy =
          "Female 5th;F;mbt:<RELATIVE_PATH_TO_F_STANDING_MANIKIN>;mbt:<RELATIVE_PATH_TO_F_SITTING_ON_CHAIR_MANIKIN>\n" +
          "Male 95th;M;mbt:<RELATIVE_PATH_TO_M_STANDING_MANIKIN>;mbt:<RELATIVE_PATH_TO_M_SITTING_ON_CHAIR_MANIKIN>\n";


  public static void main(String[] args) {

    // initialise platform
    ApplicationUtils.initPlatform(UserPreferences.getPrefs(), false);
    // register compound rule type
    PropertyType.register(RuleList.class, new RuleListType());
    // Both registrations happen after platform initialisation and before any profile is exported.
    PropertyType.register(CompoundRuleList.class, new CompoundRuleListType());

    // Ask for which profile to export
    Object opt = JOptionPane.showInputDialog(null, "Select Nureg RuleSet to Export", "Nureg RuleSet Export",
                                             JOptionPane.PLAIN_MESSAGE, null, NuregRuleFactory.Profile.values(), NuregRuleFactory.Profile.ALL);

    // Create file objects for the chosen profile
    if (opt != null && opt instanceof NuregRuleFactory.Profile) {
      // showInputDialog returns null when the dialog is cancelled, and the method then ends
      // without writing anything.
      final NuregRuleFactory.Profile profile = (NuregRuleFactory.Profile)opt;

      // ask for directory
      File dir = Exporter.selectDirectory();
      // If the directory cannot be created, the export stops silently with no message shown.
      if (!Exporter.createDir(dir))
        return;

      // create files
      File ruleFile = new File(dir, ruleSetFileName + "." + RULE_SET_EXTENSION);
      // All three files share the base name default and differ only by extension, so repeated
      // exports into the same directory target the same files.
      File tagsFile = new File(dir, tagsFileName + "." + TAGS_EXTENSION);
      File manikinfile = new File(dir, manikinSetFileName + "." + MANIKIN_SET_EXTENSION);

      // export
      boolean rulesExport = Exporter.export(profile.getRuleSet(), ruleFile);
      boolean tagsExport = Exporter.export(profile.getTags(), tagsFile);

      // export dummy manikin set
      String manikinStr = manikinSetDummy;
      boolean manikinsExport = Exporter.export(manikinStr, manikinfile);

      String msg = "Export of rule set to file " + ruleFile.getName() + (rulesExport ? " was successful" : " failed") + ".\n" +
                   "Export of tags to file "     + tagsFile.getName() + (tagsExport ? " was successful" : " failed") + ".\n" +
                   "Export of manikin set to file " + manikinfile.getName() + (manikinsExport ? " was successful" : " failed") + " (NOTE: This file needs a manual update of the paths!).\n\n" +
                   "Directory: " + dir.getAbsolutePath();

      JOptionPane.showMessageDialog(null, msg);
      System.out.println(msg);
    }
  }
}
