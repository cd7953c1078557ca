/*
 * Chooses and builds the highlight drawn around a selected TransformObject, and builds a plan view
 * of wall outlines with length labels. createVisualisation sends manikin objects to a filled cone;
 * CR_OBJECT, PARAMETRIC and WALL objects to a wireframe box; and everything else to an empty
 * group. Each highlight owns its Appearance, whose colour can be written, so setColor recolours
 * the live shape. buildPlanView walks every wall group under a root, skips groups that hold any
 * invisible object, and adds a black wireframe and a length label for each visible wall.
 */
package no.zenriro.hvrc.create.layouttool.layout.geometry;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupUtil;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.OrientedText;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.vreng.j3d.SelectionGeometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;

/**
 * Factory for generating the visualisation that highlights a given object
 * when it is selected.
 */
public class SelectionVisualisationFactory {

    public static final Color3f CHILD_COLOR  = new Color3f(1.0f, 0.4f, 0.0f);
    public static final Color3f PARENT_COLOR = new Color3f(0.75f, 0.0f, 0.0f);

    /**
     * Pairs the scene node for a highlight with a way to recolour it after creation.
     */
    public interface HighlightVisualisation {
        BranchGroup getVisualisation();
        void setColor(Color3f color);
    }

    /**
     * The manikin check comes first, so a manikin object of any type gets the cone.
     */
    public static HighlightVisualisation createVisualisation(TransformObject selectedObject) {
        
        //Manikin element
        if (selectedObject.hasComponent(ManikinComponent.class)) {
            return getConeVis(selectedObject);
        }
        else if (selectedObject.getType().equals(TransformObject.ObjectType.CR_OBJECT)
                || selectedObject.getType().equals(TransformObject.ObjectType.PARAMETRIC)
                || selectedObject.getType().equals(TransformObject.ObjectType.WALL)) {
            return getBBoxVis(selectedObject);
        }
        else {    //everything else
            // An empty group with a no-op setColor lets callers treat every selection the same
            // way.
            return new HighlightVisualisation() {
                @Override
                public BranchGroup getVisualisation() {
                    return SGUtils.createBranchGroup();
                }

                @Override
                public void setColor(Color3f color) {
                }
            };
        }
    }

    static HighlightVisualisation getBBoxVis(TransformObject selectedObject) {
        // The box starts in PARENT_COLOR, and this appearance is captured by the returned object,
        // so setColor recolours this box only.
        Appearance appearance = getAppearance(true);

        BranchGroup box = SGUtils.wrapInBrancGroup(
                SelectionGeometry.createBox(selectedObject.getTransform().getContent(), appearance));

        return new HighlightVisualisation() {
            @Override
            public BranchGroup getVisualisation() {
                return box;
            }

            @Override
            public void setColor(Color3f color) {
                // Works on a live shape because getAppearance grants ALLOW_COLOR_WRITE.
                appearance.getColoringAttributes().setColor(color);
            }
        };
    }

    static HighlightVisualisation getConeVis(TransformObject selectedObject) {
        // The cone uses a filled, Gouraud-shaded appearance instead of the wireframe used for
        // boxes.
        Appearance appearance = getConeAppearance();

        BranchGroup selectionBox = SGUtils.wrapInBrancGroup(
                SelectionGeometry.createCone(selectedObject.getTransform().getContent(), appearance));

        return new HighlightVisualisation() {
            @Override
            public BranchGroup getVisualisation() {
                return selectionBox;
            }

            @Override
            public void setColor(Color3f color) {
                appearance.getColoringAttributes().setColor(color);
            }
        };
    }

    /**
     * parent picks PARENT_COLOR, otherwise CHILD_COLOR. The colour is copied into a new Color3f,
     * so later setColor calls never touch the shared constants.
     */
    static Appearance getAppearance(boolean parent) {
        // Draws lines only and culls back faces. The negative depth offsets pull the lines toward
        // the viewer, so the object's own faces are less likely to hide them.
        PolygonAttributes polyAttr = new PolygonAttributes(
                PolygonAttributes.POLYGON_LINE,
                PolygonAttributes.CULL_BACK,
                -1.0f,
                false,
                -1.0f);
        Color3f color3f = new Color3f(parent ? PARENT_COLOR : CHILD_COLOR);
        ColoringAttributes colorAttr = new ColoringAttributes(color3f, ColoringAttributes.SHADE_FLAT);
        colorAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

        Appearance app = new Appearance();
        app.setPolygonAttributes(polyAttr);
        app.setColoringAttributes(colorAttr);

        LineAttributes lineAttr = new LineAttributes();
        // Allows callers to change the line width after the appearance is live.
        lineAttr.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
        app.setLineAttributes(lineAttr);

        return app;
    }

    static Appearance getConeAppearance() {
        Appearance app = new Appearance();
        app.setColoringAttributes(new ColoringAttributes(PARENT_COLOR, ColoringAttributes.SHADE_GOURAUD));
        // This capability is needed for setColor on the cone highlight.
        app.getColoringAttributes().setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0.0f));

        return app;
    }

    /**
     * All walls share one appearance: black lines four pixels wide.
     */
    public static BranchGroup buildPlanView(TransformObject root) {
        BranchGroup bg = SGUtils.createBranchGroup();

        PolygonAttributes polyAttr = new PolygonAttributes(
                PolygonAttributes.POLYGON_LINE,
                PolygonAttributes.CULL_BACK,
                -1.0f,
                false,
                -1.0f);
        Color3f color3f = new Color3f(new Color(0, 0, 0).getColorComponents(null));
        ColoringAttributes colorAttr = new ColoringAttributes(color3f, ColoringAttributes.SHADE_FLAT);

        LineAttributes lineAttr = new LineAttributes();
        lineAttr.setLineWidth(4.0f);

        Appearance app = new Appearance();
        app.setPolygonAttributes(polyAttr);
        app.setColoringAttributes(colorAttr);
        app.setLineAttributes(lineAttr);

        for (TransformObject wallGroup : AddToSceneFactory.getObjsWithComponent(WallGroupComponent.class, root)) {
            // One invisible object anywhere in the group's hierarchy leaves the whole group out of
            // the plan.
            Optional<TransformObject> invisibleElement = AddToSceneFactory.getTransformObjectHierarchy(wallGroup)
                    .parallelStream()
                    .filter(object -> !object.isVisible())
                    .findAny();

            if (!invisibleElement.isPresent()) {
                WallGroupComponent groupComponent = wallGroup.getComponent(WallGroupComponent.class);

                if (groupComponent != null) {
                    List<WallComponent> list = groupComponent.getSortedList();
                    Map<WallComponent, Mat4> transformations = WallGroupUtil.getAlignTransforms(list);
                    // The sign of the thickness sets which side the label lands on. For a
                    // thickness of 0.2, clockwise gives 0.2 and counterclockwise gives -0.2, so
                    // the offset of 1.5 times that is 0.3 or -0.3 along z.
                    boolean counterClockwise = WallGroupComponent.isCounterClockwise(groupComponent);
                    float dir = counterClockwise ? -1.0f : 1.0f;
                    float thickness = groupComponent.thickness.get() * dir;
                    // Lifts each label to the group's total height so it sits on top of the walls.
                    float height = groupComponent.getTotalHeight();

                    for (int i = 0; i < list.size(); i++) {
                        WallComponent wall = list.get(i);
                        TransformObject transformObject = wall.getTransformObject();

                        // Each wall is checked again here, and hidden walls are skipped.
                        if (transformObject.isVisible()) {
                            BranchGroup bgElementShared = SelectionGeometry.createWireframe(
                                    transformObject.getTransform().getContent(), app);

                            OrientedText text = new OrientedText(false, false);
                            text.text.setOuterSmoothPercentage(0.8f);
                            // The label shows the wall's length, taken from its direction vector
                            // and formatted with a unit label.
                            text.text.setText(UnitConverter.convertDistanceWithLabelUnit(WallGroupUtil.getDirection(wall).getDistance()));
                            // Turns the text by -1.57 radians, about a quarter turn, on the first
                            // Euler axis.
                            text.setTransform(new Mat4().setEuler(new Vec3(-1.57f, 0.0f, 0.0f)));
                            text.text.setTextHeight(0.25f);
                            Mat4 alignmentTransform = transformations.get(wall);

                            // The inner group applies the wall's alignment transform first, and
                            // the outer translation then shifts the aligned text up by the height
                            // and sideways by 1.5 times the thickness.
                            TransformGroup invisibleBG = SGUtils.createTransformGroup(
                                    new Mat4().setTranslation_(new Vec3(0, height, (thickness * 1.5f) )),
                                    new Node[]{SGUtils.createTransformGroup(
                                            alignmentTransform,
                                            new Node[] {text})}
                            );
                            bgElementShared.addChild(invisibleBG);

                            // The wireframe and its label are placed together by the wall's world
                            // rotation transform.
                            TransformGroup tg = SGUtils.createTransformGroup(transformObject.getTransform().getWorldRotationTransform(), new Node[]{bgElementShared});
                            bg.addChild(SGUtils.wrapInBrancGroup(tg));
                        }
                    }
                }
            }
        }
        return bg;
    }
}
