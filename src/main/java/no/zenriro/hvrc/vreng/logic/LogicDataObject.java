/*
 * Property owner storing a list of logic UIs under the property LogicList, so a world can hold its
 * logic.
 */
package no.zenriro.hvrc.vreng.logic;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.ui.LogicUIList;

public class LogicDataObject extends DefaultPropertyOwner {
    public final Property<LogicUIList> logicList = addObjectProperty("LogicList", new LogicUIList());
}
