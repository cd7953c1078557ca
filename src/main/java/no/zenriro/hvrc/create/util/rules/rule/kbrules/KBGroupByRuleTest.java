/*
 * Prints object groupings to standard output for inspection. It groups all world objects by the
 * configured GroupBy key. It then groups them by "CabinetGroup" and, within each of those groups,
 * by "TextHeight", printing how many groups each sub-grouping yields. The status is always set to
 * GREEN.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;

@Deprecated
public class KBGroupByRuleTest extends Rule {

	public final Property<String> groupBy = addObjectProperty("GroupBy", "");

	public Status evaluate(NeoWorld world) {
		new GroupBy(world.getAllObjects(), groupBy.get()).print();

		// Each group's objects are regrouped by "TextHeight", so the printed number is the group
		// count of that sub-grouping.
		for (GroupBy.Group group : new GroupBy(world.getAllObjects(), "CabinetGroup").getGroups()) {
			GroupBy sub = new GroupBy(group.objects, "TextHeight");

			System.out.println(group.value + " has " + sub.getGroups().size()
					+ " different textHeights");
			sub.print();
		}

		boolean failed = false;
		for (GroupBy.Group group : new GroupBy(world.getAllObjects(), "CabinetGroup").getGroups()) {
			GroupBy g = new GroupBy(group.objects, "TextHeight");
			failed |= g.size() > 3;
		}

		status.forceSet(Status.GREEN);
		return status.get();
	}

	public String toString() {
		return "group by " + groupBy.get();
	}

}
