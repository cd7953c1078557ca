package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.event.MouseEvent;

/**
 * Implementations of this class does process a specific type of user input to produce a certin result when performed.
 * For example, ther could be a tool to move a corner of a wall. On a mouse move event the corner could be moved
 * accordingly.
 */
public interface Tool
{
    /**
     * Returns true when the event is handled. Returning false leaves the event to other tools.
     */
    boolean process(MouseEvent evt);
}
