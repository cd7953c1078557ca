/*
 * Builds ready-made checking rules for a fixed list of guideline ids and puts them into one named
 * rule set. A caller picks a Profile, and its ids pass through getRules into buildRule. buildRule
 * matches each id without regard to case and calls one dedicated builder, which returns a rule or
 * a CompoundRule tree with tag filters, manikin choices and limits filled in, or returns null when
 * the id has no rule. Several builders read the global unit setting from UnitConverter while they
 * run, so the numbers stored depend on that setting at build time. main builds the full set and
 * exports it to a file the user picks.
 */
package no.zenriro.hvrc.create.util.rules.rule.nureg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.util.guideline.Guideline;
import no.zenriro.hvrc.create.util.guideline.GuidelineRuleSet;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleList;
import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.create.util.rules.RulesI18N;
import no.zenriro.hvrc.create.util.rules.io.Exporter;
import no.zenriro.hvrc.create.util.rules.io.RuleListType;
import no.zenriro.hvrc.create.util.rules.rule.BackgroundNoiseRule;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRule;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleList;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleListType;
import no.zenriro.hvrc.create.util.rules.rule.DistanceRule;
import no.zenriro.hvrc.create.util.rules.rule.LSDLineOfSightRule;
import no.zenriro.hvrc.create.util.rules.rule.LSDTextReadabilityRule;
import no.zenriro.hvrc.create.util.rules.rule.ManikinDistanceRule;
import no.zenriro.hvrc.create.util.rules.rule.ManikinInternalAngleRule;
import no.zenriro.hvrc.create.util.rules.rule.ManikinLineOfSightRule;
import no.zenriro.hvrc.create.util.rules.rule.ManikinViewConeRule;
import no.zenriro.hvrc.create.util.rules.rule.ObjectHeightRule;
import no.zenriro.hvrc.create.util.rules.rule.RectangularVolumeRule;
import no.zenriro.hvrc.create.util.rules.rule.TextHeightRule;
import no.zenriro.hvrc.create.util.rules.rule.TextReadabilityRule;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.viewer.calc.FloorHeight;
import no.zenriro.hvrc.create.util.viewer.calc.NoiseLevel;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.utils.preferences.UserPreferences;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.ApplicationUtils;

/**
 * Everything here is static, and each builder call creates new rule objects, so two calls never
 * share a rule instance.
 */
public class NuregRuleFactory {
	/**
	 * Guideline ids. buildRule compares each one with equalsIgnoreCase, and most builders turn it
	 * into the displayed rule name by replacing each underscore with a space; for example
	 * "6.3.2-2_Maximum_Viewing_Distance" becomes "6.3.2-2 Maximum Viewing Distance".
	 */
	public static final String NUREG_0700_rev2_1_3_1_4 = "1.3.1-4_Character_Size_for_Text_Readability";
	public static final String NUREG_0700_rev2_1_6_2_2 = "1.6.2-2_Size_of_Characters";
	public static final String NUREG_0700_rev2_6_3_2_2 = "6.3.2-2_Maximum_Viewing_Distance";
	public static final String NUREG_0700_rev2_6_3_2_3 = "6.3.2-3_Minimum_Viewing_Distance";
	public static final String NUREG_0700_rev2_6_3_2_6 = "6.3.2-6_Unobstructed_View";
	public static final String NUREG_0700_rev2_6_3_2_9 = "6.3.2-9_Text_Size";
	public static final String NUREG_0700_rev2_11_1_1_1 = "11.1.1-1_Console_Height_to_See_Over";
	public static final String NUREG_0700_rev2_11_1_1_2 = "11.1.1-2_Control_Height";
	public static final String NUREG_0700_rev2_11_1_1_4 = "11.1.1-4_Minimum_Distance_of_Controls_from_the_Front_Edge_of_the_Console";
	public static final String NUREG_0700_rev2_11_1_1_5 = "11.1.1-5_Maximum_Distance_of_Controls_from_the_Front_Edge_of_the_Console";
	public static final String NUREG_0700_rev2_11_1_1_6 = "11.1.1-6_Display_Height_and_Orientation";
	public static final String NUREG_0700_rev2_11_1_1_7 = "11.1.1-7_Location_of_Frequently_Monitored_Displays";
	public static final String NUREG_0700_rev2_11_1_1_8 = "11.1.1-8_Location_of_Infrequently_Monitored_Displays";
	public static final String NUREG_0700_rev2_11_1_1_9 = "11.1.1-9_Lateral_Spread_of_Controls_and_Displays";
	public static final String NUREG_0700_rev2_11_1_2_1 = "11.1.2-1_Console_Height_to_See_Over";
	public static final String NUREG_0700_rev2_11_1_2_2 = "11.1.2-2_Control_Height";
	public static final String NUREG_0700_rev2_11_1_2_3 = "11.1.2-3_Benchboard_Slope";
	public static final String NUREG_0700_rev2_11_1_2_4 = "11.1.2-4_Minimum_Distance_of_Controls_from_the_Front_Edge_of_the_Console";
	public static final String NUREG_0700_rev2_11_1_2_5 = "11.1.2-5_Display_Height_and_Orientation";
	public static final String NUREG_0700_rev2_11_1_2_6 = "11.1.2-6_Location_of_Frequently_Monitored_Displays";
	public static final String NUREG_0700_rev2_11_1_2_7 = "11.1.2-7_Location_of_Infrequently_Monitored_Displays";
	public static final String NUREG_0700_rev2_11_1_2_8 = "11.1.2-8_VDU_Viewing_Distance";
	public static final String NUREG_0700_rev2_11_1_2_9 = "11.1.2-9_Lateral_Spread_of_Controls_and_Displays";
	public static final String NUREG_0700_rev2_11_1_4_1 = "11.1.4-1_Control_Height";
	public static final String NUREG_0700_rev2_11_1_4_2 = "11.1.4-2_Display_Height";
	public static final String NUREG_0700_rev2_11_3_1_5_1 = "11.3.1.5-1_Character_Height";
	public static final String NUREG_0700_rev2_12_1_1_3_1 = "12.1.1.3-1_Viewing";
	public static final String NUREG_0700_rev2_12_1_1_3_5 = "12.1.1.3-5_Maneuvering_Space";
	public static final String NUREG_0700_rev2_12_1_1_3_6 = "12.1.1.3-6_Equipment-to-Opposing-Surface_Distance";
	public static final String NUREG_0700_rev2_12_1_1_6_1 = "12.1.1.6-1_Access";
	public static final String NUREG_0700_rev2_12_1_2_3_1 = "12.1.2.3-1_Illumination_Levels";
	public static final String NUREG_0700_rev2_12_1_2_5_2 = "12.1.2.5-2_Background_Noise";
	public static final String NUREG_0700_rev2_12_1_2_5_3 = "12.1.2.5-3_Background_Noise_Level";
	public static final String NUREG_0700_rev2_12_2_1_1_3 = "12.2.1.1-3_Viewing_Direction";
	public static final String NUREG_0700_rev2_12_2_1_1_4 = "12.2.1.1-4_Label_Visibility";
	public static final String NUREG_0700_rev2_12_2_1_2_3 = "12.2.1.2-3_Character_Height";
	/**
	 * Tag lists in this class are single strings with tags separated by one space, the same as
	 * this separator, so "desk sitting operator" is a list of three tags.
	 */
	public static final String TAG_SEPARATOR = " ";
	/**
	 * Used wherever a tag filter in a builder is set to hold no tags.
	 */
	public static final String EMPTY = "";

	public static final String NUREG_0700_95th_MALE_STANDING = "Manikins_USA/US_M";
	public static final String NUREG_0700_95th_FEMALE_STANDING = "Manikins_USA/US_F";
	public static final String NUREG_0700_95th_MALE_SITTING = "Manikins_USA/US_M_SittingChair";
	public static final String NUREG_0700_95th_FEMALE_SITTING = "Manikins_USA/US_F_SittingChair";

	/**
	 * Holds every id declared above, in declaration order, 36 in all. Profile.ALL stores this
	 * array as its guideline list, and getRules visits ids in order, so this order is the order of
	 * rules in the ALL rule set. Seven of these ids lead to builders that return null, and
	 * getRules skips them.
	 */
	private static final String[] ALL_GUIDELINES = {NUREG_0700_rev2_1_3_1_4,
			NUREG_0700_rev2_1_6_2_2, NUREG_0700_rev2_6_3_2_2, NUREG_0700_rev2_6_3_2_3,
			NUREG_0700_rev2_6_3_2_6, NUREG_0700_rev2_6_3_2_9, NUREG_0700_rev2_11_1_1_1,
			NUREG_0700_rev2_11_1_1_2, NUREG_0700_rev2_11_1_1_4,
			NUREG_0700_rev2_11_1_1_5,
			NUREG_0700_rev2_11_1_1_6, NUREG_0700_rev2_11_1_1_7,
			NUREG_0700_rev2_11_1_1_8, NUREG_0700_rev2_11_1_1_9,
			NUREG_0700_rev2_11_1_2_1, NUREG_0700_rev2_11_1_2_2, NUREG_0700_rev2_11_1_2_3,
			NUREG_0700_rev2_11_1_2_4,
			NUREG_0700_rev2_11_1_2_5, NUREG_0700_rev2_11_1_2_6,
			NUREG_0700_rev2_11_1_2_7, NUREG_0700_rev2_11_1_2_8,
			NUREG_0700_rev2_11_1_2_9, NUREG_0700_rev2_11_1_4_1, NUREG_0700_rev2_11_1_4_2,
			NUREG_0700_rev2_11_3_1_5_1, NUREG_0700_rev2_12_1_1_3_1, NUREG_0700_rev2_12_1_1_3_5,
			NUREG_0700_rev2_12_1_1_3_6, NUREG_0700_rev2_12_1_1_6_1, NUREG_0700_rev2_12_1_2_3_1,
			NUREG_0700_rev2_12_1_2_5_2, NUREG_0700_rev2_12_1_2_5_3, NUREG_0700_rev2_12_2_1_1_3,
			NUREG_0700_rev2_12_2_1_1_4, NUREG_0700_rev2_12_2_1_2_3};
	
	/**
	 * Builds the rule set for Profile.ALL, which runs every builder, including those that return
	 * no rule.
	 */
	public static RuleSet getRuleSet() {
		return getRuleSet(Profile.ALL);
	}

	/**
	 * Creates a GuidelineRuleSet, fills a new RuleList with the rules built for the profile's ids
	 * in order, and stores that list in the set. The profile hands over a copy of its id array, so
	 * building cannot change the profile. Each call builds new rule objects, so the returned set
	 * shares no rule with sets from earlier calls.
	 */
	public static RuleSet getRuleSet(Profile profile) {
		GuidelineRuleSet ruleSet = new GuidelineRuleSet();
		// The set's name is the same for every profile; the profile changes only which rules the
		// set holds.
		ruleSet.name.set("NUREG 0700 rev2");
		RuleList rules = new RuleList();
		// getRules has already dropped ids that produced no rule, so the list only receives
		// non-null rules, in profile order.
		getRules(profile.getGuidelines()).forEach(rules::add);
		// The list is stored only after it is fully filled.
		ruleSet.rules.set(rules);
		
		return ruleSet;
	}

	/**
	 * Builds one rule per id in the order given and returns them in an ArrayList. An id whose
	 * builder returns null, or that matches no known id, is only reported on standard output and
	 * is left out, so the result can be shorter than the input; with Profile.ALL, 36 ids give 29
	 * rules. A null array throws a NullPointerException in the loop, and a null element throws one
	 * inside buildRule.
	 */
	public static Collection<Rule> getRules(String[] guidelines) {
		List<Rule> result = new ArrayList<>();

		for (String guidelineId : guidelines) {
			Rule rule = buildRule(guidelineId);
			if (rule == null)
				System.out.println("rule is null for " + guidelineId);
			else {
				// Every rule leaving this method is inactive, not visualised and not extensible,
				// whichever builder made it. buildRule already sets the last two flags, but only
				// this method sets active to false.
				rule.active.set(false);
				rule.visualise.set(false);
				rule.IS_EXTENSIBLE = false;
				result.add(rule);
			}
		}

		return result;
	}

	/**
	 * Looks the rule up by the guideline's id, so a Guideline whose id matches no constant yields
	 * null.
	 */
	public static Rule buildRule(Guideline guideline) {
		return buildRule(guideline.getId());
	}
	
	/**
	 * Compares the id with each constant in turn, ignoring case, and calls the builder for the
	 * first match, so "6.3.2-2_maximum_viewing_distance" selects the same builder as the constant.
	 * An id matching none of the 36 constants leaves rule null. A null id throws a
	 * NullPointerException at the first comparison. A new guideline needs a constant, a branch
	 * here, a builder method, and an entry in ALL_GUIDELINES or in a profile.
	 */
	public static Rule buildRule(String guidelineId) {
		Rule rule = null;

		if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_1_3_1_4))
			rule = buildRule_NUREG_0700_rev2_1_3_1_4();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_1_6_2_2))
			rule = buildRule_NUREG_0700_rev2_1_6_2_2();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_6_3_2_2))
			rule = buildRule_NUREG_0700_rev2_6_3_2_2();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_6_3_2_3))
			rule = buildRule_NUREG_0700_rev2_6_3_2_3();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_6_3_2_6))
			rule = buildRule_NUREG_0700_rev2_6_3_2_6();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_6_3_2_9))
			rule = buildRule_NUREG_0700_rev2_6_3_2_9();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_1_1))
			rule = buildRule_NUREG_0700_rev2_11_1_1_1();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_1_2))
			rule = buildRule_NUREG_0700_rev2_11_1_1_2();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_1_4))
			rule = buildRule_NUREG_0700_rev2_11_1_1_4();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_1_5))
			rule = buildRule_NUREG_0700_rev2_11_1_1_5();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_1_6))
			rule = buildRule_NUREG_0700_rev2_11_1_1_6();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_1_7))
			rule = buildRule_NUREG_0700_rev2_11_1_1_7();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_1_8))
			rule = buildRule_NUREG_0700_rev2_11_1_1_8();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_1_9))
			rule = buildRule_NUREG_0700_rev2_11_1_1_9();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_2_1))
			rule = buildRule_NUREG_0700_rev2_11_1_2_1();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_2_2))
			rule = buildRule_NUREG_0700_rev2_11_1_2_2();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_2_3))
			rule = buildRule_NUREG_0700_rev2_11_1_2_3();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_2_4))
			rule = buildRule_NUREG_0700_rev2_11_1_2_4();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_2_5))
			rule = buildRule_NUREG_0700_rev2_11_1_2_5();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_2_6))
			rule = buildRule_NUREG_0700_rev2_11_1_2_6();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_2_7))
			rule = buildRule_NUREG_0700_rev2_11_1_2_7();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_2_8))
			rule = buildRule_NUREG_0700_rev2_11_1_2_8();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_2_9))
			rule = buildRule_NUREG_0700_rev2_11_1_2_9();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_4_1))
			rule = buildRule_NUREG_0700_rev2_11_1_4_1();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_1_4_2))
			rule = buildRule_NUREG_0700_rev2_11_1_4_2();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_11_3_1_5_1))
			rule = buildRule_NUREG_0700_rev2_11_3_1_5_1();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_1_1_3_1))
			rule = buildRule_NUREG_0700_rev2_12_1_1_3_1();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_1_1_3_5))
			rule = buildRule_NUREG_0700_rev2_12_1_1_3_5();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_1_1_3_6))
			rule = buildRule_NUREG_0700_rev2_12_1_1_3_6();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_1_1_6_1))
			rule = buildRule_NUREG_0700_rev2_12_1_1_6_1();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_1_2_3_1))
			rule = buildRule_NUREG_0700_rev2_12_1_2_3_1();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_1_2_5_2))
			rule = buildRule_NUREG_0700_rev2_12_1_2_5_2();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_1_2_5_3))
			rule = buildRule_NUREG_0700_rev2_12_1_2_5_3();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_2_1_1_3))
			rule = buildRule_NUREG_0700_rev2_12_2_1_1_3();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_2_1_1_4))
			rule = buildRule_NUREG_0700_rev2_12_2_1_1_4();
		else if(guidelineId.equalsIgnoreCase(NUREG_0700_rev2_12_2_1_2_3))
			rule = buildRule_NUREG_0700_rev2_12_2_1_2_3();
		
		// The flags are set only on the returned object; this code does not touch sub-rules held
		// inside a CompoundRule.
		if(rule != null) {
			rule.visualise.set(false);
			rule.IS_EXTENSIBLE = false;
		}

		return rule;
	}

	// 1.3.1-4 Character Size for Text Readability
	public static Rule buildRule_NUREG_0700_rev2_1_3_1_4() {
		// Builds a single TextReadabilityRule rather than a compound one, with the accepted arc
		// limited to 16 through 24 minutes through the IN_RANGE cardinality. The read-only name
		// keeps the guideline title fixed. The second target needs the "display" tag, and its
		// optional "largeScreenDisplay" tag is paired with TagCount.NONE, whereas 1.6.2-2 puts
		// "largeScreenDisplay" among the required tags.
		String ruleName = NUREG_0700_rev2_1_3_1_4.replace("_", " ");

		TextReadabilityRule rule = new TextReadabilityRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		// The first target needs "desk" and "sitting". Its optional list is empty, and the
		// optional count is set to ALL.
		rule.target1TagRequired.set("desk sitting");
		rule.target1TagOptional.set(EMPTY);
		rule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ALL);
		rule.target2TagRequired.set("display");
		rule.target2TagOptional.set("largeScreenDisplay");
		rule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.NONE);

		// The male manikin at FIXED_CENTER is used here, in 1.6.2-2 and in both sub-rules of
		// 6.3.2-2.
		rule.manikinId.set(ManikinSystem.ManikinId.MALE);
		rule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);

		// Both bounds are set because IN_RANGE is chosen below; the other readability rules in
		// this class set only the minimum.
		rule.minimumMinutesOfArc.set(16f);
		rule.maximumMinutesOfArc.set(24f);

		rule.cardinalityType.set(TextReadabilityRule.CardinalityType.IN_RANGE);

		return rule;
	}

	// 1.6.2-2 Size of Characters
	public static Rule buildRule_NUREG_0700_rev2_1_6_2_2() {
		// Uses the same rule type as 1.3.1-4 with only a lower bound: minimumMinutesOfArc is 15,
		// the cardinality is MIN_LOWEST_MINUTES_OF_ARC, and no maximum is set. The first target
		// must carry the three tags "desk sitting critical-observer", and the second must carry
		// "largeScreenDisplay".
		String ruleName = NUREG_0700_rev2_1_6_2_2.replace("_", " ");

		TextReadabilityRule rule = new TextReadabilityRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		rule.target1TagRequired.set("desk sitting critical-observer");
		rule.target1TagOptional.set(EMPTY);
		rule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ALL);
		rule.target2TagRequired.set("largeScreenDisplay");
		rule.target2TagOptional.set(EMPTY);
		rule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		
		rule.manikinId.set(ManikinSystem.ManikinId.MALE);
		rule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);

		rule.minimumMinutesOfArc.set(15f);

		rule.cardinalityType.set(TextReadabilityRule.CardinalityType.MIN_LOWEST_MINUTES_OF_ARC);

		return rule;
	}

	// 6.3.2-2 Maximum Viewing Distance
	public static Rule buildRule_NUREG_0700_rev2_6_3_2_2() {
		// Builds a CompoundRule with two LSDTextReadabilityRule sub-rules. They are identical
		// except for the fourth first-target tag and the LSD tag: "reactor" in both places for the
		// first sub-rule and "turbine" for the second. Both use a minimum of 15 minutes of arc
		// under MIN_LOWEST_MINUTES_OF_ARC, with the male manikin at FIXED_CENTER and
		// "largeScreenDisplay" as the second target.
		String ruleName = NUREG_0700_rev2_6_3_2_2.replace("_", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		// The rules property of a new CompoundRule holds a CompoundRuleList. Sub-rules are added
		// to this list in place, and the order of the add calls is the order they are held in.
		CompoundRuleList rules = rule.rules.get();
		
		LSDTextReadabilityRule reactorOperatorRule = new LSDTextReadabilityRule();
		reactorOperatorRule.name.set("Distance measurements for the reactor operator");
		reactorOperatorRule.target1TagRequired.set("desk sitting operator reactor");
		reactorOperatorRule.target1TagOptional.set(EMPTY);
		reactorOperatorRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ALL);
		reactorOperatorRule.target2TagRequired.set("largeScreenDisplay");
		reactorOperatorRule.target2TagOptional.set(EMPTY);
		reactorOperatorRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		reactorOperatorRule.minimumMinutesOfArc.set(15f);
		reactorOperatorRule.cardinalityType.set(LSDTextReadabilityRule.CardinalityType.MIN_LOWEST_MINUTES_OF_ARC);
		reactorOperatorRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		reactorOperatorRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);
		// This LSD tag filter matches the operator tag on the first target. A change to one of the
		// two should usually be made to the other as well, and to the turbine sub-rule below.
		reactorOperatorRule.lsdTagRequired.set("reactor");
		reactorOperatorRule.lsdTagOptional.set(EMPTY);
		reactorOperatorRule.numMatchingOptionalLSDTags.set(NeoTagSearchData.TagCount.ALL);
		
		LSDTextReadabilityRule turbineOperatorRule = new LSDTextReadabilityRule();
		turbineOperatorRule.name.set("Distance measurements for the turbine operator");
		turbineOperatorRule.target1TagRequired.set("desk sitting operator turbine");
		turbineOperatorRule.target1TagOptional.set(EMPTY);
		turbineOperatorRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ALL);
		turbineOperatorRule.target2TagRequired.set("largeScreenDisplay");
		turbineOperatorRule.target2TagOptional.set(EMPTY);
		turbineOperatorRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		turbineOperatorRule.minimumMinutesOfArc.set(15f);
		turbineOperatorRule.cardinalityType.set(LSDTextReadabilityRule.CardinalityType.MIN_LOWEST_MINUTES_OF_ARC);
		turbineOperatorRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		turbineOperatorRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);
		turbineOperatorRule.lsdTagRequired.set("turbine");
		turbineOperatorRule.lsdTagOptional.set(EMPTY);
		turbineOperatorRule.numMatchingOptionalLSDTags.set(NeoTagSearchData.TagCount.ALL);
		
		// The reactor sub-rule is added first, so it comes before the turbine sub-rule in the
		// compound list.
		rules.add(reactorOperatorRule);
		rules.add(turbineOperatorRule);
		
		return rule;
	}
	
	/**
	 * Builds a bare ManikinDistanceRule. Unlike most builders, it does not call setReadOnly on the
	 * name. The first target has no required tag and lists "operator" as optional with
	 * ONE_OR_MORE. The second target must be tagged "largeScreenDisplay". The distance goes to the
	 * NEAREST point of the target using the GREATER_THAN_HALF_OBJ_DIMENSION calculation, and no
	 * minimum or maximum distance value is set.
	 */
	public static Rule buildRule_NUREG_0700_rev2_6_3_2_3() {
		String ruleName = NUREG_0700_rev2_6_3_2_3.replace("_", " ");

		ManikinDistanceRule rule = new ManikinDistanceRule();

		rule.manikinId.set(ManikinSystem.ManikinId.MALE);
		rule.name.set(ruleName);
		rule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.VIEW_DISTANCE);

		rule.target1TagRequired.set(EMPTY);
		rule.target1TagOptional.set("operator");
		rule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		// target2IsChild is false here, while the console-based ManikinDistanceRule builders
		// further down set it to true.
		rule.target2IsChild.set(false);
		rule.target2TagRequired.set("largeScreenDisplay");
		rule.target2TagOptional.set(EMPTY);
		rule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		rule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);
		rule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.NEAREST);
		rule.distanceCalculation.set(ManikinDistanceRule.DistanceCalculation.GREATER_THAN_HALF_OBJ_DIMENSION);

		return rule;
	}

	// 6.3.2-6 Unobstructed View
	public static Rule buildRule_NUREG_0700_rev2_6_3_2_6() {
		// Builds a CompoundRule of two LSDLineOfSightRule checks. Both need FULL visibility from
		// the male manikin at FIXED_CENTER to a "largeScreenDisplay", and both first targets must
		// carry "desk sitting operator". The first sub-rule adds ONE_OR_MORE of "reactor turbine"
		// and leaves the LSD filter empty. The second adds "supervisor" and limits the LSD side to
		// the "important" tag.
		String ruleName = NUREG_0700_rev2_6_3_2_6.replace("_", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		LSDLineOfSightRule criticalObserversRule = new LSDLineOfSightRule();
		criticalObserversRule.name.set("Check for critical observers");
		criticalObserversRule.target1TagRequired.set("desk sitting operator");
		criticalObserversRule.target1TagOptional.set("reactor turbine");
		criticalObserversRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		criticalObserversRule.target2TagRequired.set("largeScreenDisplay");
		criticalObserversRule.target2TagOptional.set(EMPTY);
		criticalObserversRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		criticalObserversRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		criticalObserversRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);
		criticalObserversRule.visibility.set(ManikinLineOfSightRule.Visibility.FULL);
		criticalObserversRule.lsdTagRequired.set(EMPTY);
		criticalObserversRule.lsdTagOptional.set(EMPTY);
		criticalObserversRule.numMatchingOptionalLSDTags.set(NeoTagSearchData.TagCount.ALL);
		
		LSDLineOfSightRule otherObserversRule = new LSDLineOfSightRule();
		otherObserversRule.name.set("Check for other observers");
		otherObserversRule.target1TagRequired.set("desk sitting operator");
		otherObserversRule.target1TagOptional.set("supervisor");
		otherObserversRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		otherObserversRule.target2TagRequired.set("largeScreenDisplay");
		otherObserversRule.target2TagOptional.set(EMPTY);
		otherObserversRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		otherObserversRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		otherObserversRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);
		otherObserversRule.visibility.set(ManikinLineOfSightRule.Visibility.FULL);
		otherObserversRule.lsdTagRequired.set("important");
		otherObserversRule.lsdTagOptional.set(EMPTY);
		otherObserversRule.numMatchingOptionalLSDTags.set(NeoTagSearchData.TagCount.ALL);
		
		// The critical-observer check is added before the other-observer check, and this order is
		// kept in the compound list.
		rules.add(criticalObserversRule);
		rules.add(otherObserversRule);

		return rule;
	}

	// 6.3.2-9 Text Size
	public static Rule buildRule_NUREG_0700_rev2_6_3_2_9() {
		// Returns null unconditionally, so buildRule returns null for this id and getRules prints
		// a message and leaves it out of the rule set.
		return null;
	}

	// 11.1.1-1 Console Height to See Over
	public static Rule buildRule_NUREG_0700_rev2_11_1_1_1() {
		// The name is a literal with two spaces after the number; it is not derived from the
		// constant the way the other builders derive theirs.
		String ruleName = "11.1.1-1  Console Height to See Over";
		
		// The limit starts as the result of inchesToFeet(58). It is replaced by toMetres of that
		// result when the global unit is METRIC, and is cast to float in either case. The unit is
		// read once, while this method runs.
		double inchValue = UnitConverter.inchesToFeet(58);

		float metreValue = (float) inchValue;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreValue = (float) UnitConverter.toMetres(inchValue);

		// Returned directly as an ObjectHeightRule, not wrapped in a CompoundRule. minHeight is 0
		// and maxHeight is the converted limit, measured at UPPER_CENTER of objects tagged
		// "console standing".
		ObjectHeightRule rule = new ObjectHeightRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		rule.targetTagRequired.set("console standing");

		// checkHeightToSurfaceInFront is also set true by every other ObjectHeightRule built in
		// this class.
		rule.checkHeightToSurfaceInFront.set(true);

		rule.maxHeight.set(metreValue);
		rule.minHeight.set(0f);

		rule.cardinalityType.set(FloorHeight.CardinalityType.UPPER_CENTER);

		return rule;
	}

	// 11.1.1-2 Control Height
	public static Rule buildRule_NUREG_0700_rev2_11_1_1_2() {
		// The second replace turns any double space left by adjacent underscores into one space.
		// The sub-rules are two ManikinDistanceRules that use REACH from a manikin placed
		// DIRECTLY_IN_FRONT_OF_CHILD to the TOP_CENTER of a "control" child of a "console
		// standing" object. They differ only in manikinId and name, male first and female second.
		// Neither sets distance limits.
		String ruleName = NUREG_0700_rev2_11_1_1_2.replace("_", " ").replace("  ", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		// male 95th percentile
		ManikinDistanceRule malePercentileRule = new ManikinDistanceRule();
		malePercentileRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		malePercentileRule.name.set("95th percentile male");

		malePercentileRule.target1TagRequired.set("console standing");
		// Setting target2IsChild to true is what makes the "control" filter below apply to the
		// first target's children in these console rules.
		malePercentileRule.target2IsChild.set(true);
		malePercentileRule.target2TagRequired.set("control");

		malePercentileRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.REACH);
		malePercentileRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.DIRECTLY_IN_FRONT_OF_CHILD);
		malePercentileRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.TOP_CENTER);
		
		ManikinDistanceRule femalePercentileRule = new ManikinDistanceRule();
		femalePercentileRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femalePercentileRule.name.set("5th percentile female");

		femalePercentileRule.target1TagRequired.set("console standing");
		femalePercentileRule.target2IsChild.set(true);
		femalePercentileRule.target2TagRequired.set("control");

		femalePercentileRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.REACH);
		femalePercentileRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.DIRECTLY_IN_FRONT_OF_CHILD);	
		femalePercentileRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.TOP_CENTER);
		
		rules.add(malePercentileRule);
		rules.add(femalePercentileRule);

		return rule;
	}

	// 11.1.1-4 Minimum Distance of Controls from the Front Edge of the Console
	public static Rule buildRule_NUREG_0700_rev2_11_1_1_4() {
		// Wraps one DistanceRule in a CompoundRule. It measures along the Z axis only, from the
		// FRONT of a "console standing" object to the FRONT of its "control" child (T2IsChild),
		// and compares the result with the converted value under the MIN cardinality. The 11.1.1-5
		// builder is identical except that it uses 25 in place of 3 and MAX in place of MIN.
		String ruleName = NUREG_0700_rev2_11_1_1_4.replace("_", " ").replace("  ", " ");
		
		// Same conversion as in 11.1.1-1: inchesToFeet(3), then toMetres when the unit is METRIC,
		// then a cast to float.
		double inchValue = UnitConverter.inchesToFeet(3);
		
		float metreDepth = (float) inchValue;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreDepth = (float) UnitConverter.toMetres(inchValue);

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		DistanceRule definedTagRule = new DistanceRule();

		definedTagRule.target1TagRequired.set("console standing");
		definedTagRule.target1TagOptional.set(EMPTY);
		definedTagRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ALL);
		definedTagRule.target1Point.set(DistanceRule.PointCardinalityType.FRONT);

		definedTagRule.target2TagRequired.set("control");
		definedTagRule.target2TagOptional.set(EMPTY);
		definedTagRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		definedTagRule.target2Point.set(DistanceRule.PointCardinalityType.FRONT);

		// The Z restriction together with FRONT points on both objects means only the
		// front-to-back separation is compared, not the full three-dimensional distance.
		definedTagRule.axisRestriction.set(DistanceRule.Axis.Z);
		definedTagRule.t1t2relationship.set(DistanceRule.T1T2Relationship.T2IsChild);
		definedTagRule.cardinalityType.set(DistanceRule.CardinalityType.MIN);
		definedTagRule.distanceValue.set(metreDepth);

		rules.add(definedTagRule);

		return rule;
	}

	// 11.1.1-5 Maximum Distance of Controls from the Front Edge of the Console
	public static Rule buildRule_NUREG_0700_rev2_11_1_1_5() {
		// Mirrors 11.1.1-4, with inchesToFeet(25) and the MAX cardinality. If the tags, points or
		// axis change in one of the two builders, the minimum and maximum checks no longer measure
		// the same thing.
		String ruleName = NUREG_0700_rev2_11_1_1_5.replace("_", " ").replace("  ", " ");
		
		double inchValue = UnitConverter.inchesToFeet(25);
		
		float metreDepth = (float) inchValue;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreDepth = (float) UnitConverter.toMetres(inchValue);

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		DistanceRule definedTagRule = new DistanceRule();

		definedTagRule.target1TagRequired.set("console standing");
		definedTagRule.target1TagOptional.set(EMPTY);
		definedTagRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ALL);
		definedTagRule.target1Point.set(DistanceRule.PointCardinalityType.FRONT);

		definedTagRule.target2TagRequired.set("control");
		definedTagRule.target2TagOptional.set(EMPTY);
		definedTagRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		definedTagRule.target2Point.set(DistanceRule.PointCardinalityType.FRONT);

		definedTagRule.axisRestriction.set(DistanceRule.Axis.Z);
		definedTagRule.t1t2relationship.set(DistanceRule.T1T2Relationship.T2IsChild);
		definedTagRule.cardinalityType.set(DistanceRule.CardinalityType.MAX);
		definedTagRule.distanceValue.set(metreDepth);

		rules.add(definedTagRule);

		return rule;
	}

	// 11.1.1-6 Display Height and Orientation
	public static Rule buildRule_NUREG_0700_rev2_11_1_1_6() {
		// Builds four sub-rules in a fixed order: male view cone, female view cone, male internal
		// angle, female internal angle. The angle locals are shared, so both manikins get the same
		// cone of 75 degrees up, 75 down and 175 horizontal, and the same internal-angle range of
		// 45 to 180. Editing one local changes both rules that read it.
		String ruleName = NUREG_0700_rev2_11_1_1_6.replace("_", " ").replace("  ", " ");
		
		int upperAngle = 75;
		int lowerAngle = 75;
		
		int horizontalViewAngle = 175;
		
		int minInternalAngle = 45;
		int maxInternalAngle = 180;
		
		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		// male view cone
		ManikinViewConeRule maleViewConeRule = new ManikinViewConeRule();
		maleViewConeRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		maleViewConeRule.name.set("95th percentile male");
		// FULL intersection with cardinality ALL is set on both cones here and in the 11.1.1-7 and
		// 11.1.1-8 builders; the seated cones in 11.1.2-7 and 11.1.2-9 use PARTLY instead.
		maleViewConeRule.intersectionType.set(IntersectionType.FULL);
		maleViewConeRule.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		maleViewConeRule.targetTagRequired.set("console standing");
		maleViewConeRule.targetChildTagRequired.set("display");
		
		maleViewConeRule.upperAngle.set(upperAngle);
		maleViewConeRule.lowerAngle.set(lowerAngle);
		maleViewConeRule.horizontalFieldOfView.set(horizontalViewAngle);

		// female view cone
		ManikinViewConeRule femaleViewConeRule = new ManikinViewConeRule();
		femaleViewConeRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femaleViewConeRule.name.set("5th percentile female");
		femaleViewConeRule.intersectionType.set(IntersectionType.FULL);
		femaleViewConeRule.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		femaleViewConeRule.targetTagRequired.set("console standing");
		femaleViewConeRule.targetChildTagRequired.set("display");
		
		femaleViewConeRule.upperAngle.set(upperAngle);
		femaleViewConeRule.lowerAngle.set(lowerAngle);
		femaleViewConeRule.horizontalFieldOfView.set(horizontalViewAngle);

		// male internal angle
		ManikinInternalAngleRule internalMaleAngleRule = new ManikinInternalAngleRule();
		internalMaleAngleRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		internalMaleAngleRule.name.set("95th percentile male");

		internalMaleAngleRule.targetTagRequired.set("console standing");
		internalMaleAngleRule.targetTagOptional.set(EMPTY);
		internalMaleAngleRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ALL);
		internalMaleAngleRule.targetChildTagRequired.set("display");
		internalMaleAngleRule.targetChildTagOptional.set(EMPTY);
		internalMaleAngleRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ALL);
		// The internal-angle rules place the manikin DIRECTLY_IN_FRONT_OF_CHILD, whereas the view
		// cones in this builder do not set manikinPosition.
		internalMaleAngleRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.DIRECTLY_IN_FRONT_OF_CHILD);
		
		internalMaleAngleRule.minInternalAngle.set(minInternalAngle);
		internalMaleAngleRule.maxInternalAngle.set(maxInternalAngle);

		// female internal angle
		ManikinInternalAngleRule internalFemaleAngleRule = new ManikinInternalAngleRule();
		internalFemaleAngleRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		internalFemaleAngleRule.name.set("5th percentile female");

		internalFemaleAngleRule.targetTagRequired.set("console standing");
		internalFemaleAngleRule.targetTagOptional.set(EMPTY);
		internalFemaleAngleRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ALL);
		internalFemaleAngleRule.targetChildTagRequired.set("display");
		internalFemaleAngleRule.targetChildTagOptional.set(EMPTY);
		internalFemaleAngleRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ALL);
		internalFemaleAngleRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.DIRECTLY_IN_FRONT_OF_CHILD);
		
		internalFemaleAngleRule.minInternalAngle.set(minInternalAngle);
		internalFemaleAngleRule.maxInternalAngle.set(maxInternalAngle);
		
		// Cones are added before angle rules and male before female, and this order is kept in the
		// compound list.
		rules.add(maleViewConeRule);
		rules.add(femaleViewConeRule);
		rules.add(internalMaleAngleRule);
		rules.add(internalFemaleAngleRule);

		return rule;
	}
	
	// 11.1.1-7 Location of Frequently Monitored Displays
	public static Rule buildRule_NUREG_0700_rev2_11_1_1_7() {
		// Uses the same two-cone structure as 11.1.1-6 without the internal-angle rules. The cone
		// is narrower, 35 up, 25 down and 70 horizontal, and the child tags are "display
		// frequent".
		String ruleName = NUREG_0700_rev2_11_1_1_7.replace("_", " ").replace("  ", " ");

		int upperAngle = 35;
		int lowerAngle = 25;
		
		int horizontalViewAngle = 70;
		
		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		// male
		ManikinViewConeRule maleViewConeRule = new ManikinViewConeRule();
		maleViewConeRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		maleViewConeRule.name.set("95th percentile male");
		maleViewConeRule.intersectionType.set(IntersectionType.FULL);
		maleViewConeRule.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		maleViewConeRule.targetTagRequired.set("console standing");
		maleViewConeRule.targetChildTagRequired.set("display frequent");
		
		maleViewConeRule.upperAngle.set(upperAngle);
		maleViewConeRule.lowerAngle.set(lowerAngle);
		maleViewConeRule.horizontalFieldOfView.set(horizontalViewAngle);

		// female view cone
		ManikinViewConeRule femaleViewConeRule = new ManikinViewConeRule();
		femaleViewConeRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femaleViewConeRule.name.set("5th percentile female");
		femaleViewConeRule.intersectionType.set(IntersectionType.FULL);
		femaleViewConeRule.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		femaleViewConeRule.targetTagRequired.set("console standing");
		femaleViewConeRule.targetChildTagRequired.set("display frequent");
		
		femaleViewConeRule.upperAngle.set(upperAngle);
		femaleViewConeRule.lowerAngle.set(lowerAngle);
		femaleViewConeRule.horizontalFieldOfView.set(horizontalViewAngle);

		rules.add(maleViewConeRule);
		rules.add(femaleViewConeRule);

		return rule;
	}

	// 11.1.1-8 Location of Infrequently Monitored Displays
	public static Rule buildRule_NUREG_0700_rev2_11_1_1_8() {
		// Counterpart of 11.1.1-7 for children tagged "display infrequent", with a wider cone of
		// 45 up, 35 down and 190 horizontal. Both builders use FULL intersection and cardinality
		// ALL.
		String ruleName = NUREG_0700_rev2_11_1_1_8.replace("_", " ").replace("  ", " ");
		
		int upperAngle = 45;
		int lowerAngle = 35;
		
		int horizontalAngle = 190;
		
		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		// male
		ManikinViewConeRule maleViewConeRule = new ManikinViewConeRule();
		maleViewConeRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		maleViewConeRule.name.set("95th percentile male");
		maleViewConeRule.intersectionType.set(IntersectionType.FULL);
		maleViewConeRule.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		maleViewConeRule.targetTagRequired.set("console standing");
		maleViewConeRule.targetChildTagRequired.set("display infrequent");
		
		maleViewConeRule.upperAngle.set(upperAngle);
		maleViewConeRule.lowerAngle.set(lowerAngle);
		maleViewConeRule.horizontalFieldOfView.set(horizontalAngle);

		// female view cone
		ManikinViewConeRule femaleViewConeRule = new ManikinViewConeRule();
		femaleViewConeRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femaleViewConeRule.name.set("5th percentile female");
		femaleViewConeRule.intersectionType.set(IntersectionType.FULL);
		femaleViewConeRule.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		femaleViewConeRule.targetTagRequired.set("console standing");
		femaleViewConeRule.targetChildTagRequired.set("display infrequent");
		
		femaleViewConeRule.upperAngle.set(upperAngle);
		femaleViewConeRule.lowerAngle.set(lowerAngle);
		femaleViewConeRule.horizontalFieldOfView.set(horizontalAngle);

		rules.add(maleViewConeRule);
		rules.add(femaleViewConeRule);

		return rule;
	}

	// 11.1.1-9 Lateral Spread of Controls and Displays
	public static Rule buildRule_NUREG_0700_rev2_11_1_1_9() {
		// Builds two DistanceRule sub-rules, one pairing controls with controls and one pairing
		// displays with displays. Each compares the NEAREST points of two objects that share a
		// "console standing" ancestor, across all three axes, against one maximum.
		String ruleName = NUREG_0700_rev2_11_1_1_9.replace("_", " ").replace("  ", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		// The maximum is computed once from inchesToFeet(72), converted with toMetres under
		// METRIC, and passed to both sub-rules. Changing it here changes the control limit and the
		// display limit together.
		double inchValue = UnitConverter.inchesToFeet(72);
		
		float metreDepth = (float) inchValue;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreDepth = (float) UnitConverter.toMetres(inchValue);
		
		DistanceRule controlDistanceRule = new DistanceRule();
		controlDistanceRule.name.set("Lateral spread measurements of controls");
		
		controlDistanceRule.target1TagRequired.set("control");
		controlDistanceRule.target1TagOptional.set(EMPTY);
		controlDistanceRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ALL);
		controlDistanceRule.target1Point.set(DistanceRule.PointCardinalityType.NEAREST);

		controlDistanceRule.target2TagRequired.set("control");
		controlDistanceRule.target2TagOptional.set(EMPTY);
		controlDistanceRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		controlDistanceRule.target2Point.set(DistanceRule.PointCardinalityType.NEAREST);

		// T1AndT2HasSameAncestor uses the ancestor tag filter set just below. Without those lines
		// this builder would leave the ancestor filter unassigned.
		controlDistanceRule.t1t2relationship.set(DistanceRule.T1T2Relationship.T1AndT2HasSameAncestor);
		controlDistanceRule.ancestorTagRequired.set("console standing");
		controlDistanceRule.ancestorTagOptional.set(EMPTY);
		controlDistanceRule.numMatchingOptionalAncestorTags.set(NeoTagSearchData.TagCount.ALL);

		// XYZ makes this a full three-dimensional distance, unlike the Z-only front-edge rules of
		// 11.1.1-4 and 11.1.1-5.
		controlDistanceRule.axisRestriction.set(DistanceRule.Axis.XYZ);
		controlDistanceRule.cardinalityType.set(DistanceRule.CardinalityType.MAX);
		controlDistanceRule.distanceValue.set(metreDepth);

		DistanceRule displayDistanceRule = new DistanceRule();
		displayDistanceRule.name.set("Lateral spread measurements of displays");

		displayDistanceRule.target1TagRequired.set("display");
		displayDistanceRule.target1TagOptional.set(EMPTY);
		displayDistanceRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ALL);
		displayDistanceRule.target1Point.set(DistanceRule.PointCardinalityType.NEAREST);

		displayDistanceRule.target2TagRequired.set("display");
		displayDistanceRule.target2TagOptional.set(EMPTY);
		displayDistanceRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		displayDistanceRule.target2Point.set(DistanceRule.PointCardinalityType.NEAREST);

		displayDistanceRule.t1t2relationship.set(DistanceRule.T1T2Relationship.T1AndT2HasSameAncestor);
		displayDistanceRule.ancestorTagRequired.set("console standing");
		displayDistanceRule.ancestorTagOptional.set(EMPTY);
		displayDistanceRule.numMatchingOptionalAncestorTags.set(NeoTagSearchData.TagCount.ALL);

		displayDistanceRule.axisRestriction.set(DistanceRule.Axis.XYZ);
		displayDistanceRule.cardinalityType.set(DistanceRule.CardinalityType.MAX);
		displayDistanceRule.distanceValue.set(metreDepth);

		rules.add(controlDistanceRule);
		rules.add(displayDistanceRule);

		return rule;
	}

	// 11.1.2-1 Console Height to See Over
	public static Rule buildRule_NUREG_0700_rev2_11_1_2_1() {
		// The unit setting at build time chooses the limit: 45 when not METRIC and 1.143 when
		// METRIC. The outer CompoundRule's name is not made read-only here, while the inner
		// ObjectHeightRule's name is.
		String ruleName = NUREG_0700_rev2_11_1_2_1.replace("_", " ").replace("  ", " ");

		float metreValue = 45;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreValue = 1.143f;

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);

		CompoundRuleList rules = rule.rules.get();

		ObjectHeightRule objectHeightRule = new ObjectHeightRule();
		objectHeightRule.name.set("Height measurements");
		objectHeightRule.name.setReadOnly(true);

		// Targets must carry "sitting" and ONE_OR_MORE of "console desk workstation". This
		// required-plus-optional pairing repeats through the seated-console builders that follow.
		objectHeightRule.targetTagRequired.set("sitting");
		objectHeightRule.targetTagOptional.set("console desk workstation");
		objectHeightRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		objectHeightRule.targetChildTagRequired.set(EMPTY);
		objectHeightRule.targetChildTagOptional.set(EMPTY);
		objectHeightRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ALL);

		objectHeightRule.checkHeightToSurfaceInFront.set(true);
		// includeChildObjects is true here, unlike the vertical-panel height rules of 11.1.4-1 and
		// 11.1.4-2, which set it false.
		objectHeightRule.includeChildObjects.set(true);

		objectHeightRule.maxHeight.set(metreValue);
		objectHeightRule.minHeight.set(0f);
		objectHeightRule.cardinalityType.set(FloorHeight.CardinalityType.UPPER_CENTER);

		// Children tagged "ignore-special" are listed as ignored. That tag appears in the
		// RELEASE_4_0_4 tag list but not in the RELEASE_4_0 list, even though both profiles
		// include this guideline.
		objectHeightRule.childTagsToIgnore.set("ignore-special");

		rules.add(objectHeightRule);

		return rule;
	}

	// 11.1.2-2 Control Height
	public static Rule buildRule_NUREG_0700_rev2_11_1_2_2() {
		// Builds one REACH sub-rule using the FEMALE manikin in PREDEFINED_POSITION. It measures
		// to the TOP_CENTER of a child with ONE_OR_MORE of "control input-device" under seated
		// furniture. The local is named maleReachRule, but the manikinId set on it is FEMALE, and
		// that value decides which manikin is used.
		String ruleName = NUREG_0700_rev2_11_1_2_2.replace("_", " ").replace("  ", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		// female 5th percentile
		ManikinDistanceRule maleReachRule = new ManikinDistanceRule();
		maleReachRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		maleReachRule.name.set("Measurements using the 5th percentile female");

		maleReachRule.target1TagRequired.set("sitting");
		maleReachRule.target1TagOptional.set("console desk workstation");
		maleReachRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		maleReachRule.target2IsChild.set(true);
		maleReachRule.target2TagRequired.set(EMPTY);
		maleReachRule.target2TagOptional.set("control input-device");
		maleReachRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		maleReachRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.REACH);
		// PREDEFINED_POSITION replaces the DIRECTLY_IN_FRONT_OF_CHILD placement used by the
		// standing 11.1.1-2 rules; every seated manikin rule in this class uses it.
		maleReachRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);
		maleReachRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.TOP_CENTER);

		rules.add(maleReachRule);

		return rule;
	}

	// 11.1.2-3 Benchboard Slope
	public static Rule buildRule_NUREG_0700_rev2_11_1_2_3() {
		// Returns null unconditionally, so this id never yields a rule, and none of the profiles
		// lists it besides ALL.
		return null;
	}

	// 11.1.2-4 Minimum Distance of Controls from the Front Edge of the Console
	public static Rule buildRule_NUREG_0700_rev2_11_1_2_4() {
		// Like 11.1.1-4, but for seated furniture: it compares, under MIN, the Z distance between
		// the CENTER_FRONT points of a parent and its "control" child. The value is 3.0 when not
		// METRIC and 0.0762 when METRIC, chosen at build time.
		String ruleName = NUREG_0700_rev2_11_1_2_4.replace("_", " ").replace("  ", " ");

		float metreValue = 3.0f;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreValue = 0.0762f;

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);
		CompoundRuleList rules = rule.rules.get();

		DistanceRule consoleRule = new DistanceRule();
		consoleRule.name.set("Distance measurements for consoles");
		
		consoleRule.target1TagRequired.set("sitting");
		consoleRule.target1TagOptional.set("console desk workstation");
		consoleRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		consoleRule.target1Point.set(DistanceRule.PointCardinalityType.CENTER_FRONT);

		consoleRule.target2TagRequired.set("control");
		consoleRule.target2TagOptional.set(EMPTY);
		consoleRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		consoleRule.target2Point.set(DistanceRule.PointCardinalityType.CENTER_FRONT);

		consoleRule.t1t2relationship.set(DistanceRule.T1T2Relationship.T2IsChild);
		consoleRule.axisRestriction.set(DistanceRule.Axis.Z);
		consoleRule.cardinalityType.set(DistanceRule.CardinalityType.MIN);
		consoleRule.distanceValue.set(metreValue);

		rules.add(consoleRule);

		return rule;
	}

	// 11.1.2-5 Display Height and Orientation
	public static Rule buildRule_NUREG_0700_rev2_11_1_2_5() {
		// Builds a line-of-sight rule and an internal-angle rule, both using the FEMALE manikin in
		// PREDEFINED_POSITION even though their locals have male names. Children need ONE_OR_MORE
		// of "display monitor". The sight rule checks the FRONT side with FULL visibility inside a
		// cone of 75 up, 75 down and 175 horizontal. The angle range is 45 to 90, narrower than
		// the 45 to 180 used by 11.1.1-6.
		String ruleName = NUREG_0700_rev2_11_1_2_5.replace("_", " ").replace("  ", " ");

		int upperAngle = 75;
		int lowerAngle = 75;
		
		int horizontalViewAngle = 175;
		int minInternalAngle = 45;
		int maxInternalAngle = 90;

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);
		CompoundRuleList rules = rule.rules.get();

		ManikinLineOfSightRule maleLOSRule = new ManikinLineOfSightRule();
		maleLOSRule.name.set("Line of sight measurements using the 5th percentile female");

		maleLOSRule.targetTagRequired.set("sitting");
		maleLOSRule.targetTagOptional.set("console desk workstation");
		maleLOSRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		maleLOSRule.targetChildTagRequired.set(EMPTY);
		maleLOSRule.targetChildTagOptional.set("display monitor");
		maleLOSRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		// visibleSides and the cone angles are set only on the line-of-sight rule; the
		// internal-angle rule below receives only the min and max angles.
		maleLOSRule.visibleSides.set(ManikinLineOfSightRule.VisibleSides.FRONT);
		maleLOSRule.visibility.set(ManikinLineOfSightRule.Visibility.FULL);

		maleLOSRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		maleLOSRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);
		
		maleLOSRule.upperAngle.set(upperAngle);
		maleLOSRule.lowerAngle.set(lowerAngle);
		maleLOSRule.horizontalFieldOfView.set(horizontalViewAngle);

		ManikinInternalAngleRule maleInternalAngleRule = new ManikinInternalAngleRule();
		maleInternalAngleRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		maleInternalAngleRule.name.set("Internal angle measurements using the 5th percentile female");

		maleInternalAngleRule.targetTagRequired.set("sitting");
		maleInternalAngleRule.targetTagOptional.set("console desk workstation");
		maleInternalAngleRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		maleInternalAngleRule.targetChildTagRequired.set(EMPTY);
		maleInternalAngleRule.targetChildTagOptional.set("display monitor");
		maleInternalAngleRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		maleInternalAngleRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);
		
		maleInternalAngleRule.minInternalAngle.set(minInternalAngle);
		maleInternalAngleRule.maxInternalAngle.set(maxInternalAngle);

		// The sight rule is added before the internal-angle rule.
		rules.add(maleLOSRule);
		rules.add(maleInternalAngleRule);

		return rule;
	}

	// 11.1.2-6 Location of Frequently Monitored Displays
	public static Rule buildRule_NUREG_0700_rev2_11_1_2_6() {
		// Builds male and female view cones with identical filters. Parents are tagged "sitting"
		// with ONE_OR_MORE of "console desk workstation". Children need ONE_OR_MORE of the
		// required "display monitor" and ONE_OR_MORE of the optional "critical frequent". The cone
		// is 20 up, 40 down and 70 horizontal; the locals are assigned after they are declared but
		// before either rule reads them.
		String ruleName = NUREG_0700_rev2_11_1_2_6.replace("_", " ").replace("  ", " ");

		int upperAngle;
		int lowerAngle;
		
		int horizontalViewAngle = 70;

		upperAngle = 20;
		lowerAngle = 40;

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);
		CompoundRuleList rules = rule.rules.get();

		ManikinViewConeRule maleViewCone = new ManikinViewConeRule();
		maleViewCone.manikinId.set(ManikinSystem.ManikinId.MALE);
		maleViewCone.name.set("Measurements using the 95th percentile male");
		maleViewCone.intersectionType.set(IntersectionType.FULL);
		maleViewCone.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		maleViewCone.targetTagRequired.set("sitting");
		maleViewCone.targetTagOptional.set("console desk workstation");
		maleViewCone.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		maleViewCone.targetChildTagRequired.set("display monitor");
		// Sets numMatchingRequiredTargetChildTags, which the standing-console cone builders above
		// never set.
		maleViewCone.numMatchingRequiredTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		maleViewCone.targetChildTagOptional.set("critical frequent");
		maleViewCone.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		maleViewCone.upperAngle.set(upperAngle);
		maleViewCone.lowerAngle.set(lowerAngle);
		maleViewCone.horizontalFieldOfView.set(horizontalViewAngle);

		ManikinViewConeRule femaleViewCone = new ManikinViewConeRule();
		femaleViewCone.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femaleViewCone.name.set("Measurements using the 5th percentile female");
		femaleViewCone.intersectionType.set(IntersectionType.FULL);
		femaleViewCone.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		femaleViewCone.targetTagRequired.set("sitting");
		femaleViewCone.targetTagOptional.set("console desk workstation");
		femaleViewCone.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		femaleViewCone.targetChildTagRequired.set("display monitor");
		femaleViewCone.numMatchingRequiredTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		femaleViewCone.targetChildTagOptional.set("critical frequent");
		femaleViewCone.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		femaleViewCone.upperAngle.set(upperAngle);
		femaleViewCone.lowerAngle.set(lowerAngle);
		femaleViewCone.horizontalFieldOfView.set(horizontalViewAngle);

		rules.add(maleViewCone);
		rules.add(femaleViewCone);

		return rule;
	}

	// 11.1.2-7 Location of Infrequently Monitored Displays
	public static Rule buildRule_NUREG_0700_rev2_11_1_2_7() {
		// Uses the same filters as 11.1.2-6, except that the count for the optional "critical
		// frequent" tags is NONE. The cone is 45 up, 35 down and 190 horizontal, with PARTLY
		// intersection instead of FULL.
		String ruleName = NUREG_0700_rev2_11_1_2_7.replace("_", " ").replace("  ", " ");

		int upperAngle = 45;
		int lowerAngle = 35;
		
		int horizontalViewAngle = 190;

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);
		CompoundRuleList rules = rule.rules.get();

		ManikinViewConeRule maleViewCone = new ManikinViewConeRule();
		maleViewCone.manikinId.set(ManikinSystem.ManikinId.MALE);
		maleViewCone.name.set("Measurements using the 95th percentile male");
		maleViewCone.intersectionType.set(IntersectionType.PARTLY);
		maleViewCone.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		maleViewCone.targetTagRequired.set("sitting");
		maleViewCone.targetTagOptional.set("console desk workstation");
		maleViewCone.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		maleViewCone.targetChildTagRequired.set("display monitor");
		maleViewCone.numMatchingRequiredTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		maleViewCone.targetChildTagOptional.set("critical frequent");
		maleViewCone.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.NONE);

		maleViewCone.upperAngle.set(upperAngle);
		maleViewCone.lowerAngle.set(lowerAngle);
		maleViewCone.horizontalFieldOfView.set(horizontalViewAngle);

		ManikinViewConeRule femaleViewCone = new ManikinViewConeRule();
		femaleViewCone.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femaleViewCone.name.set("Measurements using the 5th percentile female");
		femaleViewCone.intersectionType.set(IntersectionType.PARTLY);
		femaleViewCone.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);

		femaleViewCone.targetTagRequired.set("sitting");
		femaleViewCone.targetTagOptional.set("console desk workstation");
		femaleViewCone.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		femaleViewCone.targetChildTagRequired.set("display monitor");
		femaleViewCone.numMatchingRequiredTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		femaleViewCone.targetChildTagOptional.set("critical frequent");
		femaleViewCone.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.NONE);

		femaleViewCone.upperAngle.set(upperAngle);
		femaleViewCone.lowerAngle.set(lowerAngle);
		femaleViewCone.horizontalFieldOfView.set(horizontalViewAngle);

		rules.add(maleViewCone);
		rules.add(femaleViewCone);

		return rule;
	}

	// 11.1.2-8 VDU Viewing Distance
	public static Rule buildRule_NUREG_0700_rev2_11_1_2_8() {
		// Builds a two-level tree. The top CompoundRule holds "Minimum requirements" and then
		// "Preferred requirements", and each holds a male and then a female ManikinDistanceRule
		// that uses VIEW_DISTANCE to the FRONT_CENTER of a child with ONE_OR_MORE of "monitor
		// display". The bounds are 13 to 30 and 18 to 24 when not METRIC, or 0.33 to 0.76 and 0.46
		// to 0.61 when METRIC; in both unit settings the preferred range lies inside the required
		// one.
		String ruleName = NUREG_0700_rev2_11_1_2_8.replace("_", " ").replace("  ", " ");

		// Each of the four bounds is decided by its own check of the unit setting, all within this
		// call.
		float minRequiredDistanceValue = 13;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			minRequiredDistanceValue = 0.33f;
		
		float maxRequiredDistanceValue = 30;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			maxRequiredDistanceValue = 0.76f;
		
		float minPreferredDistanceValue = 18;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			minPreferredDistanceValue = 0.46f;
		
		float maxPreferredDistanceValue = 24;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			maxPreferredDistanceValue = 0.61f;

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);
		CompoundRuleList rules = rule.rules.get();

		// A nested CompoundRule goes into the outer list as a single entry, so the outer rule
		// holds two entries, not four.
		CompoundRule minimumRequirements = new CompoundRule();
		minimumRequirements.name.set("Minimum requirements");
		minimumRequirements.name.setReadOnly(true);
		CompoundRuleList minRules = minimumRequirements.rules.get();

		ManikinDistanceRule maleMinimumDistanceRule = new ManikinDistanceRule();
		maleMinimumDistanceRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		maleMinimumDistanceRule.name.set("Measurements using the 95th percentile male");
		maleMinimumDistanceRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.VIEW_DISTANCE);
		
		maleMinimumDistanceRule.target1TagRequired.set("sitting");
		maleMinimumDistanceRule.target1TagOptional.set("console desk workstation");
		maleMinimumDistanceRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		maleMinimumDistanceRule.target2IsChild.set(true);
		maleMinimumDistanceRule.target2TagRequired.set(EMPTY);
		maleMinimumDistanceRule.target2TagOptional.set("monitor display");
		maleMinimumDistanceRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		// Unlike the REACH rules, these view-distance rules carry both a minValue and a maxValue.
		maleMinimumDistanceRule.minValue.set(minRequiredDistanceValue);
		maleMinimumDistanceRule.maxValue.set(maxRequiredDistanceValue);

		maleMinimumDistanceRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);
		maleMinimumDistanceRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.FRONT_CENTER);

		ManikinDistanceRule femaleMinimumDistanceRule = new ManikinDistanceRule();
		femaleMinimumDistanceRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femaleMinimumDistanceRule.name.set("Measurements using the 5th percentile female");
		femaleMinimumDistanceRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.VIEW_DISTANCE);
		
		femaleMinimumDistanceRule.target1TagRequired.set("sitting");
		femaleMinimumDistanceRule.target1TagOptional.set("console desk workstation");
		femaleMinimumDistanceRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		femaleMinimumDistanceRule.target2IsChild.set(true);
		femaleMinimumDistanceRule.target2TagRequired.set(EMPTY);
		femaleMinimumDistanceRule.target2TagOptional.set("monitor display");
		femaleMinimumDistanceRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		femaleMinimumDistanceRule.minValue.set(minRequiredDistanceValue);
		femaleMinimumDistanceRule.maxValue.set(maxRequiredDistanceValue);

		femaleMinimumDistanceRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);
		femaleMinimumDistanceRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.FRONT_CENTER);

		minRules.add(maleMinimumDistanceRule);
		minRules.add(femaleMinimumDistanceRule);

		// The preferred group repeats the minimum group's filters and position exactly; only the
		// bounds differ.
		CompoundRule preferredRequirements = new CompoundRule();
		preferredRequirements.name.set("Preferred requirements");
		preferredRequirements.name.setReadOnly(true);
		CompoundRuleList prefRules = preferredRequirements.rules.get();

		ManikinDistanceRule malePreferredDistanceRule = new ManikinDistanceRule();
		malePreferredDistanceRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		malePreferredDistanceRule.name.set("Measurements using the 95th percentile male");
		malePreferredDistanceRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.VIEW_DISTANCE);
		
		malePreferredDistanceRule.target1TagRequired.set("sitting");
		malePreferredDistanceRule.target1TagOptional.set("console desk workstation");
		malePreferredDistanceRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		malePreferredDistanceRule.target2IsChild.set(true);
		malePreferredDistanceRule.target2TagRequired.set(EMPTY);
		malePreferredDistanceRule.target2TagOptional.set("monitor display");
		malePreferredDistanceRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		malePreferredDistanceRule.minValue.set(minPreferredDistanceValue);
		malePreferredDistanceRule.maxValue.set(maxPreferredDistanceValue);

		malePreferredDistanceRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);
		malePreferredDistanceRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.FRONT_CENTER);

		ManikinDistanceRule femalePreferredDistanceRule = new ManikinDistanceRule();
		femalePreferredDistanceRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femalePreferredDistanceRule.name.set("Measurements using the 5th percentile female");
		femalePreferredDistanceRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.VIEW_DISTANCE);
		
		femalePreferredDistanceRule.target1TagRequired.set("sitting");
		femalePreferredDistanceRule.target1TagOptional.set("console desk workstation");
		femalePreferredDistanceRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		femalePreferredDistanceRule.target2IsChild.set(true);
		femalePreferredDistanceRule.target2TagRequired.set(EMPTY);
		femalePreferredDistanceRule.target2TagOptional.set("monitor display");
		femalePreferredDistanceRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		femalePreferredDistanceRule.minValue.set(minPreferredDistanceValue);
		femalePreferredDistanceRule.maxValue.set(maxPreferredDistanceValue);

		femalePreferredDistanceRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);
		femalePreferredDistanceRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.FRONT_CENTER);

		prefRules.add(malePreferredDistanceRule);
		prefRules.add(femalePreferredDistanceRule);

		// These are added only after both inner lists are filled, with the minimum group first.
		rules.add(minimumRequirements);
		rules.add(preferredRequirements);

		return rule;
	}

	// 11.1.2-9 Lateral Spread of Controls and Displays
	public static Rule buildRule_NUREG_0700_rev2_11_1_2_9() {
		// Builds three groups under one CompoundRule, added in this order: control reach checks,
		// display view-distance checks and viewing-cone checks, each with a male rule and then a
		// female rule. All targets are children of seated furniture with "critical frequent" as
		// optional tags counted ONE_OR_MORE. Controls need ONE_OR_MORE of "control input-device",
		// and displays need ONE_OR_MORE of "display monitor".
		String ruleName = NUREG_0700_rev2_11_1_2_9.replace("_", " ").replace("  ", " ");

		int upperAngle;
		int lowerAngle;
		
		int horizontalViewAngle = 70;

		upperAngle = 20;
		lowerAngle = 40;
		
		// These are the same pairs as the required range in 11.1.2-8: 13 to 30, or 0.33 to 0.76
		// under METRIC. Only the display group uses them; the control group sets no bounds.
		float minDistanceValue = 13;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			minDistanceValue = 0.33f;
		
		float maxDistanceValue = 30;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			maxDistanceValue = 0.76f;

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);
		CompoundRuleList rules = rule.rules.get();

		CompoundRule controlMeasurements = new CompoundRule();
		controlMeasurements.name.set("Control Measurements");
		controlMeasurements.name.setReadOnly(true);
		CompoundRuleList controlRules = controlMeasurements.rules.get();

		// Control rules measure REACH to TOP_CENTER, while the display group below uses
		// VIEW_DISTANCE to FRONT_CENTER.
		ManikinDistanceRule maleMeasurementsRule = new ManikinDistanceRule();
		maleMeasurementsRule.name.set("Measurements using the 95th percentile male");
		maleMeasurementsRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		maleMeasurementsRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.REACH);
		maleMeasurementsRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.TOP_CENTER);

		maleMeasurementsRule.target1TagRequired.set("sitting");
		maleMeasurementsRule.target1TagOptional.set("console desk workstation");
		maleMeasurementsRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		maleMeasurementsRule.target2IsChild.set(true);
		maleMeasurementsRule.target2TagRequired.set("control input-device");
		maleMeasurementsRule.numMatchingRequiredTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		maleMeasurementsRule.target2TagOptional.set("critical frequent");
		maleMeasurementsRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		maleMeasurementsRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);

		ManikinDistanceRule femaleMeasurementsRule = new ManikinDistanceRule();
		femaleMeasurementsRule.name.set("Measurements using the 5th percentile female");
		femaleMeasurementsRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femaleMeasurementsRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.REACH);
		femaleMeasurementsRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.TOP_CENTER);

		femaleMeasurementsRule.target1TagRequired.set("sitting");
		femaleMeasurementsRule.target1TagOptional.set("console desk workstation");
		femaleMeasurementsRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		femaleMeasurementsRule.target2IsChild.set(true);
		femaleMeasurementsRule.target2TagRequired.set("control input-device");
		femaleMeasurementsRule.numMatchingRequiredTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		femaleMeasurementsRule.target2TagOptional.set("critical frequent");
		femaleMeasurementsRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		femaleMeasurementsRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);

		controlRules.add(maleMeasurementsRule);
		controlRules.add(femaleMeasurementsRule);

		CompoundRule displayMeasurements = new CompoundRule();
		displayMeasurements.name.set("Display Measurements");
		displayMeasurements.name.setReadOnly(true);
		CompoundRuleList displayRules = displayMeasurements.rules.get();

		// The locals now point to new instances, so the settings that follow do not change the
		// control rules already added to controlRules.
		maleMeasurementsRule = new ManikinDistanceRule();
		maleMeasurementsRule.name.set("Measurements using the 95th percentile male");
		maleMeasurementsRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		maleMeasurementsRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.VIEW_DISTANCE);
		maleMeasurementsRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.FRONT_CENTER);

		maleMeasurementsRule.target1TagRequired.set("sitting");
		maleMeasurementsRule.target1TagOptional.set("console desk workstation");
		maleMeasurementsRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		maleMeasurementsRule.target2IsChild.set(true);
		maleMeasurementsRule.target2TagRequired.set("display monitor");
		maleMeasurementsRule.numMatchingRequiredTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		maleMeasurementsRule.target2TagOptional.set("critical frequent");
		maleMeasurementsRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		maleMeasurementsRule.minValue.set(minDistanceValue);
		maleMeasurementsRule.maxValue.set(maxDistanceValue);

		maleMeasurementsRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);

		femaleMeasurementsRule = new ManikinDistanceRule();
		femaleMeasurementsRule.name.set("Measurements using the 5th percentile female");
		femaleMeasurementsRule.manikinId.set(ManikinSystem.ManikinId.FEMALE);
		femaleMeasurementsRule.manikinCardinalityType.set(ManikinDistanceRule.ManikinCardinalityType.VIEW_DISTANCE);
		femaleMeasurementsRule.targetCardinalityType.set(ManikinDistanceRule.ToPointCardinalityType.FRONT_CENTER);

		femaleMeasurementsRule.target1TagRequired.set("sitting");
		femaleMeasurementsRule.target1TagOptional.set("console desk workstation");
		femaleMeasurementsRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		femaleMeasurementsRule.target2IsChild.set(true);
		femaleMeasurementsRule.target2TagRequired.set("display monitor");
		femaleMeasurementsRule.numMatchingRequiredTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		femaleMeasurementsRule.target2TagOptional.set("critical frequent");
		femaleMeasurementsRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		femaleMeasurementsRule.minValue.set(minDistanceValue);
		femaleMeasurementsRule.maxValue.set(maxDistanceValue);
		
		femaleMeasurementsRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);
		
		displayRules.add(maleMeasurementsRule);
		displayRules.add(femaleMeasurementsRule);

		CompoundRule viewingMeasurements = new CompoundRule();
		viewingMeasurements.name.set("Viewing Measurements");
		viewingMeasurements.name.setReadOnly(true);
		CompoundRuleList viewingRules = viewingMeasurements.rules.get();

		ManikinViewConeRule maleViewCone = new ManikinViewConeRule();
		maleViewCone.name.set("Measurements using the 95th percentile male");
		maleViewCone.manikinId.set(ManikinSystem.ManikinId.MALE);

		maleViewCone.targetTagRequired.set("sitting");
		maleViewCone.targetTagOptional.set("console desk workstation");
		maleViewCone.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		maleViewCone.targetChildTagRequired.set("display monitor");
		maleViewCone.numMatchingRequiredTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		maleViewCone.targetChildTagOptional.set("critical frequent");
		maleViewCone.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		// PARTLY intersection with value 0 and cardinality ALL. The cone angles match those of
		// 11.1.2-6, which uses FULL intersection instead.
		maleViewCone.intersectionType.set(IntersectionType.PARTLY);
		maleViewCone.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);
		maleViewCone.value.set(0);
		maleViewCone.horizontalFieldOfView.set(horizontalViewAngle);
		maleViewCone.upperAngle.set(upperAngle);
		maleViewCone.lowerAngle.set(lowerAngle);

		ManikinViewConeRule femaleViewCone = new ManikinViewConeRule();
		femaleViewCone.name.set("Measurements using the 5th percentile female");
		femaleViewCone.manikinId.set(ManikinSystem.ManikinId.FEMALE);

		femaleViewCone.targetTagRequired.set("sitting");
		femaleViewCone.targetTagOptional.set("console desk workstation");
		femaleViewCone.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		femaleViewCone.targetChildTagRequired.set("display monitor");
		femaleViewCone.numMatchingRequiredTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		femaleViewCone.targetChildTagOptional.set("critical frequent");
		femaleViewCone.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		femaleViewCone.intersectionType.set(IntersectionType.PARTLY);
		femaleViewCone.cardinalityType.set(ManikinViewConeRule.CardinalityType.ALL);
		femaleViewCone.value.set(0);
		femaleViewCone.horizontalFieldOfView.set(horizontalViewAngle);
		femaleViewCone.upperAngle.set(upperAngle);
		femaleViewCone.lowerAngle.set(lowerAngle);
		
		viewingRules.add(maleViewCone);
		viewingRules.add(femaleViewCone);

		// The group order here is the order in which the three groups appear in the compound list.
		rules.add(controlMeasurements);
		rules.add(displayMeasurements);
		rules.add(viewingMeasurements);

		return rule;
	}

	// 11.1.4-1 Control Height
	public static Rule buildRule_NUREG_0700_rev2_11_1_4_1() {
		// Builds two ObjectHeightRule checks on "control" children of "verticalpanel" objects,
		// measured at the CENTER, with checkHeightToSurfaceInFront set and child objects excluded.
		// The normal rule uses 30 to 76, or 0.76 to 1.93 under METRIC. The critical rule adds the
		// optional "critical" tag with count ALL and uses 34 to 53, or 0.86 to 1.35, which lies
		// inside the normal range in both units.
		String ruleName = NUREG_0700_rev2_11_1_4_1.replace("_", " ").replace("  ", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();
		
		float maxNormalControlHeight = 76;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			maxNormalControlHeight = 1.93f;
		
		float minNormalControlHeight = 30;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			minNormalControlHeight = 0.76f;
		
		float maxCriticalControlHeight = 53;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			maxCriticalControlHeight = 1.35f;
		
		float minCriticalControlHeight = 34;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			minCriticalControlHeight = 0.86f;

		ObjectHeightRule normalHeightRule = new ObjectHeightRule();
		normalHeightRule.name.set("Normal Control Height Measurements");
		normalHeightRule.name.setReadOnly(true);

		normalHeightRule.targetTagRequired.set("verticalpanel");
		normalHeightRule.targetTagOptional.set(EMPTY);
		normalHeightRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ALL);

		normalHeightRule.targetChildTagRequired.set("control");
		normalHeightRule.targetChildTagOptional.set(EMPTY);
		normalHeightRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ALL);
		normalHeightRule.checkHeightToSurfaceInFront.set(true);
		normalHeightRule.includeChildObjects.set(false);

		normalHeightRule.maxHeight.set(maxNormalControlHeight);
		normalHeightRule.minHeight.set(minNormalControlHeight);
		normalHeightRule.cardinalityType.set(FloorHeight.CardinalityType.CENTER);

		ObjectHeightRule criticalHeightRule = new ObjectHeightRule();
		criticalHeightRule.name.set("Critical Control Height Measurements");
		criticalHeightRule.name.setReadOnly(true);

		criticalHeightRule.targetTagRequired.set("verticalpanel");
		criticalHeightRule.targetTagOptional.set(EMPTY);
		criticalHeightRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ALL);

		criticalHeightRule.targetChildTagRequired.set("control");
		// The critical rule differs from the normal rule only in this optional tag and in its
		// tighter limits.
		criticalHeightRule.targetChildTagOptional.set("critical");
		criticalHeightRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ALL);
		criticalHeightRule.checkHeightToSurfaceInFront.set(true);
		criticalHeightRule.includeChildObjects.set(false);

		criticalHeightRule.maxHeight.set(maxCriticalControlHeight);
		criticalHeightRule.minHeight.set(minCriticalControlHeight);
		criticalHeightRule.cardinalityType.set(FloorHeight.CardinalityType.CENTER);

		rules.add(normalHeightRule);
		rules.add(criticalHeightRule);

		return rule;
	}

	// 11.1.4-2 Display Height
	public static Rule buildRule_NUREG_0700_rev2_11_1_4_2() {
		// Same layout as 11.1.4-1, applied to "display" children. Normal limits are 41 to 70, or
		// 1.04 to 1.78 under METRIC. Critical limits are 50 to 65, or 1.27 to 1.65, which lie
		// inside the normal range in both units.
		String ruleName = NUREG_0700_rev2_11_1_4_2.replace("_", " ").replace("  ", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);
		
		CompoundRuleList rules = rule.rules.get();
		
		float maxNormalDisplayHeight = 70;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			maxNormalDisplayHeight = 1.78f;
		
		float minNormalDisplayHeight = 41;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			minNormalDisplayHeight = 1.04f;
		
		float maxCriticalDisplayHeight = 65;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			maxCriticalDisplayHeight = 1.65f;
		
		float minCriticalDisplayHeight = 50;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			minCriticalDisplayHeight = 1.27f;

		ObjectHeightRule normalHeightRule = new ObjectHeightRule();
		normalHeightRule.name.set("Normal Display Height Measurements");
		normalHeightRule.name.setReadOnly(true);

		normalHeightRule.targetTagRequired.set("verticalpanel");
		normalHeightRule.targetTagOptional.set(EMPTY);
		normalHeightRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ALL);

		normalHeightRule.targetChildTagRequired.set("display");
		normalHeightRule.targetChildTagOptional.set(EMPTY);
		normalHeightRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ALL);
		normalHeightRule.checkHeightToSurfaceInFront.set(true);
		normalHeightRule.includeChildObjects.set(false);

		normalHeightRule.maxHeight.set(maxNormalDisplayHeight);
		normalHeightRule.minHeight.set(minNormalDisplayHeight);
		normalHeightRule.cardinalityType.set(FloorHeight.CardinalityType.CENTER);

		ObjectHeightRule criticalHeightRule = new ObjectHeightRule();
		criticalHeightRule.name.set("Critical Display Height Measurements");
		criticalHeightRule.name.setReadOnly(true);

		criticalHeightRule.targetTagRequired.set("verticalpanel");
		criticalHeightRule.targetTagOptional.set(EMPTY);
		criticalHeightRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ALL);

		criticalHeightRule.targetChildTagRequired.set("display");
		criticalHeightRule.targetChildTagOptional.set("critical");
		criticalHeightRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ALL);
		criticalHeightRule.checkHeightToSurfaceInFront.set(true);
		criticalHeightRule.includeChildObjects.set(false);

		criticalHeightRule.maxHeight.set(maxCriticalDisplayHeight);
		criticalHeightRule.minHeight.set(minCriticalDisplayHeight);
		criticalHeightRule.cardinalityType.set(FloorHeight.CardinalityType.CENTER);

		rules.add(normalHeightRule);
		rules.add(criticalHeightRule);

		return rule;
	}

	// 11.3.1.5-1 Character Height
	public static Rule buildRule_NUREG_0700_rev2_11_3_1_5_1() {
		// Wraps one TextReadabilityRule from "workstation" objects to "label" objects, with a
		// minimum of 20 minutes of arc under MIN_LOWEST_MINUTES_OF_ARC and the male manikin.
		// Unlike the readability rules for 1.3.1-4 and 1.6.2-2, it does not set manikinPosition.
		String ruleName = NUREG_0700_rev2_11_3_1_5_1.replace("_", " ").replace("  ", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);
		
		CompoundRuleList rules = rule.rules.get();
		
		TextReadabilityRule textRule = new TextReadabilityRule();
		textRule.name.set("Measurements using the 95th percentile male");
		
		textRule.target1TagRequired.set("workstation");
		textRule.target1TagOptional.set(EMPTY);
		textRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ALL);
		textRule.target2TagRequired.set("label");
		textRule.target2TagOptional.set(EMPTY);
		textRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		
		textRule.minimumMinutesOfArc.set(20f);
		
		textRule.cardinalityType.set(TextReadabilityRule.CardinalityType.MIN_LOWEST_MINUTES_OF_ARC);
		
		textRule.manikinId.set(ManikinSystem.ManikinId.MALE);

		rules.add(textRule);
		
		return rule;
	}

	
	// 12.1.1.3-1 Viewing
	public static Rule buildRule_NUREG_0700_rev2_12_1_1_3_1() {
		// Returns null unconditionally, so buildRule returns null for this id and getRules prints
		// a message and skips it.
		return null;
	}

	// 12.1.1.3-5 Maneuvering Space
	public static Rule buildRule_NUREG_0700_rev2_12_1_1_3_5() {
		// Builds one RectangularVolumeRule placed IN_FRONT of the target, with scaleVolume false
		// and the three sizes set below. The target must carry "sitting" and ONE_OR_MORE of
		// "console desk workstation". The second target has no required tag and "chair" as
		// optional, counted ONE_OR_MORE.
		String ruleName = NUREG_0700_rev2_12_1_1_3_5.replace("_", " ").replace("  ", " ");
		
		// Depth and width are 36 and 30, or 0.915 and 0.76 under METRIC. The height is toFeet(1.5)
		// cast to float, or 1.5 under METRIC, so only the height goes through UnitConverter.
		float metreDepth = 36;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreDepth = 0.915f;
		
		float metreWidth = 30;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreWidth = 0.76f;
		
		float metreHeight = (float) UnitConverter.toFeet(1.5);
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreHeight = 1.5f;
		
		
		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		RectangularVolumeRule displayRule = new RectangularVolumeRule();
		displayRule.name.set("Volume checks behind user");
		
		displayRule.target1TagRequired.set("sitting");
		displayRule.target1TagOptional.set("console desk workstation");
		displayRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		displayRule.target2TagRequired.set(EMPTY);
		displayRule.target2TagOptional.set("chair");
		displayRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		displayRule.cardinalityType.set(RectangularVolumeRule.CardinalityType.IN_FRONT);
		
		displayRule.depth.set(metreDepth);
		displayRule.width.set(metreWidth);
		displayRule.height.set(metreHeight);
		displayRule.scaleVolume.set(false);
		
		rules.add(displayRule);

		return rule;
	}

	// 12.1.1.3-6 Equipment-to-Opposing-Surface Distance
	public static Rule buildRule_NUREG_0700_rev2_12_1_1_3_6() {
		// Sets only the depth, 50 or 1.25 under METRIC, with scaleVolume true; width and height
		// are not assigned here. The first target has no required tag and "verticalpanel" as
		// optional, counted ONE_OR_MORE. The second target has no tags in either list.
		String ruleName = NUREG_0700_rev2_12_1_1_3_6.replace("_", " ").replace("  ", " ");

		float metreDepth = 50;
		if(UnitConverter.getUnit() == UnitConverter.METRIC) // metres
			metreDepth = 1.25f;
		
		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		RectangularVolumeRule rectRule = new RectangularVolumeRule();
		rectRule.name.set("Volume checks for equipment");
		
		rectRule.target1TagRequired.set(EMPTY);
		rectRule.target1TagOptional.set("verticalpanel");
		rectRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		rectRule.target2TagRequired.set(EMPTY);
		rectRule.target2TagOptional.set(EMPTY);
		rectRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ALL);
		
		rectRule.cardinalityType.set(RectangularVolumeRule.CardinalityType.IN_FRONT);
		
		rectRule.depth.set(metreDepth);
		rectRule.scaleVolume.set(true);

		rules.add(rectRule);

		return rule;
	}

	// 12.1.1.6-1 Access
	public static Rule buildRule_NUREG_0700_rev2_12_1_1_6_1() {
		// Returns null unconditionally, so this id never yields a rule.
		return null;
	}

	// 12.1.2.3-1 Illumination Levels
	public static Rule buildRule_NUREG_0700_rev2_12_1_2_3_1() {
		// Returns null unconditionally, so this id never yields a rule.
		return null;
	}

	// 12.1.2.5-2 Background Noise
	public static Rule buildRule_NUREG_0700_rev2_12_1_2_5_2() {
		String ruleName = NUREG_0700_rev2_12_1_2_5_2.replace("_", " ").replace("  ", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);

		CompoundRuleList rules = rule.rules.get();

		BackgroundNoiseRule backgroundNoiseRule = new BackgroundNoiseRule();
		backgroundNoiseRule.manikinId.set(ManikinSystem.ManikinId.MALE);
		backgroundNoiseRule.name.set("Verbal communication measurements in the main operating area");
		
		backgroundNoiseRule.checkBackgroundNoise.set(false);
		backgroundNoiseRule.onlyCheckBackgroundNoise.set(false);
		// The NOT_INTELLIGIBLE level at zero distance is cast to int, which drops any fractional
		// part toward zero. The communication limit is the RAISED level itself.
		backgroundNoiseRule.maxBackgroundNoise.set((int)NoiseLevel.NoiseLevelData.NOT_INTELLIGIBLE.dbAtZeroDistance);
		backgroundNoiseRule.maxCommunicationNoiseLevel.set(NoiseLevel.NoiseLevelData.RAISED);

		backgroundNoiseRule.target1TagRequired.set(EMPTY);
		backgroundNoiseRule.target1TagOptional.set("workstation sitting desk");
		backgroundNoiseRule.numMatchingOptionalTarget1Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);

		backgroundNoiseRule.target2TagRequired.set(EMPTY);
		backgroundNoiseRule.target2TagOptional.set("workstation sitting desk");
		backgroundNoiseRule.numMatchingOptionalTarget2Tags.set(NeoTagSearchData.TagCount.ONE_OR_MORE);
		
		backgroundNoiseRule.manikinPosition.set(ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);

		rules.add(backgroundNoiseRule);

		return rule;
	}

	// 12.1.2.5-3 Background Noise Level
	public static Rule buildRule_NUREG_0700_rev2_12_1_2_5_3() {
		// Returns a BackgroundNoiseRule directly, with no CompoundRule, no tag filters and no
		// manikin. The limit 65 is held as a double and cast to int, which gives exactly 65. The
		// name is not made read-only.
		String ruleName = NUREG_0700_rev2_12_1_2_5_3.replace("_", " ").replace("  ", " ");

		double maxNoiseLevel = 65;

		BackgroundNoiseRule backgroundNoiseRule = new BackgroundNoiseRule();
		backgroundNoiseRule.name.set(ruleName);
		
		backgroundNoiseRule.checkBackgroundNoise.set(true);
		backgroundNoiseRule.onlyCheckBackgroundNoise.set(true);
		backgroundNoiseRule.maxBackgroundNoise.set((int)maxNoiseLevel);

		return backgroundNoiseRule;
	}

	// 12.2.1.1-3 Viewing Direction
	public static Rule buildRule_NUREG_0700_rev2_12_2_1_1_3() {
		// Returns null unconditionally, so this id never yields a rule.
		return null;
	}

	// 12.2.1.1-4 Label Visibility
	public static Rule buildRule_NUREG_0700_rev2_12_2_1_1_4() {
		// Returns null unconditionally, so this id never yields a rule.
		return null;
	}

	// 12.2.1.2-3 Character Height
	public static Rule buildRule_NUREG_0700_rev2_12_2_1_2_3() {
		// Builds two TextHeightRule checks for the male manikin, normal labels first and critical
		// labels second. Their guidelineTag tells them apart: NUREG_0700_MINIMUM for the first and
		// NUREG_0700_PREFERRED for the second.
		String ruleName = NUREG_0700_rev2_12_2_1_2_3.replace("_", " ").replace("  ", " ");

		CompoundRule rule = new CompoundRule();
		rule.name.set(ruleName);
		rule.name.setReadOnly(true);
		
		CompoundRuleList rules = rule.rules.get();
		
		TextHeightRule textHeightRule = new TextHeightRule();
		textHeightRule.name.set("Character height measurements for normal labels");
		textHeightRule.manikinId.set(ManikinSystem.ManikinId.MALE);

		textHeightRule.targetTagRequired.set("label");
		textHeightRule.targetTagOptional.set(EMPTY);
		textHeightRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.ALL);
		
		textHeightRule.targetChildTagRequired.set(EMPTY);
		textHeightRule.targetChildTagOptional.set(EMPTY);
		textHeightRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ALL);
		
		textHeightRule.guidelineTag.set(TextHeightRule.Guideline.NUREG_0700_MINIMUM);
		
		TextHeightRule criticalTextHeightRule = new TextHeightRule();
		criticalTextHeightRule.name.set("Character height measurements for critical labels");
		criticalTextHeightRule.manikinId.set(ManikinSystem.ManikinId.MALE);

		// The critical rule moves "label" from the target to the child. The target has no required
		// tag and "label" as optional with count NONE. The child must carry "label", with the
		// optional "critical" tag counted as ALL.
		criticalTextHeightRule.targetTagRequired.set(EMPTY);
		criticalTextHeightRule.targetTagOptional.set("label");
		criticalTextHeightRule.numMatchingOptionalTargetTags.set(NeoTagSearchData.TagCount.NONE);
				
		criticalTextHeightRule.targetChildTagRequired.set("label");
		criticalTextHeightRule.targetChildTagOptional.set("critical");
		criticalTextHeightRule.numMatchingOptionalTargetChildTags.set(NeoTagSearchData.TagCount.ALL);
		
		criticalTextHeightRule.guidelineTag.set(TextHeightRule.Guideline.NUREG_0700_PREFERRED);

		rules.add(textHeightRule);
		rules.add(criticalTextHeightRule);

		return rule;
	}

	/**
	 * Order matters here. The platform is initialised and the RuleList and CompoundRuleList
	 * property types are registered before the rule set is built and exported. The user picks a
	 * file through a filter for the "ruleset" extension; export is tried only when the file is not
	 * null, and the outcome is shown in a dialog and also printed.
	 */
	public static void main(String[] args) {
		ApplicationUtils.initPlatform(UserPreferences.getPrefs(), false);
		// Both list classes registered here are the ones the rule set and its compound rules hold,
		// and the export happens only after these calls.
		PropertyType.register(RuleList.class, new RuleListType());
		PropertyType.register(CompoundRuleList.class, new CompoundRuleListType());

		RuleSet ruleSet = NuregRuleFactory.getRuleSet();

		String extension = "ruleset";

		CustomFilter filter = new CustomFilter(extension);
        filter.setDescription(RulesI18N.get("RuleSet_Files"));
		// A null result skips the export and leaves success false.
		File file = Exporter.selectFile(filter, extension, "default");

		boolean success = false;
		if (file != null)
			success = Exporter.export(ruleSet, file);

		// With no file chosen the message reads "Export to file  failed.", with two spaces,
		// because the name part is empty. With a file, it gives the file's name, then its absolute
		// path in parentheses, then " was successful" or " failed".
		String message = "Export to file " + ((file != null) ? file.getName() + " (" + file.getAbsolutePath() + ")" :  "")
				+ (success ? " was successful" : " failed") + ".";
		JOptionPane.showMessageDialog(null, message);
		System.out.println(message);
	}

	/**
	 * Named selections of guideline ids, each with a tag list. getRuleSet builds rules from the
	 * ids, and getTags hands the tag names to NuregTags. ALL uses every id, with tags from
	 * NuregTags.getTagsSorted. The two release profiles list the same 12 seated-console, volume
	 * and noise guidelines, and differ only in that RELEASE_4_0_4 adds "ignore-special" to its
	 * tags.
	 */
	public enum Profile {
		ALL("All (Experimental)",
			ALL_GUIDELINES,
			NuregTags.getTagsSorted()),
		/**
		 * Each of these twelve ids has a builder that returns a rule, so getRules keeps all
		 * twelve.
		 */
		RELEASE_4_0("Release 4.0",
				new String[] {NUREG_0700_rev2_11_1_2_1, 
					NUREG_0700_rev2_11_1_2_2,
					
					NUREG_0700_rev2_11_1_2_4,
					NUREG_0700_rev2_11_1_2_5, NUREG_0700_rev2_11_1_2_6,
					NUREG_0700_rev2_11_1_2_7, NUREG_0700_rev2_11_1_2_8,
					NUREG_0700_rev2_11_1_2_9,
					
					NUREG_0700_rev2_12_1_1_3_5, NUREG_0700_rev2_12_1_1_3_6,
					
					NUREG_0700_rev2_12_1_2_5_2, NUREG_0700_rev2_12_1_2_5_3},
				new String[] {"console", "workstation",
					"frequent", "infrequent", 
					"critical", "person0", "person1",
					"person2", "person3", "person4",
					"person5", "person6", "person7",
					"person8", "person9"}),
		RELEASE_4_0_4("Release 4.0.4",
				new String[] {NUREG_0700_rev2_11_1_2_1, 
					NUREG_0700_rev2_11_1_2_2,
					
					NUREG_0700_rev2_11_1_2_4,
					NUREG_0700_rev2_11_1_2_5, NUREG_0700_rev2_11_1_2_6,
					NUREG_0700_rev2_11_1_2_7, NUREG_0700_rev2_11_1_2_8,
					NUREG_0700_rev2_11_1_2_9,
					
					NUREG_0700_rev2_12_1_1_3_5, NUREG_0700_rev2_12_1_1_3_6,
					
					NUREG_0700_rev2_12_1_2_5_2, NUREG_0700_rev2_12_1_2_5_3},
				new String[] {"console", "workstation",
					"frequent", "infrequent", 
					"critical", "ignore-special",
					"person0", "person1",
					"person2", "person3", "person4",
					"person5", "person6", "person7",
					"person8", "person9"});
		
		/**
		 * Label returned by toString.
		 */
		private String name;
		private String[] guidelines;
		private String[] tags;
		
		/**
		 * Sorts the tag array in place, so the array passed in is reordered. The guideline array
		 * is stored as given; for ALL it is the ALL_GUIDELINES array itself.
		 */
		Profile(String name, String[] guidelines, String[] tags) {
			this.name = name;
			this.guidelines = guidelines;
			this.tags = tags;
			
			// After sorting, the RELEASE_4_0_4 tags begin "console", "critical", "frequent",
			// "ignore-special", "infrequent", then person0 to person9, and end with "workstation".
			Arrays.sort(this.tags);
		}
		
		@Override
		public String toString() {
			return this.name;
		}
		
		/**
		 * Returns a copy, so callers can change the returned array without changing the profile or
		 * ALL_GUIDELINES, which ALL shares.
		 */
		public String[] getGuidelines() {
			return Arrays.copyOf(guidelines, guidelines.length);
		}

		/**
		 * Delegates to NuregRuleFactory.getRuleSet, so each call builds new rules.
		 */
		public RuleSet getRuleSet() {
			return NuregRuleFactory.getRuleSet(this);
		}

		/**
		 * Passes the sorted tag names to NuregTags.getTags to obtain Tag objects.
		 */
		public List<Tag> getTags() {
			return NuregTags.getTags(tags);
		}
		
	}
	
}
