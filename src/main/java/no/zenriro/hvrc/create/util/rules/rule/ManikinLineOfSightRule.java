/*
 * Checks whether a manikin's eye can see tagged target objects, and whether each target lies
 * inside a view cone set by the angle properties. evaluate(NeoWorld) rebuilds the cached RuleData
 * list when it is empty or marked dirty. For each RuleData it then casts rays from the eye
 * transform to sample points on the target's front face, positions the view cone at the eye, and
 * combines the ray and cone results according to the Visibility setting. loadRuleData builds line
 * and cone visualisations for each RuleData. ownerPropertyChange marks data dirty, refreshes cone
 * angles or tears the data down.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.rules.PickableRuleDataVisualisations;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.RuleDataGenerator;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.LineOfSightRDComponent;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.ViewRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.rules.tags.search.SearchUtils;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.LineOfSight;
import no.zenriro.hvrc.create.util.viewer.calc.ModelPoint;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataListGenerator;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleSelection;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinToObjectsGenerator;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisShare;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.CompoundVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ViewConeVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.j3d.Pick;

/**
 * A rule that checks that the user has line of sight to NeoObject's by casting rays from the eye
 * of the manikin to points on the NeoObject.
 */
public class ManikinLineOfSightRule extends Rule implements PickableRuleDataVisualisations, RuleDataGenerator {

    private final Logger log = Logger.getLogger(ManikinLineOfSightRule.class.getName());

    /**
     * Stored by each evaluate(NeoWorld) call; getRuleData, calculate, createRuleData and
     * loadRuleData use the world from the most recent evaluate.
     */
    private NeoWorld neoWorld;

    /**
     * Cached rule data, one entry per manikin/target combination the generator produces; rebuilt
     * by getRuleData and also handed out directly by getPickableVisualisations.
     */
    private final List<RuleData> ruleDatas = new ArrayList<>();
    /**
     * Set by ownerPropertyChange when a property affecting the data changes; cleared in evaluate
     * right after the rebuild.
     */
    private boolean isDirtyData = false;
    private final ManikinRuleSelection manikinRuleSelection = new ManikinRuleSelection(this);
    /**
     * Supplies the view cone visualisation looked up by manikin object in loadRuleData; released
     * in destroy.
     */
    private final NeoVisShare neoVisShare = new NeoVisShare();


    //RULE
    public final Property<String> targetTagRequired = addObjectProperty("TargetTagRequired", "");
    /**
     * When this or any other tag count is NONE, getRuleData also passes true as the matching flag
     * of the NeoTagSearchData.
     */
    public final Property<NeoTagSearchData.TagCount> numMatchingRequiredTargetTags = addObjectProperty(
            "NumberOfMatchingRequiredTargetTags", NeoTagSearchData.TagCount.ALL);
    public final Property<String> targetTagOptional = addObjectProperty("targetTagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetTags = addObjectProperty(
            "NumberOfMatchingOptionalTargetTags", NeoTagSearchData.TagCount.ALL);
    public final Property<String> targetChildTagRequired = addObjectProperty("TargetChildTagRequired", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingRequiredTargetChildTags =
            addObjectProperty("NumberOfMatchingRequiredTargetChildTags", NeoTagSearchData.TagCount.ALL);
    public final Property<String> targetChildTagOptional = addObjectProperty("TargetChildTagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetChildTags =
            addObjectProperty("NumberOfMatchingOptionalTargetChildTags", NeoTagSearchData.TagCount.ALL);
    public final Property<ManikinSystem.ManikinId> manikinId =
            addObjectProperty("ManikinId", ManikinSystem.ManikinId.MALE);

    // data generating properties
    public final Property<ManikinRuleDataInfo.ManikinPosition> manikinPosition =
            addObjectProperty("ManikinPosition", ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);

    // view cone properties
    public final Property<Integer> horizontalFieldOfView = addObjectProperty("HorizontalFieldOfView", 175);
    /**
     * Upper and lower angles, together with the horizontal field of view, go to ViewCone.setAngles
     * in calculate, loadRuleData and updateVolumes.
     */
    public final Property<Integer> upperAngle = addObjectProperty("UpperAngle", 45);
    public final Property<Integer> lowerAngle = addObjectProperty("LowerAngle", 45);

    // view properties
    public final Property<VisibleSides> visibleSides = addObjectProperty("VisibleSides", VisibleSides.FRONT);
    /**
     * FULL needs every ray clear and the object fully in the cone; PARTLY accepts one clear ray
     * and an object at least partly in the cone.
     */
    public final Property<Visibility> visibility = addObjectProperty("Visibility", Visibility.FULL);

    /**
     * numLos is how many LineOfSightRDComponents createRuleData adds, and it must equal the number
     * of points getPoints returns for the same side, or updateResult logs an error and leaves the
     * rays unchanged.
     */
    public enum VisibleSides {
        FRONT(9);
        /** Number of lines-of-sight */
        public final int numLos;
        VisibleSides(int numLos) {
            this.numLos = numLos;
        }
    }

    public enum Visibility {
        FULL,
        PARTLY
    }

    /**
     * Recomputes every RuleData and returns the combined status; the result node is replaced on
     * each call, so messages from earlier runs are dropped.
     */
    @Override
    public Status evaluate(NeoWorld neoWorld) {
        this.neoWorld = neoWorld;

        status.forceSet(Status.UNKNOWN);
        boolean resultFound = false;
        boolean result = true;
        this.ruleResultNode = new RuleResultNode(this, neoWorld);

        // Without manikin support only an error is recorded, resultFound stays false and the
        // status ends as UNKNOWN.
        if (RuleWorldUtils.canRunManikinRule(neoWorld)) {
            if (isDataDirty()) {
                getRuleData(this.ruleDatas);
                isDirtyData = false;
            }

            for (RuleData ruleData : ruleDatas) {
                calculate(ruleData);
                setVisible(ruleData, visualise.get());

                boolean resultFromLos = evaluate(ruleData);

                ruleData.setStatus(resultFromLos ? Status.GREEN : Status.RED);
                // A single failing RuleData makes the whole rule RED.
                result &= resultFromLos;
                resultFound = true;
            }
        } else {
            this.ruleResultNode.addRuleResult(RuleWorldUtils.getNoManikinSupportError());
        }

        // Example: two RuleData, one GREEN and one RED, give RED; an empty list gives UNKNOWN.
        status.forceSet(resultFound ? (result ? Status.GREEN : Status.RED) : Status.UNKNOWN);
        return status.get();
    }

    /**
     * An empty list counts as dirty, so if the tag search finds nothing, the search is repeated on
     * every evaluate.
     */
    private boolean isDataDirty() {
        return isDirtyData || ruleDatas.isEmpty();
    }

    public void freeResources() {

    }

    /**
     * Judges one RuleData: rays first, then the view cone, then both combined under the Visibility
     * setting; it also sets the status of each component and adds the result text.
     */
    private boolean evaluate(RuleData ruleData) {
        boolean result = true;
        boolean atLeastOneIsClear = false;
        List<LineOfSightRDComponent> losComponents = ruleData.getRDComponents(LineOfSightRDComponent.class);
        for (LineOfSightRDComponent losComp : losComponents) {
            // A missing LineOfSight counts as blocked.
            final boolean isClear = losComp.lineOfSight != null && isClearLineOfSight(losComp.lineOfSight);
            losComp.status = isClear ? Status.GREEN : Status.RED;
            result &= isClear;
            // Latches to true at the first clear ray and never goes back to false.
            if(!atLeastOneIsClear) {
                atLeastOneIsClear = isClear;
            }
        }
        // is neo object inside viewcone
        final IntersectionType intersectionType = ManikinViewConeRule.intersectsViewCone(
                ruleData.getNeoObjectByIndex(1),
                ruleData.getRDComponent(ViewRDComponent.class).viewCone
        );
        // isPartly is also true when the object is fully inside, so PARTLY visibility accepts both
        // cases.
        final boolean isFull = intersectionType == IntersectionType.FULL;
        final boolean isPartly = isFull || intersectionType == IntersectionType.PARTLY;

        ruleData.getRDComponent(ViewRDComponent.class).status =
                (isFull || (visibility.get() == Visibility.PARTLY && isPartly)) ? Status.GREEN : Status.RED;

        String visibleText;
        String prefix = "";
        if (isFull) {
            visibleText = prefix + "Object is inside the visual field of the user.";
        } else if (isPartly) {
            visibleText = prefix + "Object is partly inside the visual field of the user.";
        } else {
            visibleText = prefix + "Object is not inside the visual field of the user.";
        }

        // Example text: "Object is partly inside the visual field of the user. There is partly a
        // clear line of sight to the object."
        String losText = visibleText + " There is";
        if (!result) {
            if (visibility.get() == Visibility.PARTLY && atLeastOneIsClear) {
                losText += " partly";
            } else {
                losText += " not";
            }
        }
        losText += " a clear line of sight to the object.";
        // Under PARTLY a single clear ray is enough; under FULL every ray must be clear.
        result =  result || (visibility.get() == Visibility.PARTLY&& atLeastOneIsClear);

        // Example: PARTLY, 3 of 9 rays clear, cone intersection PARTLY gives true; the same case
        // under FULL gives false. With no ray components, result stays true and only the cone
        // decides.
        boolean totalResult = result && ((visibility.get() == Visibility.PARTLY && isPartly) || isFull);

        addRuleResultComponent(totalResult, ruleData, losText);
        return totalResult;
    }

    /**
     * A ray is clear when LineOfSight reports no intersection; the target itself is already
     * excluded through the ignore node added in updateResult.
     */
    private boolean isClearLineOfSight(LineOfSight los) {
        if (los.intersects()) {
            return false;
        }
        return true;
    }

    /**
     * Destroys and clears the old data first, then finds parent/child object pairs by tags, turns
     * them into ManikinRuleDataInfo for the chosen manikin, and lets the generator create RuleData
     * for the chosen manikin position.
     */
    private void getRuleData(List<RuleData> ruleDatas) {
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
        final NeoTagSearchData objectSearchData = new NeoTagSearchData(
                targetTagRequired.get(),
                numMatchingRequiredTargetTags.get(),
                numMatchingRequiredTargetTags.get() == NeoTagSearchData.TagCount.NONE,
                targetTagOptional.get(),
                numMatchingOptionalTargetTags.get(),
                numMatchingOptionalTargetTags.get() == NeoTagSearchData.TagCount.NONE);

        final NeoTagSearchData objectChildSearchData = new NeoTagSearchData(
                targetChildTagRequired.get(),
                numMatchingRequiredTargetChildTags.get(),
                numMatchingRequiredTargetChildTags.get() == NeoTagSearchData.TagCount.NONE,
                targetChildTagOptional.get(),
                numMatchingOptionalTargetChildTags.get(),
                numMatchingOptionalTargetChildTags.get() == NeoTagSearchData.TagCount.NONE);

        // The first search selects target objects and the second selects their children;
        // searchForChildren returns the matching pairs.
        final NeoTagPairSearch pairSearch = new NeoTagPairSearch(objectSearchData, objectChildSearchData, neoWorld);
        final List<Pair<NeoObject, NeoObject>> pairs = pairSearch.searchForChildren();

        final List<ManikinRuleDataInfo> manikinRuleDataInfos = new ArrayList<>();
        manikinRuleDataInfos.addAll(ManikinRuleDataInfo.toManikinRuleDatas(pairs, manikinId.get(), this));

        final ManikinRuleDataListGenerator ruleDataListGenerator = new ManikinToObjectsGenerator();

        // generate rule datas for each manikin
        for (ManikinRuleDataInfo info : manikinRuleDataInfos) {
            // The lambda captures this info, so each manikin's candidate objects are limited to
            // those SearchUtils.isSameScope accepts for info.from under the target search.
            info.manikinPointEvaluator = neoObject -> SearchUtils.isSameScope(neoObject, info.from, objectSearchData);
            ruleDatas.addAll(Arrays.asList(ruleDataListGenerator.generateList(info, manikinPosition.get())));
        }
    }

    /**
     * Refreshes the geometry of one RuleData: the rays from the manikin eye to the target (second
     * of the pair) and the view cone. The from-visualisation must be a ManikinVisualisation, or
     * the cast throws ClassCastException.
     */
    private void calculate(RuleData ruleData) {
        final Mat4 manikinTransform = RuleWorldUtils.getManikinTransform(
                (ManikinVisualisation) ruleData.getFromVisualisation(),
                ((ManikinVisualisation) ruleData.getFromVisualisation()).getManikinInfo(),
                RuleWorldUtils.ManikinPoint.EYE,
                neoWorld
        );

        // Only the eye position is used as the ray origin; the full transform orients the view
        // cone below.
        final Vec3 fromPos = manikinTransform.getTranslation();

        updateResult(
                ruleData.getRDComponents(LineOfSightRDComponent.class),
                ruleData.getPair().getSecond(),
                fromPos
        );

        ruleData.getRDComponent(ViewRDComponent.class).viewCone.setAngles(
                horizontalFieldOfView.get(),
                upperAngle.get(),
                lowerAngle.get()
        );
        // Clamping runs after setAngles so it acts on the values just set from the properties,
        // before the cone is placed at the eye.
        ViewConeVisualisation.clampViewConeAngles(ruleData.getRDComponent(ViewRDComponent.class).viewCone);
        ruleData.getRDComponent(ViewRDComponent.class).viewCone.setWorldTransform(manikinTransform.getMatrix4f());

        // Reset here; evaluate(NeoWorld) sets GREEN or RED once the data has been judged.
        ruleData.setStatus(Status.UNKNOWN);

        setVisible(ruleData, visualise.get());
    }

    /**
     * Replaces each component's LineOfSight with a new ray to the matching sample point, pairing
     * them by index.
     */
    private void updateResult(List<LineOfSightRDComponent> losComponents, NeoObject neoObject, Vec3 fromPos) {

        final Vec3[] points = getPoints(neoObject);

        // On a mismatch the components keep their previous rays, so evaluate judges the old
        // geometry.
        if (losComponents.size() != points.length) {
            log.log(Level.SEVERE, "Could not update result, the number of LineOfSightRDComponents {0},"
                    + "and the number of points on the object {1} does not match.",
                    new Object[] { losComponents.size(), points.length }
            );
            return;
        }

        for (int i = 0; i < points.length; i++) {
            losComponents.get(i).lineOfSight = new LineOfSight(neoWorld, fromPos, points[i]);
            // The target's own simulation object is ignored, so hitting its own surface does not
            // count as blocking.
            losComponents.get(i).lineOfSight.addIgnoreNode(neoObject.getSimulationObject());
        }
    }

    /**
     * Index 4 is FRONT_CENTER, because the points run top to bottom and left to right; the pull-in
     * below depends on this order.
     */
    private Vec3[] getPoints(NeoObject neoObject) {
        Vec3[] points;
        switch (visibleSides.get()) {
            case FRONT:
                points = new Vec3[] {
                        // Front Top
                        neoObject.getPointWorld(ModelPoint.Point.FRONT_TOP_LEFT),
                        neoObject.getPointWorld(ModelPoint.Point.FRONT_TOP_CENTER),
                        neoObject.getPointWorld(ModelPoint.Point.FRONT_TOP_RIGHT),
                        // Front Middle
                        neoObject.getPointWorld(ModelPoint.Point.FRONT_LEFT),
                        neoObject.getPointWorld(ModelPoint.Point.FRONT_CENTER),
                        neoObject.getPointWorld(ModelPoint.Point.FRONT_RIGHT),
                        // Front Bottom
                        neoObject.getPointWorld(ModelPoint.Point.FRONT_BOTTOM_LEFT),
                        neoObject.getPointWorld(ModelPoint.Point.FRONT_BOTTOM_CENTER),
                        neoObject.getPointWorld(ModelPoint.Point.FRONT_BOTTOM_RIGHT)
                };

                // Only the eight outer points move; the centre point is skipped by index.
                if (!neoObject.isFixUpAxis()) {
                    // Pull the outer points 30% towards the front center point
                    // when the object does not have a fixed up axis.
                    final Vec3 centerPos = points[4];
                    for (int i = 0; i < points.length; i++) {
                        if (i != 4) {
                            points[i] = points[i].interpolate_(centerPos, 0.3f);
                        }
                    }
                }
                return points;
            default:
                // An empty array meets a non-empty component list, so updateResult logs a
                // mismatch.
                return new Vec3[0];
        }
    }

    /**
     * Applies the current visualise flag to every cached RuleData.
     */
    public void setAllVisible() {
        for (RuleData ruleData : ruleDatas) {
            setVisible(ruleData, visualise.get());
        }
    }

    public void setVisible(RuleData ruleData, boolean visible) {
        ruleData.setVisible(visible);
    }

    /**
     * Also called by ownerPropertyChange on manikin changes; the now-empty list then forces a
     * rebuild on the next evaluate.
     */
    @Override
    public void destroy() {
        super.destroy();
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
        neoVisShare.destroy();
    }

    @Override
    public boolean handlePick(Pick pick, MouseEvent mouseEvent, NeoWorld neoWorld) {
        // Only mouse presses reach the selection handler; every other event returns false without
        // touching it.
        return mouseEvent.getID() == MouseEvent.MOUSE_PRESSED &&
                manikinRuleSelection.handlePick(pick, neoWorld);
    }

    @Override
    public List<RuleData> getPickableVisualisations() {
        // Returns the live list, so callers see later rebuilds and clears.
        return ruleDatas;
    }

    /**
     * Builds RuleData with numLos placeholder rays, whose start and end are zero vectors, plus one
     * view component. This instance is registered as loader, so loadRuleData builds the
     * visualisations later.
     */
    @Override
    public RuleData createRuleData(NeoObject neoObject, NeoObject neoObject2) {
        NeoRuleData minimal = NeoRuleData.createMinimalRuleData(new Pair<>(neoObject, neoObject2));
        final int numLos = visibleSides.get().numLos;
        for (int i = 0; i < numLos; i++) {
            LineOfSightRDComponent comp = minimal.addRDComponent(LineOfSightRDComponent.class);
            comp.lineOfSight = new LineOfSight(neoWorld, new Vec3(), new Vec3());
        }
        minimal.addRDComponent(ViewRDComponent.class);
        minimal.setDataLoader(this);
        return minimal;
    }

    /**
     * Draws each ray as a thin line coloured by its component status, adds the manikin's view
     * cone, and groups them all into one compound visualisation set on the RuleData.
     */
    @Override
    public void loadRuleData(RuleData ruleData) {
        List<LineOfSightRDComponent> losComponents = ruleData.getRDComponents(LineOfSightRDComponent.class);
        List<NeoVisualisation> distanceVisualisations = new ArrayList<>();

        // Components with no LineOfSight get no line.
        losComponents.stream().filter(losComp -> losComp.lineOfSight != null).forEach(losComp -> {
            DistanceVisualisation distanceVisualisation = new DistanceVisualisation(
                    new DistanceResult(
                            losComp.lineOfSight.eyePosWorld,
                            losComp.lineOfSight.toPos
                    ), neoWorld.getVisualisationBg()
            );

            distanceVisualisation.setStatus(losComp.status);
            distanceVisualisation.showOnlyDistance(true);
            distanceVisualisation.setRadius(0.005f);
            distanceVisualisations.add(distanceVisualisation);
        });

        final ViewConeVisualisation viewConeVisualisation = (ViewConeVisualisation) neoVisShare.getNeoVis(
                ViewConeVisualisation.class, ((ManikinVisualisation) ruleData.getFromVisualisation()).neoObject,
                true, neoWorld
        );

        viewConeVisualisation.setAngles(
                horizontalFieldOfView.get(),
                upperAngle.get(),
                lowerAngle.get()
        );
        distanceVisualisations.add(viewConeVisualisation);

        if (ruleData.getFromVisualisation() instanceof ManikinVisualisation) {
            // Runs when the data becomes visible or active, so the cone picks up the view cone and
            // status computed by the latest evaluate rather than those present at load time.
            ruleData.addOnVisibleOrActiveAction(() -> {
                viewConeVisualisation.setViewCone(ruleData.getRDComponent(ViewRDComponent.class).viewCone);
                viewConeVisualisation.setStatus(ruleData.getRDComponent(ViewRDComponent.class).status);
            });
        }

        final CompoundVisualisation resultVisualisation = new CompoundVisualisation(
                neoWorld.getVisualisationBg(),
                distanceVisualisations.toArray(new NeoVisualisation[distanceVisualisations.size()])
        );
        resultVisualisation.setConsumeStatus(true);
        ruleData.setResultVisualisation(resultVisualisation);
    }

    /**
     * Pushes the current angles into every existing view cone and rebinds any cone visualisation
     * to it. Clamping happens only in calculate, at the next evaluate.
     */
    private void updateVolumes() {
        for (RuleData data : ruleDatas) {
            final ViewRDComponent viewRDComponent = data.getRDComponent(ViewRDComponent.class);
            if (viewRDComponent != null) {
                viewRDComponent.viewCone.setAngles(
                        horizontalFieldOfView.get(),
                        upperAngle.get(),
                        lowerAngle.get()
                );
                final NeoVisualisation resultVisualisation = data.getResultVisualisation();
                if (resultVisualisation instanceof CompoundVisualisation) {
                    ViewConeVisualisation viewConeVisualisation = ((CompoundVisualisation) resultVisualisation)
                            .getChildVis(ViewConeVisualisation.class);
                    if (viewConeVisualisation != null) {
                        viewConeVisualisation.setViewCone(
                                data.getRDComponent(ViewRDComponent.class).viewCone
                        );
                    }
                }
            }
        }
    }

    /**
     * visualise only toggles visibility. Tag, angle and visibility properties mark the data dirty
     * for a rebuild at the next evaluate, and manikin properties also destroy the current data at
     * once.
     */
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        boolean dataResniff = false;

        // Rule properties using rule data that requires re-sniffing data
        if (evt.getSource() == visualise) {
            setAllVisible();
        } else if (evt.getSource() == targetTagRequired ||
                evt.getSource() == numMatchingRequiredTargetTags ||
                evt.getSource() == targetTagOptional ||
                evt.getSource() == numMatchingOptionalTargetTags ||
                evt.getSource() == targetChildTagRequired ||
                evt.getSource() == numMatchingRequiredTargetChildTags ||
                evt.getSource() == targetChildTagOptional ||
                evt.getSource() == numMatchingOptionalTargetChildTags ||
                evt.getSource() == horizontalFieldOfView ||
                evt.getSource() == upperAngle ||
                evt.getSource() == lowerAngle ||
                evt.getSource() == visibility) {
            isDirtyData = true;
            dataResniff = true;
        }
        // manikin properties
        else if (evt.getSource() == manikinId) {
            destroy();
            isDirtyData = true;
            dataResniff = true;
        } else if (evt.getSource() == manikinPosition) {
            destroy();
            isDirtyData = true;
            dataResniff = true;
        }

        // calculate new values
        if (evt.getSource() == horizontalFieldOfView || evt.getSource() == upperAngle || evt.getSource() == lowerAngle) {
            updateVolumes();
        }

        // Statuses read UNKNOWN until the next evaluate; after destroy the list is empty, so only
        // the rule status changes.
        if (dataResniff) {
            status.forceSet(Status.UNKNOWN);
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }
}
