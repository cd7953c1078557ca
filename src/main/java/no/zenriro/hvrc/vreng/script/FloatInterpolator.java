/*
 * Maps an input t through knot and value lists with MathUtils.interpolateFloats into x. t is
 * copied from the property referenced by tRef when that holds a Float; otherwise the local t is
 * used. Editing t, or a change in tRef's target, marks the component dirty, and update evaluates
 * once while automatic updating is on. The result is copied into xRef's target and the Out event
 * fires.
 */
package no.zenriro.hvrc.vreng.script;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventOut;
import no.zenriro.hvrc.vreng.event.PropertyRef;

@no.zenriro.hvrc.property.annotation.I18N
public class FloatInterpolator extends SimulationComponent {

	@I18N(ignore=true)
	public final Property<PropertyRef> tRef = addObjectProperty("tRef", new PropertyRef());
	@I18N(ignore=true)
	public final Property<Float> t = addObjectProperty("t", 0f);
	
	@I18N(ignore=true)
	public final Property<PropertyRef> xRef = addObjectProperty("xRef", new PropertyRef());
	@I18N(ignore=true)
	public final Property<Float> x = addObjectProperty("x", 0f);

	public final Property<String> knots = addObjectProperty("Knots", "0 1");
	public final Property<String> values = addObjectProperty("Values", "10 20");

	public final Property<EventOut> out = addObjectProperty("Out", new EventOut());

	public final Property<Boolean> updateAutomatically = addObjectProperty("UpdateAutomatically", true);

	/**
	 * Registered on tRef's current target so its changes mark the output stale.
	 */
	private PropertyChangeListener monitor = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			isDirty = true;
		}

	};

	private boolean isDirty = false;

	public FloatInterpolator() {
	}

	@Override
	protected void propertyChange(PropertyChangeEvent evt) {
		Object src = evt.getSource();
		if (src == tRef) {
			// Moves the monitor from the old tRef target to the new one.
			updateListener(evt);
		} else if (src == t) {
			isDirty = true;
		}
	}

	private void updateListener(PropertyChangeEvent evt) {
		PropertyRef oldRef = (PropertyRef) evt.getOldValue();
		if (oldRef.property != null) oldRef.property.removeListener(monitor);

		PropertyRef newRef = (PropertyRef) ((Property) evt.getSource()).get();
		if (newRef.property != null) newRef.property.addWeakListener(monitor);	
	}

	@EventMethod
	public void update(float dt){
		if(isDirty && updateAutomatically.get()){
			evaulate();
		}
	}

	@EventMethod(runInEditor=true)
	public void evaulate(){
		try {
			isDirty = false;

			// Both lists are parsed from text on every evaluation, so edits to them take effect on
			// the next one.
			float[] knots = XMLUtils.toFloats(this.knots.get());
			float[] values = XMLUtils.toFloats(this.values.get());
			
			Property pt = tRef.get().property;
			Property px = xRef.get().property;

			Object to = pt == null ? null : pt.get();
			// A missing reference or a non-Float value leaves the local t as it was.
			if (to instanceof Float) {
				t.set((Float)to);
			}
			x.set(MathUtils.interpolateFloats(knots, values, t.get()));
			
			Object xo = px == null ? null : px.get();
			if(px != null){
				px.set(x.get());
			}

			out.get().invoke();
		} 
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
