/*
 * Evaluates a BeanShell expression over the values of up to five referenced properties and
 * publishes the result. Editing the expression, repointing a to d, or a change in a property they
 * point at sets a dirty flag. update then re-evaluates once, while automatic updating is on, and
 * evaluate can also be fired directly. The result goes to objectOut and into the property
 * referenced by x, and then the Out event fires.
 */
package no.zenriro.hvrc.vreng.script;

import bsh.EvalError;
import bsh.Interpreter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventOut;
import no.zenriro.hvrc.vreng.event.PropertyRef;

@no.zenriro.hvrc.property.annotation.I18N
public class Evaluator extends SimulationComponent {

	@I18N(ignore=true)
	public final Property<PropertyRef> a = addObjectProperty("a", new PropertyRef());
	@I18N(ignore=true)
	public final Property<PropertyRef> b = addObjectProperty("b", new PropertyRef());
	@I18N(ignore=true)
	public final Property<PropertyRef> c = addObjectProperty("c", new PropertyRef());
	@I18N(ignore=true)
	public final Property<PropertyRef> d = addObjectProperty("d", new PropertyRef());
	@I18N(ignore=true)
	public final Property<PropertyRef> x = addObjectProperty("x", new PropertyRef());
	
	public final Property<String> expression = addObjectProperty("Expression", "");
	
	public final Property<Object> objectOut = addObjectProperty("ObjectOut", "");
	
	
	public final Property<EventOut> out = addObjectProperty("Out", new EventOut());

	public final Property<Boolean> updateAutomatically = addObjectProperty("UpdateAutomatically", true);

	
	/**
	 * Registered on whatever properties a to d point at, so a value change there marks the current
	 * result stale.
	 */
	private PropertyChangeListener monitor = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			isDirty = true;
		}
		
	};
	
	private Interpreter bsh = new Interpreter();
	private boolean isDirty = false;
	
	public Evaluator() {
		// objectOut is output only and is not saved; the default imports let expressions use
		// engine classes without qualifying them, and a failure there is only printed.
		objectOut.setReadOnly(true);
		objectOut.serialize = false;
		
		
		try {
			Script.addDefaultImports(bsh);
		} catch (EvalError e) {
			e.printStackTrace();
		}
	}
		
	@Override
	protected void propertyChange(PropertyChangeEvent evt) {
		Object src = evt.getSource();
		if(src == expression){
			isDirty = true;
		}
		else if(src == a || src == b || src == c || src == d){
			updateListener(evt);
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
	public void update(float t){
		// Several changes between two updates lead to a single evaluation.
		if(isDirty && updateAutomatically.get()){
			evaluate();
		}
	}
	
	@EventMethod(runInEditor=true)
	public void evaluate(){
		try {
			// Cleared before evaluating, so a change that arrives while the expression runs marks
			// the component dirty again for the next update.
			isDirty = false;
					
			Property pa = a.get().property;
			Property pb = b.get().property;
			Property pc = c.get().property;
			Property pd = d.get().property;
			Property px = x.get().property;
			
			// An unset reference gives null, which the expression sees as a null variable.
			Object a = pa == null ? null : pa.get();
			Object b = pb == null ? null : pb.get();
			Object c = pc == null ? null : pc.get();
			Object d = pd == null ? null : pd.get();
			Object x = px == null ? null : px.get();
			
			bsh.set("a", a);
			bsh.set("b", b);
			bsh.set("c", c);
			bsh.set("d", d);
			bsh.set("x", x);
			
			// allow capitals as well
			bsh.set("A", a);
			bsh.set("B", b);
			bsh.set("C", c);
			bsh.set("D", d);
			bsh.set("X", x);

			// For example, the expression "a * 2 + b" with a's target at 3 and b's target at 1
			// yields 7.
			Object ret = bsh.eval(expression.get());

			objectOut.forceSet(ret);
			
			
			// x is both an input and the write-back target; nothing is written when it refers to
			// no property.
			if(px != null){
				px.set(ret);
			}
			
			out.get().invoke();
		} 
		catch (Throwable e) {
            e.printStackTrace();
            objectOut.forceSet(e.getMessage());
		}
	}
	
}
