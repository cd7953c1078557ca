/*
 * Static helpers that check whether components share a world and that find the latest change time
 * among properties, or of a component and its transform path.
 */
package no.zenriro.hvrc.vreng.util;

import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;

public class VREngineUtil
{
	public static boolean isComponentsAttachedToWorld(List<? extends SimulationComponent> components, World world)
	{
		// Returns true for an empty list.
		for (SimulationComponent c: components) if (c.getWorld() != world) return false;
		return true;
	}
	
	public static long getLastChangeToProperties(Property... objs)
	{
		// Returns 0 when no properties are given; otherwise the largest getLastChange value.
		long lc = 0;
		for (Property o: objs)
			lc = Math.max(o.getLastChange(), lc);
		return lc;
	}
	
	public static long lastChangeToPathOrComponent(SimulationComponent o)
	{
		return Math.max(o.getTransform().getLastChangeToPath(), o.getLastChange());
	}
}
