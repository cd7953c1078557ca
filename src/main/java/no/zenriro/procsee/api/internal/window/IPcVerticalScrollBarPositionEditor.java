/*
 * Adapts the vertical scroll bar position enum for JavaBeans property sheets. setValue or
 * setAsText stores one value in a single field, getAsText and getTags offer the labels "Right" and
 * "Left", and getJavaInitializationString writes Java source naming the stored constant.
 */
package no.zenriro.procsee.api.internal.window;

import java.beans.PropertyEditorSupport;

import no.zenriro.procsee.api.window.PeVerticalScrollBarPosition;

public class IPcVerticalScrollBarPositionEditor extends PropertyEditorSupport {
	private PeVerticalScrollBarPosition mPosition;

	public IPcVerticalScrollBarPositionEditor() {
		super();
	}

	public String getJavaInitializationString() {
		String pn=PeVerticalScrollBarPosition.class.getName();

		// Any value other than PeScrollBarLeft yields the right-hand constant. For example, Left
		// gives the enum's full class name followed by ".PeScrollBarLeft".
		switch (mPosition) {
		case PeScrollBarLeft:
			return pn+".PeScrollBarLeft";
		default:
			return pn+".PeScrollBarRight";
		}
	}

	public void setValue(Object value) {
		mPosition=(PeVerticalScrollBarPosition)value;
		firePropertyChange();
	}

	public Object getValue() {
		return mPosition;
	}

	public boolean supportsCustomEditor() {
		return false;
	}

	public String getAsText() {
		switch (mPosition) {
		case PeScrollBarLeft:
			return "Left";
		default:
			return "Right";
		}
	}

	public void setAsText(String text) throws IllegalArgumentException {
		// Matching ignores case. Unmatched text keeps the current position, yet a change event
		// still fires.
		if (text.equalsIgnoreCase("Right"))
			mPosition=PeVerticalScrollBarPosition.PeScrollBarRight;
		else if (text.equalsIgnoreCase("Left"))
			mPosition=PeVerticalScrollBarPosition.PeScrollBarLeft;
		firePropertyChange();
	}

	public String[] getTags() {
		return new String[] {"Right","Left"};
	}
}
