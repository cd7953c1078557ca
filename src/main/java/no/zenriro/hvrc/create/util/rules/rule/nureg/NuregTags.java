/*
 * Central catalogue of tag name constants and their descriptions for the Nureg rules. The
 * constants feed two structures: the TAGS array, which fixes which tags are offered, and a static
 * description map filled once at class load. getTags combines the two by sorting the array and
 * wrapping each name with its description in a Tag. main writes that list to a user-chosen tags
 * file through Exporter.
 */
package no.zenriro.hvrc.create.util.rules.rule.nureg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.util.rules.io.Exporter;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.preferences.UserPreferences;
import no.zenriro.hvrc.utils.util.ApplicationUtils;

public class NuregTags {

  // TAGS
  public static final String CONSOLE = "console";
  public static final String VERTICAL_PANEL = "verticalpanel";
  public static final String WORKSTATION = "workstation";

  public static final String FREQUENT = "frequent";
  public static final String INFREQUENT = "infrequent";

  public static final String CRITICAL = "critical";

  public static final String OPERATED_BY_SINGLE_PERSON = "singleperson";
  public static final String OPERATED_BY_MULTIPLE_PERSONS = "multiperson";

  public static final String SEE_OVER = "seeover";
  public static final String LABEL = "label";
  public static final String LARGE_SCREEN_DISPLAY = "largeScreenDisplay";
  public static final String OBSERVER = "observer";
  public static final String CRITICAL_OBSERVER = "critical-observer";
  public static final String SUPERVISOR = "supervisor";
  public static final String OPERATOR = "operator";
  public static final String REACTOR = "reactor";
  public static final String TURBINE = "turbine";

  public static final String IMPORTANT = "important";

  public static final String PERSON_0 = "person0";
  public static final String PERSON_1 = "person1";
  public static final String PERSON_2 = "person2";
  public static final String PERSON_3 = "person3";
  public static final String PERSON_4 = "person4";
  public static final String PERSON_5 = "person5";
  public static final String PERSON_6 = "person6";
  public static final String PERSON_7 = "person7";
  public static final String PERSON_8 = "person8";
  public static final String PERSON_9 = "person9";

  /**
   * Its description leaves the meaning to each consuming rule, so nothing here interprets it.
   */
  public static final String IGNORE_SPECIAL = "ignore-special";


  /**
   * Lists the exported tags. SEE_OVER and the two operated-by tags have descriptions in the map
   * but are absent here, so getTags(), getTagsAsList() and getTagsSorted() leave them out.
   */
  private static final String[] TAGS = {
          CONSOLE, VERTICAL_PANEL, WORKSTATION,
          FREQUENT, INFREQUENT,
          CRITICAL,
          LABEL, LARGE_SCREEN_DISPLAY, OBSERVER, CRITICAL_OBSERVER,
          SUPERVISOR, OPERATOR, REACTOR, TURBINE, IMPORTANT,
          PERSON_0, PERSON_1, PERSON_2, PERSON_3, PERSON_4, PERSON_5, PERSON_6, PERSON_7, PERSON_8, PERSON_9,
          IGNORE_SPECIAL
  };

  /**
   * Filled only in the static initialiser below. Names without an entry get an empty description
   * in getTags(String[]).
   */
  private static HashMap<String,String> tagToDescriptionMap = new HashMap<>();

  static {
    tagToDescriptionMap.put(CONSOLE, "Console.");
    tagToDescriptionMap.put(VERTICAL_PANEL, "Vertical Panel.");
    tagToDescriptionMap.put(WORKSTATION, "Workstation.");

    tagToDescriptionMap.put(FREQUENT, "Object that is used frequently.");
    tagToDescriptionMap.put(INFREQUENT, "Object that is not used frequently.");

    tagToDescriptionMap.put(CRITICAL, "Critical object.");

    tagToDescriptionMap.put(OPERATED_BY_SINGLE_PERSON, "This object is operated by a single person.");
    tagToDescriptionMap.put(OPERATED_BY_MULTIPLE_PERSONS, "This object is operated by multiple personnel.");

    tagToDescriptionMap.put(SEE_OVER, "Users must be able to see over this component.");
    tagToDescriptionMap.put(LABEL, "Label.");
    tagToDescriptionMap.put(LARGE_SCREEN_DISPLAY, "Large Screen Display.");
    tagToDescriptionMap.put(OBSERVER, "Observer.");
    tagToDescriptionMap.put(CRITICAL_OBSERVER, "Critical observer.");
    tagToDescriptionMap.put(SUPERVISOR, "This tag indicates objects and information that is specific to turbine supervisors.");
    tagToDescriptionMap.put(OPERATOR, "Use this tag for objects that are used, or are of importance to operators. It can also be used to mark positions for operators.");
    tagToDescriptionMap.put(REACTOR, "This tag indicates objects and information that is specific to reactor operators.");
    tagToDescriptionMap.put(TURBINE, "This tag indicates objects and information that is specific to turbine operators.");
    tagToDescriptionMap.put(IMPORTANT, "Important components.");

    // One shared text is used for all ten person tags.
    final String personDescription = "Use this tag for all objects (including the seating/standing location of the person) that will be used by this person. " +
                                     "This must be used for specifying equipment used by just this person for i.e at a workstation used by multiple people. " +
                                     "Note that this tag will be unique and limited to objects only at that workstation.";
    for (String tag : new String[]{PERSON_0, PERSON_1, PERSON_2, PERSON_3, PERSON_4, PERSON_5, PERSON_6, PERSON_7, PERSON_8, PERSON_9})
      tagToDescriptionMap.put(tag, personDescription);

    tagToDescriptionMap.put(IGNORE_SPECIAL, "Special tag that is used to ignore objects. It is up to the consumer of the tag (i.e. the rule) to define how it interprets the tag. " +
            "It may be used to only ignore objects with the tag, its entire subgraph, or completely disregard the tag and use the object regardless.");
  }

  /**
   * Returns a fresh array on each call, so callers may change it without touching the constants.
   */
  public static String[] getPersonTags() {
    return new String[]{PERSON_0, PERSON_1, PERSON_2, PERSON_3, PERSON_4, PERSON_5, PERSON_6, PERSON_7, PERSON_8, PERSON_9};
  }


  /**
   * Returns a new modifiable list, unlike the fixed-size view that Arrays.asList alone would give.
   */
  public static List<String> getTagsAsList() {
    List<String> tags = new ArrayList<>();
    tags.addAll(Arrays.asList(TAGS));
    return tags;
  }

  public static String[] getTagsSorted() {
    // Sorting a copy keeps TAGS in its declared order. The sort uses case-sensitive natural String
    // order, so label comes before largeScreenDisplay and critical before critical-observer.
    String[] sortedTags = Arrays.copyOf(TAGS, TAGS.length);
    Arrays.sort(sortedTags);
    return sortedTags;
  }

  public static List<Tag> getTags() {
    return getTags(getTagsSorted());
  }

  /**
   * Keeps the order of tagNames and accepts names that are not in TAGS. Duplicate names give
   * duplicate Tag entries.
   */
  public static List<Tag> getTags(String[] tagNames) {
    List<Tag> tags = new ArrayList<>(tagNames.length);

    for (String name : tagNames)
      tags.add(new Tag(name, tagToDescriptionMap.containsKey(name) ? tagToDescriptionMap.get(name) : ""));

    return tags;
  }


  /**
   * Initialises the platform before building the tag list and showing any dialog.
   */
  public static void main(String[] args)
  {
    // initialise platform
    ApplicationUtils.initPlatform(UserPreferences.getPrefs(), false);

    List<Tag> tags = NuregTags.getTags();
    String extension = "tags";

    // create filter
    CustomFilter filter = new CustomFilter(extension);
    filter.setDescription("Tags");


    // Offers a file chooser filtered to the tags extension, suggesting the name default.
    File file = Exporter.selectFile(filter, extension, "default");

    // A null file counts as a failed export without calling Exporter. The message then names no
    // file and reports failure.
    boolean success = file != null ? Exporter.export(tags, file) : false;

    String msg = "Export to file " + (file != null ? (file.getName() + " (" + file.getAbsolutePath() + ")") : "") +
                 (success ? " was successful" : " failed") + ".";

    JOptionPane.showMessageDialog(null, msg);
    System.out.println(msg);
  }

}
