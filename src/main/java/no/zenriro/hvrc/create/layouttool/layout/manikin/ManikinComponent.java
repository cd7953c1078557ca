/*
 * A layout-tool component that holds a manikin's descriptive properties and shows its geometry in
 * a private branch group. update hangs that group under the owning object's content. The geometry
 * comes either from a Manikin given through setManikin or, when none is set, from loading the
 * model at the url whenever the url changes. Each new model replaces the group's previous
 * children.
 */
package no.zenriro.hvrc.create.layouttool.layout.manikin;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.loaders.Scene;

public class ManikinComponent extends LTComponent {
       /**
        * Each property defaults to the literal string "null".
        */
       public final Property<String> id = addObjectProperty("id", "null");
    public final Property<String> name = addObjectProperty("name", "null");
    public final Property<String> url = addObjectProperty("url", "null");
    public final Property<Boolean> isMale = addObjectProperty("isMale", true);

    /**
     * Created once and reused; each update detaches and reattaches it.
     */
    private final BranchGroup root = SGUtils.createBranchGroup();
    private Manikin manikin;

    @Override
    public void update() {
        // Detaching first keeps the group from having two parents. Without a transform object it
        // stays detached.
        root.detach();
        if (getTransformObject() != null) {
            getTransformObject().getTransform().getContent().addChild(root);
        }
    }
    
    public void ownerPropertyChange(PropertyChangeEvent e) {
        // A url change loads geometry only when no Manikin is set, so the geometry of a set
        // Manikin is never replaced here.
        if(e.getSource() == url) {
            if(!forcedManikin())
                loadManikinDirect();
        }
    }
    
      private void loadManikinDirect() {
        // Loading is tried only if the url resolves as a model path. A null scene leaves the
        // current geometry in place.
        if (AddToSceneFactory.archiveLoader.toURL(new RelativePath(url.get(), FileType.MODEL)) != null) {
            Scene scene = AddToSceneFactory.load(url.get());
            if (scene != null) {
                setManikinScene(scene.getSceneGroup());
            }
        }
    }
    
    private void setManikinScene(BranchGroup model) {
        // Clearing first keeps at most one model under the root.
        reset();
        model.setCapability(BranchGroup.ALLOW_DETACH);
        model.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        model.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        // The model is detached from its loader scene, with the needed capability set just before,
        // and then inserted live at index 0.
        model.detach();
        SGUtils.insertChildLive(root, model, 0);
    }
    
    private void reset() {
        root.removeAllChildren();
    }
    
    public void setManikin(Manikin manikin) {
        this.manikin = manikin;
        // A null argument stores null and keeps the current geometry, and later url changes load
        // models again.
        if(manikin != null) {
            setManikinScene(manikin.getScene().getSceneGroup());
        }
    }
    
    boolean forcedManikin() {
        return manikin != null;
    }
    
    public Manikin getManikin() {
        return manikin;
    }
}
