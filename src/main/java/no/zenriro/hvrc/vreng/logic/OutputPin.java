/*
 * Producing end of a link; every output pin passes Integer.MAX_VALUE for the Pin argument that
 * input pins vary.
 */
package no.zenriro.hvrc.vreng.logic;

import no.zenriro.hvrc.vreng.logic.ui.OutputPinUI;

public class OutputPin extends Pin {
    public OutputPinUI ui;

    public OutputPin(Link.Type linkType, LogicNode parent, Class type, String name) {
        super(linkType, parent, type, Integer.MAX_VALUE, name);
    }
}
