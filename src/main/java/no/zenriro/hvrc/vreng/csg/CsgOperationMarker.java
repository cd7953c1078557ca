/*
 * Component with two editable properties: a root flag, false by default, and a CSG operator, UNION
 * by default.
 */
package no.zenriro.hvrc.vreng.csg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class CsgOperationMarker extends SimulationComponent
{
	public final Property<Boolean> isRoot = addObjectProperty("IsRoot", false);
	public final Property<CsgOperation.Operator> operator = addObjectProperty("Operation", CsgOperation.Operator.UNION);
}
