package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.rules.PickableRuleDataVisualisations;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.RuleDataGenerator;
import no.zenriro.hvrc.create.util.rules.result.RuleResultLeaf;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.DistanceRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.NoiseLevel;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataListGenerator;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleSelection;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinToManikinGenerator;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.CompoundVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.InfoTextVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.SphereVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.j3d.Pick;

/**
 * Checks the world's background noise against a dB limit. For each manikin pair found by tags, it
 * also checks that speech is audible at the eye-to-eye distance.
 */
public class BackgroundNoiseRule extends Rule implements PickableRuleDataVisualisations, RuleDataGenerator  {
	private static final Logger log = Logger.getLogger(BackgroundNoiseRule.class.getName());
	private NeoWorld neoWorld;
	
	private final List<RuleData> ruleDatas = new ArrayList<>();
	/**
	 * Set when tag, manikin id or manikin position properties change. An empty ruleDatas list also
	 * counts as dirty, so the next evaluate rebuilds it.
	 */
	private boolean isDirtyData = false;
	
	private final ManikinRuleSelection manikinRuleSelection = new ManikinRuleSelection(this);
	/**
	 * Links each rule data to its result leaf so loadRuleData can set the leaf's look-at matrix.
	 * It is refilled on every evaluate.
	 */
	private final HashMap<RuleData, RuleResultLeaf> mapping = new HashMap<>();
	
	//First tag
	public final Property<String> target1TagRequired = addObjectProperty("Target1TagRequired", "");
	public final Property<String> target1TagOptional = addObjectProperty("Target1TagOptional", "");
	public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget1Tags = addObjectProperty("NumberOfMatchingOptionalTarget1Tags", NeoTagSearchData.TagCount.ALL);

	//SecondTag
	public final Property<String> target2TagRequired = addObjectProperty("Target2TagRequired", "");
	public final Property<String> target2TagOptional = addObjectProperty("Target2TagOptional", "");
	public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget2Tags = addObjectProperty("NumberOfMatchingOptionalTarget2Tags", NeoTagSearchData.TagCount.ALL);
	
	public final Property<ManikinSystem.ManikinId> manikinId = addObjectProperty("ManikinId", ManikinSystem.ManikinId.MALE);
	public final Property<ManikinRuleDataInfo.ManikinPosition> manikinPosition = addObjectProperty("ManikinPosition", ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);
	
	//Property to only check background noise
	public final Property<Boolean> onlyCheckBackgroundNoise = addObjectProperty("OnlyCheckBackgroundNoise", false);

	//Check or not background noise
	public final Property<Boolean> checkBackgroundNoise = addObjectProperty("CheckBackgroundNoise", true);
	//Background Noise Level
	public final Property<Integer> maxBackgroundNoise = addObjectProperty("MaxBackgroundNoise", 65);

	//CommunicationNoiseLEvel
	public final Property<NoiseLevel.NoiseLevelData> maxCommunicationNoiseLevel = addObjectProperty("MaxCommunicationNoiseLevel", NoiseLevel.NoiseLevelData.NORMAL);
	
	
	@Override
	public Status evaluate(NeoWorld world) {
		// Kept in a field because evaluate(RuleData), getRuleData and loadRuleData read the world
		// of the last evaluation.
		neoWorld = world;
		//Sets the status to unkown
		status.forceSet(Status.UNKNOWN);
		//Sets the onlyBackgroundNoise boolean
		boolean onlyCheckBackgroundNoise = this.onlyCheckBackgroundNoise.get();
		//Calculates the runManikinRule boolean
		boolean runManikinRule = RuleWorldUtils.canRunManikinRule(world);
		//Sets other relevant stuff
		boolean everythingOk = true;
		boolean calculatedAny = false;
		
		//Om man har bytt ut gränserna (som träffar dataset) så ska man updatera datan i rule stakerna
		if(!onlyCheckBackgroundNoise){
		// Rule data is rebuilt only when manikins can be used. In only-background mode the
		// existing list is left untouched.
		if (isDataDirty() && runManikinRule){
			//Skapar rule data objekt
			getRuleData(ruleDatas);
			isDirtyData = false;
		}
		}
		// A new node is made on every evaluation, so results from earlier runs are not carried
		// over.
		ruleResultNode = new RuleResultNode(this, world);
		mapping.clear();
		//Group numbers are not shown for the result nodes
		ruleResultNode.setHideGroupVisibility(true);
		

		
		if (checkBackgroundNoise.get()) {
			//Sets the backgroundNoise boolean
			boolean backgroundNoise = world.getNoiseLevel().checkBackgroundNoise(maxBackgroundNoise.get());
			//A too high background noise fails the rule
			everythingOk = backgroundNoise;
			addRuleResultComponent(backgroundNoise, new NeoRuleData(),
					"Background noise level (" + world.getBackgroundNoise() + "dB) is "
							+ (backgroundNoise ? "ok"
									: "too high (maximum allowed is " + maxBackgroundNoise.get() + "dB)"));
			}
		
		if (onlyCheckBackgroundNoise) {
			// Only the background check decides here. If checkBackgroundNoise is off, everythingOk
			// stays true and the status is GREEN.
			status.forceSet(everythingOk ? Status.GREEN : Status.RED);
		} else if (!runManikinRule) {
			//If there is no manikin that can be compared we add the errorInformation
			ruleResultNode.addRuleResult(RuleWorldUtils.getNoManikinSupportError());
		} else {
			//Calculates the distance and evaluate it
			for (RuleData ruleData : ruleDatas) {
				// Must run before evaluate(ruleData), because it fills the distance that evaluate
				// reads. It also resets the status to UNKNOWN, which is overwritten just below.
				calculate(ruleData);
				setVisible(ruleData, visualise.get());
				//Evaluates the ruleData
				boolean result = evaluate(ruleData);
				ruleData.setStatus(result ? Status.GREEN : Status.RED);
				//Sets the variable's value
				everythingOk &= result;
				calculatedAny = true;
				
				//Om resultatet är för stort så anses det inte vara audibelt talat
				RuleResultLeaf ruleResultLeaf = addRuleResultComponent(result, ruleData, "Verbal communication is " + (result ? "audible" : "inaudible"));
				mapping.put(ruleData, ruleResultLeaf);
			}
			// Background and pair results are combined. With no rule data at all, for example when
			// one side has no tags, the status is UNKNOWN even if the background check failed.
			status.forceSet(calculatedAny ? (everythingOk ? Status.GREEN : Status.RED) : Status.UNKNOWN);
		}
		//Releases the resources from memory
		freeResources();
		
		return status.get();
	}
	
	/**
	 * Kollar om man behöver update datan.
	 */
	private boolean isDataDirty() {
		//Om man har bytt ut gränserna (som träffar dataset) så ska man updatera datan i rule stakerna
		//Om ruleDatas listan är tom så behöver man den betydligt mer
		return isDirtyData || ruleDatas.isEmpty();
	}
	
	/**
	 * Releases the resources from memory
	 */
	public void freeResources() {

	}
	
	/**
	 * Calculates the noiseLevel of the given ruleData
	 * @param ruleData
	 */
	private boolean evaluate(RuleData ruleData) {
		return neoWorld.getNoiseLevel().isCommunicationAudible(ruleData.getRDComponent(DistanceRDComponent.class).result, maxCommunicationNoiseLevel.get());
	}
	
	/**
	 * Gets the ruleData in World and returns a list of them
	 * @param ruleDatas
	 */
	private void getRuleData(List<RuleData> ruleDatas) {
		//Clears out the list
		NeoRuleData.destroyAll(ruleDatas);
		ruleDatas.clear();

		//Creates a searchData object for both sides
		NeoTagSearchData objectSearch1 = new NeoTagSearchData(target1TagRequired.get(), target1TagOptional.get(), numMatchingOptionalTarget1Tags.get(), numMatchingOptionalTarget1Tags.get() == NeoTagSearchData.TagCount.NONE);
		// The last argument is true only when the optional tag count is NONE.
		NeoTagSearchData objectSearch2 = new NeoTagSearchData(target2TagRequired.get(), target2TagOptional.get(), numMatchingOptionalTarget2Tags.get(), numMatchingOptionalTarget2Tags.get() == NeoTagSearchData.TagCount.NONE);
		
		//Om någon sida saknar tags finns det inget att söka efter, listan är tom, return
		if (objectSearch1.isTagsEmpty() || objectSearch2.isTagsEmpty())
			return;

		// Reached only when both sides have tags. Otherwise ruleDatas stays empty, so isDataDirty
		// stays true and the search is retried on every evaluate.
		NeoTagPairSearch neoTagPairSearch = new NeoTagPairSearch(objectSearch1, objectSearch2, neoWorld, true);
		//Makes list of pairs of NeoObjects
		List<Pair<NeoObject, NeoObject>> openedNeoObjects = neoTagPairSearch.search();

		//Skapa manikin
		List<ManikinRuleDataInfo> manikinRuleDataInfos = new ArrayList<>();
		manikinRuleDataInfos.addAll(ManikinRuleDataInfo.toManikinRuleDatas(openedNeoObjects, manikinId.get(), this));

		//Separate logic for placing out the ruleData objects for each ruleData
		ManikinRuleDataListGenerator ruleDataGenerator = new ManikinToManikinGenerator();
		// One manikin info can yield several rule data objects, depending on manikinPosition.
		for(ManikinRuleDataInfo manikinRuleDataInfo : manikinRuleDataInfos) {
			//Adds the generated list of ruleData to the ruleDatas List
			ruleDatas.addAll(Arrays.asList(ruleDataGenerator.generateList(manikinRuleDataInfo, manikinPosition.get())));
		}
	}
	
	/**
	 * Calculates the distance the given ruleData
	 * @param ruleData
	 */
	private void calculate(RuleData ruleData) {
		// The distance is measured between the eye points of the two manikins. The casts require
		// both from and to visualisations to be ManikinVisualisation.
		ruleData.getRDComponent(DistanceRDComponent.class).result.set(
				//Gets the p1 position of the manikin eye
				RuleWorldUtils.getManikinTransform(
						(ManikinVisualisation)ruleData.getFromVisualisation(), 
						((ManikinVisualisation)ruleData.getFromVisualisation()).getManikinInfo(), 
						RuleWorldUtils.ManikinPoint.EYE, 
						neoWorld).getTranslation(),
				//Gets the p2 position of the manikin eye
				RuleWorldUtils.getManikinTransform(
						(ManikinVisualisation)ruleData.getToVisualisation(), 
						((ManikinVisualisation)ruleData.getToVisualisation()).getManikinInfo(),
						RuleWorldUtils.ManikinPoint.EYE, 
						neoWorld).getTranslation()
		);
		
		ruleData.setStatus(Status.UNKNOWN);
	}
	
	/**
	 * Destroys the RuleDatas and mapping of resultLeaves
	 */
	@Override
	public void destroy() {
		super.destroy();
		mapping.clear();
		// ruleDatas is emptied after destroying, so isDataDirty returns true and the next evaluate
		// rebuilds it.
		NeoRuleData.destroyAll(ruleDatas);
		ruleDatas.clear();
	}
	
	/**
	 * Sets the visibility for all the ruleData
	 */
	public void setAllVisible() {
		for (RuleData ruleData : ruleDatas)
			setVisible(ruleData, visualise.get());
	}
	
	/**
	 * Sets the visibility for the given ruleData
	 * @param ruleData
	 * @param visible
	 */
	public void setVisible(RuleData ruleData, boolean visible) {
		ruleData.setVisible(visible);
	}
	
	/**
	 * Because of the short-circuit, the selection is tried only for MOUSE_PRESSED events.
	 */
	@Override
	public boolean handlePick(Pick pick, MouseEvent e, NeoWorld world) {
		// only react for mouse presses
		return e.getID() == MouseEvent.MOUSE_PRESSED && manikinRuleSelection.handlePick(pick, world);
	}
	
	@Override
	public List<RuleData> getPickableVisualisations() {
		return ruleDatas;
	}
	
	@Override
	public RuleData createRuleData(NeoObject fromVisualisation, NeoObject toVisualisation) {
		// Every rule data gets a DistanceRDComponent, which calculate, evaluate and loadRuleData
		// all read. This rule is set as its loader so loadRuleData builds its visualisation.
		RuleData ruleData = NeoRuleData.createMinimalRuleData(new Pair<>(fromVisualisation, toVisualisation));
		
		ruleData.addRDComponent(DistanceRDComponent.class);
		ruleData.setDataLoader(this);
		
		return ruleData;
	}

	@Override
	public void loadRuleData(RuleData infoToLoad) {
		DistanceResult res = infoToLoad.getRDComponent(DistanceRDComponent.class).result;
		
		//Sets the ResultVisualisation
		infoToLoad.setResultVisualisation(new CompoundVisualisation(neoWorld.getVisualisationBg(),
				NeoRuleData.createSphereVisualisation(neoWorld, new Vec3(0, 0, 0), 1),
				NeoRuleData.createSphereVisualisation(neoWorld, new Vec3(0, 0, -1), 1),
				new DistanceVisualisation(res, neoWorld.getVisualisationBg()),
				new InfoTextVisualisation(neoWorld.getVisualisationBg()),
				new InfoTextVisualisation(neoWorld.getVisualisationBg())));

		//Set the scale of the spheres to the max distance where voice communication is audible
		float distance = (maxCommunicationNoiseLevel.get().getDistance(neoWorld.getBackgroundNoise()));
		// The scale is uniform. The radius is the audible distance for the chosen communication
		// level at the world's current background noise.
		Vec3 scale = new Vec3(distance, distance, distance);
		// Indexes follow the constructor argument order above: 0 and 1 are spheres, 2 is the
		// distance line, 3 and 4 are info texts. Reordering those arguments breaks these casts.
		SphereVisualisation sphere1 = ((SphereVisualisation) ((CompoundVisualisation) infoToLoad.getResultVisualisation()).visualisations.get(0));
		SphereVisualisation sphere2 = ((SphereVisualisation) ((CompoundVisualisation) infoToLoad.getResultVisualisation()).visualisations.get(1));
		DistanceVisualisation distanceVis = (DistanceVisualisation) ((CompoundVisualisation) infoToLoad.getResultVisualisation()).visualisations.get(2);
		//Sets the stuff
		sphere1.setLocation(res.getP1());
		sphere1.setScale(scale);
		sphere2.setLocation(res.getP2());
		sphere2.setScale(scale);
		distanceVis.setLocation(new Vec3[] { res.getP1(), res.getP2() });
		((InfoTextVisualisation) ((CompoundVisualisation) infoToLoad.getResultVisualisation()).visualisations.get(3)).addTo(((CompoundVisualisation) infoToLoad.getResultVisualisation()).visualisations.get(0),"Communication audible within this sphere");
		((InfoTextVisualisation) ((CompoundVisualisation) infoToLoad.getResultVisualisation()).visualisations.get(4)).addTo(((CompoundVisualisation) infoToLoad.getResultVisualisation()).visualisations.get(1),"Communication audible within this sphere");

	    // A leaf exists only after an evaluate that included this rule data.
	    if (mapping.containsKey(infoToLoad)) {
	    	RuleResultLeaf leaf = mapping.get(infoToLoad);
	    	leaf.setLookAtMat(RuleWorldUtils.getOverviewLookAtMat(leaf));
	    }
	}
	
	protected void ownerPropertyChange(PropertyChangeEvent evt) {
		boolean destroyRuleData = false;

		if (evt.getSource() == visualise) {
			//Set all the ruleDatas visible
			setAllVisible();
		} else if (evt.getSource() == target1TagRequired || evt.getSource() == target1TagOptional || evt.getSource() == numMatchingOptionalTarget1Tags ||
				evt.getSource() == target2TagRequired || evt.getSource() == target2TagOptional || evt.getSource() == numMatchingOptionalTarget2Tags) {
			//Om man ändrat i tagsen (som avgör vilka rule datas som finns) så ska de skapas om
			isDirtyData = true;
		} else if (evt.getSource() == manikinId) {
			//Tar bort manikinerna
			destroy();
			// A new manikin id or position invalidates the placed manikins, so the old rule data
			// is destroyed and rebuilt later.
			destroyRuleData = true;
			isDirtyData = true;
		} else if (evt.getSource() == manikinPosition) {
			destroy();
			destroyRuleData = true;
			isDirtyData = true;
		} else if (evt.getSource() == onlyCheckBackgroundNoise){
			//When onlyCheckBackgroundNoise is turned on,
			//sets the checkBackgroundNoise to be sure that background noise rule is being checked
			if(onlyCheckBackgroundNoise.get()) checkBackgroundNoise.set(true);
		}
		
		// The status stays UNKNOWN until the next evaluate recreates and checks the rule data.
		if (destroyRuleData) {
			status.forceSet(Status.UNKNOWN);
			NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
		}
	}
}
