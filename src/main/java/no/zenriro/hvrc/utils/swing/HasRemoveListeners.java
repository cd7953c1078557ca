/*
 * Lets components detach their listeners; the static helper reaches direct children only, not
 * deeper descendants.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.Component;
import java.awt.Container;

public interface HasRemoveListeners {
    
    public void removeListeners();
    
    public static void invokeRemoveListenersOnChildren(Container container) {
        for(Component c : container.getComponents()) {
            if(c instanceof HasRemoveListeners) {
                ((HasRemoveListeners) c).removeListeners();
            }
        }
    }
}
