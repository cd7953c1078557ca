/*
 * Displays a scene graph node in a Canvas3D placed in viewerPanel, together with a grid, a grey
 * background, an ExamineBehavior for orbiting, a dimension display and default lights when the
 * model brings none. The camera is the first TransformGroup of the viewing platform; fit-to-view
 * derives from the bounds of root a camera position, clip distances and zoom limits, either set
 * directly in the constructor or animated through viewpointTransition. A right click offers a Look
 * At action that picks the geometry under the cursor and turns the examine behavior toward it.
 */
package no.zenriro.hvrc.utils.j3d.adjust;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.utils.dimensions.Dimensions;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.TransformGroupTransition;
import no.zenriro.hvrc.utils.j3d.WakeupOnElapsedFrames0Behavior;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.lambda.LambdaAction;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Point3d;

public class Viewer {

    /**
     * Field initializers below run before this body, so universe, root, examine and the canvas
     * already exist when setNode and the branch graphs are added.
     */
    public Viewer(Node node) {
        setNode(node);
        universe.addBranchGraph(root);
        universe.addBranchGraph(transitionBG);

        universe.addBranchGraph(Grid.createVisibleGridNoText(10, 10, 1));
        universe.addBranchGraph(SGUtils.wrapInBrancGroup(SGUtils.createBackground(.5f, .5f, .5f)));
        universe.addBranchGraph(SGUtils.wrapInBrancGroup(examine));

        universe.addBranchGraph(SGUtils.wrapInBrancGroup(dimensions));
        universe.addBranchGraph(SGUtils.wrapInBrancGroup(new WakeupOnElapsedFrames0Behavior(() -> {})));

        viewerPanel.setMinimumSize(new Dimension(1, 1));
        viewerPanel.add(canvas, BorderLayout.CENTER);
        // GEOMETRY mode picks against the actual triangles rather than bounds, and zero tolerance
        // makes it a single exact ray.
        pickCanvas.setMode(PickCanvas.GEOMETRY);
        pickCanvas.setTolerance(0.0f);
        canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    createPopup(e);
                }
            }
        });

        // The tilt is set first because the fit-to-view matrix keeps the current view rotation and
        // only replaces its translation, so the model is seen from slightly above.
        getViewTG().setTransform(new Mat4().rotateEulerDeg(-15, 0, 0));
        getViewTG().setTransform(getFitToViewTansformAndUpdateExamineDistanceAndClipDistances());
        updateDimensions();
    }

    final GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
    final Canvas3D canvas = new Canvas3D(config);
    final SimpleUniverse universe = new SimpleUniverse(canvas);
    final BranchGroup root = SGUtils.createBranchGroup();
    final BranchGroup transitionBG = SGUtils.createBranchGroup();
    final TransformGroupTransition viewpointTransition = new TransformGroupTransition(transitionBG, null);
    /**
     * Relies on declaration order: getViewTG reads universe, which must already be initialized
     * here, and pickCanvas below needs root.
     */
    final ExamineBehavior examine = new ExamineBehavior(canvas, getViewTG());
    final Dimensions dimensions = new Dimensions();
    public final JPanel viewerPanel = new JPanel(new BorderLayout());
    final PickCanvas pickCanvas = new PickCanvas(canvas, root);

    public void setNode(Node childNode) {
        // Clears the previous model and any default lights added for it before the new node goes
        // in.
        root.removeAllChildren();
        if (SGUtils.getNodesByType(childNode, Light.class).length == 0) {
            root.addChild(SGUtils.createIndoorLights());
        }
        // Java 3D only lets BranchGroups be added under a live group, so any other node is wrapped
        // first.
        if (!(childNode instanceof BranchGroup)) {
            childNode = SGUtils.wrapInBrancGroup(childNode);
        }
        root.addChild(childNode);
    }

    private void createPopup(MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(new LambdaAction(AdjustI18N.get("Look_At"), actionEvent -> lookAt(e.getX(), e.getY())));
        popup.show(canvas, e.getX(), e.getY());
    }



    private void lookAt(int x, int y) {
        pickCanvas.setShapeLocation(x, y);
        PickResult pr = pickCanvas.pickClosest();
        // pickClosest returns null when nothing lies under the cursor, in which case the view is
        // left unchanged.
        if (pr != null && pr.numIntersections() > 0) {
            PickIntersection intersection = pr.getIntersection(0);
            Point3d pnt = intersection.getPointCoordinatesVW();
            // The eye stays at the camera's current world position and only the direction changes,
            // aiming at the picked point in world coordinates.
            examine.lookAt(new Point3d(SGUtils.getWorldTransform(getViewTG()).getTranslation()), pnt);
        }
    }

    private TransformGroup getViewTG() {
        return universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
    }

    public void transitionToFitToView() {
        // The target matrix is computed up front, so examine distance, zoom limits and clip planes
        // change at once while the camera moves over the 500 duration.
        viewpointTransition.transitionTo(getViewTG(), getFitToViewTansformAndUpdateExamineDistanceAndClipDistances(), 500);
    }

    private Mat4 getFitToViewTansformAndUpdateExamineDistanceAndClipDistances() {
        BBox bBox = new BBox(root.getBounds());
        // Camera distance is the box diagonal plus 0.1; for a 2 by 2 by 1 box the diagonal is 3,
        // giving distance 3.1, back clip 31, front clip 0.031 and a maximum zoom distance of 31.
        examine.distance = bBox.getSize().length() + .1f;
        Mat4 m = SGUtils.getTransform(getViewTG());
        // The translation is put at the box center and then shifted by the examine distance along
        // z, with the rotation kept from the current view.
        m.setTranslation(bBox.getCenter());
        m.translate(0, 0, examine.distance);
        canvas.getView().setBackClipDistance(examine.distance * 10);
        // Front clip is held at one thousandth of the back clip, so the near-to-far ratio stays
        // fixed whatever the model size.
        canvas.getView().setFrontClipDistance(canvas.getView().getBackClipDistance() / 1000);
        examine.minimumDistanceWhenZooming = new BoundingSphere(bBox).getRadius() / 100;
        examine.maximumDistanceWhenZooming = canvas.getView().getBackClipDistance();
        return m;
    }

    public void updateDimensions() {
        // Measured on root, so the displayed dimensions follow the model after each adjustment.
        dimensions.update(BoundingBoxHelper.getBoundingBox(root));
    }
}
