package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;

import org.jogamp.java3d.Node;

/**
 * The Attach component keeps this object at an attachment point on another model in the 
 * world. The attach point is either a named node of the target model or, when no such node 
 * is selected, the transform of the target model itself.
 * 
 *
 */
@I18N
public class Attach extends SimulationComponent {
	public final Property<Model> targetModel = addObjectProperty("TargetModel", Model.class);
	public final Property<String> targetDef = addObjectProperty("TargetDef", "");
	public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
	
	public Attach() {
		targetDef.setChoices(new PropertyChoices());
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == targetModel) {
			// Node-name choices depend on the target model, so they are rebuilt whenever it
			// changes.
			updateTargetChoices();
		}
	}
	
	@Override
	protected void attachedToWorld() {
		// Rebuilt on attach as well, so a target set before attaching also gets its choices.
		updateTargetChoices();
	}
	
	private void updateTargetChoices() {
		// With no target model the choice list is empty, so TargetDef can only name nodes of the
		// current target.
		ArrayList<String> choices = (targetModel.get() != null) ? new ArrayList<>(targetModel.get().namedObjects.keySet()) : new ArrayList<>();
		targetDef.setChoices(PropertyChoices.fromObjects(choices, true, true));
	}
	
	/**
	 * Runs in the editor too, so the object follows its target while editing. It does nothing when
	 * disabled or without a target.
	 */
	@EventMethod(runInEditor = true)
	public void update(float dt) {
		Model model = targetModel.get();
		
		if (enabled.get() && model != null) {
			
			// A name that is not a key of namedObjects gives null, so the model's own transform is
			// used.
			Node targetNode = model.namedObjects.get(targetDef.get());
			if (targetNode != null) {
				// use attach point info of target node for this component
				getTransform().setWorldTransform(SGUtils.getWorldTransform(targetNode));
			} else {
				// use simulation object transform of target object for this component
				getTransform().setWorldTransform(model.getTransform().getWorldTransform());
			}
		}
	}
}
