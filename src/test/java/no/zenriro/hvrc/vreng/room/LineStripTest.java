/*
 * Checks two wall strip edits: a corner inserted before an open strip's start begins a new first
 * line, and a split hands holes past the cut to the new line.
 */
package no.zenriro.hvrc.vreng.room;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.PropertyOwnerFactory;

/** Corners and holes of a wall strip. */
class LineStripTest {

    @Test
    void cornerPrependedToAnOpenStripGetsTheFirstLine() {
        LineStrip ls = PropertyOwnerFactory.create(LineStrip.class);
        ls.addCorner(0, 0);
        ls.addCorner(2, 0);
        ls.insertCorner(0, -1, 0);
        assertEquals(2, ls.lines.size());
        assertEquals(-1f, ls.lines.get(0).getCorner1().getX());
    }

    @Test
    void splitMovesHolesPastThePointToTheNewLine() {
        LineStrip ls = PropertyOwnerFactory.create(LineStrip.class);
        ls.addCorner(0, 0);
        ls.addCorner(10, 0);
        Hole door = ls.lines.get(0).addHole(Hole.Type.DOOR, 5, 0, 2, 2);
        // Splitting the 10-long line at 0.4 puts the cut at 4, so the door at 5 moves to x = 5 − 4
        // = 1 on the new line.
        ls.lines.get(0).split(0.4f);
        assertSame(ls.lines.get(1), door.line);
        assertEquals(1f, door.x.get());
    }
}
