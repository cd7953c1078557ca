/*
 * Maps component classes to suppliers of Tools. A lookup walks from an object's runtime class up
 * its superclass chain and collects the suppliers registered at each level. Suppliers for a base
 * class therefore also apply to its subclasses. Interfaces are not consulted.
 */
package no.zenriro.hvrc.vred.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class ComponentToolConfiguration {
    public interface ToolSupplier<T extends SimulationComponent> {
        Tool getTool(T simulationComponent);
    }

    private Map<Class, List<ToolSupplier>> toolSupplierMap = new HashMap<>();

    /**
     * Suppliers for the same class are appended in registration order, and duplicates are kept.
     */
    public <T extends SimulationComponent> void add(Class<T> clazz, ToolSupplier<T> toolSupplier) {
        List<ToolSupplier> toolSupplierList = toolSupplierMap.get(clazz);
        if (toolSupplierList == null) {
            toolSupplierList = new ArrayList<>();
            toolSupplierMap.put(clazz, toolSupplierList);
        }
        toolSupplierList.add(toolSupplier);
    }

    /**
     * The results are ordered from the most specific class upward. With A registered for
     * SimulationComponent and B for a subclass X, an X instance yields [B, A]. A null object
     * throws NullPointerException.
     */
    public List<ToolSupplier> getToolSuppliers(Object object) {
        Class clazz = object.getClass();
        List<ToolSupplier> toolSuppliers = new ArrayList<>();
        while (clazz != null) {
            List<ToolSupplier> suppliers = toolSupplierMap.get(clazz);
            if (suppliers != null) {
                toolSuppliers.addAll(suppliers);
            }
            clazz = clazz.getSuperclass();
        }
        return toolSuppliers;
    }
}
