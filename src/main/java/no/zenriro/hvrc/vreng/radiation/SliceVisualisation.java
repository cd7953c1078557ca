/*
 * Draws a planar slice through the radiation field as marching-squares geometry attached to the
 * owning object's transform. createCallable copies the axis, fill and slice-position properties
 * into a task. The task's call() recomputes the shared MarchingSquare from the given geometry
 * parameters, and its show() swaps the resulting shape into the transform group. call() has to
 * finish before show(), because show() reads and then clears the state that call() filled in. The
 * root branch group is added to the transform on attach and removed before detach.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.concurrent.Callable;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.isolines.Isolines;
import no.zenriro.hvrc.rad.vis.marchingsquare.MarchingSquare;
import no.zenriro.hvrc.rad.vis.marchingsquare.MarchingSquareJ3D;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

@I18N
public class SliceVisualisation extends Visualisation {
    public enum SliceAxis {
        Y, X, Z
    }

    public final Property<Float> sliceY = addObjectProperty("SliceY", 0.5f);

    public final Property<Isolines.AXIS> axis = addObjectProperty("Axis", Isolines.AXIS.YAXIS);
    public final Property<Boolean> solid = addObjectProperty("Solid", true);

    private TransformGroup tg = SGUtils.createTransformGroup();
    private BranchGroup rootBG = SGUtils.wrapInBrancGroup(tg);
    private MarchingSquare marchingSquare;

    public SliceVisualisation() {
        // The marching square starts on the axis property's default; each task sets axis, fill and
        // position again before computing, so later property edits still take effect.
        this.marchingSquare = new MarchingSquare(axis.get().ordinal());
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
    public Callable<RadiationSystem.VisualisationTask> createCallable(final GeometryParameters geometryParameters, final PollableProgressTree progress) {
        // Evaluated once, when the task is created: if the slice is hidden or there are no
        // geometry parameters, call() does nothing and show() only empties the transform group,
        // removing any earlier slice.
        final boolean show = visible.get() && geometryParameters != null;

        final int axisFinal = axis.get().ordinal();
        final boolean filledFinal = solid.get();
        final float yFinal = sliceY.get();

        return new RadiationSystem.VisualisationTask() {
                @Override
                public RadiationSystem.VisualisationTask call() throws Exception {
                    if (show) {
                        marchingSquare.setAxis(axisFinal);
                        marchingSquare.setFilled(filledFinal);
                        marchingSquare.setY(yFinal);
                        marchingSquare.updateGeometry(geometryParameters, progress);
                    }
                    return this;
                }

                @Override
                public void show() {
                    tg.removeAllChildren();
                    if (show) {
                        tg.addChild(MarchingSquareJ3D.createGeometry(marchingSquare));
                        marchingSquare.clear();
                    }
                }
            };
    }
}
