/*
 * Gathers two kinds of hooks from components for editor use: zero-argument event methods wrapped
 * as EventOut targets, and editor-visible properties wrapped as PropertyRef. Both scans skip a
 * component unless the component and its transform are both marked to be shown.
 */
package no.zenriro.hvrc.vreng.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;

public class EventUtils {

    public static List<EventOut> getEventInMethods(World world) {
        List<EventOut> result = new ArrayList<>();
        for (SimulationComponent component : world.getComponents(SimulationComponent.class)) {
            if (component.showInEditor() && component.getTransform().showInTransformTree()) {
                for (SortedMethods.PriorityMethod method : component.getMethods()) {
                    // Only methods taking no arguments qualify, e.g. MultipleEventOuts.activate()
                    // is listed while objectPressed(MouseEvent, SimulationObject) is not.
                    if (method.sig.getArgumentCount() == 0) {
                        result.add(new EventOut(component, method.call));
                    }
                }
            }
        }
        return result;
    }

    public static List<PropertyRef> getPropertyRefs(World world) {
        List<PropertyRef> result = new ArrayList<>();
        for (SimulationComponent component : world.getComponents(SimulationComponent.class)) {
            if (component.showInEditor() && component.getTransform().showInTransformTree()) {
                for (Iterator iterator = component.iterator(); iterator.hasNext();) {
                    // The iterator is raw, so each element is cast and the component's iteration
                    // must yield Property objects.
                    Property property = (Property) iterator.next();
                    if (property.showInEditor) {
                        result.add(new PropertyRef(property));
                    }
                }
            }
        }
        return result;
    }
}
