/*
 * Collects input events and externally requested method calls from any thread, then turns them
 * into method calls once per simulation update and dispatches them. doEvent and queueCall only
 * append under a lock. update drains both queues, adds a FrameEvent for the elapsed time, and
 * feeds each event to the shared InputState and the EventConverter. It then hands the combined
 * call list to a SortedMethods built fresh from the application, the systems, the components and
 * the weakly registered method sets.
 */
package no.zenriro.hvrc.vreng.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vreng.application.FrameEvent;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationSystem;

public class EventSystem extends SimulationSystem {

    /**
     * Pending events, only touched under its own lock so doEvent can run alongside update.
     */
    private final List<EventObject> queue = new ArrayList<>();
    public final InputState inputState = new InputState();
    private EventConverter eventToCall;
    private final List<MethodCallData> externalCalls = new ArrayList<>();
    /**
     * Extra method sets held weakly through the WeakHashMap backing, so an entry drops out once
     * nothing else references it.
     */
    private final Set<SortedMethods> weakSortedMethods = Collections.newSetFromMap(new WeakHashMap<SortedMethods, Boolean>());

    public EventSystem() {
        eventToCall = new EventConverter(this);
    }

    public void doEvent(EventObject e) {
        synchronized (queue) {
            queue.add(e);
        }
    }

    public void queueCall(String methodName, Object... args) {
        queueCall(new MethodCallData(methodName, args));
    }

    public void queueCall(MethodCallData call) {
        synchronized (externalCalls) {
            externalCalls.add(call);
        }
    }

    @Override
    public void update(float elapsedSeconds) {
        // Read once so the whole frame uses the same running flag even if it changes during the
        // update.
        final boolean isRunning = getWorld().running.get();

        List<MethodCallData> calls = null;
        synchronized (externalCalls) {
            calls = new ArrayList<>(externalCalls);
            externalCalls.clear();
        }

        // Queued before the event queue is drained, so the frame event is handled in this same
        // update, after any events already waiting.
        doEvent(new FrameEvent(this, elapsedSeconds));

        EventObject[] q = null;
        synchronized (queue) {
            q = queue.toArray(new EventObject[queue.size()]);
            queue.clear();
        }
        for (EventObject event : q) {
            inputState.processEvent(event);
            calls.addAll(eventToCall.convert(event));
        }
        // External calls come first in the list, followed by calls converted from events in queue
        // order.
        invokeCallsSorted(calls, isRunning);
    }

    private void invokeCallsSorted(List<MethodCallData> calls, boolean isRunning) {
        // Rebuilt every frame, so systems and components added since the last update take part
        // without registering.
        SortedMethods sortedMethods = new SortedMethods();
        if (getWorld().getApplication() instanceof HasMethods) {
            sortedMethods.add(((HasMethods) getWorld().getApplication()).getMethods());
        }
        for (SimulationSystem system : getWorld().getSystems()) {
            sortedMethods.add(system.getMethods());
        }
        for (SimulationComponent component : getWorld().getComponents(SimulationComponent.class)) {
            sortedMethods.add(component.getMethods());
        }
        synchronized (weakSortedMethods) {
            for (SortedMethods methods : weakSortedMethods) {
                sortedMethods.add(methods);
            }
        }
        sortedMethods.invoke(calls, isRunning);
    }

    public void addWeakSortedMethods(SortedMethods methods) {
        synchronized (weakSortedMethods) {
            weakSortedMethods.add(methods);
        }
    }

    public void removeSortedMethods(SortedMethods methods) {
        synchronized (weakSortedMethods) {
            weakSortedMethods.remove(methods);
        }
    }
}
