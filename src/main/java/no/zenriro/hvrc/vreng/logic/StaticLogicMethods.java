/*
 * Plain static functions offered to the logic graph: console output, a sine, building a Vec3 from
 * numbers, and a tag search over the world.
 */
package no.zenriro.hvrc.vreng.logic;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.metadata.Tags;

public class StaticLogicMethods {

    public static void print(String message) {
        System.out.println(message);
    }
    public static double sin(Number value) {
        return Math.sin(value.doubleValue());
    }

    /**
     * Null components are skipped, so they keep whatever new Vec3() holds; each given component is
     * narrowed to float.
     */
    public static Vec3 createTuple(Number x, Number y, Number z) {
        Vec3 tuple = new Vec3();
        if (x != null)
            tuple.x = x.floatValue();
        if (y != null)
            tuple.y = y.floatValue();
        if (z != null)
            tuple.z = z.floatValue();
        return tuple;
    }

    /**
     * Scans every object in origin's world and returns those whose Tags component has the tag, in
     * the order the world lists them; objects without a Tags component are skipped.
     */
    public static List getObjectsWithTag(SimulationObject origin, String tag) {
        List list = new ArrayList();
        for (SimulationObject simulationObject : origin.getWorld().getAllSimulationObjects()) {
            Tags tagsComp = simulationObject.getComponent(Tags.class);
            if (tagsComp != null) {
                if (tagsComp.hasTag(tag)) {
                    list.add(simulationObject);
                }
            }
        }
        return list;
    }


}
