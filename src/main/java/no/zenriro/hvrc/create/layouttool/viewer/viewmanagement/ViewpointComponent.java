/*
 * Links a scene object to a Viewpoint, storing orientation in the object's POViewpoint parametric
 * object and position in the object's own transform. setViewpoint splits an incoming viewpoint
 * between those two places. getViewpoint rebuilds the transform from them on every call and reuses
 * one cached Viewpoint instance. The type property is copied to that cached instance when it
 * changes.
 */
package no.zenriro.hvrc.create.layouttool.viewer.viewmanagement;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POViewpoint;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

public class ViewpointComponent extends LTComponent {
    /**
     * Starts as CUSTOM; ownerPropertyChange copies later changes into the cached viewpoint.
     */
    public final Property<Viewpoint.Type> type = addObjectProperty("type", Viewpoint.Type.CUSTOM);

    private Viewpoint viewpoint;

    @Override
    public void update() {
    }

    /**
     * Returns an identity matrix when the object has no POViewpoint; otherwise orientation comes
     * from the POViewpoint and position from the object.
     */
    public Mat4 getViewTransform() {
        Mat4 viewTransform = new Mat4();
        POViewpoint poViewpoint = getPOViewpoint();
        if (poViewpoint != null) {
            viewTransform.set(poViewpoint.getViewTransform());

            // Take the position from the object's transform
            viewTransform.setTranslation_(new Mat4(getTransformObject().getTransform().transform.get()).getTranslation());
        }
        return viewTransform;
    }

    /**
     * Returns the first parametric component holding a POViewpoint, or null when there is none or
     * no owning object.
     */
    private POViewpoint getPOViewpoint() {
        if (getTransformObject() != null) {
            for (ParametricObjectComponent component : getTransformObject().getComponents(ParametricObjectComponent.class)) {
                if (component.getParametricObject() instanceof POViewpoint) {
                    return (POViewpoint) component.getParametricObject();
                }
            }
        }
        return null;
    }

    public Viewpoint getViewpoint() {
        if (getTransformObject() != null) {
            Mat4 transform = getViewTransform();
            // Created once with the object's name and type at that moment; later calls only
            // refresh its transform, so the name is not updated here.
            if (viewpoint == null) {
                viewpoint = new Viewpoint(getTransformObject().getName(), type.get(), transform);
            }
            viewpoint.transform.set(transform);
            return viewpoint;
        } else {
            // Without an owning object a new unnamed identity viewpoint is returned on each call
            // and nothing is cached.
            return new Viewpoint("", new Mat4());
        }
    }

    public void setViewpoint(Viewpoint viewpoint) {
        POViewpoint poViewpoint = getPOViewpoint();
        if (poViewpoint != null) {
            // Euler y, x and z map to yaw, pitch and roll.
            Vec3 euler = viewpoint.transform.getEuler();
            poViewpoint.yaw.set(euler.y);
            poViewpoint.pitch.set(euler.x);
            poViewpoint.roll.set(euler.z);
        }

        this.viewpoint = viewpoint;
        type.set(viewpoint.type);
        if (getTransformObject() != null) {
            // The object transform receives only the translation, since rotation lives in the
            // POViewpoint and getViewTransform joins the two again.
            getTransformObject().getTransform().transform.set(new Mat4().setTranslation_(viewpoint.transform.getTranslation()));
        }
    }

    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == type) {
            if (viewpoint != null) {
                viewpoint.type = type.get();
            }
        }
    }
}
