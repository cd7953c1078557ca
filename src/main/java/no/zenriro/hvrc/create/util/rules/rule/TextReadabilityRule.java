/*
 * Checks whether text on labels or on LSD shapes in a NeoWorld can be read from a manikin's eye
 * position. evaluate rebuilds the RuleData list only when it is marked dirty or empty; getRuleData
 * pairs tagged objects with the manikin and produces one entry per label and one per LSD shape.
 * For each entry, calculate measures the eye-to-text distance and evaluate compares it with
 * viewing distances derived from text height and the minutes-of-arc bounds. Property changes mark
 * the data dirty so the next evaluate rebuilds it. createRuleData registers this rule as data
 * loader, and loadRuleData attaches the sphere and distance visualisations.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import no.zenriro.hvrc.create.util.measure.textheight.TextHeight;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.create.util.rules.PickableRuleDataVisualisations;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.RuleDataGenerator;
import no.zenriro.hvrc.create.util.rules.result.RuleResultLeaf;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.DistanceRDComponent;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.LSDShapeRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataListGenerator;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleSelection;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinToObjectsGenerator;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LabelComponent;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.CompoundVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.InfoTextVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.SphereVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point2f;

/**
 * Acts as the rule itself, as the source of pickable visualisations, and as the factory and loader
 * for its own RuleData.
 */
public class TextReadabilityRule extends Rule implements PickableRuleDataVisualisations, RuleDataGenerator {

  /**
   * Colour given to the readable-range sphere in loadRuleData.
   */
  public static final Color3f BRIGHT_GREEN = new Color3f(0.7f, 0.9f, 0.7f);

  /**
   * Assigned at the start of each evaluate and read by getRuleData, calculate and loadRuleData, so
   * those rely on evaluate having run first.
   */
  private NeoWorld neoWorld;
  /**
   * Cached entries, kept across evaluations until the data is marked dirty; destroyed before being
   * cleared whenever they are rebuilt.
   */
  private final List<RuleData> ruleDatas = new ArrayList<>();

  private final ManikinRuleSelection manikinRuleSelection = new ManikinRuleSelection(this);

  /**
   * Set by property changes; an empty ruleDatas list is also treated as dirty by isDataDirty.
   */
  private boolean isDirtyData = false;

  //EDITABLE PROPERTIES
  //Neo Tag Pair Searches
  public final Property<String> target1TagRequired =
          addObjectProperty("Target1TagRequired", "");
  public final Property<String> target1TagOptional =
          addObjectProperty("Target1TagOptional", "");
  public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget1Tags =
          addObjectProperty("NumberOfMatchingOptionalTarget1Tags", NeoTagSearchData.TagCount.ALL);

  public final Property<Boolean> target2IsChild =
          addObjectProperty("Target2IsChild", Boolean.TRUE);
  /**
   * The second object of each pair is the one holding the label or LSD component, hence the
   * "Label" property names on the target2 fields.
   */
  public final Property<String> target2TagRequired =
          addObjectProperty("LabelTagRequired", "");
  public final Property<String> target2TagOptional =
          addObjectProperty("LabelTagOptional", "");
  public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget2Tags =
          addObjectProperty("NumberOfMatchingOptionalLabelTags", NeoTagSearchData.TagCount.ALL);

  //Rule Specific
  public final Property<ManikinSystem.ManikinId> manikinId =
          addObjectProperty("ManikinId", ManikinSystem.ManikinId.MALE);
  public final Property<ManikinRuleDataInfo.ManikinPosition> manikinPosition =
          addObjectProperty("ManikinPosition", ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);

  /**
   * Arc-minute bounds converted to height/distance ratios through TextHeight; the distance derived
   * from the minimum bound is used as the maximum viewing distance in evaluate.
   */
  public final Property<Float> minimumMinutesOfArc =
          addObjectProperty("MinMinutesOfArc", 16f);
  public final Property<Float> maximumMinutesOfArc =
          addObjectProperty("MaxMinutesOfArc", 45f);
  public final Property<CardinalityType> cardinalityType =
          addObjectProperty("CardinalityType", CardinalityType.MIN_LOWEST_MINUTES_OF_ARC);

  @Override
  public Status evaluate(NeoWorld neoWorld) {
    this.neoWorld = neoWorld;

    status.forceSet(Status.UNKNOWN);
    boolean hasRuleResults = false;
    boolean allPassed = true;

    // A fresh result node is created on every evaluation, so results from earlier runs are not
    // carried over.
    ruleResultNode = new RuleResultNode(this, neoWorld);
    ruleResultNode.setHideGroupVisibility(true);

    // Without manikin support, only an error result is added and the status ends UNKNOWN, because
    // no entries are evaluated.
    if (RuleWorldUtils.canRunManikinRule(neoWorld)) {
      if (isDataDirty()) {
        // Rebuild before clearing the flag, so a rebuild that yields no entries is retried on the
        // next call through the empty-list check.
        getRuleData(ruleDatas);
        isDirtyData = false;
      }

      for (RuleData ruleData : ruleDatas) {
        // calculate must run before evaluate(ruleData), because evaluate reads the distance that
        // calculate stores.
        calculate(ruleData);
        setVisible(ruleData, visualise.get());
        final boolean passed = evaluate(ruleData);

        ruleData.setStatus(passed ? Status.GREEN : Status.RED);
        // allPassed stays true only if every entry passes; a single failure turns the overall
        // status RED.
        allPassed = allPassed & passed;
        hasRuleResults = true;
      }
    } else {
      ruleResultNode.addRuleResult(RuleWorldUtils.getNoManikinSupportError());
    }


    // With no entries, the status is UNKNOWN even when the world supports manikins.
    status.forceSet(hasRuleResults ? (allPassed ? Status.GREEN : Status.RED) : Status.UNKNOWN);
    freeResources();
    return status.get();
  }

  /**
   * An empty list counts as dirty, so when the searches find nothing, they run again on every
   * evaluate.
   */
  private boolean isDataDirty() {
    return isDirtyData || ruleDatas.isEmpty();
  }

  public void freeResources() {

  }

  private boolean evaluate(RuleData ruleData) {
    // -1 is returned when neither an LSD shape nor a label component provides a height.
    final float textHeight = getTextHeight(ruleData);
    String textHeightText = RuleWorldUtils.convertDistanceToUnitSize(textHeight);

    // Distance limit from the minimum arc-minute bound; evaluate treats it as the upper limit of
    // the readable range.
    double maxViewingDistanceMaximum =
            getMaxViewingDistanceMeters(textHeight,
                    TextHeight.getHeightDistanceRatio(minimumMinutesOfArc.get()));

    // Distance limit from the maximum arc-minute bound; evaluate treats it as the lower limit in
    // IN_RANGE mode.
    double maxViewingDistanceMinimum =
            getMaxViewingDistanceMeters(textHeight,
                    TextHeight.getHeightDistanceRatio(maximumMinutesOfArc.get()));

    //calculate
    float viewingDistance = ruleData.getRDComponent(DistanceRDComponent.class)
            .result.getDistance();

    //evaluate
    String evaluationText = "";
    boolean passed = false;
    // MIN_HIGHEST uses the limit from the maximum bound, and MIN_LOWEST uses the limit from the
    // minimum bound. Both pass when the eye is no farther away than the limit.
    if(cardinalityType.get().equals(CardinalityType.MIN_HIGHEST_MINUTES_OF_ARC)) {
      passed = viewingDistance <= maxViewingDistanceMinimum;
      evaluationText = "The text height ("+textHeightText+") is "+(passed?"":"not ")+"readable. " +
              "The viewing distance is "+ RuleWorldUtils.convertDistanceToUnitSize(viewingDistance) +
              " (the distance should be lesser than " +
              RuleWorldUtils.convertDistanceToUnitSize(maxViewingDistanceMinimum) +").";
    } else if (cardinalityType.get().equals(CardinalityType.MIN_LOWEST_MINUTES_OF_ARC)){
      passed = viewingDistance <= maxViewingDistanceMaximum;
      evaluationText = "The text height ("+textHeightText+") is "+(passed?"":"not ")+"readable. " +
              "The viewing distance is "+ RuleWorldUtils.convertDistanceToUnitSize(viewingDistance) +
              " (the distance should be lesser than " +
              RuleWorldUtils.convertDistanceToUnitSize(maxViewingDistanceMaximum) +").";
    } else if (cardinalityType.get().equals(CardinalityType.IN_RANGE)){
      // IN_RANGE passes only between the two limits, so it can pass only when the maximum-bound
      // distance does not exceed the minimum-bound distance.
      passed = viewingDistance >= maxViewingDistanceMinimum && viewingDistance <= maxViewingDistanceMaximum;
      evaluationText = "The text height ("+ textHeightText +") is "+(passed?"":"not ")+" within the readable range. " +
              "The viewing distance is "+ RuleWorldUtils.convertDistanceToUnitSize(viewingDistance) +
              " (the distance should be in the range between ["
              + RuleWorldUtils.convertDistanceToUnitSize(maxViewingDistanceMinimum)+ ", " +
              RuleWorldUtils.convertDistanceToUnitSize(maxViewingDistanceMaximum)+"]).";
    }

    //visualise results
    RuleResultLeaf resultLeaf = addRuleResultComponent(passed, ruleData, evaluationText);
    // Points the result's camera at an overview of the result so that selecting it frames the
    // scene.
    resultLeaf.setLookAtMat(RuleWorldUtils.getOverviewLookAtMat(resultLeaf));

    return passed;
  }

  /**
   * An LSD shape entry takes the shape's minTextHeight; otherwise the label component's textHeight
   * is used. The LSD check comes first because LSD copies still reference the same label object.
   */
  private float getTextHeight(RuleData ruleData) {
    float textHeight = -1f;
    if (ruleData.getRDComponent(LSDShapeRDComponent.class) != null) {
      textHeight = ruleData.getRDComponent(LSDShapeRDComponent.class).getShape().minTextHeight;
    }else {
      // Index 1 is the second object of the pair, which is the label or LSD holder.
      final NeoObject labelObject = ruleData.getNeoObjectByIndex(1);
      final LabelComponent labelComponent = labelObject.getComponent(LabelComponent.class);

      if (labelComponent != null){
        textHeight = labelComponent.textHeight.get();
      }
    }
    return textHeight;
  }

  /**
   * Converts the height to inches, divides it by the ratio, and converts back to metres. For
   * example, a 0.0254 m height (one inch) with ratio 0.01 gives 100 inches, which is 2.54 m.
   */
  public static double getMaxViewingDistanceMeters(float textHeightMetres, double arcMinutesToHeightRatio) {
    final double height = UnitConverter.toFeet(textHeightMetres);
    double heightInches = UnitConverter.feetToInches(height);
    // The inch value is narrowed to float before the division.
    double maxViewingDistanceInches = getMaxViewingDistanceInches((float) heightInches, arcMinutesToHeightRatio);
    double maxViewingDistanceFeet = UnitConverter.inchesToFeet(maxViewingDistanceInches);
    double maxViewingDistanceMeters = UnitConverter.toMetres(maxViewingDistanceFeet);
    return maxViewingDistanceMeters;
  }

  public static double getMaxViewingDistanceInches(float textHeightInches, double heightDistanceRatio) {
    // Double division, so a ratio of zero yields Infinity, or NaN for a zero height, rather than
    // throwing.
    return textHeightInches / heightDistanceRatio;
  }


  private void getRuleData(List<RuleData> targetList) {
    // Existing entries are destroyed before the list is cleared, so their visualisations are
    // released rather than orphaned.
    NeoRuleData.destroyAll(targetList);
    targetList.clear();

    //create searches
    NeoTagSearchData tagSearchTarget1 =
            new NeoTagSearchData(target1TagRequired.get(), target1TagOptional.get(),
                    numMatchingOptionalTarget1Tags.get(), numMatchingOptionalTarget1Tags.get() == NeoTagSearchData.TagCount.NONE);
    NeoTagSearchData tagSearchTarget2 =
            new NeoTagSearchData(target2TagRequired.get(), target2TagOptional.get(),
                    numMatchingOptionalTarget2Tags.get(), numMatchingOptionalTarget2Tags.get() == NeoTagSearchData.TagCount.NONE);


    //search for tagged neoobjects and create pairs
    List<Pair<NeoObject, NeoObject>> pairs;
    // Target2IsChild limits matches to the label objects found as children of target1 objects,
    // rather than any pairing of the two tag sets.
    if (target2IsChild.get()) {
      pairs = new NeoTagPairSearch(tagSearchTarget1, tagSearchTarget2, neoWorld).searchForChildren();
    }else {
      pairs = new NeoTagPairSearch(tagSearchTarget1, tagSearchTarget2, neoWorld).search();
    }
    // Pairs whose label reports a negative minimum text height are dropped before any manikin data
    // is built.
    removePairsMissingTextHeight(pairs);

    //manikin rules
    List<ManikinRuleDataInfo> manikinRuleDatas = new ArrayList<>();
    manikinRuleDatas.addAll(ManikinRuleDataInfo.toManikinRuleDatas(pairs, manikinId.get(), this));

    ManikinRuleDataListGenerator ruleDataGenerator = new ManikinToObjectsGenerator();
    List<RuleData> allOLSRuleData = new ArrayList<>();
    for (ManikinRuleDataInfo manikinData : manikinRuleDatas) {
      // This first pass only gathers every manikin-to-object entry so that buildLSDMap can collect
      // the LSD shapes for all of them at once.
      RuleData[] ruleDataOLS = ruleDataGenerator.generateList(manikinData, manikinPosition.get());
      Collections.addAll(allOLSRuleData, ruleDataOLS);
    }
    // Empty tag strings with TagCount.ALL are passed so the map is built without extra tag
    // filtering.
    HashMap<LSDComponent, List<LSDShape>> lsdMap = LSDLineOfSightRule.buildLSDMap(allOLSRuleData, "", "", NeoTagSearchData.TagCount.ALL);

    //create final ruledata
    for (ManikinRuleDataInfo manikinData : manikinRuleDatas) {
      // Generated again for the final list; the entries from the first pass serve only as map
      // input.
      RuleData[] olsRuleDatas = ruleDataGenerator.generateList(manikinData, manikinPosition.get());
      RuleData resultOLSRuleData;
      for (RuleData currentOLSRuleData : olsRuleDatas){
        final NeoObject labelObject = currentOLSRuleData.getPair().getSecond();

        //Label
        if (labelObject.getComponent(LabelComponent.class) != null){
          // A label yields one plain copy, with no LSD shape component.
          targetList.add(currentOLSRuleData.createCopy());
        }
        //LSD
        final LSDComponent lsd = labelObject.getComponent(LSDComponent.class);
        if (lsd != null){
          // Each LSD shape mapped to this component yields its own copy, so one LSD object can
          // produce several entries, each with a different shape and text height.
          final List<LSDShape> shapes = lsdMap.get(lsd);

          for (LSDShape shape : shapes){
            resultOLSRuleData = currentOLSRuleData.createCopy(true);
            resultOLSRuleData.addRDComponent(LSDShapeRDComponent.class);
            resultOLSRuleData.getRDComponent(LSDShapeRDComponent.class).setShape(shape);

            targetList.add(resultOLSRuleData);
          }
        }
      }
    }
  }

  /**
   * Removal is collected first and applied afterwards, because removing from the list while
   * iterating over it would throw ConcurrentModificationException.
   */
  private void removePairsMissingTextHeight(List<Pair<NeoObject, NeoObject>> pairs) {
    List<Pair<NeoObject, NeoObject>> remove = new ArrayList<>();
    for (Pair<NeoObject, NeoObject> pair : pairs){
      if (pair.getSecond().getMinTextHeight() < 0f){
        remove.add(pair);
      }
    }

    for (Pair<NeoObject, NeoObject> removeFromList : remove){
      pairs.remove(removeFromList);
    }
  }

  private void calculate(RuleData ruleData) {
    // Eye position of the manikin drawn by the from-visualisation.
    Mat4 manikinMatrix = RuleWorldUtils.getManikinTransform((ManikinVisualisation) ruleData.getFromVisualisation(), ((ManikinVisualisation) ruleData.getFromVisualisation()).getManikinInfo(), RuleWorldUtils.ManikinPoint.EYE, neoWorld);
    Mat4 objectTransform = getTextWorldTransform(ruleData);

    // Stores the text position and the eye position; evaluate reads the resulting distance.
    ruleData.getRDComponent(DistanceRDComponent.class)
            .result.set(objectTransform.getTranslation(), manikinMatrix.getTranslation());

    // Reset so that the status shown before evaluate sets GREEN or RED is neutral.
    ruleData.setStatus(Status.UNKNOWN);
  }


  @Override
  public void destroy() {
    super.destroy();

    // Releases the cached entries after the base cleanup and empties the list, which makes the
    // next evaluate rebuild it.
    NeoRuleData.destroyAll(ruleDatas);
    ruleDatas.clear();
  }

  public void setAllVisible() {
    for (RuleData ruleData : ruleDatas) {
      setVisible(ruleData, visualise.get());
    }
  }

  public void setVisible(RuleData ruleData, boolean visible) {
    ruleData.setVisible(visible);
  }

  @Override
  public boolean handlePick(Pick pick, MouseEvent me, NeoWorld neoWorld) {
    // Only mouse presses select a manikin entry; other mouse events are reported as not handled.
    if (me.getID() == MouseEvent.MOUSE_PRESSED) {
      return manikinRuleSelection.handlePick(pick, neoWorld);
    }else {
      return false;
    }
  }

  @Override
  public List<RuleData> getPickableVisualisations() {
    // The live cached list is returned, not a copy.
    return ruleDatas;
  }

  @Override
  public RuleData createRuleData(NeoObject manikinObject, NeoObject labelObject) {
    RuleData ruleData =
            NeoRuleData.createMinimalRuleData(new Pair<>(manikinObject, labelObject));
    // Only the distance component is added here; LSD entries receive their shape component later,
    // in getRuleData.
    ruleData.addRDComponent(DistanceRDComponent.class);
    ruleData.setDataLoader(this);

    return ruleData;
  }

  @Override
  public void loadRuleData(RuleData ruleData) {
    // IN_RANGE gets no sphere, because a single radius cannot show a range with both a lower and
    // an upper limit.
    if (!cardinalityType.get().equals(CardinalityType.IN_RANGE)) {
      ruleData.setToVisualisation(
              new CompoundVisualisation(neoWorld.getVisualisationBg(),
                      NeoRuleData.createSphereVisualisation(neoWorld, new Vec3(0f, 0f, 0f), 1f),
                      new InfoTextVisualisation(neoWorld.getVisualisationBg()))
      );
      CompoundVisualisation compoundVisualisation = (CompoundVisualisation) ruleData.getToVisualisation();
      SphereVisualisation sphereVis = (SphereVisualisation) compoundVisualisation.visualisations.get(0);
      sphereVis.setColor(BRIGHT_GREEN);
      InfoTextVisualisation infoVis = (InfoTextVisualisation) compoundVisualisation.visualisations.get(1);
      infoVis.addTo(sphereVis, "Text is readable within this sphere");

      // The ratio chosen mirrors evaluate, so the sphere radius equals the passing distance for
      // the selected cardinality.
      double ratio;
      if (cardinalityType.get().equals(CardinalityType.MIN_HIGHEST_MINUTES_OF_ARC)) {
        ratio = TextHeight.getHeightDistanceRatio(maximumMinutesOfArc.get());
      }else {
        ratio = TextHeight.getHeightDistanceRatio(minimumMinutesOfArc.get());
      }
      float r = (float) getMaxViewingDistanceMeters(getTextHeight(ruleData), ratio);
      Vec3 scaleVec = new Vec3(r, r, r);
      Mat4 objectTransform = getTextWorldTransform(ruleData);
      // The sphere is created with radius 1 at the origin, so scaling the text transform by r
      // gives a sphere of radius r centred on the text.
      objectTransform.scale(scaleVec);
      sphereVis.setTransform(objectTransform);
    }

    DistanceResult distance = ruleData.getRDComponent(DistanceRDComponent.class).result;
    ruleData.setResultVisualisation(new DistanceVisualisation(distance, neoWorld.getVisualisationBg()));
    // The distance line is drawn between the two points stored by calculate.
    ruleData.getResultVisualisation().setLocation(distance.getP1(), distance.getP2());
  }

  private Mat4 getTextWorldTransform(RuleData ruleData) {
    Mat4 objectTransform = new Mat4();
    NeoObject labelObject = ruleData.getNeoObjectByIndex(1);
    if (ruleData.getRDComponent(LSDShapeRDComponent.class) != null) {
      LSDShape lsdShape = ruleData.getRDComponent(LSDShapeRDComponent.class).getShape();
      Mat4 labelAABBVisTransform = labelObject.getWorldTransform();
      // Multiplying the world transform by the inverse local transform leaves the parent
      // transform, onto which the adjusted local transform is applied next.
      labelAABBVisTransform.mul_(labelObject.getLocalTransform().invert_());
      Mat4 localTransform = labelObject.getLocalTransform();
      Point2f boundsCenter = lsdShape.bbox.getCenter();
      // The 2D bounding-box centre maps to local x and z, with y set to 0.
      localTransform.translate(new Vec3(boundsCenter.x, 0, boundsCenter.y));
      final LSDComponent lsdComponent = labelObject.getComponent(LSDComponent.class);
      if (lsdComponent != null) {
        final Mat4 lsdPhysicalOffset = lsdComponent.getLSDPhysicalOffset();
        // Adds the LSD component's physical offset so that the point sits where the LSD is
        // physically placed.
        localTransform.translate(lsdPhysicalOffset.getTranslation());
      }
      labelAABBVisTransform.mul_(localTransform);
      // Rotation is cleared so that only the position is used, both for distance and for the
      // sphere.
      labelAABBVisTransform.setRotation(new AxisAngle4f(0, 0, 0, 0));
      objectTransform.set(labelAABBVisTransform);
    }else {
      // Copied so that clearing the rotation does not change the object's own world transform.
      Mat4 transform = new Mat4(labelObject.getWorldTransform());
      transform.setRotation(new AxisAngle4f(0, 0, 0, 0));
      objectTransform.set(transform);
    }
    return objectTransform;
  }

  protected void ownerPropertyChange(PropertyChangeEvent propertyChangeEvent) {
    boolean isChanged = false;
    // Visibility changes only toggle the existing entries, without forcing a rebuild.
    if (propertyChangeEvent.getSource() == visualise) {
      setAllVisible();
    } else if (propertyChangeEvent.getSource() == target1TagRequired
            || propertyChangeEvent.getSource() == target1TagOptional
            || propertyChangeEvent.getSource() == numMatchingOptionalTarget1Tags
            || propertyChangeEvent.getSource() == target2TagRequired
            || propertyChangeEvent.getSource() == target2TagOptional
            || propertyChangeEvent.getSource() == numMatchingOptionalTarget2Tags
            || propertyChangeEvent.getSource() == target2IsChild
    ) {
      isDirtyData = true;
      isChanged = true;
    }else if (propertyChangeEvent.getSource() == minimumMinutesOfArc
            || propertyChangeEvent.getSource() == maximumMinutesOfArc
            || propertyChangeEvent.getSource() == cardinalityType

    ) {
      // Arc and cardinality changes also force a rebuild, since loadRuleData uses them to choose
      // and size the sphere.
      isDirtyData = true;
      isChanged = true;
    } else if (propertyChangeEvent.getSource() == manikinId) {
      // Manikin changes destroy the current entries first, because those entries are tied to the
      // previous manikin.
      destroy();
      isDirtyData = true;
      isChanged = true;
    } else if (propertyChangeEvent.getSource() == manikinPosition) {
      destroy();
      isDirtyData = true;
      isChanged = true;
    }

    // Any change that marks the data dirty also resets the rule's status and every entry's status
    // to UNKNOWN until the next evaluate.
    if (isChanged) {
      status.forceSet(Status.UNKNOWN);
      NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
    }
  }

  /**
   * Selects which limit evaluate and loadRuleData use: both limits for IN_RANGE, the maximum-bound
   * limit for MIN_HIGHEST, and the minimum-bound limit for MIN_LOWEST.
   */
  public static enum CardinalityType {
    IN_RANGE,
    MIN_HIGHEST_MINUTES_OF_ARC,
    MIN_LOWEST_MINUTES_OF_ARC,
  }
}
