/*
 * Checks that tagged target objects sit at a height between minHeight and maxHeight above a
 * surface or floor. evaluate rebuilds the target/surface pairs from tag searches when property
 * changes have marked the data dirty, measures each pair into its DistanceRDComponent, shows or
 * hides it, and grades it GREEN or RED; the rule is GREEN only if every pair passes. Each pair's
 * NeoRuleData uses this rule as its data loader, so loadRuleData builds the DistanceVisualisation
 * from the stored measurement only when the pair is shown. Property changes reset statuses to
 * UNKNOWN but do not re-evaluate.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.DistanceRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.FloorHeight;
import no.zenriro.hvrc.create.util.viewer.calc.ModelPoint;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/**
 * A rule that checks that the height of an object above a surface or floor
 * lies within a given range
 * 
 */
public class ObjectHeightRule extends Rule {
	
	/**
	 * Set on each evaluate and used afterwards by the tag searches and loadRuleData, so evaluate
	 * must run before either.
	 */
	private NeoWorld neoWorld;
	private final List<RuleData> ruleDatas = new ArrayList<>();
	/**
	 * Set by property changes that alter which pairs match or how they are measured; evaluate
	 * clears it after rebuilding.
	 */
	private boolean isDirtyData = false;
	
	public final Property<String> targetTagRequired = addObjectProperty("TargetTagRequired", "");
	public final Property<String> targetTagOptional = addObjectProperty("targetTagOptional", "");
	public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetTags = addObjectProperty("NumberOfMatchingOptionalTargetTags", NeoTagSearchData.TagCount.ALL);
	
	public final Property<String> targetChildTagRequired = addObjectProperty("TargetChildTagRequired", "");
	public final Property<String> targetChildTagOptional = addObjectProperty("TargetChildTagOptional", "");
	public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetChildTags = addObjectProperty("NumberOfMatchingOptionalTargetChildTags", NeoTagSearchData.TagCount.ALL);
	
	public final Property<Float> maxHeight = addObjectProperty("maxHeight", 3f);
	public final Property<Float> minHeight = addObjectProperty("minHeight", 1f);
	public final Property<FloorHeight.CardinalityType> cardinalityType = addObjectProperty("CardinalityType", FloorHeight.CardinalityType.CENTER);
	public final Property<Boolean> checkHeightToSurfaceInFront = addObjectProperty("CheckHeightToSurfaceInFront", true);
	public final Property<Boolean> includeChildObjects = addObjectProperty("IncludeChildObjectsInCalculation", true);
	public final Property<Boolean> ignoreDefinedManikinPoints = addObjectProperty("IgnoreDefinedManikinPoints", true);
	/**
	 * Space-separated tags; children of the target carrying any of them are left out when finding
	 * its top point.
	 */
	public final Property<String> childTagsToIgnore = addObjectProperty("ChildTagsToIgnore", "");
	
	
	@Override
	public Status evaluate(NeoWorld neoWorld) {
		this.neoWorld = neoWorld;
		// Status stays UNKNOWN while evaluating, and also afterwards if there are no pairs.
		status.forceSet(Status.UNKNOWN);
		
		boolean isEvaluated = false;
		boolean result = true;
		
		// update pairs
		if(isDataDirty())
			getRuleData(ruleDatas);
		// An empty list also counts as dirty, so a search that found nothing is repeated on every
		// evaluate.
		isDirtyData = false;
		
		// Create RR Node 
		ruleResultNode = new RuleResultNode(this, neoWorld);
		// Get ignore list
		List<SimulationObject> ignoreSimObjs = getObjectIgnoreList(ruleDatas);
		
		// Measuring comes before setVisible because showing may call loadRuleData, which reads the
		// DistanceRDComponent result just written.
		for(RuleData ruleData : ruleDatas) {
			calculate(ruleData, ignoreSimObjs);
			
			// Visualise RuleData
			setVisible(ruleData, (boolean) visualise.get());
			
			// Evaluate data, and set status
			boolean res = evaluate(ruleData);
			ruleData.setStatus(res ? Status.GREEN : Status.RED);
			
			// Extend evaluate boolean
			result = result & res;
			
			isEvaluated = true;
		}
		
		freeResources();
		// With no pairs the rule is UNKNOWN; otherwise GREEN only if every pair passed, e.g. pair
		// results true, false, true give RED, and the non-short-circuit & still grades each pair
		// after a failure.
		status.forceSet(isEvaluated ? (result ? Status.GREEN : Status.RED) : Status.UNKNOWN);
		return status.get();
	}
	
	/**
	 * Collects each pair's surface object (the first, or the second if the first is missing);
	 * calculate passes these as objects to ignore when finding a target's top point.
	 */
	private static List<SimulationObject> getObjectIgnoreList(List<RuleData> ruleDatas) {
		List<SimulationObject> list = new ArrayList<>();
		for(RuleData rd : ruleDatas) {
			NeoObject obj = rd.getPair().getFirst() != null ? rd.getPair().getFirst() : rd.getPair().getSecond();
			if(obj != null)
				list.add(obj.getSimulationObject());
		}
		return list;
	}
	
	private boolean isDataDirty() {
		return isDirtyData || ruleDatas.isEmpty();
	}
	
	private void freeResources() {}
	
	private boolean evaluate(RuleData data) {
		boolean res1 = false;
		boolean res2 = false;
		boolean result = false;
		
		// Both bounds go through UnitConverter.convertToMetric before being compared with the
		// measured distance.
		float maxh = (float) UnitConverter.convertToMetric(maxHeight.get());
		float minh = (float) UnitConverter.convertToMetric(minHeight.get());
		float dist = data.getRDComponent(DistanceRDComponent.class).result.getDistance();
		
		// Bounds are inclusive: with minHeight 1 and maxHeight 3, a distance of exactly 3 passes,
		// 3.2 fails as above max, and 0.8 fails as below min, which gives the "greater than"
		// message.
		res1 = dist > maxh;		// Check if above max height
		res2 = dist < minh;		// Check if below min height
		result = !res1 && !res2;
		
		String str = "The height of " + RuleWorldUtils.convertDistanceToUnitSize(dist);
		if(result) {
			str += " is between the given height range.";
		} else {
			str += " must be ";
			if(res2)
				str += "greater than " + RuleWorldUtils.convertDistanceToUnitSize(minh);
			else
				str += "less than " + RuleWorldUtils.convertDistanceToUnitSize(maxh);
		}
		addRuleResultComponent(result, data, str);
		
		return result;
	}
	
	private void getRuleData(List<RuleData> list) {
		// Old rule data is destroyed before rebuilding so their visualisations are released.
		NeoRuleData.destroyAll(list);
		list.clear();
		
		// The last argument is true when the optional-tag count is NONE.
		NeoTagSearchData targetData = new NeoTagSearchData(targetTagRequired.get(), targetTagOptional.get(), 
				numMatchingOptionalTargetTags.get(), numMatchingOptionalTargetTags.get() == NeoTagSearchData.TagCount.NONE);
		NeoTagSearchData childData = new NeoTagSearchData(targetChildTagRequired.get(), targetChildTagOptional.get(), 
				numMatchingOptionalTargetChildTags.get(), numMatchingOptionalTargetChildTags.get() == NeoTagSearchData.TagCount.NONE);
		List<Pair<NeoObject, NeoObject>> pairs = new ArrayList<>();
		
		// With both target and child tags set, pairs come from searchForChildren; otherwise
		// searchIgnoreEmpty is used.
		if(!targetData.isTagsEmpty() && !childData.isTagsEmpty()) {
			NeoTagPairSearch search = new NeoTagPairSearch(targetData, childData, neoWorld);
			pairs = search.searchForChildren();
		} else {
			NeoTagPairSearch search = new NeoTagPairSearch(targetData, childData, neoWorld);
			pairs = search.searchIgnoreEmpty();
		}
		
		list.addAll(pairs.stream().map(p -> createRuleData(p)).collect(Collectors.toList()));
	}
	
	private RuleData createRuleData(Pair<NeoObject, NeoObject> pair) {
		RuleData data = NeoRuleData.createMinimalRuleData(pair);
		// Registering this rule as loader makes showing the data call loadRuleData.
		data.setDataLoader(this);
		
		// Add and get RDComps
		data.addRDComponent(DistanceRDComponent.class);
		
		return data;
	}
	
	private void calculate(RuleData data, List<SimulationObject> ignoreSimObjs) {
		Pair<NeoObject, NeoObject> pair = data.getPair();
		
		// Gets the Target
		NeoObject target = pair.getSecond() != null ? pair.getSecond() : pair.getFirst();
		NeoObject surfaceObj = pair.getFirst() != null ? pair.getFirst() : pair.getSecond();
		
		DistanceResult result = null;
		if(target != null) {
			if((boolean)checkHeightToSurfaceInFront.get()) {
				List<SimulationObject> ignore = new ArrayList<>();
				// The ignore list gathers the target's manikin points when enabled, every pair's
				// surface object, and target children with an ignored tag, skipping duplicates.
				if(ignoreDefinedManikinPoints.get())
					ignore.addAll(Arrays.asList(target.getManikinPoints()).stream().map(p -> p.getSimulationObject()).collect(Collectors.toList()));
				ignore.addAll(ignoreSimObjs);
				if(childTagsToIgnore.get() != null && !childTagsToIgnore.get().isEmpty()) {
					String[] tags = childTagsToIgnore.get().trim().split(" ");
					if(tags.length > 0) {
						for(String tag : tags) {
							target.getChildrenByTag(tag).stream().filter(c -> !ignore.contains(c.getSimulationObject())).forEach(c -> {ignore.add(c.getSimulationObject());});
						}
					}
				}
					
				// This pair's own surface object came in through ignoreSimObjs and is taken back
				// out of the list.
				ignore.remove(surfaceObj.getSimulationObject());
				
				// Include child objects in calculation?
				Vec3 targetPoint;
				if(includeChildObjects.get()) 
					targetPoint = target.getPointWorldIncludeChildren(ModelPoint.Point.TOP_CENTER, ignore);
				else 
					targetPoint = target.getPointWorld(ModelPoint.Point.TOP_CENTER);
				Mat4 surfacePoint = surfaceObj.getGroundPointInWorld(ModelPoint.Point.TOP_CENTER);
				// The surface point keeps the target point's x and z and takes only the surface's
				// y, so the distance is purely vertical; e.g. a target top at y 2.5 over a surface
				// top at y 0.8 gives 1.7.
				Vec3 surfacePointVec3 = new Vec3(targetPoint);
				surfacePointVec3.y = surfacePoint.getTranslation().y;
				result = new DistanceResult();
				result.set(targetPoint, surfacePointVec3);
			} else {
				// Without the in-front check, height comes from getFloorHeight relative to the
				// target's topmost parent, using the chosen cardinality point.
				result = target.getFloorHeight(target.getTopmostParent().getSimulationObject(), cardinalityType.get(), includeChildObjects.get());
			}
		}
		
		// A pair with no target still gets an empty result so evaluate always finds one.
		if(result == null)
			result = new DistanceResult();
		
		// Add result to RuleData
		data.getRDComponent(DistanceRDComponent.class).result = result;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		NeoRuleData.destroyAll(ruleDatas);
		ruleDatas.clear();
	}
	
	public void setAllVisible() {
		for(RuleData rd : ruleDatas)
			setVisible(rd, (boolean) visualise.get());
	}
	
	public void setVisible(RuleData data, boolean visible) {
		data.setVisible(visible);
	}
	
	@Override
	public void loadRuleData(RuleData data) {
		// Called from NeoRuleData when a pair is shown; relies on calculate having stored the
		// result and on neoWorld from the last evaluate.
		data.setResultVisualisation(new DistanceVisualisation(
				data.getRDComponent(DistanceRDComponent.class).result, neoWorld.getVisualisationBg(), true));
	}
	
	protected void ownerPropertyChange(PropertyChangeEvent event) {
		boolean eval = false;
		// Changing visualise only shows or hides existing data.
		if (event.getSource() == visualise) {
			setAllVisible();
		} else if(event.getSource() == checkHeightToSurfaceInFront) {
			eval = true;
		} else if (event.getSource() == minHeight || 
				event.getSource() == maxHeight ||
				event.getSource() == cardinalityType ||
				event.getSource() == includeChildObjects ||
				event.getSource() == targetTagRequired ||
				event.getSource() == targetTagOptional ||
				event.getSource() == numMatchingOptionalTargetTags ||
				event.getSource() == targetChildTagRequired ||
				event.getSource() == targetChildTagOptional ||
				event.getSource() == numMatchingOptionalTargetChildTags ||
				event.getSource() == childTagsToIgnore ||
				event.getSource() == ignoreDefinedManikinPoints) {
			eval = true;
			isDirtyData = true;
		}
		
		// Statuses are only reset to UNKNOWN here; new results appear at the next evaluate.
		if(eval) {
			status.forceSet(Rule.Status.UNKNOWN);
			NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
		}
	}
	
}
