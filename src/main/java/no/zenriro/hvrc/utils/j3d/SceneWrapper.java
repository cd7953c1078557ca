/*
 * Wraps another Scene and forwards every Scene getter to it unchanged. A subclass can override
 * only the getters it needs to alter and inherit the rest. getWrappedScene returns the inner scene
 * object itself, so nested wrappers can be peeled off one level at a time.
 */
package no.zenriro.hvrc.utils.j3d;

import java.util.Hashtable;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Sound;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

public class SceneWrapper implements Scene {

    /**
     * Protected so subclasses can read or replace the delegate. Every forwarding method reads this
     * field at call time, so a later assignment takes effect on the next call.
     */
    protected Scene scene;

    public SceneWrapper(Scene s) {
        scene = s;
    }

    @Override
    public BranchGroup  getSceneGroup()      { return scene.getSceneGroup();      }
    @Override
    public TransformGroup[]    getViewGroups()      { return scene.getViewGroups();      }
    @Override
    public float[]      getHorizontalFOVs()  { return scene.getHorizontalFOVs();  }
    @Override
    public Light[]      getLightNodes()      { return scene.getLightNodes();      }
    @Override
    public Hashtable<String, Object>    getNamedObjects()    { return scene.getNamedObjects();    }
    @Override
    public Background[] getBackgroundNodes() { return scene.getBackgroundNodes(); }
    @Override
    public Fog[]        getFogNodes()        { return scene.getFogNodes();        }
    @Override
    public Behavior[]   getBehaviorNodes()   { return scene.getBehaviorNodes();   }
    @Override
    public Sound[]      getSoundNodes()      { return scene.getSoundNodes();      }
    @Override
    public String       getDescription()     { return scene.getDescription();     }

    public Scene getWrappedScene() {
        return scene;
    }
}
