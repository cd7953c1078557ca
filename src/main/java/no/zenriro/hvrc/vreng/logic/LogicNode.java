/*
 * Base for nodes in a logic graph. It holds the node's position as observable properties, its
 * ordered input and output pins, and maps from pins to properties. Subclasses react to incoming
 * signals by overriding execute and supply data by overriding getValue; by default the first
 * ignores signals and the second throws.
 */
package no.zenriro.hvrc.vreng.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleDoubleProperty;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.ui.NodeUI;

abstract public class LogicNode {
    public final SimpleDoubleProperty x = new SimpleDoubleProperty(0);
    public final SimpleDoubleProperty y = new SimpleDoubleProperty(0);
    protected final List<InputPin> inputPins = new ArrayList<>();
    protected final List<OutputPin> outputPins = new ArrayList<>();
    public NodeUI ui;
    public Map<InputPin, Property> inputPinPropertyMap = new HashMap<>();
    protected Map<OutputPin, Property> outputPinPropertyMap = new HashMap<>();
    public List<Property> textProperties = new ArrayList<>();
    
    public LogicNode(double x, double y) {
        this.x.set(x);
        this.y.set(y);
    }
    
    public List<InputPin> getInputPins() {
        return inputPins;
    }
    public void addInputPins(InputPin... inputPins) {
        // Appends pins in the given order without checking for duplicates.
        this.inputPins.addAll(Arrays.asList(inputPins));
    }

    public List<OutputPin> getOutputPins() {
        return outputPins;
    }
    
    public void addOutputPins(OutputPin... outputPins) {
        this.outputPins.addAll(Arrays.asList(outputPins));
    }
    
    /**
     * Called by Logic when a signal arrives on inputPin.
     */
    public void execute(Logic logic, InputPin inputPin) {
        // Ignores signals by default
    }
    
    public Object getValue(Logic logic, OutputPin outputPin) {
        // Any subclass with a data output pin must override this, because Logic.getValue calls it
        // on every read of a data link.
        throw new IllegalArgumentException("Not implemented in " + getClass());
    }

    /**
     * A link between two pins of the same node appears twice here; Logic.getAllLinks removes such
     * duplicates through a set.
     */
    public List<Link> getAllLinks() {
        List<Link> links = new ArrayList<>();
        for(InputPin pin : getInputPins()) {
            links.addAll(pin.getLinks());
        }
        for(OutputPin pin : getOutputPins()) {
            links.addAll(pin.getLinks());
        }
        return links;
    }

    /**
     * Hook that Logic calls while propagating signals and links; it does nothing here.
     */
    public void flash() {
    }

    public Map<InputPin, Property> getInputPinPropertyMap() {
        return inputPinPropertyMap;
    }

}
