package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.PickableRuleDataVisualisations;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.RuleDataGenerator;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.DistanceRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataListGenerator;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleSelection;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinToObjectsGenerator;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.j3d.Pick;

/**
 * Compute viewing distance based on observer seeing text at visual angle.<br>
 */
public class TextHeightRule extends Rule implements PickableRuleDataVisualisations, RuleDataGenerator {
	private NeoWorld neoWorld = null;
	private final List<RuleData> ruleDatas = new ArrayList<RuleData>();
	private boolean isDirtyData = false;
	private ManikinRuleSelection manikinRuleSelection = new ManikinRuleSelection(this);

	// ===========
	/** Target tag(s) for NEO object (or object pair) for which the rule should be evaluated. <p>Default:empty */
	public final Property<String> targetTagRequired = addObjectProperty("TargetTagRequired", "");
	/** Target tag(s) for NEO object (or object pair) for which the rule should be evaluated. <p>Default:empty */
	public final Property<String> targetTagOptional = addObjectProperty("targetTagOptional", "");
	/** Number of matching optional target tags */
	public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetTags = addObjectProperty("NumberOfMatchingOptionalTargetTags",
			NeoTagSearchData.TagCount.ALL);

	/** Target tag(s) for NEO object (or object pair) for which the rule should be evaluated. <p>Default:empty */
	public final Property<String> targetChildTagRequired = addObjectProperty("TargetChildTagRequired", "");
	/** Target tag(s) for NEO object (or object pair) for which the rule should be evaluated. <p>Default:empty */
	public final Property<String> targetChildTagOptional = addObjectProperty("TargetChildTagOptional", "");
	/** Number of matching optional target tags */
	public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetChildTags = addObjectProperty("NumberOfMatchingOptionalTargetChildTags",
			NeoTagSearchData.TagCount.ALL);

	/** Visual angle mathematical model. Default {@link TextHeightRule.Guideline#NUREG_0700_PREFERRED}. */
	public final Property<Guideline> guidelineTag = addObjectProperty("Guideline", Guideline.NUREG_0700_PREFERRED);
	/** Manikin position. Default: {@link ManikinRuleDataInfo.ManikinPosition#FIXED_CENTER} */
	public final Property<ManikinRuleDataInfo.ManikinPosition> manikinPosition = addObjectProperty(
			"ManikinPosition",
			ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);
	/** Manikin Id. Default: {@link ManikinSystem.ManikinId#MALE} */
	public final Property<ManikinSystem.ManikinId> manikinId = addObjectProperty("ManikinId", ManikinSystem.ManikinId.MALE);

	// ===========

	/**
	 * Evaluate rule on Neo objects in neoWorld.<br>
	 * 
	 */
	@Override
	public Status evaluate(NeoWorld neoWorld) {
		this.neoWorld = neoWorld;
		status.forceSet(Status.UNKNOWN);
		boolean noRuleDatas =true;
		boolean allGreen = true;
		ruleResultNode = new RuleResultNode(this, neoWorld);
		if (RuleWorldUtils.canRunManikinRule(neoWorld)) {
			// Generate RuleDatas
			if (isDataDirty()) {
				getRuleData(ruleDatas);
				// The flag is cleared only after regeneration, so a property change arriving later
				// marks the data dirty again.
				isDirtyData = false;
			}
			for (RuleData ruleData : ruleDatas) {
				calculate(ruleData);
				setVisible(ruleData, visualise.get());
				boolean isReadable = evaluate(ruleData);
				ruleData.setStatus(isReadable ? Status.GREEN : Status.RED);
				allGreen &= isReadable;
				noRuleDatas = false;
				addRuleResultComponent(isReadable, ruleData, "Text height is " + (isReadable ? "" : "not ") + "readable.");
			}
		} else {
			ruleResultNode.addRuleResult(RuleWorldUtils.getNoManikinSupportError());
		}
		// Status is UNKNOWN when no RuleData was evaluated, including when the manikin is not
		// supported. Otherwise it is GREEN only if every RuleData was readable.
		status.forceSet(noRuleDatas ? Status.UNKNOWN : (allGreen ? Status.GREEN : Status.RED));
		freeResources();
		return status.get();
	}

	/**
	 * True if ruledata needs generation. 
	 */
	private boolean isDataDirty() {
		// An empty list also counts as dirty, so a search that found nothing is repeated on every
		// evaluation.
		return isDirtyData || ruleDatas.isEmpty();
	}//isDataDirty


	public void freeResources() {

	}

	// ===========

	/**
	 * 
	 * @param ruleData
	 * @return true if the watched object's text fulfills criteria for reading at the measured distance (given "Guideline" parameter)
	 */
	private boolean evaluate(RuleData ruleData) {
		Pair criteria = ruleData.getPair();
		// The pair's second object is the one watched; the first is used only when there is no
		// second. Either one must be a NeoObject for the cast to succeed.
		Object objectToWatch = criteria.getSecond() != null ? criteria.getSecond() : criteria.getFirst();	// Parent may be NullObject
		// Reads the distance that calculate stored in the DistanceRDComponent, so calculate must
		// run on the same RuleData first, as the loop in evaluate(NeoWorld) does.
		return isViewingDistanceOk(ruleData.getRDComponent(DistanceRDComponent.class).result.getDistance(),
				((NeoObject) objectToWatch).getMinTextHeight(),
				guidelineTag.get());
	}	// evaluate


	/**
	 * 
	 * @param distance Distance between observer and text.
	 * @param textHeight Height of text  the observer watch.
	 * @param guideline Visual angle guideline of minimal acceptable proportion between height and viewing distance.
	 * @return True if the distance does not exceed the maximal viewing distance for the text height.
	 */
	public static boolean isViewingDistanceOk(float distance, float textHeight, Guideline guideline) {
		// A distance exactly equal to the maximum still counts as readable.
		return distance <= getMaxViewingDistanceMeters(textHeight, guideline.getFactor());
	}


	/**
	 * @param inch Text height
	 * @param constant Formula constant
	 * @return Maximal viewing distance in metres
	 */
	public static double getMaxViewingDistanceMeters(float inch, double constant) {
		// The height is converted to inches, divided by the factor, and converted back to metres.
		// With the preferred factor 0.006, a 1 inch height gives 1 / 0.006 ≈ 166.7 inches (about
		// 4.23 m).
		return UnitConverter.toMetres(UnitConverter.inchesToFeet(getMaxViewingDistanceInches((float) UnitConverter.feetToInches(UnitConverter.toFeet(inch)), constant)));
	}

	/**
	 * @param inch Text height in inches
	 * @param constant Formula constant
	 * @return Maximal viewing distance in inches
	 */
	public static double getMaxViewingDistanceInches(float inch, double constant) {
		// The factor is the ratio of text height to viewing distance, so a larger factor gives a
		// shorter permitted distance.
		return inch / constant;
	}

	/**
	 * Fills the list with NEF tag structures combined with manikin data.
	 * @param resultList List to be cleared and filled.
	 */
	private void getRuleData(List<RuleData> resultList) {
		NeoRuleData.destroyAll(resultList);
		resultList.clear();
		// The last argument is true exactly when the optional tag count is NONE.
		NeoTagSearchData tagPair1 = new NeoTagSearchData(
				targetTagRequired.get(), targetTagOptional.get(), numMatchingOptionalTargetTags.get(), (numMatchingOptionalTargetTags.get() == NeoTagSearchData.TagCount.NONE ? true
						: false));
		NeoTagSearchData tagPair2 = new NeoTagSearchData(
				targetChildTagRequired.get(), targetChildTagOptional.get(), numMatchingOptionalTargetChildTags.get(), (numMatchingOptionalTargetChildTags.get() == NeoTagSearchData.TagCount.NONE ? true
						: false));

		List structures = new NeoTagPairSearch(tagPair1, tagPair2, neoWorld).searchForChildren();

		// Convert structures to approrpiate NeoObject pairs
		List<no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo> manikinRuleDataList = new ArrayList<no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo>();
		manikinRuleDataList.addAll(ManikinRuleDataInfo.toManikinRuleDatas(structures, manikinId.get(), this));

		// Various rules require different positions of Manikin on RuleObject. 
		ManikinRuleDataListGenerator manikinRDListGen = new ManikinToObjectsGenerator();

		for (ManikinRuleDataInfo manikinRuleData : manikinRuleDataList) {
			// Each manikin info may yield several RuleDatas, and all of them are appended.
			resultList.addAll(Arrays.asList(manikinRDListGen.generateList(manikinRuleData, manikinPosition.get())));
		}
	}

	/**
	 * Scale the result sphere to the permitted viewing distance and measure the distance to the watched object.
	 * @param data
	 *        The watched object is the pair's second object.<br>
	 *        If no second object is defined, the pair's first object is used.
	 */
	private void calculate(RuleData data) {
		Pair criteria = data.getPair();

		Object objectToWatch = criteria.getSecond() != null ? criteria.getSecond() : criteria.getFirst();	// Parent may be NullObject
		float maxViewingDistanceMeters = (float)getMaxViewingDistanceMeters(((NeoObject) objectToWatch).getMinTextHeight(),
				guidelineTag.get().getFactor());
		Vec3 size = new Vec3(maxViewingDistanceMeters, maxViewingDistanceMeters, maxViewingDistanceMeters);

		// Sphere placement and distance both use the watched object's world transform, so the
		// sphere is centred on the point the distance is measured to.
		data.getResultVisualisation().setTransform(new Mat4(((NeoObject)objectToWatch).getWorldTransform()));	// Move sphere to the object of interest
		data.getResultVisualisation().setScale(size);		// Scale sphere - same size as the permitted distance
		// Distance runs from the observer ("from") visualisation's position to the watched
		// object's position.
		data.getRDComponent(DistanceRDComponent.class).result.set(
				data.getFromVisualisation().getTransform().getTranslation(),
				((NeoObject) objectToWatch).getWorldTransform().getTranslation());
		// Status is reset here and set to GREEN or RED by the caller after evaluate(RuleData).
		data.setStatus(Status.UNKNOWN);
		setVisible(data, visualise.get());
	}	// calculate

	@Override
	public void destroy() {
		super.destroy();
		NeoRuleData.destroyAll(ruleDatas);
		ruleDatas.clear();
	}//destroy

	/**
	 * Set all RuleData Visualisations to <code>visualise.get()</code>.
	 */
	public void setAllVisible() {
		for (RuleData ruleData : ruleDatas) {
			setVisible(ruleData, visualise.get());
		}
	}//setAllVisible

	/**
	 * Set visibility of the isReadable-sphere.
	 */
	public void setVisible(RuleData ruleData, boolean visible) {
		ruleData.setVisible(visible);
	}//setVisible

	@Override
	public boolean handlePick(Pick pick, MouseEvent me, NeoWorld neoWorld) {
		// Only mouse presses are handled; returning false for other events leaves them to other
		// handlers.
		if (me.getID() != MouseEvent.MOUSE_PRESSED) {
			return false;
		}
		return manikinRuleSelection.handlePick(pick, neoWorld);
	}

	@Override
	public List<RuleData> getPickableVisualisations() {
		// Returns the internal list itself, so callers see it cleared and refilled on
		// regeneration.
		return ruleDatas;
	}

	@Override
	public RuleData createRuleData(NeoObject neoObject, NeoObject relatedNeoObject) {
		NeoRuleData ruleData = NeoRuleData.createMinimalRuleData(new Pair(neoObject, relatedNeoObject));
		ruleData.addRDComponent(DistanceRDComponent.class);
		// The sphere starts at the origin; calculate moves and scales it on every evaluation.
		ruleData.resultVisualisation = NeoRuleData.createSphereVisualisation(neoWorld, new Vec3(0f, 0, 0), 1f);
		return ruleData;
	}


	// ======================== Property changes ============================================
	protected void ownerPropertyChange(PropertyChangeEvent evt) {
		boolean dataDirty = false;
		// A visibility change only toggles visualisations and does not force regeneration.
		if (evt.getSource() == visualise) {			// Visualize or not property
			setAllVisible();
		} else if (evt.getSource() == targetTagRequired || evt.getSource() == targetTagOptional || evt.getSource() == numMatchingOptionalTargetTags || evt.getSource() == targetChildTagRequired || evt.getSource() == targetChildTagOptional
				|| evt.getSource() == numMatchingOptionalTargetChildTags) {
			dataDirty = true;
		} else if (evt.getSource() == guidelineTag) {
			// The guideline factor is read again in calculate, but the data is still marked dirty
			// so status resets to UNKNOWN.
			dataDirty = true;
		} else if (evt.getSource() == manikinId) {		// Destroy old generated Rule Datas. New ones are generated upon next evalution.
			// destroy() empties the list, so the next evaluation regenerates the RuleDatas for the
			// new manikin.
			destroy();
			dataDirty = true;
		}
		else if (evt.getSource() == manikinPosition) {	// Destroy old generated Rule Datas. New ones are generated upon next evalution.
			destroy();
			dataDirty = true;
		}
		if (dataDirty) {
			isDirtyData = true;
			status.forceSet(Status.UNKNOWN);
			// After a manikin change the list is already empty, so this affects only tag or
			// guideline changes.
			NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
		}

	}	// ownerPropertyChange

	// ===============================================================================================

	/**
	 * Visual angle model used for calculations.
	 */
	public static enum Guideline {

		/**
		 * Guideline for a minimum acceptable visual angle.
		 */
		NUREG_0700_MINIMUM,

		/**
		 * Guideline for a preferred visual angle.
		 */
		NUREG_0700_PREFERRED,
		/**
		 * Visual angle of 16 arc minutes.
		 */
		NUREG_UNKNOWN;

		/**
		 * Multiplication constant used in distance formula to get reading distance.
		 * 
		 * @return double
		 */
		public double getFactor() {
			if (this == NUREG_0700_MINIMUM) {
				// With 0.004, 1 inch of text allows 250 inches, farther than the preferred 0.006.
				return 0.004;
			} else if (this == NUREG_0700_PREFERRED)
				return 0.006;
			else if (this == NUREG_UNKNOWN) {
				// For a visual angle a, height / distance = 2·tan(a/2). Here a is 16 arc minutes,
				// giving about 0.00465, so 1 inch of text allows about 215 inches.
				return 2*Math.tan(Math.toRadians(16.0 / 60.0 / 2.0));
			} else {
				return 1;
			}
		}	// getFactor
	}	// enum Guideline


}	// TextHeightRule
