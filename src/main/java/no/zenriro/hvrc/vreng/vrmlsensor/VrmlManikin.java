/*
 * Drives a VRML model's walk animation from how far the owning object moves. It follows the model
 * held in the VrmlModel property. Each time that model signals a reload, it rescans the scene's
 * DEF table for TimeSensors whose names contain "walk" or "stand", and enables them. On every
 * update it measures how far the object moved along its facing direction since the last frame. It
 * then advances the walk sensor's time by a share of that distance, so the animation plays
 * forward, backward or not at all with the object's motion.
 */
package no.zenriro.hvrc.vreng.vrmlsensor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.vrmlsensor.SensorBrowser;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jdesktop.j3d.loaders.vrml97.impl.BaseNode;
import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.TimeSensor;

public class VrmlManikin extends SimulationComponent
{
    /**
     * Changing this property moves the reload listener from the old model to the new one, through
     * propertyChange below.
     */
    public Property<VrmlModel> vrmlModel = addObjectProperty("VrmlModel", VrmlModel.class);

    private TimeSensor walkTimeSensor;
    private TimeSensor standTimeSensor;
    private double walkTime = 0.0;

    /**
     * Previous world position. While it is null there is no baseline, so the first update after a
     * reload only records the position.
     */
    private Vec3 prevPos = null;

    /**
     * Reacts only to the model's reload event, matched without regard to case, by rescanning the
     * new scene for sensors.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            String name = evt.getPropertyName();
            if (VrmlModel.RELOAD_EVENT.equalsIgnoreCase(name))
            {
                reload();
            }
        }
    };

    protected void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getSource() == vrmlModel)
        {
            changeListeningProperty(evt, listener);
        }
    }

    /**
     * Only values that are SimulationComponents are unhooked or hooked, so a null old or new value
     * is skipped. Setting the property to null therefore just detaches the listener from the
     * previous model.
     */
    public static void changeListeningProperty(PropertyChangeEvent evt, PropertyChangeListener listener)
    {
        if (evt.getOldValue() instanceof SimulationComponent)
        {
            SimulationComponent old = (SimulationComponent) (evt.getOldValue());
            old.removePropertyListener(listener);
        }
        if (evt.getNewValue() instanceof SimulationComponent)
        {
            SimulationComponent compo = (SimulationComponent) (evt.getNewValue());
            compo.addWeakPropertyListener(listener);
        }
    }

    private void reload()
    {
        // The sensors and the baseline are cleared before the null checks. A model without a
        // loaded scene therefore leaves update doing nothing.
        walkTimeSensor = null;
        standTimeSensor = null;
        prevPos = null;
        VrmlModel vrmlModelValue = vrmlModel.get();
        if (vrmlModelValue == null || vrmlModelValue.vrmlScene == null) return;
        VrmlScene vrmlScene = vrmlModelValue.vrmlScene;
        Collection<BaseNode> timeSensors = (Collection<BaseNode>) (Collection) SensorBrowser.getImplNodes(vrmlScene.getDefineTable());

        for (BaseNode node : timeSensors)
        {
            if (node instanceof TimeSensor)
            {
                TimeSensor sensor = (TimeSensor) node;

                SFBool isEnabledField = (SFBool) sensor.getField("enabled");

                // When several DEF names match, the last one seen replaces earlier ones. A name
                // containing both "walk" and "stand" sets both fields to the same sensor.
                if (sensor.getDefName().toLowerCase().contains("walk"))
                {
                    walkTimeSensor = sensor;
                    isEnabledField.setValue(true);
                }
                if (sensor.getDefName().toLowerCase().contains("stand"))
                {
                    standTimeSensor = sensor;
                    isEnabledField.setValue(true);
                }
            }
        }
    }

    @EventMethod(runInEditor = true)
    public void update(float idt)
    {
        Transform xform = getTransform();
        // With no walk sensor or transform nothing happens, and prevPos is not advanced.
        if (walkTimeSensor == null || xform == null) return;

        // Advance the walk animation by the distance moved along the facing direction
        Vec3 pos = xform.getWorldTranslation();
        Vec3 fwd = xform.getWorldTransform().getForward().scale(-1d);
        if (prevPos == null)
        {
            prevPos = new Vec3(pos);
            return;
        }

        // The name says speed, but this is signed displacement, not divided by idt. For example,
        // moving 0.5 along fwd gives 0.5 and adds 0.3 to walkTime. Moving backward gives a
        // negative value and rewinds the animation time.
        float speed = new Vec3(pos).sub_(prevPos).dot(fwd);

        // The threshold scales with the frame step. For example, idt = 0.02 gives 0.00002, so tiny
        // jitter does not tick the sensor.
        if (Math.abs(speed) > 0.001f * idt)
        {
            walkTime += 0.6 * speed;
            walkTimeSensor.simTick(walkTime);
        } else if (standTimeSensor != null)
        {

        }

        // The baseline is updated every frame, even below the threshold, so small moves are
        // dropped rather than summed.
        prevPos.set(pos);
    }
}
