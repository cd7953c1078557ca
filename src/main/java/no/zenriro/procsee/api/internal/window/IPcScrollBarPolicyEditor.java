/*
 * Adapts the scroll bar policy enum for JavaBeans property sheets. setValue or setAsText stores
 * one policy in a single field, and getAsText and getTags show three labels. The label "Never"
 * stands for PeScrollBarNone. getJavaInitializationString writes Java source naming the stored
 * constant.
 */
package no.zenriro.procsee.api.internal.window;

import java.beans.PropertyEditorSupport;

import no.zenriro.procsee.api.window.PeScrollBarPolicy;

public class IPcScrollBarPolicyEditor extends PropertyEditorSupport {
	private PeScrollBarPolicy mPolicy;

	public IPcScrollBarPolicyEditor() {
		super();
	}

	public String getJavaInitializationString() {
		String pn=PeScrollBarPolicy.class.getName();

		// Any policy other than Always or None is written as PeScrollBarAsNeeded.
		switch (mPolicy) {
		case PeScrollBarAlways:
			return pn+".PeScrollBarAlways";
		case PeScrollBarNone:
			return pn+".PeScrollBarNone";
		default:
			return pn+".PeScrollBarAsNeeded";
		}
	}

	public void setValue(Object value) {
		mPolicy=(PeScrollBarPolicy)value;
		firePropertyChange();
	}

	public Object getValue() {
		return mPolicy;
	}

	public boolean supportsCustomEditor() {
		return false;
	}

    public String getAsText() {
        // These labels must match the ones in getTags and setAsText so that a chosen tag converts
        // back to the same policy.
        switch (mPolicy) {
        case PeScrollBarAlways:
            return "Always";
        case PeScrollBarNone:
            return "Never";
        default:
            return "As Needed";
        }
    }

    public void setAsText(String text) throws IllegalArgumentException {
    	// Matching ignores case. Any other text, including "As Needed", selects
    	// PeScrollBarAsNeeded, so every call stores a policy before the change event fires.
    	if (text.equalsIgnoreCase("Never"))
    		mPolicy=PeScrollBarPolicy.PeScrollBarNone;
    	else if (text.equalsIgnoreCase("Always"))
    		mPolicy=PeScrollBarPolicy.PeScrollBarAlways;
    	else
    		mPolicy=PeScrollBarPolicy.PeScrollBarAsNeeded;

		firePropertyChange();
    }

    public String[] getTags() {
    	return new String[] {"As Needed","Never","Always"};
    }
}
