/*
 * Loads a model file named by a relative path and trims it with an axis-aligned box. The six
 * min/max properties become six planes of a convex volume, which CutAwayModel applies to every
 * shape along with the two flags. Changing a bound or flag cuts again, and changing the path
 * reloads. Loading runs on attach and on path change, needs both a world and a progress, and swaps
 * the scene into a branch group added to the object's transform while attached. After each cut or
 * load a "ScenegraphContentChanged" event is raised.
 */
package no.zenriro.hvrc.vreng.cutaway;

import java.beans.PropertyChangeEvent;
import java.net.URL;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vred.tools.ConvexVolume;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SGI18N;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.loaders.Scene;

@I18N
public class CutAway extends SimulationComponent {
	public final Property<RelativePath> relativePath=addObjectProperty("RelativePath", new RelativePath("", FileType.MODEL));
    public final Property<Float> minx=addObjectProperty("Minx",0.0f);
    /**
     * With the defaults the box spans 0 to 1 on x and z and 0.5 to 1 on y.
     */
    public final Property<Float> miny=addObjectProperty("Miny",0.5f);
    public final Property<Float> minz=addObjectProperty("Minz",0.0f);
    public final Property<Float> maxx=addObjectProperty("Maxx",1.0f);
    public final Property<Float> maxy=addObjectProperty("Maxy",1.0f);
    public final Property<Float> maxz=addObjectProperty("Maxz",1.0f);
    public final Property<Boolean> fixEdges=addObjectProperty("FixEdges", false);
    public final Property<Boolean> keepInside=addObjectProperty("KeepInside", false);

    /**
     * Stays attached to the transform while its children are swapped on each reload.
     */
    private BranchGroup rootBG=SGUtils.createBranchGroup();
    
    /**
     * Null until the first successful load, and cut does nothing until then.
     */
    private CutAwayModel cutAway;
    
    @Override
    protected void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource()==relativePath) {
            reload();
        } else if (
        	evt.getSource()==minx || evt.getSource()==miny || evt.getSource()==minz || 
        	evt.getSource()==maxx || evt.getSource()==maxy || evt.getSource()==maxz ||
        	evt.getSource()==fixEdges || evt.getSource()==keepInside ) {
        	cut();
        }
    }

    /**
     * Each plane passes through one bound on one axis, with its normal pointing into the box:
     * +axis for the min planes, -axis for the max planes. With the defaults, the y planes sit at
     * 0.5 facing up and at 1.0 facing down.
     */
    private void cut() { // TODO: asynchronous
    	if (cutAway != null) {
    		ConvexVolume cv = new ConvexVolume();
    		cv.planes.add(new Plane(new Vec3(minx.get(), 0, 0), new Vec3(1,0,0)));
    		cv.planes.add(new Plane(new Vec3(0, miny.get(), 0), new Vec3(0,1,0)));
    		cv.planes.add(new Plane(new Vec3(0, 0, minz.get()), new Vec3(0,0,1)));
    		cv.planes.add(new Plane(new Vec3(maxx.get(), 0, 0), new Vec3(-1,0,0)));
    		cv.planes.add(new Plane(new Vec3(0, maxy.get(), 0), new Vec3(0,-1,0)));
    		cv.planes.add(new Plane(new Vec3(0, 0, maxz.get()), new Vec3(0,0,-1)));
    		// Runs on the caller's thread, inside the property change handling.
    		cutAway.cut(cv, fixEdges.get(), keepInside.get());
    		// Event that model has changed and needs to be reloaded outside normal update traversal
    		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    	}
    }
    
    
    @Override
    protected void attachedToWorld() {
    	// The first load fills rootBG before it is added to the transform.
    	reload();
        getSimulationObject().getTransform().addContent(rootBG);
    }
    
    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(rootBG);
    }
    
    /**
     * Does nothing without both a progress and a world. After a failed load it returns early,
     * leaving the previous model, cut and content in place.
     */
    private void reload() {
        World world = getWorld();
        Progress progress = getProgress();
        if (progress != null && world != null) {
            Object progressToken = progress.start(SGI18N.get("Loading")+" "+relativePath.get().getName());
            try {
                URL url = world.getProject().toURL(relativePath.get());
                Scene scene = PluggableLoader.load(url);
                if (scene instanceof PluggableLoader.Error) {
                	PluggableLoader.Error error = (PluggableLoader.Error) scene;
                    System.err.println(getClass().getSimpleName()+".reload failed load "+url+". because: "+error.getDescription());
                    return;
                }
                SGUtils.replaceSharedGroupsWithClones(scene.getSceneGroup());
                cutAway = new CutAwayModel(scene.getSceneGroup());
                // The new model is cut before its scene group is placed under rootBG.
                cut(); // TODO; Move this to batch-job (progress.start(setIndeterminate(true)...)
                
                rootBG.removeAllChildren();
                // Java 3D needs ALLOW_DETACH to detach a live BranchGroup, so the next
                // removeAllChildren can take this scene out.
                scene.getSceneGroup().setCapability(BranchGroup.ALLOW_DETACH);
                rootBG.addChild(scene.getSceneGroup());

                // Event that model as changed and needs to be reloaded outside normal update traversal
                notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
            } finally {
                // Stopped in finally, so the early return after a failed load also ends the
                // progress.
                progress.stop(progressToken);
            }
        }
    }    
}
