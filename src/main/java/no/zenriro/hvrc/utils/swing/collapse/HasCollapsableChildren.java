/*
 * Lets a container capture its children's collapsed states as an object and later restore them.
 */
package no.zenriro.hvrc.utils.swing.collapse;

public interface HasCollapsableChildren {
    
    Object saveCollapsedState();
    void restoreCollapsedState(Object state);
    
}
