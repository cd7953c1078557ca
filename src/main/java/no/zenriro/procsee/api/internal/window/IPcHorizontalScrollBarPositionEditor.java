/*
 * Adapts the horizontal scroll bar position enum for JavaBeans property sheets. setValue or
 * setAsText stores one value in a single field, getAsText and getTags offer the labels "Bottom"
 * and "Top", and getJavaInitializationString writes Java source naming the stored constant.
 */
package no.zenriro.procsee.api.internal.window;

import java.beans.PropertyEditorSupport;

import no.zenriro.procsee.api.window.PeHorizontalScrollBarPosition;

public class IPcHorizontalScrollBarPositionEditor extends PropertyEditorSupport {
	private PeHorizontalScrollBarPosition mPosition;

	public IPcHorizontalScrollBarPositionEditor() {
		super();
	}

	public String getJavaInitializationString() {
		String pn=PeHorizontalScrollBarPosition.class.getName();

		// Any value other than PeScrollBarTop yields the bottom constant. For example, Top gives
		// the enum's full class name followed by ".PeScrollBarTop".
		switch (mPosition) {
		case PeScrollBarTop:
			return pn+".PeScrollBarTop";
		default:
			return pn+".PeScrollBarBottom";
		}
	}

	public void setValue (Object value) {
		mPosition=(PeHorizontalScrollBarPosition)value;
		firePropertyChange();
	}

	public Object getValue() {
		return mPosition;
	}

	public String getAsText() {
		switch (mPosition) {
		case PeScrollBarTop:
			return "Top";
		default:
			return "Bottom";
		}
	}

	public boolean supportsCustomEditor() {
		return false;
	}

	public void setAsText(String text) throws IllegalArgumentException {
		// Matching ignores case. Text that is neither label leaves the stored position unchanged,
		// but a change event is still fired.
		if (text.equalsIgnoreCase("Bottom"))
			mPosition=PeHorizontalScrollBarPosition.PeScrollBarBottom;
		else if (text.equalsIgnoreCase("Top"))
			mPosition=PeHorizontalScrollBarPosition.PeScrollBarTop;
		firePropertyChange();
	}

	public String[] getTags() {
		return new String[] {"Bottom","Top"};
	}
}
