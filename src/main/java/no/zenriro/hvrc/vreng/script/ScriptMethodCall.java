/*
 * Calls a named script method in the interpreter, looking it up at call time.
 */
package no.zenriro.hvrc.vreng.script;

import bsh.EvalError;
import bsh.Interpreter;

import no.zenriro.hvrc.vreng.event.MethodCall;

public class ScriptMethodCall implements MethodCall{
	private final Interpreter bsh;
	private final String methodName;

	public ScriptMethodCall(String methodName, Interpreter bsh) {
		this.methodName = methodName;
		this.bsh = bsh;
	}

	public void invoke(Object... params) {
		try {
			// Resolves the method by name in the current namespace; failures are only printed.
			bsh.getNameSpace().invokeMethod(methodName, params, bsh);
		} catch (EvalError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never offered for running in the editor.
	 */
	public boolean runInEditor() {
		return false;
	}
	
	public int getPriority() {
		return 0;
	}
	
	public String getName() {
		return methodName;
	}

	public String getDisplayName() {
		return methodName;
	}
}
