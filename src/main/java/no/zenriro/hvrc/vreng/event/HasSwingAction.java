/*
 * Lets an object offer a Swing action and say whether it should be shown.
 */
package no.zenriro.hvrc.vreng.event;

import javax.swing.Action;

public interface HasSwingAction {

    Action getSwingAction();

    boolean isActionVisible();
}
