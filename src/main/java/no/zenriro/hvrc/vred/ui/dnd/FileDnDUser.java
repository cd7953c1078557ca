package no.zenriro.hvrc.vred.ui.dnd;

import java.awt.Component;

/*
 * The file drag and drop user is supposed to react when files have been dropped
 * on a component.
 *
 */

public interface FileDnDUser {

    /**
     * The component that receives drops; FileDnDHandler installs its drop target on it.
     */
    public Component getComponent();

    public void drop(DragInfo di);

    public void dragEnter(DragInfo di);

    public void dragOver(DragInfo di);

    public void dragExit();

}
