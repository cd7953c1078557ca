/*
 * Colours a simulation object's model mesh by the radiation dose at each vertex and shows it as a
 * blended overlay under the object's transform. The mesh is built from the sibling Model component
 * on attach and rebuilt on each scenegraph content change. RadiationSystem calls updateColors for
 * skins it finds dirty, and lastUpdateChangeIdx records when that last happened.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.sg.Model;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

@I18N
public class RadiationSkin extends SimulationComponent {

    public final Property<Boolean> enabled = addMethod("Enabled");

    /**
     * All skin geometry hangs under this switch; CHILD_ALL shows it and CHILD_NONE hides it
     * without detaching anything.
     */
    private final Switch enabledSwitch = SGUtils.createSwitch();
    private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(enabledSwitch);
    private final Appearance app = new Appearance();

    private Model.IndexedTriangleMesh triMesh;
    private IndexedTriangleArray triArray;

    /**
     * Package-private so RadiationSystem can compare it with this component's last change and the
     * calculator's last change; set from the world change counter in updateColors.
     */
    long lastUpdateChangeIdx;

    /**
     * Held in a field so the same instance added on attach is the one removed on detach.
     */
    private final PropertyChangeListener contentChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            if ("ScenegraphContentChanged".equals(pce.getPropertyName())) {
                updateGeometry();
            }
        }
    };

    public RadiationSkin() {
        // Filled, back-face culled triangles; the skin reuses the model's own vertex positions, so
        // the negative polygon offset pulls its depth toward the viewer to draw over the
        // coincident model surface.
        final PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, -1.f, false, -1.f);
        TransparencyAttributes ta = new TransparencyAttributes();
        ta.setTransparencyMode(TransparencyAttributes.BLENDED);
        app.setPolygonAttributes(pa);
        app.setTransparencyAttributes(ta);

        setEnabled(true);
    }

    protected void setEnabled(boolean enable) {
        enabledSwitch.setWhichChild(enable ? Switch.CHILD_ALL : Switch.CHILD_NONE);
    }

    protected boolean isEnabled() {
        return enabledSwitch.getWhichChild() == Switch.CHILD_ALL;
    }

    @Override
    protected void attachedToWorld() {
        updateGeometry(); // Update geometry if Model component is already present.
        getSimulationObject().getTransform().addContent(rootBG);
        getSimulationObject().addWeakPropertyListener(contentChangeListener);
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().removePropertyListener(contentChangeListener);
        getSimulationObject().getTransform().removeContent(rootBG);
    }

    /**
     * The old shape is dropped first, so with no transform, no Model or an empty index list the
     * skin shows nothing.
     */
    private void updateGeometry() {
        enabledSwitch.removeAllChildren();

        if (getTransform() != null) {
            Model modelComponent = getSimulationObject().getComponent(Model.class);
            if (modelComponent != null) {
                triMesh = modelComponent.getGeometry();
                if (triMesh.indices.length > 0) {
                    // USE_COORD_INDEX_ONLY makes colours follow the coordinate indices, so the
                    // colour array is laid out like coords.
                    triArray = new IndexedTriangleArray(triMesh.coords.length,
                            GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.USE_COORD_INDEX_ONLY,
                            triMesh.indices.length);
                    triArray.setCoordinateIndices(0, triMesh.indices);
                    triArray.setCoordinates(0, triMesh.coords);
                    // Lets updateColors replace the colours after the shape is live.
                    triArray.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
                    updateColors();

                    SortableShape s = new SortableShape(triArray, app, 1);
                    // Wrapped because Java 3D only lets a BranchGroup be added under a live group.
                    enabledSwitch.addChild(SGUtils.wrapInBrancGroup(s));

                }
            }
        }
    }

    void updateColors() {
        // Update mesh colors according to registered radiation data.
        if (triMesh != null && triArray != null && getSystem(RadiationSystem.class) != null) {
            RadiationCalculator calc = getSystem(RadiationSystem.class).getCalculator();
            final float[] colors = new float[triMesh.coords.length];
            final Mat4 transform = getTransform().getWorldTransform();
            Point3f t = new Point3f();
            final ColorRamp cr = getColorRamp();
            // Steps one xyz triple at a time, and each vertex's RGB uses the same offsets, e.g.
            // the vertex at coords[3..5] gets colors[3..5].
            for (int i = 0; i < triMesh.coords.length; i += 3) {
                t.set(triMesh.coords[i], triMesh.coords[i + 1], triMesh.coords[i + 2]);
                transform.transformAsPoint(t);
                // One point per query, so rad[0] is its dose; the dummy calculator gives 0.
                float[] rad = calc.getRadiation(new float[]{t.x, t.y, t.z});
                final Color3f clr = cr.getColor(rad[0]);
                colors[i] = clr.x;
                colors[i + 1] = clr.y;
                colors[i + 2] = clr.z;
            }
            triArray.setColors(0, colors);
        }

        // Stamped after the colours are written, so RadiationSystem.isSkinDirty sees later changes
        // as newer.
        if (getWorld() != null) {
            lastUpdateChangeIdx = getWorld().getChangeCounter().increase();
        }
    }

    /**
     * Falls back to a default ColorRamp when there is no RadiationSystem.
     */
    private ColorRamp getColorRamp() {
        RadiationSystem system = getSystem(RadiationSystem.class);
        return system != null ? system.createColorRamp() : new ColorRamp();
    }
}
