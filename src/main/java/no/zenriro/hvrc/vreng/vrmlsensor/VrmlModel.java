/*
 * Loads the VRML file named by a project-relative path and hangs its scene graph under the owning
 * object's transform. The parsed VrmlScene is kept public for other components. Loading runs when
 * the component is attached and whenever the path changes. After each load it fires a scene-graph
 * change and RELOAD_EVENT, so listeners such as VrmlManikin can rescan the scene.
 */
package no.zenriro.hvrc.vreng.vrmlsensor;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SGI18N;

import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.loaders.Scene;

public class VrmlModel extends SimulationComponent
{
    public final Property<RelativePath> relativePath = addObjectProperty("RelativePath",
            new RelativePath("", FileType.MODEL));

    /**
     * Listeners compare event names against this value to know when vrmlScene has been replaced.
     */
    public static final String RELOAD_EVENT = "VrmlModel.Reload";

    /**
     * A fixed node attached to the transform. A reload swaps only its children, so the transform's
     * content never has to be re-registered.
     */
    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    /**
     * This is assigned only when the loaded result is a VrmlScene. Any other result leaves the
     * previous value in place.
     */
    public VrmlScene vrmlScene;

    protected void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getSource() == relativePath)
        {
            reload();
        }
    }

    protected void attachedToWorld()
    {
        // The load runs before the graph is attached. Without a world or progress, reload returns
        // early and rootBG is attached empty.
        reload();
        getSimulationObject().getTransform().addContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    protected void willBeDetachedFromWorld()
    {
        getSimulationObject().getTransform().removeContent(rootBG);
    }

    private void reload()
    {
        World world = getWorld();
        Progress progress = getProgress();
        // Without a world or progress, nothing is loaded and no events are fired.
        if (progress == null || world == null) return;

        Object task = progress.start(SGI18N.get("Loading") + " " + relativePath.get().getName());
        try
        {
            Scene sceneLoaded = PluggableLoader.load(world.getProject().toURL(relativePath.get()));
            if (sceneLoaded instanceof VrmlScene)
            {
                vrmlScene = (VrmlScene) sceneLoaded;
                rootBG.removeAllChildren();
                // In Java 3D a live BranchGroup can only be detached when ALLOW_DETACH is set.
                // Setting it here lets a later removeAllChildren drop this scene.
                sceneLoaded.getSceneGroup().setCapability(BranchGroup.ALLOW_DETACH);
                rootBG.addChild(sceneLoaded.getSceneGroup());
            } else
                rootBG.removeAllChildren();

            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
            notifyPropertyChanged(new PropertyChangeEvent(this, RELOAD_EVENT, "", ""));
        } finally
        {
            // In a finally block, so the progress task ends even if loading throws.
            progress.stop(task);
        }
    }
}
