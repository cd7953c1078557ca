/*
 * Before an edit that deletes simulation objects runs, wraps it in a compound edit that first
 * removes those objects' keyframes from every KeyframeModel found in the world. The original edit
 * is appended last. Keyframe removal is recorded as a SetAnimationEdit holding AnimationState
 * snapshots from before and after the deletion. afterEdit adds nothing.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.Keyframe;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.SetAnimationEdit;
import no.zenriro.hvrc.keyframe.ui.AnimationState;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.EditUtils;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.editor.EditTransformer;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/**
 * Creates extra {@link Edit}:s to delete any animateable data related to deleted SimulationObjects.
 */
public class DeleteKeyframesTransformer implements EditTransformer {

    private Editor editor;

    public DeleteKeyframesTransformer(Editor editor) {
        this.editor = editor;
    }

    @Override
    public Edit beforeEdit(Edit edit) {

        // When the edit deletes no objects it is returned unchanged.
        List<SimulationObject> objectsToDelete = EditUtils.getObjectsToDelete(edit);

        if (objectsToDelete.size() > 0) {
            Edits additionalDeleteKeyframesEdits = new Edits();
            // Reuses the original presentation name, so the compound edit is listed under the same
            // name.
            additionalDeleteKeyframesEdits.setPresentationName(edit.getPresentationName());

            for (SimulationObject objToDelete : objectsToDelete) {
                // The world is searched again for each deleted object; every KeyframeModel
                // property of a KeyframeAnimation yields one entry.
                for (Property p : editor.getWorld().search(KeyframeAnimation.class, KeyframeModel.class).properties()) {
                    KeyframeModel model = (KeyframeModel) p.get();
                    // Receives null when the object has no keyframes in that model.
                    additionalDeleteKeyframesEdits.addEdit(createDeleteKeyframesEdit(model, objToDelete));
                }
            }

            // Append the actual delete edit that we're going to perform last
            additionalDeleteKeyframesEdits.addEdit(edit);
            return additionalDeleteKeyframesEdits;
        }

        return edit;
    }

    private Edit createDeleteKeyframesEdit(KeyframeModel keyframeModel, final SimulationObject objToDelete) {
        List<Keyframe> keyframes = getKeyframesToDelete(keyframeModel, objToDelete);

        if (keyframes.size() > 0) {
            // The state is captured, the keyframes are deleted at once, and the state is captured
            // again; this order gives the edit its before and after snapshots.
            AnimationState before = new AnimationState(keyframeModel);

            for (Keyframe keyframe : keyframes) {
                keyframe.delete();
            }

            return new SetAnimationEdit(keyframeModel, before, new AnimationState(keyframeModel));
        }
        return null;
    }

    private List<Keyframe> getKeyframesToDelete(KeyframeModel keyframeModel, SimulationObject obj) {
        List<Keyframe> keyframesToDelete = new ArrayList<>();

        for (AnimateableWrapper animWrapper : keyframeModel.getObjects()) {
            if (animWrapper.animatable instanceof AnimateableObject
                    && ((AnimateableObject) animWrapper.animatable).simObj == obj) {
                keyframesToDelete.addAll(animWrapper.getKeyframes());
            }
        }

        return keyframesToDelete;
    }

    @Override
    public Collection<Edit> afterEdit(Edit edit) {
        return null;
    }
}
