/*
 * Input side of a node's pin: it adds a UI handle and passes every constructor argument unchanged
 * to Pin.
 */
package no.zenriro.hvrc.vreng.logic;

import no.zenriro.hvrc.vreng.logic.ui.InputPinUI;

public class InputPin extends Pin {
    public InputPinUI ui;
    
    public InputPin(Link.Type linkType, LogicNode logicNode, Class expectedValueType, int orderIndex, String name) {
        super(linkType, logicNode, expectedValueType, orderIndex, name);
    }
}
