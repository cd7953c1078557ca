/*
 * Holds the rule-set state for a session: named rule sets, the active guideline set and guidelines
 * database, and male and female manikins taken from that guideline set. Manikins are parsed lazily
 * on the first query once both the active set and database are present, and each query retries
 * until parsing succeeds. Guideline rule sets are made in one of two ways: a factory builds rules
 * from the guidelines, or a ruleset file at the guideline set's location is loaded and its rules
 * are paired with guidelines by name. The rule classes on offer combine a fixed compile-time array
 * with classes registered at runtime in a static list.
 */
package no.zenriro.hvrc.create.util.rules.ui.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.util.guideline.Guideline;
import no.zenriro.hvrc.create.util.guideline.GuidelineRuleSet;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.guideline.GuidelinesDatabase;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleList;
import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.create.util.rules.io.RuleSetIn;
import no.zenriro.hvrc.create.util.rules.rule.BackgroundNoiseRule;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRule;
import no.zenriro.hvrc.create.util.rules.rule.DistanceRule;
import no.zenriro.hvrc.create.util.rules.rule.ExistsRule;
import no.zenriro.hvrc.create.util.rules.rule.HasRule;
import no.zenriro.hvrc.create.util.rules.rule.LineOfSightRule;
import no.zenriro.hvrc.create.util.rules.rule.ManikinDistanceRule;
import no.zenriro.hvrc.create.util.rules.rule.ManikinInternalAngleRule;
import no.zenriro.hvrc.create.util.rules.rule.ManikinLineOfSightRule;
import no.zenriro.hvrc.create.util.rules.rule.ManikinViewConeRule;
import no.zenriro.hvrc.create.util.rules.rule.ObjectHeightRule;
import no.zenriro.hvrc.create.util.rules.rule.RectangularVolumeRule;
import no.zenriro.hvrc.create.util.rules.rule.TextHeightRule;
import no.zenriro.hvrc.create.util.rules.rule.TextReadabilityRule;
import no.zenriro.hvrc.create.util.rules.rule.ViewConeRule;
import no.zenriro.hvrc.create.util.rules.rule.nureg.NuregRuleFactory;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinConfig;

public class RuleSetHandler {

    /**
     * Rule sets made by createRuleSet. Names are not checked for uniqueness, so a lookup by name
     * returns the earliest match.
     */
    private List<RuleSet> cache = new ArrayList<>();
    private GuidelineSet activeGuidelineSet = null;
    private GuidelinesDatabase activeGuidelinesDatabase = null;
    private ManikinConfig maleManikin;
    private ManikinConfig femaleManikin;
    /**
     * Stays null until parsing finds at least two configurations, and while it is null the next
     * manikin query parses again.
     */
    private ManikinConfig[] manikinConfigs = null;

    private static final String NUREG0700REV2 = "nureg0700rev2";

    public boolean hasGuidelineManikins() {
        if(manikinConfigs == null) {
            parseManikins();
        }

        // Both slots can also be filled through setGuidelineManikin directly, so this can be true
        // even when parsing found nothing.
        return getMaleGuidelineManikin() != null && getFemaleGuidelineManikin() != null;
    }

    public ManikinConfig getMaleGuidelineManikin() {
        return maleManikin;
    }

    public ManikinConfig getFemaleGuidelineManikin() {
        return femaleManikin;
    }

    public void setGuidelineManikin(ManikinConfig config) {
        // A config overwrites the slot for its sex, so setting two male configs leaves the female
        // slot unchanged.
        if(config.isMale) {
            maleManikin = config;
        }
        else {
            femaleManikin = config;
        }
    }

    public ManikinConfig[] getGuidelineManikins() {
        if(manikinConfigs == null) {
            parseManikins();
        }
        if(manikinConfigs == null) {
            return new ManikinConfig[0];
        }

        // A copy is returned so callers cannot replace entries in the cached array.
        ManikinConfig[] copy = new ManikinConfig[manikinConfigs.length];
        System.arraycopy(manikinConfigs, 0, copy, 0, manikinConfigs.length);
        return copy;
    }

    private void parseManikins() {

        if(getActiveGuidelineSet() != null && getActiveGuidelinesDatabase() != null) {

            ManikinConfig[] all = ManikinConfig.getManikinConfigurations(getActiveGuidelineSet().getManikinConfig());
            generateIds(all);

            // The first two configurations fill the slots by their sex flag. One male and one
            // female fill both slots, while two of the same sex fill only one. With fewer than two
            // configurations, nothing is cached, although ids were already generated.
            if (all.length >= 2) {
                setGuidelineManikin(all[0]);
                setGuidelineManikin(all[1]);
                manikinConfigs = all;
            }
        }
    }

    private static void generateIds(ManikinConfig[] manikinConfigurations) {
        for(int i = 0; i < manikinConfigurations.length; i++) {
            ManikinConfig config = manikinConfigurations[i];
            // Ids carry the array index, so configurations that share a name still get distinct
            // ids, such as the first standing entry ending in _standing_0 and the second in
            // _standing_1.
            config.setStandingId(config.name + "_standing_" + i);
            config.setSittingId(config.name + "_sitting_" + i);
        }
    }

    /**
     * Clearing the cached array makes the next query parse again from the active guideline set.
     */
    public void removeGuidelineManikins() {
        maleManikin = null;
        femaleManikin = null;
        manikinConfigs = null;
    }

    public void setActiveGuidelineSet(GuidelineSet activeGuidelineSet) {
        this.activeGuidelineSet = activeGuidelineSet;
    }

    public GuidelineSet getActiveGuidelineSet() {
        return activeGuidelineSet;
    }

    public void removeActiveGuidelineSet() {
        activeGuidelineSet = null;
    }

    public void setActiveGuidelinesDatabase(GuidelinesDatabase activeGuidelinesDatabase) {
        this.activeGuidelinesDatabase = activeGuidelinesDatabase;
    }

    public GuidelinesDatabase getActiveGuidelinesDatabase() {
        return activeGuidelinesDatabase;
    }

    public void removeActiveGuidelinesDatabase() {
        activeGuidelinesDatabase = null;
    }

    public RuleSet createRuleSet(String name) {
        RuleSet ruleSet = new RuleSet();
        ruleSet.name.set(name);
        cache.add(ruleSet);
        return ruleSet;
    }

    public RuleSet createRuleSet(String name, Collection<Rule> rules) {
        RuleSet ruleSet = createRuleSet(name);
        RuleList ruleList = ruleSet.rules.get();
        for (Rule rule : rules) {
            ruleList.add(rule);
        }
        return ruleSet;
    }

    public RuleSet getRuleSet(String name) {
        for (RuleSet ruleSet : cache) {
            // Matching ignores case. A null name argument matches nothing and yields null.
            if (ruleSet.name.get().equalsIgnoreCase(name)) {
                return ruleSet;
            }
        }
        return null;
    }

    public void removeRuleSet(RuleSet ruleSet) {
        cache.remove(ruleSet);
    }

    /**
     * Creates a Map between a GuidelineSet and an instance of a RuleSet
     *
     * @param guidelineSet an instance of a GuidelineSet (a set of Guidelines usually from a Guidelines database)
     * @return an instance of a GuidelineRuleSet a specialised type of RuleSet which has a map between Guidelines and Rules
     * instantiated using guideline information. Only guidelines which has this information will be in the map
     */
    public GuidelineRuleSet getRuleSet(GuidelineSet guidelineSet) {
        GuidelineRuleSet ruleSet = new GuidelineRuleSet();
        ruleSet.name.set(guidelineSet.getName());

        // Only guideline sets whose name contains this marker, checked case-sensitively, get
        // rules. Any other set yields an empty read-only rule set named after it.
        if (guidelineSet.getName().contains(NUREG0700REV2)) {
            for (Guideline guideline : guidelineSet.getGuidelines()) {
                // Inactive guidelines, and guidelines for which the factory returns null, are left
                // out of both the map and the rule list.
                if (guideline.isActive()) {
                    Rule rule = NuregRuleFactory.buildRule(guideline);
                    if (rule != null) {
                        ruleSet.guidelineRuleHashMap.put(guideline, rule);
                        ruleSet.rules.get().add(rule);
                    }
                }
            }
        }
        ruleSet.readOnly.set(true);
        return ruleSet;
    }

    public GuidelineRuleSet getGuidelineRuleSet(GuidelineSet guidelineSet, GuidelinesDatabase guidelinesDatabase) {

        GuidelineRuleSet ruleSet = new GuidelineRuleSet();

        URL url = guidelinesDatabase.getLocation(guidelineSet);
        if (url != null) {
            if (CREATEVersion.DEBUG) {
                System.out.println("url.toExternalForm() = " + url.toExternalForm());
            }
            // The file name is appended with no separator, so a location ending in a slash such as
            // .../set/ gives .../set/default.ruleset.
            RuleSet left = loadRuleSet(url.toExternalForm() + "default.ruleset");
            if (left != null) {
                return createGuidelineRuleSet(guidelineSet, left);
            }
        }
        // When there is no location or no readable file, the result is an empty rule set, not
        // null.
        return ruleSet;
    }

    public static RuleSet loadRuleSet(String path) {
        RuleSet ruleSet = null;
        // Returns null for a null or empty path, and whenever the URL cannot be built or read.
        if (path != null && path.length() > 0) {
            try {
                URL url = URLUtils.createURL(path);
                if (url != null) {
                    ruleSet = RuleSetIn.read(url.openStream());
                }
            }
            catch (MalformedURLException e) {
                if (CREATEVersion.DEBUG) {
                    System.err.println("Failed to construct URL to RuleSet file from path " + path);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is only logged when the debug flag is set. This exception must be
                // caught before IOException, its superclass.
                if (CREATEVersion.DEBUG) {
                    System.out.println("No RuleSet found at location " + path);
                }
            }
            catch (IOException e) {
                // Other read failures are reported whatever the debug flag says.
                System.err.println("Failed to read RuleSet (" + e.getLocalizedMessage() + ")");
                e.printStackTrace();
            }
        }
        return ruleSet;
    }

    /**
     * Creates an object of type GuidelineRuleSet
     *
     * @param guidelineSet must contain one or more Guidelines, not null
     * @param ruleSet      contain one or more rules, not null
     * @return an instance of GuidelineRuleSet
     */
    public static GuidelineRuleSet createGuidelineRuleSet(GuidelineSet guidelineSet, RuleSet ruleSet) {

        GuidelineRuleSet gRuleSet = new GuidelineRuleSet();
        // Name, rules and both flags are taken from the loaded set; the guideline map is filled
        // below.
        gRuleSet.name.set(ruleSet.name.get());
        gRuleSet.rules.set(ruleSet.rules.get());
        gRuleSet.readOnly.set(ruleSet.readOnly.get());
        gRuleSet.isLocked.set(ruleSet.isLocked.get());

        for (Guideline guideline : guidelineSet.getGuidelines()) {

            // Guideline ids use underscores where rule names use spaces, and runs of spaces in
            // rule names are collapsed. So id A_1 matches a rule named a   1 once both become a 1,
            // ignoring case.
            String guidelineId = guideline.getId().replaceAll("_", " ");

            for (Rule rule : ruleSet.rules.get().getAll()) {

                // Every matching rule is put under the same guideline, so when several match, the
                // last one in the rule list wins.
                if (rule.name.get().replaceAll(" ++", " ").equalsIgnoreCase(guidelineId)) {
                    gRuleSet.guidelineRuleHashMap.put(guideline, rule);
                }
            }
        }
        if (CREATEVersion.DEBUG) {
            System.out.println();
            System.out.println("-----------");
            for (Map.Entry<Guideline, Rule> entry : gRuleSet.guidelineRuleHashMap.entrySet()) {
                System.out.println("Mapping between:");
                System.out.println(" Guideline: " + entry.getKey().getFullName());
                System.out.println(" Rule: " + entry.getValue().name.get());
                System.out.println();
            }
            System.out.println("-----------");
        }
        return gRuleSet;
    }

    /**
     * Only instance state is cleared. Rule classes registered at runtime are static and stay
     * registered.
     */
    public void destroy() {
        cache.clear();
        removeActiveGuidelineSet();
        removeActiveGuidelinesDatabase();
        removeGuidelineManikins();
    }

    /**
     * Registers a rule class in the runtime rule list.
     *
     * @param ruleClass the specific Class rule that is registered
     */
    public static void registerRule(Class<? extends Rule> ruleClass) {

        // The list is static, so a registration is seen by every handler and by
        // getRuleClassSetSorted.
        RuntimeRuleList.add(ruleClass);
    }

    public static HashSet<Class> getRuleClassSet() {

        // Only the compile-time classes are included here; runtime registrations appear only in
        // the sorted set.
        HashSet<Class> tempRuleClassSet = new HashSet<>(Arrays.asList(CompileTimeRuleClasses));

        return tempRuleClassSet;
    }

    public static TreeSet<Class> getRuleClassSetSorted() {

        // Ordering by simple name ignoring case also treats classes with equal simple names as
        // duplicates. Compile-time classes are added first, so they win over a runtime class with
        // the same simple name, and a class registered twice yields one entry.
        TreeSet<Class> tempRuleClassSet = new TreeSet<>((a, b) -> a.getSimpleName().compareToIgnoreCase(b.getSimpleName()));

        tempRuleClassSet.addAll(Arrays.asList(CompileTimeRuleClasses));
        tempRuleClassSet.addAll(RuntimeRuleList);

        return tempRuleClassSet;
    }

    /**
     * Rule classes that are compiled as part of the application.
     */
    static final Class[] CompileTimeRuleClasses = {
            HasRule.class,
            ExistsRule.class,
            DistanceRule.class,
            RectangularVolumeRule.class,
            ViewConeRule.class,
            TextHeightRule.class,
            BackgroundNoiseRule.class,
            ObjectHeightRule.class,
            LineOfSightRule.class,
            CompoundRule.class,
            ManikinDistanceRule.class,
            ManikinInternalAngleRule.class,
            ManikinLineOfSightRule.class,
            ManikinViewConeRule.class,
            TextReadabilityRule.class
    };

    // Used for registering rules at runtime
    private static final List<Class> RuntimeRuleList = new ArrayList<>();
}
