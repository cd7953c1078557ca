/*
 * Hosts a BeanShell interpreter and exposes its script as component properties and methods.
 * setScript evaluates the text, turns each typed public script variable into a Property backed by
 * ScriptSetGet, and turns each script method into a ScriptMethodCall. Values of public variables
 * survive a reload when their names still exist. simulationStarted and simulationStopped are
 * passed on to the script methods of the same name.
 */
package no.zenriro.hvrc.vreng.script;

import bsh.BshMethod;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.UtilEvalError;
import bsh.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.MethodSignature;
import no.zenriro.hvrc.vreng.event.SortedMethods;

public class Script extends SimulationComponent {
	private Interpreter bsh;
	private String script = "";
	private SortedMethods methods = new SortedMethods();
	/**
	 * Properties kept across every setScript call, which rebuilds the public field list from them
	 * plus the script's variables.
	 */
	protected List<Property> staticProperties = new ArrayList();
	private Exception lastError = null;

	public Script() {
		bsh = new Interpreter();
		// Subclass fields are not yet initialised here, so subclasses add their own properties to
		// staticProperties in their constructors.
		staticProperties.addAll(ownerImpl.publicFields);
	}

	@Override
	public void simulationStarted() {
		// Only a script method of that name with no parameters is called.
		if (hasMethod("simulationStarted")) {
			invoke("simulationStarted");
		}
	}

	@Override
	public void simulationStopped() {
		if (hasMethod("simulationStopped")) {
			invoke("simulationStopped");
		}
	}

	public ArrayList<Variable> getPublicVariables() {
		ArrayList<Variable> list = new ArrayList<Variable>();
		for (Variable var : bsh.getNameSpace().getDeclaredVariables()) {
			if (var.hasModifier("public")) {
				list.add(var);
			}
		}
		// Sorting by name keeps the order of the generated properties stable between reloads.
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				Variable v1 = (Variable)o1;
				Variable v2 = (Variable)o2;
				return v1.getName().compareTo(v2.getName());
			}
		});
		return list;
	}

	public Object getScriptValue(String name, Class type) {
		try {
			Object val = bsh.getNameSpace().get(name, bsh);
			// The class must match exactly, so an Integer value asked for as Number.class returns
			// null.
			return val == null || !val.getClass().equals(type) ? null : val;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public SortedMethods getMethods() {
		// Built fresh on each call from the inherited methods and the current script methods.
		SortedMethods methods = new SortedMethods();
		methods.add(super.getMethods());
		methods.add(this.methods);
		return methods;
	}

	public boolean hasMethod(String name, Class... types) {
		try {
			return bsh.getNameSpace().getMethod(name, types) != null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void invoke(String name, Object... params) {
		try {
			bsh.getNameSpace().invokeMethod(name, params, bsh);
		} catch (EvalError ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Steps run in order: save the old values, reset fields and namespace, evaluate, build
	 * properties, restore values, build methods.
	 */
	public void setScript(String str) {
		script = str;

		try {
			lastError = null;

			NameSpace ns = bsh.getNameSpace();

			// keep track of current values
			HashMap<String, Object> values = new HashMap();
			// Captured before the namespace is cleared, because clearing discards them.
			for (Variable var : getPublicVariables()) {
				Object o = ns.get(var.getName(), bsh);
				values.put(var.getName(), o);
			}

			// reset name space, but preserve common properties (i.e. anything that wasn't generated here).
			ownerImpl.publicFields.clear();
			ownerImpl.publicFields.addAll(staticProperties);

			ns.clear();
			// Clearing the namespace also drops imports, so they must be added again before the
			// script is evaluated.
			addDefaultImports(bsh);

			// Lets script code reach this component through the variable "script".
			bsh.set("script", this);
			bsh.eval(str);

			// prepare the script properties
			for (Variable var : getPublicVariables()) {
				// Only typed variables become properties, since ScriptSetGet reports the
				// variable's type as the property type.
				if (var.getType() != null) {
					ScriptSetGet get = new ScriptSetGet(bsh, var);
					Property p = new Property(this, propertyListener, var.getName(), get);
					ownerImpl.publicFields.add(p);
				} else {
					System.err.println("Failed to get type from variable: " + var);
				}
			}

			// revive the old script values
			for (Variable var : getPublicVariables()) {
				// Done after evaluation so saved values override the new initialisers; public int
				// n = 0 that held 5 stays 5.
				Object o = values.get(var.getName());
				if (o != null) {
					ns.setTypedVariable(var.getName(), var.getType(), o, var.getModifiers());
				}
			}

			// prepare the script methods
			methods.clear();
			for (BshMethod method : bsh.getNameSpace().getMethods()) {
				String name = method.getName();
				MethodSignature sig = new MethodSignature(name, method.getParameterTypes());
				methods.add(sig, new ScriptMethodCall(name, bsh));
			}
		} catch (UtilEvalError ex) {
			// The error is kept for getLastError, and evaluation stops at the failing step.
			lastError = ex;
			ex.printStackTrace();
		} catch (EvalError ex) {
			lastError = ex;
			ex.printStackTrace();
		}

		// Runs even after an error, so listeners see the reduced property list.
		notifyPropertyListChanged();
	}

	/**
	 * Brings these packages into the interpreter so scripts can use their classes unqualified; the
	 * Evaluator calls this as well.
	 */
	public static void addDefaultImports(Interpreter b) throws EvalError {
		b.eval("import org.jogamp.vecmath.*");
		b.eval("import com.bulletphysics.collision.narrowphase.*");
		b.eval("import no.zenriro.hvrc.utils.j3d.*");
		b.eval("import no.zenriro.hvrc.vreng.j3d.*");
		b.eval("import no.zenriro.hvrc.vreng.project.*");
		b.eval("import no.zenriro.hvrc.vreng.core.*");
		b.eval("import no.zenriro.hvrc.vreng.event.*");
		b.eval("import no.zenriro.hvrc.vreng.audio.*");
		b.eval("import no.zenriro.hvrc.vreng.script.*");
		b.eval("import no.zenriro.hvrc.vreng.bullet.*");
		b.eval("import no.zenriro.hvrc.vreng.meta.*");
		b.eval("import no.zenriro.hvrc.vreng.net.*");
		b.eval("import no.zenriro.hvrc.vreng.sg.*");
		b.eval("import no.zenriro.hvrc.vreng.anim.*");
		b.eval("import no.zenriro.hvrc.vreng.primitives.*");
		b.eval("import no.zenriro.hvrc.vreng.light.*");
		b.eval("import no.zenriro.hvrc.vreng.parametric.*");
		b.eval("import no.zenriro.hvrc.vreng.radiation.*");
		b.eval("import no.zenriro.hvrc.viewer.util.input.InputState");
	}

	public String getScript() {
		return script;
	}

	public Exception getLastError() {
		return lastError;
	}
}
