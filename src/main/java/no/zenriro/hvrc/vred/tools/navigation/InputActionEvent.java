/*
 * Immutable record of one input action: the tool class that received it, whether it was handled
 * and the action name, which toString prints as a framed multi-line block.
 */
package no.zenriro.hvrc.vred.tools.navigation;

public class InputActionEvent {
	public final Class toolName;
	public final boolean handled;
	public final String actionName;

	public InputActionEvent(Class toolName, boolean handled, String actionName) {
		this.toolName = toolName;
		this.handled = handled;
		this.actionName = actionName;
	}

	public String toString() {
		return "\n==============\nClass: " + toolName.getSimpleName() + "\nHandled: " + handled
				+ "\nInteraction Type: " + actionName;
	}
}
