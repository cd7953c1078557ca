/*
 * Connects one output pin to one input pin, and can detach itself from both pins and from its
 * optional UI.
 */
package no.zenriro.hvrc.vreng.logic;

import no.zenriro.hvrc.vreng.logic.ui.LinkUI;

public class Link {
    public enum Type {SIGNAL, DATA};

    public final OutputPin outputPin;
    public final InputPin inputPin;
    public LinkUI ui;

    public Link(OutputPin outputPin, InputPin inputPin) {
        this.outputPin = outputPin;
        this.inputPin = inputPin;
        // Both ends are required, and a null for either end throws.
        if(outputPin == null || inputPin == null) throw new IllegalArgumentException("ouputPinUI or inputPinUI is null");
    }
    
    /**
     * Removes this link from both pins first; the UI is unbound only when one is attached, so
     * links without a UI can be destroyed too.
     */
    public void destroy() {
        getOutputPin().removeLink(this);
        getInputPin().removeLink(this);
        if(ui != null) {
            ui.unbind();
        }
    }

    public OutputPin getOutputPin() {
        return outputPin;
    }

    public InputPin getInputPin() {
        return inputPin;
    }

    public boolean isAssignable() {
        boolean rc = LogicUtils.isAssignable(outputPin, inputPin);
        // When the output type cannot feed the input type, both types are printed before false is
        // returned.
        if(!rc) System.out.println(getInputPin().getType() + " is not assignable from " + getOutputPin().getType());
        return rc;
    }

    /**
     * Checks if the output pin has a link to this link's input pin
     */
    public boolean isAssigned() {
        // Compares input pins by identity, so any link on the output pin that reaches the same
        // input pin counts, even a different Link instance.
        for(Link link : getOutputPin().getLinks()) {
            if(getInputPin() == link.getInputPin()) return true;
        }
        return false;
    }
}
