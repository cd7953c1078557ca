/*
 * Shows a HUDImage under the owning simulation object's transform through a private branch group,
 * rootBG. Each Image change empties rootBG and moves the new image's root into it. Attaching adds
 * rootBG, fills it and announces a "ScenegraphContentChanged" event; detaching removes rootBG.
 */
package no.zenriro.hvrc.vreng.hud;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.BranchGroup;

public class ImageBinding extends SimulationComponent {

    public final Property<HUDImage> image = addObjectProperty("Image", HUDImage.class);
    private final BranchGroup rootBG = SGUtils.createBranchGroup();

    @Override
    protected void propertyChange(PropertyChangeEvent event) {
        if (event.getSource() == image) {
            imageChanged();
        }
    }
    
    public void imageChanged() {
        HUDImage newImage = image.get();
        // Only the image under rootBG is removed; one that another owner took stays there.
        rootBG.removeAllChildren();
        if (newImage != null) {
            // A node can have only one parent, so the root leaves its previous holder first.
            newImage.getRootBG().detach();
            rootBG.addChild(newImage.getRootBG());
        }
    }

    @Override
    protected void attachedToWorld() {
        getSimulationObject().getTransform().addContent(rootBG);
        imageChanged();
        // announce that the scenegraph content has changed
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        rootBG.detach();
    }
}
