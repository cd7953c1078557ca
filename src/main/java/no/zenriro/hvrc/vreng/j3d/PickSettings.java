/*
 * Per-object pick options as two boolean properties: pickable, on by default, and group, off by
 * default.
 */
package no.zenriro.hvrc.vreng.j3d;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

@I18N(bundle = "no/zenriro/hvrc/vreng/vreng")
public class PickSettings extends SimulationComponent
{
	public final Property<Boolean> pickable = addObjectProperty("Pickable", true);

	public final Property<Boolean> group = addObjectProperty("Group", false);

	public static final boolean isGroup(SimulationObject simObj)
	{
		PickSettings pickSettings = simObj.getComponent(PickSettings.class);
		// Objects without PickSettings count as not grouped.
		return pickSettings != null && pickSettings.group.get();
	}
}
