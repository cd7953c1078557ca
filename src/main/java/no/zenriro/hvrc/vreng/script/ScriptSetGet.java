/*
 * Property accessor for one script variable, reading it by name and writing it through the
 * Variable object.
 */
package no.zenriro.hvrc.vreng.script;

import bsh.Interpreter;
import bsh.Variable;

import no.zenriro.hvrc.property.SetGet;

public class ScriptSetGet<T> implements SetGet<T> {
	private Interpreter bsh;
	private Variable var;

	public ScriptSetGet(Interpreter bsh, Variable var) {
		this.bsh = bsh;
		this.var = var;
	}
	
	@Override
	public Class getType() {
		// Declared type of the variable.
		return var.getType();
	}
	
	@Override
	public void set(T val){
		try {
			var.setValue(val, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public T get() {
		try {
			return (T) bsh.get(var.getName());
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
