/*
 * Fires a tick signal at most once per polling pass after frame updates, and exposes the last
 * frame's delta and the total elapsed time as data. update adds to the time and sets a dirty flag;
 * doPoll clears the flag and signals. Several updates between two polls therefore produce a single
 * tick that reports only the latest delta.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.logic.Updatable;
import no.zenriro.hvrc.vreng.logic.ui.Poller;

public class Tick extends LogicNode implements Poller, Updatable {

	private final OutputPin tickPin;
	private final OutputPin deltaPin;
	private final OutputPin timePin;
	/**
	 * These lists hide the inherited ones, and the overridden getters return them, so the node
	 * reports no inputs.
	 */
	private final List<InputPin> inputPins = new ArrayList<>();
	private final List<OutputPin> outputPins;

	/**
	 * Starts true, so the first poll fires a tick even before any update.
	 */
	private AtomicBoolean dirty = new AtomicBoolean(true);
	private double delta = 0;
	private double timeSec = 0;

	public Tick(double x, double y) {
		super(x, y);
		tickPin = new OutputPin(Link.Type.SIGNAL, this, null, "tick");
		deltaPin = new OutputPin(Link.Type.DATA, this, Double.class, "delta seconds");
		timePin = new OutputPin(Link.Type.DATA, this, Double.class, "time seconds");
		outputPins = Arrays.asList(tickPin, deltaPin, timePin);
	}

	@Override
	public List<InputPin> getInputPins() {
		return inputPins;
	}

	@Override
	public List<OutputPin> getOutputPins() {
		return outputPins;
	}

	@Override
	public void update(float seconds) {
		// For example, updates of 0.016 and then 0.017 leave timeSec at 0.033 and delta at 0.017.
		timeSec += seconds;
		delta = seconds;
		dirty.set(true);
	}

	@Override
	public void doPoll(Logic logic) {
		// getAndSet reads and clears the flag in one step, so each dirty mark yields one signal.
		if (dirty.getAndSet(false)) {
			logic.signal(tickPin);
		}
	}

	@Override
	public Object getValue(Logic logic, OutputPin outPin) {
		if (outPin == deltaPin) {
			return delta;
		}
		else if (outPin == timePin) {
			return timeSec;
		}
		else {
			// The tick signal pin carries no data, so it gives null.
			return null;
		}
	}
}
