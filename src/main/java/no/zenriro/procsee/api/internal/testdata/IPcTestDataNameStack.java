/*
 * Builds dotted paths for nested variables while they are walked, using two parallel stacks of
 * type names and variable names that stay the same depth. Each push joins a new part to the
 * current top, and pop removes one level from both.
 */
package no.zenriro.procsee.api.internal.testdata;

public class IPcTestDataNameStack {
	private java.util.Stack<String> mTypeNameStack = new java.util.Stack<String>();
	private java.util.Stack<String> mVariableNameStack = new java.util.Stack<String>();
	
	/** Pushes a new level to the stack */
	public void push(no.zenriro.procsee.api.variables.PcVariable variable) {
		String name = no.zenriro.procsee.api.internal.variables.IPcVariableManager.typeName(variable);
		
		// A variable with no type name pushes nothing, so the caller must not pop for it.
		if (name == null) {
			return;
		}
		
		System.out.println("PUSH#1 " + variable);
		
		if (mTypeNameStack.isEmpty()) {
			mTypeNameStack.push(name);
			mVariableNameStack.push(variable.__name());
		}
		else {
			// Example: variable a of type T on an empty stack gives T and a; push(2) then gives
			// T[2] and a[2]; a variable b of type U then gives T[2].U and a[2].b.
			mTypeNameStack.push(createName(name, mTypeNameStack.peek()));
			mVariableNameStack.push(createName(variable.__name(), mVariableNameStack.peek()));
		}
	}
	
	/** Pushes a new entry */
	public void push(int ix) {
		System.out.println("PUSH#2 " + ix);
		
		if (mTypeNameStack.isEmpty()) {
			// On an empty stack the index is pushed bare, without brackets.
			mTypeNameStack.push(String.valueOf(ix));
			mVariableNameStack.push(String.valueOf(ix));
		}
		else {
			mTypeNameStack.push(createName("[" + ix + "]", mTypeNameStack.peek()));
			mVariableNameStack.push(createName("[" + ix + "]", mVariableNameStack.peek()));
		}
	}

	/** Pops a new entry */
	public void pop() {
		System.out.println("POP");
		mTypeNameStack.pop();
		mVariableNameStack.pop();
	}
	
	/** @return Returns the fully qualified name.*/
	public String fullQualifiedName() {
		// Peek on an empty stack throws EmptyStackException, as does pop.
		return mVariableNameStack.peek();
	}
	
	/** @return Returns the fully qualified type.*/
	public String fullQualifiedType() {
		return mTypeNameStack.peek();
	}
	
	/** Creates the new name */
	String createName(String name, String currentName) {
		System.out.println("Name    = " + name);
		System.out.println("Current = " + currentName);
		
		// Index parts start with a bracket and are appended directly; any other part gets a dot
		// separator.
		if (name.startsWith("[")) {
			return currentName + name;
		}
		else {
			return currentName + "." + name;
		}
	}
}
