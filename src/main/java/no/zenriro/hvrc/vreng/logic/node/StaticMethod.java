/*
 * Wraps a static Java method, found by reflection, as a logic node. It gets one data input pin per
 * parameter, an optional signal in/out pair, and a "value" output when the method returns
 * something. Arguments are gathered on every call, from the first link on each pin or else from a
 * generated property, and are then passed to Method.invoke. With sync, a signal on the in pin runs
 * the method and then fires the out pin. Reading the value output runs the method again, so each
 * read is a fresh call.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class StaticMethod extends LogicNode {

	public final InputPin inPin;
	public final OutputPin outPin;

	public final Method method;
	public final Parameter[] parameters;

	private final List<InputPin> parameterPins = new ArrayList<>();

	public StaticMethod(double x, double y, boolean sync, Method method, Parameter... parameters) {
		super(x, y);
		this.method = method;
		this.parameters = parameters;
		textProperties.add(new Property(null, null, method.getName(), (SetGet) new ObjectSetGet<>(String.class, method.getName())));

		// Instance methods are refused because invoke later passes null as the target object.
		if (!Modifier.isStatic(method.getModifiers())) {
			throw new IllegalArgumentException("Method is not static " + method);
		}
		// Each Parameter pairs with the method parameter at the same index, so the two counts must
		// agree.
		if (parameters.length != method.getParameterCount()) {
			throw new IllegalArgumentException("ParameterNames length do not match");
		}

		if (sync) {
			inPin = new InputPin(Link.Type.SIGNAL, this, null, Integer.MAX_VALUE, "in");
			inputPins.add(inPin);
		}
		else {
			inPin = null;
		}

		Class<?>[] parameterClasses = method.getParameterTypes();

		for (int i = 0; i < parameters.length; i++) {
			Parameter parameter = parameters[i];

			// The pin's type comes from the method's declared parameter type at index i, not from
			// Parameter.type.
			InputPin inputPin = new InputPin(Link.Type.DATA, this, parameterClasses[i], 1, parameter.name);
			inputPins.add(inputPin);
			parameterPins.add(inputPin);

			// Only parameters marked generateProperty get a property to fall back on; unlinked
			// pins without one receive null.
			if (parameter.generateProperty) {
				// Generate property
				Property<?> property = new Property(null, null, parameter.name, (SetGet) new ObjectSetGet(parameterClasses[i], parameter.defaultValue));
				inputPinPropertyMap.put(inputPin, property);
				// The generated property is written back onto the caller's Parameter object, so
				// the caller can reach it.
				parameter.property = property;
			}
		}

		if (sync) {
			outPin = new OutputPin(Link.Type.SIGNAL, this, null, "out");
			outputPins.add(outPin);
		}
		else {
			outPin = null;
		}

		Class rt = method.getReturnType();
		// A void method gets no data output, so only sync nodes with void methods have nothing to
		// read.
		if (rt != null && !rt.equals(void.class)) {
			outputPins.add(new OutputPin(Link.Type.DATA, this, rt, "value"));
		}

	}

	@Override
	public void execute(Logic logic, InputPin inPin) {
		invoke(logic);
		logic.signal(outPin);
	}

	@Override
	public Object getValue(Logic logic, OutputPin outPin) {
		return invoke(logic);
	}

	private Object invoke(Logic logic) {
		// Arguments are resolved in parameter order: a link wins, then the pin's property, else
		// null.
		Object[] arguments = new Object[parameterPins.size()];

		for (int i = 0; i < arguments.length; i++) {
			InputPin pin = parameterPins.get(i);
			Object value;
			if (!pin.getLinks().isEmpty()) {
				// Get linked value
				Link link = pin.getLinks().get(0);
				// Only the first link is read; the value is cast from the linked output's type to
				// this pin's type, for example an Integer output feeding a double parameter.
				value = logic.getValue(link);
				value = LogicUtils.cast(value, link.getOutputPin().getType(),
						pin.getType());
			}
			else if (inputPinPropertyMap.containsKey(pin)) {
				// Get value from property
				value = inputPinPropertyMap.get(pin).get();
			}
			else {
				value = null;
			}
			arguments[i] = value;
		}

		try {
			// The target is null because the method is static. Any failure prints a stack trace
			// and yields null, the same result a void method gives.
			return method.invoke(null, arguments);
		} catch (IllegalAccessException | InvocationTargetException e) {
			// TODO: Give feedback to user
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Describes one method parameter: its pin label, whether an editable property is generated,
	 * and the value that property starts with. The constructor fills in property.
	 */
	public static class Parameter {
		public final String name;
		public final Class<?> type;
		public final boolean generateProperty;
		public Property<?> property;
		public final Object defaultValue;

		public Parameter(String name, Class<?> type, boolean generateProperty) {
			this(name, type, generateProperty, null);
		}

		public Parameter(String name, Class<?> type, boolean generateProperty, Object defaultValue) {
			this.name = name;
			this.type = type;
			this.generateProperty = generateProperty;
			this.defaultValue = defaultValue;
		}
	}
}
