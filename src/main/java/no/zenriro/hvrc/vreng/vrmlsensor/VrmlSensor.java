/*
 * Loads a VRML file, attaches its scene graph under the owning transform, and drives the file's
 * TimeSensors. Each TimeSensor's "enabled" field is exposed as a Boolean property. On each reload
 * only sensors whose DEF name contains "walk" start enabled. The reload also replaces the previous
 * dynamic properties in ownerImpl.publicFields and announces the changed property list. Every
 * update ticks all collected sensors with the current VRML time. This object's monitor guards the
 * sensor list that reload rebuilds and updateTimeSensors reads.
 */
package no.zenriro.hvrc.vreng.vrmlsensor;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.vrmlsensor.SensorBrowser;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SGI18N;

import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jdesktop.j3d.loaders.vrml97.impl.BaseNode;
import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.Time;
import org.jdesktop.j3d.loaders.vrml97.impl.TimeSensor;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.loaders.Scene;

public class VrmlSensor extends SimulationComponent
{
    public final Property<RelativePath> relativePath = addObjectProperty("RelativePath",
            new RelativePath("", FileType.MODEL));

    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    /**
     * Sensors from the last VRML load. It is rebuilt under this object's lock, which is the same
     * lock held by updateTimeSensors.
     */
    private final List<TimeSensor> timeSensors = new ArrayList<TimeSensor>();
    /**
     * Properties added by the last reload. They are kept so the next reload can remove exactly
     * these from publicFields.
     */
    private final List<Property> dynamicProps = new ArrayList<Property>();

    protected void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getSource() == relativePath)
        {
            reload();
        }
    }

    protected void attachedToWorld()
    {
        reload();
        getSimulationObject().getTransform().addContent(rootBG);
    }

    protected void willBeDetachedFromWorld()
    {
        getSimulationObject().getTransform().removeContent(rootBG);
    }

    private void reload()
    {
        World world = getWorld();
        Progress progress = getProgress();
        if (progress == null || world == null) return;

        Object task = progress.start(SGI18N.get("Loading") + " " + relativePath.get().getName());
        try
        {
            Scene sceneLoaded = PluggableLoader.load(world.getProject().toURL(relativePath.get()));
            if (sceneLoaded instanceof VrmlScene)
            {
                VrmlScene vrmlScene = (VrmlScene) sceneLoaded;
                rootBG.removeAllChildren();
                sceneLoaded.getSceneGroup().setCapability(BranchGroup.ALLOW_DETACH);

                // Holding the lock keeps updateTimeSensors from ticking a half-rebuilt list.
                synchronized (this)
                {
                timeSensors.clear();
                Collection<BaseNode> sensorCandidates = (Collection<BaseNode>) (Collection) SensorBrowser.getImplNodes(vrmlScene.getDefineTable());
                for (BaseNode node : sensorCandidates)
                {
                    if (node instanceof TimeSensor)
                    {
                        timeSensors.add((TimeSensor) node);

                        TimeSensor sensor = (TimeSensor) node;
                        SFBool field = (SFBool) sensor.getField("enabled");
                        boolean enabled = field.getValue();
                        System.out.println("found time sensor " + enabled + " " + node);

                        // For example, "WalkCycle" ends up enabled and "StandIdle" disabled,
                        // whatever the file set.
                        field.setValue(node.getDefName().toLowerCase().contains("walk"));
                    }
                }
                }
                // Expose each time sensor's "enabled" field as a property named after the sensor
                synchronized (dynamicProps)
                {
                    // The old properties must be removed before the list is cleared, or they would
                    // stay in publicFields after the reload.
                    ownerImpl.publicFields.removeAll(dynamicProps);
                    dynamicProps.clear();
                    for (TimeSensor node : timeSensors)
                    {
                        String name = node.getDefName();
                        SFBool field = (SFBool) node.getField("enabled");
                        SetGet setget = new SFBoolSetGet(field);
                        // Reads and writes of this property go through SFBoolSetGet straight to
                        // the sensor's enabled field. The property name is the sensor's DEF name
                        // unchanged.
                        Property property =
                            new Property(this, propertyListener, name, setget);
                        dynamicProps.add(property);
                    }
                    ownerImpl.publicFields.addAll(dynamicProps);
                    // Listeners are notified only after publicFields holds the new set.
                    notifyPropertyListChanged();
                }

                rootBG.addChild(sceneLoaded.getSceneGroup());
            } else
                rootBG.removeAllChildren();

            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        } finally
        {
            progress.stop(task);
        }
    }

    @EventMethod(runInEditor = true)
    public void update(float idt)
    {
        double now = Time.getNow();
        updateTimeSensors(now);
    }

    /**
     * Ticks every collected sensor with the same time, whatever its enabled value. It holds the
     * same lock that reload uses while rebuilding the list.
     */
    public synchronized void updateTimeSensors(double now)
    {
        for (TimeSensor sensor : timeSensors)
        {
            SFBool field = (SFBool) sensor.getField("enabled");
            boolean enabled = field.getValue();

            sensor.simTick(now);
        }
    }
}
