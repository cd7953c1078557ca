/*
 * Checks whether a box-shaped volume placed between or in front of tagged scene objects is free,
 * reporting green only when every volume is clear. Tag properties drive a pair search whose
 * results become RuleData entries, each holding a distance result and a convex volume. evaluate
 * rebuilds these entries only when they are marked dirty, recalculates each volume and tests it
 * with the world's intersection check. Property changes set the dirty flags and reset the status,
 * so the next evaluate call applies them. The rule registers itself as each entry's data loader,
 * and loadRuleData builds the visualisations from the computed volume.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.DistanceRDComponent;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.VolumeRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.ModelPoint;
import no.zenriro.hvrc.create.util.viewer.calc.RectangularVolume;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.VolumeVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.tools.ConvexVolume;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;

public class RectangularVolumeRule extends Rule
{
    /**
     * Chooses how the volume is placed: POINT_TO_POINT builds it from the distance between two
     * targets, while IN_FRONT anchors it to one object.
     */
    public enum CardinalityType
    {
        POINT_TO_POINT,
        IN_FRONT
    }

    /**
     * Stored by evaluate and read by most private methods and loadRuleData, so these depend on
     * evaluate having run at least once.
     */
    private NeoWorld neoWorld;

    private final List<RuleData> ruleDatas = new ArrayList<>();

    /**
     * Set by tag, cardinality or size changes; together with an empty list it makes evaluate rerun
     * the pair search.
     */
    private boolean isDirtyData = false;
    /**
     * Set only by a size change while entries exist; evaluate clears it after its loop.
     */
    private boolean isDirtyVolumes = false;

    public final Property<String> target1TagRequired = addObjectProperty("Target1TagRequired", "");
    public final Property<String> target1TagOptional = addObjectProperty("target1TagOptional", "");
    /**
     * The value NONE also turns on the last flag passed to NeoTagSearchData in getRuleData.
     */
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget1Tags = addObjectProperty(
            "NumberOfMatchingOptionalTarget1Tags",
            NeoTagSearchData.TagCount.ALL);

    public final Property<String> target2TagRequired = addObjectProperty("Target2TagRequired", "");
    public final Property<String> target2TagOptional = addObjectProperty("target2TagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget2Tags = addObjectProperty(
            "NumberOfMatchingOptionalTarget2Tags",
            NeoTagSearchData.TagCount.ALL);

    /**
     * The size properties pass through UnitConverter.convertToMetric before use; when scaleVolume
     * is on, the object's size replaces Width and Height.
     */
    public final Property<Float> width = addObjectProperty("Width", 1f);
    public final Property<Float> height = addObjectProperty("Height", 1f);
    public final Property<Float> depth = addObjectProperty("Depth", 1f);
    /**
     * When true, width and height come from the first object, but depth still comes from the Depth
     * property.
     */
    public final Property<Boolean> scaleVolume = addObjectProperty("ScaleVolumeToObj", true);

    public final Property<CardinalityType> cardinalityType = addObjectProperty("CardinalityType",
            CardinalityType.POINT_TO_POINT);

    @Override
    public Status evaluate(NeoWorld neoWorld)
    {
        this.neoWorld = neoWorld;
        // Reset first so that the rule reports UNKNOWN when no entries are found.
        status.forceSet(Status.UNKNOWN);

        boolean free = true;
        boolean anyData = false;

        // An empty list also counts as dirty, so a search that found nothing is retried on every
        // call.
        if (isDataDirty())
        {
            getRuleData(ruleDatas);
            isDirtyData = false;
        }

        ruleResultNode = new RuleResultNode(this, neoWorld);

        for (RuleData data : ruleDatas)
        {
            calculate(data);

            // calculate has already rebuilt the volume, so after a size change this computes it a
            // second time.
            if (isDirtyVolumes)
                data.getRDComponent(VolumeRDComponent.class).volume = recalcVolume(data);

            setVisible(data, visualise.get());
            boolean check = evaluate(data);
            data.setStatus(check ? Status.GREEN : Status.RED);
            // free stays true only while every entry passes, so a single red entry makes the whole
            // rule red.
            free &= check;
            anyData = true;

            addRuleResultComponent(check, data, "Required volume space is " + (check ? "" : "not ") + "free.");
        }

        isDirtyVolumes = false;

        // With no entries the rule is UNKNOWN rather than GREEN, even though free is still true.
        if (anyData)
            status.forceSet(free ? Status.GREEN : Status.RED);
        else
            status.forceSet(Status.UNKNOWN);

        freeResources();

        return status.get();
    }

    private boolean isDataDirty()
    {
        return isDirtyData || ruleDatas.isEmpty();
    }

    private void freeResources()
    {

    }

    /**
     * Gathers both targets with all their children, skipping a null target, and returns the
     * negation of the world's intersects test for the entry's volume against that array.
     */
    private boolean evaluate(RuleData data)
    {
        List<SimulationObject> intersectableObjects = new ArrayList<>();

        if (data.getNeoObjectByIndex(0) != null)
            intersectableObjects.addAll(Arrays.asList(data.getNeoObjectByIndex(0).getChildrenIncludingThis()));

        if (data.getNeoObjectByIndex(1) != null)
            intersectableObjects.addAll(Arrays.asList(data.getNeoObjectByIndex(1).getChildrenIncludingThis()));

        return !neoWorld.getUtils().intersects(data.getRDComponent(VolumeRDComponent.class).volume,
                intersectableObjects.toArray(new SimulationObject[intersectableObjects.size()]));
    }

    private void getRuleData(List<RuleData> outData)
    {
        // Old entries are destroyed before the list is cleared, so they are not dropped while
        // still holding their visualisations.
        NeoRuleData.destroyAll(outData);
        outData.clear();

        NeoTagSearchData target1Data = new NeoTagSearchData(target1TagRequired.get(),
                target1TagOptional.get(), numMatchingOptionalTarget1Tags.get(),
                numMatchingOptionalTarget1Tags.get() == NeoTagSearchData.TagCount.NONE);

        NeoTagSearchData target2Data = new NeoTagSearchData(target2TagRequired.get(),
                target2TagOptional.get(), numMatchingOptionalTarget2Tags.get(),
                numMatchingOptionalTarget2Tags.get() == NeoTagSearchData.TagCount.NONE);

        List<Pair<NeoObject, NeoObject>> searchResult;

        if (cardinalityType.get() == CardinalityType.POINT_TO_POINT)
        {
            // Point-to-point needs tags on both sides; if either side is empty, outData stays
            // empty and no volumes are checked.
            if (target1Data.isTagsEmpty() || target2Data.isTagsEmpty())
                return;

            searchResult = new NeoTagPairSearch(target1Data, target2Data, neoWorld).search();
        }
        else
        {
            // With both tag sets, only the first pair for each second object is kept. For example,
            // the pairs (A,X), (B,X) and (C,Y) become (A,X) and (C,Y).
            if (!target1Data.isTagsEmpty() && !target2Data.isTagsEmpty())
            {
                List<NeoObject> found = new ArrayList<>();

                searchResult = new NeoTagPairSearch(target1Data, target2Data, neoWorld)
                        .searchForChildren(false)
                        .stream()
                        .filter(pair -> {
                            boolean unique = !found.contains(pair.getSecond());
                            if (unique)
                                found.add(pair.getSecond());
                            return unique;
                        })
                        .collect(Collectors.toList());
            }
            else
            {
                // In this search, entries can have a null second object; calculate, recalcVolume
                // and getVolumeLocation all allow for that.
                searchResult = new NeoTagPairSearch(target1Data, target2Data, neoWorld).searchIgnoreEmpty();
            }
        }

        // The raw Collection cast lets the created RuleData entries be added to the list.
        outData.addAll((Collection) searchResult.stream().map(this::createRuleData).collect(Collectors.toList()));
    }

    private RuleData createRuleData(Pair<NeoObject, NeoObject> nodes)
    {
        // The distance and volume components are added empty; calculate fills them in on each
        // evaluate.
        RuleData data = NeoRuleData.createMinimalRuleData(nodes);
        data.addRDComponent(DistanceRDComponent.class);
        data.addRDComponent(VolumeRDComponent.class);
        data.setDataLoader(this);
        return data;
    }

    private void calculate(RuleData data)
    {
        Pair<NeoObject, NeoObject> nodes = data.getPair();
        // When there is no second object, the distance is measured from the first object to
        // itself.
        data.getRDComponent(DistanceRDComponent.class).result = neoWorld.getUtils().getDistance(nodes.getFirst(),
                nodes.getSecond() != null ? nodes.getSecond() : nodes.getFirst(), "", "");
        data.getRDComponent(VolumeRDComponent.class).volume = recalcVolume(data);

        data.setStatus(Status.UNKNOWN);
    }

    /**
     * Returns null if the cardinality type matches neither case.
     */
    private ConvexVolume recalcVolume(RuleData data)
    {
        float w = (float) UnitConverter.convertToMetric((this.width.get()));
        float h = (float) UnitConverter.convertToMetric((this.height.get()));
        float d = (float) UnitConverter.convertToMetric((this.depth.get()));

        ConvexVolume volume = null;

        if (scaleVolume.get())
        {
            Vec3 size = data.getPair().getFirst().getSize();

            w = size.x;
            h = size.y;

            Vec3 aabbTopFront = data.getPair().getFirst().getPointWorld(ModelPoint.Point.FRONT_TOP_CENTER);
            Vec3 topFront = data.getPair().getFirst().getFrontCenterGroundPointInWorld().getTranslation();

            // Scaling by (0,1,0) keeps only the y components, so the distance below is the
            // vertical gap between the two points.
            aabbTopFront.scale(0, 1, 0);
            topFront.scale(0, 1, 0);

            // Because h starts as size.y, adding diff makes h equal to that vertical gap. For
            // example, with size.y 2 and a gap of 2.5, diff is 0.5 and h becomes 2.5.
            float diff = aabbTopFront.distance(topFront) - size.y;
            h += diff;
        }

        switch (cardinalityType.get())
        {
            case POINT_TO_POINT:
                volume = neoWorld.getUtils().createVolumeTool(data.getRDComponent(DistanceRDComponent.class).result, w, h, d);
                break;
            case IN_FRONT:
                // When there is a second object the box is centred on its FRONT, otherwise on its
                // BACK, and then it is moved into world space.
                volume = RectangularVolume.create(new Vec3(w, h, d),
                        data.getPair().getSecond() != null ? RectangularVolume.CenterPosition.FRONT
                                : RectangularVolume.CenterPosition.BACK);
                transformVolume(volume, getVolumeLocation(data));
                break;
        }

        return volume;
    }

    /**
     * Gives the world placement of the volume, which is used both to position it and, inverted, to
     * bring it back to its origin in loadRuleData.
     */
    private Mat4 getVolumeLocation(RuleData data)
    {
        Mat4 mat = new Mat4();

        switch (cardinalityType.get())
        {
            case POINT_TO_POINT:
                mat.setTranslation(neoWorld.getUtils()
                        .getVolumeBottomCenter(data.getRDComponent(DistanceRDComponent.class).result));
                break;
            case IN_FRONT:
                if (data.getPair().getSecond() != null)
                    mat = data.getPair().getSecond().getWorldTransform();
                else
                    mat = data.getPair().getFirst().getFrontCenterGroundPointInWorld();
                // Lifts the anchor 0.01 on the y axis.
                mat.translate(0, 0.01f, 0);
                break;
        }

        return mat;
    }

    @SuppressWarnings("unchecked")
    private void transformVolume(ConvexVolume volume, Mat4 mat)
    {
        // Each plane is transformed in place, so the volume passed in is changed.
        for (Plane plane : volume.planes)
        {
            plane.transform(mat);
        }
    }

    @Override
    public void loadRuleData(RuleData data)
    {
        if (cardinalityType.get() == CardinalityType.POINT_TO_POINT)
        {
            // Both spheres are created at 9999 on every axis and then moved to the endpoints P1
            // and P2 of the stored distance result.
            data.setFromVisualisation(NeoRuleData.createSphereVisualisation(neoWorld, new Vec3(9999f, 9999f, 9999f)));
            data.setToVisualisation(NeoRuleData.createSphereVisualisation(neoWorld, new Vec3(9999f, 9999f, 9999f)));

            DistanceResult result = data.getRDComponent(DistanceRDComponent.class).result;

            Vec3 loc = new Vec3(result.getP1().toFloats());
            data.getFromVisualisation().setLocation(loc);

            loc = new Vec3(result.getP2().toFloats());
            data.getToVisualisation().setLocation(loc);
        }

        // The volume is moved back to its origin, visualised there, and then restored to its world
        // position. The visualisation is given the same transform so that it lines up with the
        // volume.
        VolumeRDComponent vc = data.getRDComponent(VolumeRDComponent.class);
        Mat4 position = getVolumeLocation(data);
        Mat4 origin = getVolumeLocation(data).invert_();
        transformVolume(vc.volume, origin);
        data.setResultVisualisation(createVolumeVisualisation(neoWorld, vc.volume));
        transformVolume(vc.volume, position);
        data.getResultVisualisation().setTransform(position);
    }

    private NeoVisualisation createVolumeVisualisation(NeoWorld neoWorld, ConvexVolume volume)
    {
        VolumeVisualisation visualisation = new VolumeVisualisation(volume, neoWorld.getVisualisationBg());
        return visualisation;
    }

    @Override
    public boolean handlePick(Pick pick, MouseEvent event, NeoWorld neoWorld)
    {
        // NO-OP
        return false;
    }

    /**
     * Applies the current visualise value to every entry, as evaluate does for each entry.
     */
    public void setAllVisible()
    {
        for (RuleData data : ruleDatas)
            setVisible(data, visualise.get());
    }

    public void setVisible(RuleData data, boolean visualise)
    {
        // Visibility is handled by RuleData
        data.setVisible(visualise);
    }

    @Override
    public void destroy()
    {
        // Entries are destroyed and cleared so that a later evaluate finds an empty list and
        // searches again.
        super.destroy();
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
    }

    // Marks the rule for recalculation when relevant properties change
    protected void ownerPropertyChange(PropertyChangeEvent event)
    {
        // When this is true, the rule and all its entries are reset to UNKNOWN at the end.
        boolean update = false;
        if (event.getSource() == visualise)
        {
            setAllVisible();
        }
        else if (event.getSource() == width || event.getSource() == height || event.getSource() == depth)
        {
            update = true;
            // The volume flag is set only when entries exist, but the data is marked dirty in
            // every case.
            if (ruleDatas.size() > 0)
                isDirtyVolumes = true;
            // The data is rebuilt so the visualisations are created again from the recalculated
            // volumes.
            isDirtyData = true;
        }
        else if (event.getSource() == target1TagRequired || event.getSource() == target1TagOptional
                || event.getSource() == numMatchingOptionalTarget1Tags
                || event.getSource() == target2TagRequired
                || event.getSource() == target2TagOptional
                || event.getSource() == numMatchingOptionalTarget2Tags)
        {
            isDirtyData = true;
            update = true;
        }
        else if (event.getSource() == cardinalityType)
        {
            isDirtyData = true;
            update = true;
            // Second-target tags become read-only unless the mode is POINT_TO_POINT.
            target2TagRequired.setReadOnly(cardinalityType.get() != CardinalityType.POINT_TO_POINT);
            target2TagOptional.setReadOnly(cardinalityType.get() != CardinalityType.POINT_TO_POINT);
        }

        if (update)
        {
            // Statuses stay UNKNOWN until the next evaluate recomputes them from the changed
            // properties.
            status.forceSet(Status.UNKNOWN);
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }
}
