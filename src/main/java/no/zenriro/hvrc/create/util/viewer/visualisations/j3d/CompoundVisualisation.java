/*
 * Groups several visualisations under one widget so they are moved, shown and recoloured together.
 * When constructed, each child's branch group is detached from its parent and wrapped in a single
 * group inside a new widget, which is attached to bg. Visibility and status are forwarded to every
 * child, while setTransform acts only on the shared widget. Location, rotation and scale edits
 * throw. Destroying it destroys the children and empties the list.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;

public class CompoundVisualisation implements NeoVisualisation {

    /**
     * Children in construction order, which is also the order getChildVis searches.
     */
    public final List<NeoVisualisation> visualisations;
    private final Widget3D widget;
    private boolean destroyed = false;
    /**
     * When true, every status except UNKNOWN is swallowed, so the children keep their own colours.
     */
    private boolean consumeStatus = false;

    public CompoundVisualisation(BranchGroup bg, NeoVisualisation... visualisations) {
        this.visualisations = new ArrayList<>();
        BranchGroup[] branchGroups = new BranchGroup[visualisations.length];
        int i = 0;
        for (NeoVisualisation vis : visualisations) {
            // A scene graph node can have only one parent, so each child's group is detached
            // before it is re-parented under the wrapper.
            vis.getBranchGroup().detach();
            branchGroups[i++] = vis.getBranchGroup();
            vis.getBranchGroup().detach();
            this.visualisations.add(vis);
        }
        // Starts with no content; the wrapped child groups are added on the next line.
        widget = new Widget3D(null);
        widget.addContent(SGUtils.wrapInBrancGroup(branchGroups));
        bg.addChild(widget);
    }

    public void setConsumeStatus(boolean consumeStatus) {
        this.consumeStatus = consumeStatus;
    }

    @Override
    public void setVisible(boolean b) {
        for (NeoVisualisation vis : visualisations) {
            vis.setVisible(b);
        }
    }

    @Override
    public void setStatus(Rule.Status status) {
        // With consumeStatus false every status is forwarded. With it true, only UNKNOWN is.
        if (!consumeStatus || status == Rule.Status.UNKNOWN) {
            for (NeoVisualisation vis : visualisations) {
                vis.setStatus(status);
            }
        }
    }

    @Override
    public void setScale(Vec3... transform) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Mat4 getTransform() {
        return widget.getTransform();
    }

    @Override
    public BranchGroup getBranchGroup() {
        return widget;
    }

    @Override
    public BBox getBBox() {
        // Starts from null and folds each child in through combineBBox; with no children the
        // result stays null.
        BBox bbox = null;
        for (NeoVisualisation vis : visualisations) {
            bbox = VisualisationUtils.combineBBox(bbox, vis);
        }
        return bbox;
    }

    @Override
    public void destroy() {
        destroyed = true;
        // Children are destroyed before the list is cleared, since afterwards they can no longer
        // be reached from here.
        visualisations.forEach(NeoVisualisation::destroy);
        visualisations.clear();
        widget.detach();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void setLocation(Vec3... vecs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setRotation(Vec3... vecs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTransform(Transform3D... transforms) {
        // Only the first transform is used. It goes on the shared widget, so every child moves
        // with it.
        widget.setTransform(transforms[0]);
    }

    /**
     * Returns the first child whose class is clazz or a subtype of it, otherwise null. The
     * unchecked cast is guarded by isAssignableFrom.
     */
    public <T> T getChildVis(Class<T> clazz) {
        for (NeoVisualisation vis : visualisations) {
            if (clazz.isAssignableFrom(vis.getClass())) {
                return (T) vis;
            }
        }
        return null;
    }

}
