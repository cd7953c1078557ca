/*
 * Logic node that re-emits a signal after a delay counted in update time. execute arms the node
 * with a target time, update adds each frame's time and, once the target is passed, disarms and
 * raises the dirty flag, and doPoll turns that flag into one out signal. getAndSet on the
 * AtomicBoolean means each raised flag produces at most one signal.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.concurrent.atomic.AtomicBoolean;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.logic.Updatable;
import no.zenriro.hvrc.vreng.logic.ui.Poller;

public class Delay extends LogicNode implements Poller, Updatable {
    private final InputPin inPin;
    private final InputPin durationPin;
    public Property<Number> durationProperty = new Property(null, null, "Duration", new ObjectSetGet<>(Number.class, (Number) 1.0));
    private final OutputPin outPin;
    private AtomicBoolean dirty = new AtomicBoolean(true);
    /**
     * Sum of every deltaS passed to update since construction.
     */
    private double totalTime = 0f;
    private double targetTime = -1f;
    private boolean armed = false;


    public Delay(double x, double y) {
        super(x, y);
        inPin = new InputPin(Link.Type.SIGNAL, this, null, Integer.MAX_VALUE, "in");
        durationPin = new InputPin(Link.Type.DATA, this, Number.class, 1, "duration");
        inputPins.add(inPin);
        inputPins.add(durationPin);
        inputPinPropertyMap.put(durationPin, durationProperty);

        outPin = new OutputPin(Link.Type.SIGNAL, this, null, "out");
        outputPins.add(outPin);
    }


    @Override
    public void execute(Logic logic, InputPin pin) {
        // Signals that arrive while armed are ignored, so a pending delay is neither restarted nor
        // extended. Example: at totalTime 4.0 with duration 1.5 the target is 5.5, and the first
        // update that pushes totalTime past 5.5 fires.
        if (!armed) {
            armed = true;
            Number duration = LogicUtils.getFrom(logic, durationPin, Number.class);
            if (duration == null) {
                duration = durationProperty.get();
            } else {
                durationProperty.set(duration);
            }
            targetTime = totalTime + duration.doubleValue();
        }
    }

    @Override
    public void update(float deltaS) {
        totalTime += deltaS;
        if (armed && totalTime > targetTime) {
            armed = false;
            dirty.set(true);
        }
    }

    @Override
    public void doPoll(Logic logic) {
        if (dirty.getAndSet(false)) {
            logic.signal(outPin);
        }
    }
}
