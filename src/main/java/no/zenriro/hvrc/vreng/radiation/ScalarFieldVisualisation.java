/*
 * Shows the radiation field around a simulation object as a scalar field mesh built from
 * GeometryParameters. createCallable snapshots the current settings and returns a task whose call
 * builds the geometry and whose show swaps it into contentBG, which hangs under the object's
 * transform while the component is attached.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.List;
import java.util.concurrent.Callable;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.rad.vis.scalar.ScalarFieldCreator;
import no.zenriro.hvrc.rad.vis.scalar.ScalarFieldMesh;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

@I18N
public class ScalarFieldVisualisation extends Visualisation {

    public final Property<Float> boxSizeScale = addObjectProperty("BoxSizeScale", 0.13f);
    public final Property<Boolean> interpolateColors = addObjectProperty("InterpolateColors", false);

    private BranchGroup contentBG = SGUtils.createBranchGroup();
    private TransformGroup tg = SGUtils.createTransformGroup(new Vec3(), contentBG);
    private BranchGroup rootBG = SGUtils.wrapInBrancGroup(tg);
    private Node viewNode = null;

    public ScalarFieldVisualisation() {
        // Excludes the visualisation from scene-graph picking.
        rootBG.setPickable(false);
    }

    @Override
    protected void attachedToWorld() {
        getSimulationObject().getTransform().addContent(rootBG);
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(rootBG);
    }

    @Override
    public Callable<RadiationSystem.VisualisationTask> createCallable(
            final GeometryParameters params, final PollableProgressTree progress) {
        // Viewing platform is looked up once and reused; it is passed to ScalarFieldCreator.
        if (viewNode == null) {
            viewNode = getSystem(SceneGraphSystem.class).getViewer().getViewingPlatform();
        }

        // Property values are read here, before the task runs, so the task works on a fixed
        // snapshot; a hidden visualisation or null params give a task that builds nothing and
        // whose show only clears old content.
        final boolean show = visible.get() && params != null;
        final float boxSizeScaleFinal = boxSizeScale.get();
        final boolean interpolateColorsFinal = interpolateColors.get();

        return new RadiationSystem.VisualisationTask() {
            BranchGroup bg;
            @Override
            public RadiationSystem.VisualisationTask call() throws Exception {
                if (show) {
                    final boolean aggregateCells = false;
                    final List<ScalarFieldMesh> scalarFields = new ScalarFieldMesh().generate(params,
                            boxSizeScaleFinal, interpolateColorsFinal, true, progress);
                    // A cancelled run yields an empty branch group, so show removes the old field
                    // instead of showing a partial one.
                    bg = progress.isCancelled() ? SGUtils.createBranchGroup()
                            : ScalarFieldCreator.create(scalarFields, params, aggregateCells, viewNode);
                }
                return this;
            }
            @Override
            public void show() {
                contentBG.removeAllChildren();
                if (show) contentBG.addChild(bg);
            }
        };
    }

}
