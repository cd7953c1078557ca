/*
 * Holds an editable string in a property. A signal on set copies the value input into the
 * property, fires changed if the string differs, and always fires out afterwards. While the value
 * pin has no links, polling notices direct edits to the property and fires changed. The data
 * outputs give either the node itself or the current string.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;
import java.util.Objects;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.logic.ui.Poller;

public class StringNode extends LogicNode implements Poller {

	public final InputPin setPin;
	public final InputPin valueInputPin;
	public final OutputPin outPin;
	public final OutputPin changedPin;
	public final OutputPin thisPin;
	public final OutputPin valueOutputPin;

	public Property<String> property = new Property(null, null, "String", (SetGet) new ObjectSetGet<>(String.class, ""));

	public StringNode(double x, double y) {
		super(x, y);
		setPin = new InputPin(Link.Type.SIGNAL, this, null, Integer.MAX_VALUE, "set");
		valueInputPin = new InputPin(Link.Type.DATA, this, String.class, 1, "value");
		inputPins.addAll(Arrays.asList(setPin, valueInputPin));
		inputPinPropertyMap.put(valueInputPin, property);

		outPin = new OutputPin(Link.Type.SIGNAL, this, null, "out");
		changedPin = new OutputPin(Link.Type.SIGNAL, this, null, "changed");
		thisPin = new OutputPin(Link.Type.DATA, this, StringNode.class, "this");
		valueOutputPin = new OutputPin(Link.Type.DATA, this, String.class, "value");
		outputPins.addAll(Arrays.asList(outPin, changedPin, thisPin, valueOutputPin));
	}

	@Override
	public void execute(Logic logic, InputPin inPin) {
		// Get value
		String value = LogicUtils.getFrom(logic, valueInputPin, String.class);
		// Objects.equals also covers null. If the property holds "a" and the input is "a", only
		// out fires; if the input is "b", the property is set, changed fires, then out.
		if (!Objects.equals(property.get(), value)) {
			property.set(value);
			logic.signal(changedPin);
		}
		logic.signal(outPin);
	}

	/**
	 * Starts equal to the property's initial value, so the first poll does not report a change.
	 */
	private String lastPolledValue = "";

	@Override
	public void doPoll(Logic logic) {
		// While the pin is linked, changes arrive through execute instead, and lastPolledValue is
		// not updated.
		if (!valueInputPin.hasLinks.get()) {
			String value = property.get();
			if (!Objects.equals(value, lastPolledValue)) {
				lastPolledValue = value;
				logic.signal(changedPin);
			}
		}
	}

	@Override
	public Object getValue(Logic logic, OutputPin outputPin) {
		if (outputPin == thisPin) {
			return this;
		}

		// Every pin other than thisPin, signal pins included, returns the current property string.
		return property.get();
	}
}
