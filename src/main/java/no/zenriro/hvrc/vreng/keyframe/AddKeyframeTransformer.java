/*
 * Turns completed edits into keyframes while the keyframe editor is recording. Each property
 * change whose owner is a simulation component becomes a keyframe edit for that component's
 * simulation object. The keyframe edit is applied at once and returned to the caller. beforeEdit
 * passes every edit through unchanged.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.zenriro.hvrc.keyframe.KeyframeEditor;
import no.zenriro.hvrc.keyframe.Keyframeable;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.EditUtils;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.EditTransformer;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/**
 * Adds keyframe when edits are performed.
 */
public class AddKeyframeTransformer implements EditTransformer {
    private final KeyframeEditor animEditor;
    private final AnimateablePropertyFilter filter;

    public AddKeyframeTransformer(KeyframeEditor animEditor, AnimateablePropertyFilter filter) {
        this.animEditor = animEditor;
        this.filter = filter;
    }

    @Override
    public Edit beforeEdit(Edit edit) {
        return edit;
    }

    /**
     * For all property edits with a component target a keyframe is added to
     * its matching animateable. The created keyframe edits are returned.
     */
    @Override
    public Collection<Edit> afterEdit(Edit edit) {
        // Outside record mode this returns null, not an empty list, so callers must handle a null
        // result.
        if (!animEditor.inRecMode())
            return null;
        List<Edit> newEdits = new ArrayList<>();
        // Every edit from EditUtils.getAllEdits is examined, so two property edits on the same
        // object produce two keyframe edits.
        for (Edit e : EditUtils.getAllEdits(edit)) {
            if (e instanceof SetPropertyEdit) {
                SetPropertyEdit spe = (SetPropertyEdit) e;
                if (spe.property.owner instanceof SimulationComponent) {
                    SimulationObject simObj = ((SimulationComponent) spe.property.owner).getSimulationObject();
                    AnimateableObject ao = AnimateableObject.getAnimateable(simObj, animEditor.model, filter);
                    // The keyframe holds the current values of the animateable's properties, which
                    // are the values after the edit.
                    Keyframeable kf = ao.createKeyframe();
                    Edit newEdit = animEditor.createKeyframeIfInRecMode(ao, kf);
                    if (newEdit != null) {
                        // Only a non-null keyframe edit is applied with redo and then collected
                        // for return.
                        newEdit.redo();
                        newEdits.add(newEdit);
                    }
                }
            }
        }
        return newEdits;
    }
}
