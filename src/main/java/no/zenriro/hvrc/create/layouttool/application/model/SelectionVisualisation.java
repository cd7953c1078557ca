/*
 * Draws a highlight around its owner and, on request, dimension lines, all inside a Widget3D hung
 * under the owner's visualisation group. Three properties drive it: visible rebuilds a stale
 * highlight and spreads visibility down the child hierarchy, topSelection recolours, and
 * showDimension attaches, builds or detaches the dimensions and forwards the flag to children.
 * Dimension lines come from the owner's DimensionVisualisation components, a room plan view, or a
 * default set of three bounding-box edges. The component is excluded from saving by clearing
 * supportsSave.
 */
package no.zenriro.hvrc.create.layouttool.application.model;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.layouttool.layout.geometry.SelectionVisualisationFactory;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.room.SurfaceComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Color3f;

/**
 * Component for visualising selection of an associated transform object.
 *
 *
 */
public class SelectionVisualisation extends LTComponent {

    private static final Logger log = Logger.getLogger(SelectionVisualisation.class.getName());
    public final Property<Boolean> visible = addObjectProperty("visible", true);
    public final Property<Boolean> topSelection = addObjectProperty("topSelection", false);
    public final Property<Boolean> showDimension = addObjectProperty("showDimension", false);
    /**
     * Holds the highlight and, when shown, the dimensions group, so detaching and re-adding it
     * moves everything at once.
     */
    private final Widget3D root = new Widget3D(null);
    private final BranchGroup dimensions = SGUtils.createBranchGroup();
    /**
     * Bounding box recorded at the last rebuild, compared when visibility is turned on to decide
     * whether the highlight is stale.
     */
    private BBox lastBBox = null;
    private SelectionVisualisationFactory.HighlightVisualisation highlightVisualisation;
    private List<SelectionVisualisationFactory.HighlightVisualisation> dimensionVis = new ArrayList<>();
    /**
     * Set only around rebuilds caused by dimension changes, so that dimensions are rebuilt even
     * while showDimension is false.
     */
    private boolean forced = false;

    public SelectionVisualisation() {
        super.supportsSave = false;
    }

    @Override
    public void update() {
        if (transformObject != null) {
            rebuild();
        } else {
            root.detach();
        }
    }

    void rebuild() {
        rebuild(false);
    }

    /**
     * With builtDimensionOnly true the dimensions are left as they are and only the highlight is
     * recreated from the current geometry. The root is attached to the owner's visualisation group
     * only when it has no parent, which needs a non-null owner.
     */
    void rebuild(boolean builtDimensionOnly) {
        root.detach();
        root.removeAllContent();
        highlightVisualisation = SelectionVisualisationFactory.createVisualisation(transformObject);
        highlightVisualisation.setColor(topSelection.get() ? SelectionVisualisationFactory.PARENT_COLOR : SelectionVisualisationFactory.CHILD_COLOR);

        //Update dimensions if we need to. 
        if (!builtDimensionOnly && (showDimension.get() || forced)) {
            buildDimensionVisualisation();
        }
        root.addContent(highlightVisualisation.getVisualisation());
        if (root.getParent() == null) {
            transformObject.getVisualisationBG().addChild(root);
        }
        //Zapamietujemy ostatni wymiar - mozna by to zachowac jako property obiektu
        lastBBox = getTransformObject().getBoundingBox();
    }

    public void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == visible) {
            // Turning visibility on rebuilds only when the bounding box differs from the one
            // recorded at the last rebuild; turning it off never rebuilds.
            BBox currBBox = getTransformObject().getBoundingBox();

            //Uaktualnij selection jezeli obiekt sie zmienil
            if (visible.get()) {
                if (!currBBox.equals(lastBBox)) {
                    rebuild();
                }
            }
            setVisible(visible.get());
        } else if (evt.getSource() == topSelection) {
            if (highlightVisualisation != null) {
                highlightVisualisation.setColor(topSelection.get() ? SelectionVisualisationFactory.PARENT_COLOR : SelectionVisualisationFactory.CHILD_COLOR);
            }
            // Dimension lines share the highlight colour: the parent colour for the top selection,
            // the child colour otherwise.
            dimensionVis.forEach(s -> s.setColor(topSelection.get() ? SelectionVisualisationFactory.PARENT_COLOR : SelectionVisualisationFactory.CHILD_COLOR));
        } else if (evt.getSource() == showDimension) {
            visualiseDimensions(showDimension.get());
        }
    }

    void setVisible(boolean visible) {
        log.log(Level.FINER, "Visible = {0}, ({1})", new Object[]{visible, getTransformObject()});
        root.setVisible(visible);
        setChildrenVisible(visible);
    }

    /**
     * Forwards to every direct child unless the owner is a room; each child's own component then
     * carries the change further down.
     */
    void setChildrenVisible(boolean visible) {
        if (this.transformObject == null) {
            return;
        }

        //Children of the room are skipped
        if (!this.transformObject.getType().equals(TransformObject.ObjectType.ROOM)) {

                Arrays.asList(this.transformObject.getChildrenList()).forEach(to -> {
                    setChildrenVisible(to, visible, showDimension.get());
                });
        }
    }

    /**
     * Children are shown as non-top selections carrying the parent's dimension flag; a missing
     * component is added only when showing, so hiding never creates one.
     */
    static void setChildrenVisible(TransformObject self, boolean visible, boolean showDimension) {

        SelectionVisualisation s = self.getComponent(SelectionVisualisation.class);
        if (s == null && visible) {
            s = self.addComponent(SelectionVisualisation.class);
        }
        if (s != null) {
            s.topSelection.set(false);
            s.showDimension.set(showDimension);
            s.visible.forceSet(visible);
        }

        // A component set above passes the change on to the children itself, except for a room.
        if (s == null || self.getType().equals(TransformObject.ObjectType.ROOM)) {
            Arrays.asList(self.getChildrenList()).forEach(to -> {
                setChildrenVisible(to, visible, showDimension);
            });
        }

    }

    /**
     * Hiding only detaches the dimensions group and keeps its contents, so a later show can
     * reattach them without rebuilding.
     */
    void visualiseDimensions(boolean visualise) {

        if (!visualise) {
            dimensions.detach();
        } else if (this.transformObject != null) {

            //Reuse existing dimensions, except for the room which is always rebuilt
            if (dimensions.numChildren() != 0 && !this.transformObject.getType().equals(TransformObject.ObjectType.ROOM)) {
                if (dimensions.getParent() == null) {
                    root.addContent(dimensions);
                }
            } else {
                buildDimensionVisualisation();
            }

        }

        //Wymusza na dzieciach zaprezentowanie wymiara (dzieci musza byc zapisane w obiekcie)
        if (this.transformObject != null) {
            for (TransformObject child : this.transformObject.getChildrenList()) {
                if (child.hasComponent(SelectionVisualisation.class)) {
                    SelectionVisualisation cvis = child.getComponent(SelectionVisualisation.class);
                    cvis.showDimension.forceSet(this.showDimension.get());
                }
            }
        }
    }

    /**
     * Requires an owner. Manikins, wall groups, surfaces, groups and walls with an editable parent
     * get a detached, empty dimensions group and a cleared list, then return early. Otherwise the
     * old content is dropped and refilled: the room gets a plan view, other objects the highlights
     * of their DimensionVisualisation components, coloured like the selection.
     */
    void buildDimensionVisualisation() {

        log.log(Level.FINER, "Build dimension visualisation for {0}", getTransformObject());

        if (this.transformObject.hasComponent(ManikinComponent.class)) {
            dimensions.detach();
            dimensions.removeAllChildren();
            dimensionVis.clear();
            return;
        }

        //DLa grup nie rob nic
        if (this.transformObject.hasComponent(WallGroupComponent.class)) {
            dimensions.detach();
            dimensions.removeAllChildren();
            dimensionVis.clear();
            return;
        }

        //SPECJALNY PRZYPADEK DLA POWIERZCHNI 
        //UNIKA WIZUALIZOWANIA WYMIAROW DLA POWIERZCHNI
        if (this.transformObject.hasComponent(SurfaceComponent.class)) {
            dimensions.detach();
            dimensions.removeAllChildren();
            dimensionVis.clear();
            return;
        }

        //No dimensions for groups
        if (this.transformObject.getType().equals(TransformObject.ObjectType.GROUP)) {
            dimensions.detach();
            dimensions.removeAllChildren();
            dimensionVis.clear();
            return;
        }

        //FALVOR specjalnie dla scian
        if (this.transformObject.hasComponent(WallComponent.class) && this.transformObject.getParentTransformObject() != null) {
            TransformObject parentObject = this.transformObject.getParentTransformObject();

            if (parentObject.isEditable()) {
                dimensions.detach();
                dimensions.removeAllChildren();
                dimensionVis.clear();
                return;

            }
        }

        dimensions.detach();
        dimensions.removeAllChildren();
        dimensionVis.clear();

        //W przypadku gdy jest to pokoj to.
        if (this.transformObject.getType().equals(TransformObject.ObjectType.ROOM)) {

            //Dla pokoju tworz wizualizacj WYMIAROW
            BranchGroup planView = SelectionVisualisationFactory.buildPlanView(this.getTransformObject());
            dimensions.addChild(planView);
        } else {

            List<DimensionVisualisation> dimvisses = getDimensionVisualisations();
            for (DimensionVisualisation dimVis : dimvisses) {
                for (SelectionVisualisationFactory.HighlightVisualisation hivis : dimVis.getDimensionVisualisation()) {

                    //V   Organizuj DIMENSION VISUALISATION WEDLUG RYSOWANI
                    dimensionVis.add(hivis);
                    hivis.setColor(topSelection.get() ? SelectionVisualisationFactory.PARENT_COLOR : SelectionVisualisationFactory.CHILD_COLOR);

                    // A scene graph node can have only one parent, so a highlight reused from an
                    // earlier build is detached before being added here.
                    if (hivis.getVisualisation().getParent() != null) {
                        hivis.getVisualisation().detach();
                    }

                    dimensions.addChild(hivis.getVisualisation());
                }
            }
        }

        // During a forced rebuild with showDimension off the group is filled but not attached, so
        // a later show can simply reattach it.
        if (dimensions.getParent() == null && showDimension.get()) {
            root.addContent(dimensions);
        }
    }

    /**
     * Collects every owner component that implements DimensionVisualisation; when there are none,
     * a single default built from the bounding box is used.
     */
    private List<DimensionVisualisation> getDimensionVisualisations() {
        List<DimensionVisualisation> map = getTransformObject().getComponents(LTComponent.class).stream()
                .filter(c -> c instanceof DimensionVisualisation)
                .map(c -> ((DimensionVisualisation) c))
                .collect(Collectors.toList());

        //Jezeli nie ma dimension visualisation to dodaj wizualizacj slysznik
        if (map.isEmpty()) {
            map.add(getDefaultVisualizer());
        }
        return map;
    }

    /**
     * Draws three edges of the bounding box from the corner (min.x, min.y, max.z): along x, along
     * y, and back along z to min.z. For a box from (0,0,0) to (2,1,3) the lines run from (0,0,3)
     * to (2,0,3), to (0,1,3) and to (0,0,0). All three are given one branch group, which the
     * returned object exposes and recolours together.
     */
    private DimensionVisualisation getDefaultVisualizer() {

        BranchGroup visBG = SGUtils.createBranchGroup();

        final BBox modelBBox = getTransformObject().getBoundingBox();
        Vec3 min = modelBBox.getLower();
        Vec3 max = modelBBox.getUpper();

        List<DistanceVisualisation> distanceVisualisations = new ArrayList<>();
        DistanceVisualisation bboxHVis = new DistanceVisualisation(
                new DistanceResult(new Vec3(min.x, min.y, max.z), new Vec3(max.x, min.y, max.z)), visBG);

        DistanceVisualisation bboxVVis = new DistanceVisualisation(
                new DistanceResult(new Vec3(min.x, min.y, max.z), new Vec3(min.x, max.y, max.z)), visBG);

        DistanceVisualisation bboxLVis = new DistanceVisualisation(
                new DistanceResult(new Vec3(min.x, min.y, max.z), new Vec3(min.x, min.y, min.z)), visBG);

        distanceVisualisations.add(bboxHVis);
        distanceVisualisations.add(bboxVVis);
        distanceVisualisations.add(bboxLVis);

        return () -> {
            return Arrays.asList(new SelectionVisualisationFactory.HighlightVisualisation() {
                @Override
                public BranchGroup getVisualisation() {
                    return visBG;
                }

                @Override
                public void setColor(Color3f color) {
                    distanceVisualisations.forEach(dv -> dv.setDistanceColor(color));
                }
            });
        };

    }




    /**
     * Runs when the owner's dimensions change and assumes an owner is set. For a wall under an
     * editable parent, or an editable wall group, only the highlight is rebuilt and the dimensions
     * are cleared. Anything else is rebuilt with forced set, so its dimensions are rebuilt even
     * while hidden, and the flag is reset afterwards.
     */
    @Override
    public void objectDimensionsChanged(LTComponent changedComponent) {

        //Dla grup rysuj ponownie dane wizualizacje, dimensions
        if (this.transformObject.hasComponent(WallComponent.class)
                && this.transformObject.getParentTransformObject() != null) {

            TransformObject parentObject = this.transformObject.getParentTransformObject();
            if (parentObject.isEditable()) {
                forced = true;
                rebuild(true);
                forced = false;
                dimensions.detach();
                dimensions.removeAllChildren();
                dimensionVis.clear();
                return;
            }
        }

        if (this.transformObject.hasComponent(WallGroupComponent.class)
                && this.transformObject.isEditable()) {
            forced = true;
            rebuild(true);
            forced = false;
            dimensions.detach();
            dimensions.removeAllChildren();
            dimensionVis.clear();
            return;
        }

        forced = true;
        rebuild();
        forced = false;

    }
}
