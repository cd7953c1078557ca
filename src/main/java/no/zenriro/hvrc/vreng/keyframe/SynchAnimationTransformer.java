/*
 * Keeps keyframe animations in step with editor edits that delete or add simulation components.
 * Before an edit, beforeEdit strips the deleted components' animatable properties from every
 * KeyframeAnimation model. It returns the original edit bundled with one SetAnimationEdit per
 * changed model, built from state snapshots taken before and after the strip. After an edit,
 * afterEdit does the same for added components, but only while addComponentPropertiesToState is
 * true, and returns separate edits. Both paths match an animated object to a component by
 * reference identity of its simulation object.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.SetAnimationEdit;
import no.zenriro.hvrc.keyframe.ui.AnimationState;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.EditUtils;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.editor.EditTransformer;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class SynchAnimationTransformer implements EditTransformer {

    private Editor editor;
    private AnimateablePropertyFilter filter;

    /**
     * Gate for afterEdit: while false, afterEdit returns null and no properties are added for new
     * components.
     */
    private boolean addComponentPropertiesToState = false;

    public SynchAnimationTransformer(Editor editor, AnimateablePropertyFilter filter) {
        this.editor = editor;
        this.filter = filter;
    }
    
    /**
     * Returns the edit untouched when nothing is deleted; otherwise a compound whose first entry
     * is the original edit, followed by a SetAnimationEdit for each model that lost properties.
     */
    public Edit beforeEdit(Edit edit) {
        List<SimulationComponent> componentsToDelete = EditUtils.getComponentsToDelete(edit);
        
        if (componentsToDelete.isEmpty())
            return edit;
        
        Edits edits = new Edits();
        // The compound takes the original edit's presentation name, so it carries the same name as
        // the edit it wraps.
        edits.setPresentationName(edit.getPresentationName());
        edits.addEdit(edit);
        
        for (Iterator<KeyframeAnimation> iter = editor.getWorld().getComponents(KeyframeAnimation.class).iterator();
                iter.hasNext();) {
            KeyframeAnimation keyframeAnimation = iter.next();
            KeyframeModel model = keyframeAnimation.keyframeModel.get();
            // The snapshot must come before removal, because removeComponentPropertiesFromState
            // changes the model in place; a model with nothing removed adds no edit.
            AnimationState animationStateBefore = new AnimationState(model);
            if (removeComponentPropertiesFromState(model, componentsToDelete)) {
                AnimationState animationStateAfter = new AnimationState(model);
                edits.addEdit(new SetAnimationEdit(model, animationStateBefore, animationStateAfter));                
            }
        }
                
        return edits;
    }
    
    /**
     * For each deleted component, scans every wrapper in the model and touches only
     * AnimateableObject entries whose simObj is the very same object as the component's simulation
     * object. Returns true if any removeProperties call reported a removal, so an empty list or no
     * matches gives false.
     */
    private boolean removeComponentPropertiesFromState(KeyframeModel model, List<SimulationComponent> componentsToDelete) {
        boolean modelChanges = false;

        for (SimulationComponent simComp : componentsToDelete) {
            Collection<Property> animateableProperties = filter.getAnimateableComponentProperties(simComp);

            for (Iterator<AnimateableWrapper> iter = model.iterator(); iter.hasNext();) {
                AnimateableWrapper animatableWrapper = iter.next();
                if (animatableWrapper.animatable instanceof AnimateableObject) {
                    AnimateableObject animatableObject = (AnimateableObject) animatableWrapper.animatable;
                    if (animatableObject.simObj == simComp.getSimulationObject()) {
                        boolean propertiesRemoved = animatableObject.removeProperties(
                                animateableProperties, animatableWrapper);
                        if (propertiesRemoved)
                            modelChanges = true;
                    }
                }
            }
        }
        return modelChanges;
    }

    public Collection<Edit> afterEdit(Edit edit) { 
        List<SimulationComponent> componentsToAdd = EditUtils.getComponentsToAdd(edit);
        
        // Returns null rather than an empty collection when the flag is off or no components were
        // added.
        if (!addComponentPropertiesToState|| componentsToAdd.isEmpty())
            return null;
        
        Collection<Edit> edits = new ArrayList<Edit>();
        for (Iterator<KeyframeAnimation> iter = editor.getWorld().getComponents(KeyframeAnimation.class).iterator();
                iter.hasNext();) {
            KeyframeAnimation keyframeAnimation = iter.next();
            KeyframeModel model = keyframeAnimation.keyframeModel.get();
            AnimationState animationStateBefore = new AnimationState(model);
            if (addComponentPropertiesToState(model, componentsToAdd)) {
                AnimationState animationStateAfter = new AnimationState(model);
                Edit animEdit = new SetAnimationEdit(model, animationStateBefore, animationStateAfter);
                // redo is run on each animation edit before it is returned, which beforeEdit does
                // not do for the edits it bundles.
                animEdit.redo();
                edits.add(animEdit);         
            }
        }
                
        return edits;
    }

    /**
     * Matches objects the same way as removeComponentPropertiesFromState, but reports a change
     * whenever a matching object is found, whether or not addProperties added anything.
     */
    private boolean addComponentPropertiesToState(KeyframeModel model, List<SimulationComponent> componentsToAdd) {
        boolean modelChanges = false;

        for (SimulationComponent simComp : componentsToAdd) {
            Collection<Property> animateableProperties = filter.getAnimateableComponentProperties(simComp);

            for (Iterator<AnimateableWrapper> iter = model.iterator(); iter.hasNext();) {
                AnimateableWrapper animatableWrapper = iter.next();
                if (animatableWrapper.animatable instanceof AnimateableObject) {
                    AnimateableObject animatableObject = (AnimateableObject) animatableWrapper.animatable;
                    if (animatableObject.simObj == simComp.getSimulationObject()) {
                        animatableObject.addProperties(animateableProperties, animatableWrapper);
                        modelChanges = true;
                    }
                }
            }
        }
        return modelChanges;
        
    }

    
}
