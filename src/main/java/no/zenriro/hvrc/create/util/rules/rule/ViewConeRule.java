/*
 * Checks, for each manikin found by the target 1 tag search, how many target 2 objects fall inside
 * a view cone placed at that manikin's eye, and compares that count with the cardinality setting.
 * evaluate rebuilds the per-manikin RuleData list through getRuleData when a tag setting changed
 * or the list is empty. For each entry, calculate places a fresh ViewConeVisualisation,
 * getNumTargetsMatchingIntersectionType counts the hits and isOk applies the cardinality. The
 * target2Objects list is filled once per rebuild and shared by every manikin. ownerPropertyChange
 * marks data dirty or reshapes existing cones, and the next evaluate call acts on those flags.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData.TagCount;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSingleSearch;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoComponent;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ViewConeVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.util.Pair;

import org.jogamp.vecmath.Point3f;

/**
 * <p>this describes the rule for the view cone</p>
 * <p></p>
 * Details
 * <p>Tag target1TagRequired, String</p>
 * <p>The search string to find the target 1 objects; only objects with a manikin component are used</p>
 * <p>Tag target1TagOptional, String</p>
 * <p>[Optional] Additional search string for the target 1 objects</p>
 * <p>numMatchingOptionalTarget1Tags, TagCount</p>
 * <p>How many of the optional target 1 tags must match</p>
 * <p>Tag target2TagRequired, String</p>
 * <p>The search string to find the target 2 objects that are checked against the view cone</p>
 * <p>Tag target2TagOptional, String</p>
 * <p>[Optional] Additional search string for the target 2 objects</p>
 * <p>numMatchingOptionalTarget2Tags, TagCount</p>
 * <p>How many of the optional target 2 tags must match</p>
 * <p>IntersectionType</p>
 * <p>Describes if full or partial intersection with target 2 is required for rule to be true</p>
 * <p>CardinalityType Enum</p>
 * <p>Min, Max, Exact, All, None</p>
 * <p>Value Number</p>
 * <p>Depends on Cardinality</p>
 * <p>HorisontalFieldOfView Number: 70</p>
 * <p>Horizontal field of view</p>
 * <p>UpperAngle Number: 30</p>
 * <p>Angle from horizon and above</p>
 * <p>LowerAngle Number: 30</p>
 * <p>Angle from horizon and below</p>
 * <p>The result is shown with a ViewConeVisualisation</p>
 */
public class ViewConeRule extends Rule {

    /**
     * How isOk reads the count of matching targets: MIN and MAX bound it by value inclusively,
     * EXACT requires it to equal value, ALL requires every target 2 object to match and NONE
     * requires zero matches; ALL and NONE ignore value.
     */
    public enum CardinalityType {MIN, MAX, EXACT, ALL, NONE}

    /**
     * Set by evaluate; ownerPropertyChange reshapes cones only once this is non-null, that is,
     * after the first evaluation.
     */
    private NeoWorld neoWorld;
    /**
     * One entry per target 1 object kept after the manikin filter, each holding that object at
     * index 0 and a null partner.
     */
    private final List<RuleData> ruleDatas = new ArrayList<>();
    /**
     * Set when a tag property changes; evaluate then rebuilds ruleDatas and clears the flag.
     */
    private boolean isDirtyData = false;
    /**
     * Checked inside the evaluate loop and cleared after it.
     */
    private boolean isDirtyVolumes = false;
    /**
     * Target 2 search result from the last rebuild; cleared and refilled only in getRuleData, and
     * used for every manikin.
     */
    private final List<NeoObject> target2Objects = new ArrayList<>();
    public final Property<String> target1TagRequired
        = addObjectProperty("Target1TagRequired", "manikin");
    public final Property<String> target1TagOptional
        = addObjectProperty("target1TagOptional", "");
    public final Property<TagCount> numMatchingOptionalTarget1Tags
        = addObjectProperty("NumberOfMatchingOptionalTarget1Tags", TagCount.ALL);
    public final Property<String> target2TagRequired
        = addObjectProperty("Target2TagRequired", "");
    public final Property<String> target2TagOptional
        = addObjectProperty("target2TagOptional", "");
    public final Property<TagCount> numMatchingOptionalTarget2Tags
        = addObjectProperty("NumberOfMatchingOptionalTarget2Tags", TagCount.ALL);
    /**
     * FULL counts only targets wholly inside the cone; PARTLY counts targets that are partly or
     * wholly inside.
     */
    public final Property<IntersectionType> intersectionType
        = addObjectProperty("IntersectionType", IntersectionType.FULL);
    public final Property<CardinalityType> cardinalityType
        = addObjectProperty("CardinalityType", CardinalityType.EXACT);
    /**
     * Compared with the count by MIN, MAX and EXACT.
     */
    public final Property<Integer> value =
        addObjectProperty("Value", 1);
    public final Property<Integer> horizontalFieldOfView =
        addObjectProperty("HorisontalFieldOfView", 70);
    public final Property<Integer> upperAngle =
        addObjectProperty("UpperAngle", 30);
    public final Property<Integer> lowerAngle =
        addObjectProperty("LowerAngle", 30);

    @Override
    public Status evaluate(NeoWorld neoWorld) {
        this.neoWorld = neoWorld;

        status.forceSet(Rule.Status.UNKNOWN);
        // hasPairs separates nothing to check from success: with no rule data the final status is
        // UNKNOWN, not GREEN.
        boolean hasPairs = false;
        boolean allOk = true;

        // The list is rebuilt only when it is dirty or empty, so the same RuleData objects are
        // kept across evaluations; an empty list is retried every time, so manikins added to the
        // scene are picked up without a property change.
        if (isDataDirty()) {
            getRuleData(ruleDatas);
            isDirtyData = false;
        }

        // A new result node replaces the previous one on each evaluation, and the loop adds one
        // entry per manikin to it.
        ruleResultNode = new RuleResultNode(this, neoWorld);

        for (final RuleData ruleData : ruleDatas) {
            // calculate gives the entry a new cone built from the current angles and the manikin's
            // current eye transform, so it must run before the cone is read below.
            calculate(ruleData);

            if (isDirtyVolumes) updateVolumes();

            setVisible(ruleData, visualise.get());

            // Each manikin is judged on its own and any failure makes allOk false; for example,
            // three manikins seeing 1, 0 and 1 targets with EXACT 1 give GREEN, RED, GREEN and an
            // overall RED.
            final boolean isOk = evaluate(ruleData);
            ruleData.setStatus(isOk ? Rule.Status.GREEN : Rule.Status.RED);
            allOk &= isOk;
            hasPairs = true;

            // For example, a failing entry with MIN and value 2 reads "Does not have view of min 2
            // inside of the view cone".
            addRuleResultComponent(isOk, ruleData, "Does " +
                (isOk ? "" : "not ") + "have view of " +
                cardinalityType.get().toString().toLowerCase() + " " + value.get() +
                "  inside of the view cone");
        }

        isDirtyVolumes = false;
        status.forceSet(hasPairs ? (allOk ? Status.GREEN : Status.RED) : Status.UNKNOWN);

        freeResources();
        return status.get();
    }

    private boolean isDataDirty() {
        return isDirtyData || ruleDatas.isEmpty();
    }

    public void freeResources() {
    }

    private boolean evaluate(final RuleData ruleData) {
        return isOk(getNumTargetsMatchingIntersectionType(ruleData));
    }

    /**
     * Turns each target 2 object's geometry into points and asks this entry's cone how they
     * intersect; ruleData matters only through its cone, because every manikin is tested against
     * the same target list.
     */
    private int getNumTargetsMatchingIntersectionType(RuleData ruleData) {
        final ViewConeVisualisation viewConeVisualisation = (ViewConeVisualisation) ruleData.getResultVisualisation();

        int numTargetsMatchingTarget1Search = 0;

        for (final NeoObject target2Object : target2Objects) {
            // Geometry is extracted from the content parent of each target's transform.
            final GeometryExtractor target2Geometry = RuleWorldUtils.extract(target2Object
                    .getSimulationObject()
                    .getTransform()
                    .getContentParent());

            final float[] coords = target2Geometry.getCoords();
            final List<Point3f> points = new ArrayList<>();

            // Coordinates come as consecutive x, y, z triples, so six floats give two points; the
            // loop assumes the array length is a multiple of three.
            for (int i = 0; i < coords.length; i += 3) {
                points.add(new Point3f(coords[i], coords[i + 1], coords[i + 2]));
            }

            final IntersectionType type = viewConeVisualisation.viewCone.intersects(IntersectionType.FULL, points, target2Geometry.getIndices());

            // An exact match counts, and a FULL result also counts when PARTLY is configured,
            // because a wholly contained target is also partly contained; a PARTLY result never
            // satisfies FULL.
            if (type == intersectionType.get()) {
                numTargetsMatchingTarget1Search++;
            } else if (type == IntersectionType.FULL
                    && intersectionType.get() == IntersectionType.PARTLY) {
                numTargetsMatchingTarget1Search++;
            }
        }

        return numTargetsMatchingTarget1Search;
    }

    /**
     * For example, MAX with value 2 accepts counts 0, 1 and 2, and ALL with five targets needs 5;
     * with no target 2 objects a count of 0 passes both ALL and NONE.
     */
    private boolean isOk(final int numTargetsMatchingTarget1Search) {
        switch (cardinalityType.get()) {
            case ALL:
                return numTargetsMatchingTarget1Search == target2Objects.size();
            case MAX:
                return numTargetsMatchingTarget1Search <= value.get();
            case MIN:
                return numTargetsMatchingTarget1Search >= value.get();
            case NONE:
                return numTargetsMatchingTarget1Search == 0;
            case EXACT:
                return numTargetsMatchingTarget1Search == value.get();
            default:
                return false;
        }
    }

    /**
     * Create the data for the rule, create pairs of objects and append the data to ruleDatas
     */
    private void getRuleData(final List<RuleData> ruleDatas) {

        // Previous entries are destroyed and then dropped, so each rebuild starts from an empty
        // list.
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();

        // The last argument is true exactly when the optional tag count is NONE.
        final NeoTagSearchData target1SearchData = new NeoTagSearchData(target1TagRequired.get(),
            target1TagOptional.get(),
            numMatchingOptionalTarget1Tags.get(),
            numMatchingOptionalTarget1Tags.get() == TagCount.NONE);

        final NeoTagSearchData target2SearchData = new NeoTagSearchData(target2TagRequired.get(),
            target2TagOptional.get(),
            numMatchingOptionalTarget2Tags.get(),
            numMatchingOptionalTarget2Tags.get() == TagCount.NONE);

        // Cleared even when no manikin is found, so a rebuild without target 1 matches leaves no
        // targets behind.
        target2Objects.clear();

        // Find all target1 objects
        List<NeoObject> target1Objects = new NeoTagSingleSearch(
            target1SearchData, neoWorld).search();

        // remove neoObjects which does not have Manikin Component
        removeObjsMissingManikin(target1Objects);

        // If any target1 objects found, then proceed
        if (target1Objects.size() > 0) {
            // The target 2 search runs only when at least one manikin remains after filtering.
            target2Objects.addAll(new NeoTagSingleSearch(
                target2SearchData, neoWorld).search());

            for (final NeoObject target1Object : target1Objects) {
                // The second object is null; calculate reads only index 0, the manikin.
                final Pair<NeoObject, NeoObject> pair = new Pair<>(target1Object, null);
                final RuleData ruleData = createRuleData(pair);
                ruleDatas.add(ruleData);
            }
        }
    }

    /**
     * remove List of NeoObjects which does not have Manikin Component
     */
    private void removeObjsMissingManikin(final List<NeoObject> neoObjs) {
        // Matches are gathered first and removed afterwards, because removing from the list inside
        // the for-each loop would throw ConcurrentModificationException.
        final List<NeoObject> neoObjsToRemove = new ArrayList<NeoObject>();

        for (final NeoObject neoObject : neoObjs) {
            if (neoObject.getSimulationObject()
                .getComponent(ManikinInfoComponent.class) == null) {
                neoObjsToRemove.add(neoObject);
            }
        }

        for (final NeoObject neoObject : neoObjsToRemove) {
            neoObjs.remove(neoObject);
        }

    }

    private RuleData createRuleData(final Pair<NeoObject, NeoObject> objects) {
        return NeoRuleData.createMinimalRuleData(objects);
    }

    /**
     * Places the cone at the eye position of the manikin at index 0 and leaves the entry UNKNOWN
     * until evaluate sets GREEN or RED.
     */
    private void calculate(RuleData ruleData) {
        final Mat4 target1EyePositionWorld = RuleWorldUtils.getEyePositionWorld(
            ruleData.getNeoObjectByIndex(0).getSimulationObject());

        // Create the visualisation for the data
        ruleData.setResultVisualisation(createViewConeVisualisation(neoWorld));
        ruleData.getResultVisualisation().setTransform(target1EyePositionWorld);
        ruleData.setStatus(Status.UNKNOWN);
        setVisible(ruleData, visualise.get());
    }

    /**
     * The angles are read only here; later angle changes reach an existing cone through setAngles
     * in updateVolume.
     */
    private NeoVisualisation createViewConeVisualisation(final NeoWorld neoWorld) {
        return new ViewConeVisualisation(horizontalFieldOfView.get(),
            upperAngle.get(), lowerAngle.get(),
            neoWorld.getVisualisationBg());
    }

    /*
     * Called when property is changed
     */
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        boolean dataDirty = false;
        boolean volumesDirty = false;

        // A visibility change only toggles the existing entries and leaves the status alone.
        if (evt.getSource() == super.visualise) {
            setAllVisible();
        } else if (evt.getSource() == horizontalFieldOfView
            || evt.getSource() == upperAngle || evt.getSource() == lowerAngle) {
            volumesDirty = true;
            dataDirty = true;
        }

        // Existing cones are reshaped at once, but only after evaluate has stored a world, since
        // there are no cones before that.
        if (neoWorld != null && volumesDirty) updateVolumes();

        // Tag changes set isDirtyData so the next evaluate rebuilds the manikin and target lists;
        // angle changes do not, because only the cone shape changes. Cardinality, value and
        // intersection type trigger nothing here and take effect at the next evaluate.
        if (evt.getSource() == target1TagRequired
            || evt.getSource() == target1TagOptional
            || evt.getSource() == numMatchingOptionalTarget1Tags
            || evt.getSource() == target2TagRequired
            || evt.getSource() == target2TagOptional
            || evt.getSource() == numMatchingOptionalTarget2Tags
                ) {
            isDirtyData = true;
            dataDirty = true;
        }

        // Any angle or tag change resets the rule and every entry to UNKNOWN until the next
        // evaluation.
        if (dataDirty) {
            status.forceSet(Status.UNKNOWN);
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
    }

    public void setAllVisible() {
        for (RuleData ruleData : ruleDatas) setVisible(ruleData, visualise.get());
    }

    /**
     * Set the visibility of the resultVisualisation
     */
    public void setVisible(final RuleData ruleData, final boolean isVisible) {
        ruleData.setVisible(isVisible);
    }

    private void updateVolumes() {
        for (final RuleData ruleData : ruleDatas) updateVolume(ruleData);
    }

    /**
     * Casts each entry's visualisation to ViewConeVisualisation, so every entry must already have
     * a cone from calculate.
     */
    private void updateVolume(final RuleData ruleData) {
        final int horizontalFieldOfView = this.horizontalFieldOfView.get();
        final int upperAngle = this.upperAngle.get();
        final int lowerAngle = this.lowerAngle.get();

        final ViewConeVisualisation viewConeVisualisation = (ViewConeVisualisation)
            ruleData.getResultVisualisation();

        viewConeVisualisation.setAngles(horizontalFieldOfView, upperAngle, lowerAngle);
    }

}
