/*
 * Reports an intersection test's outcome: no overlap, partial overlap, or full containment of a
 * shape.
 */
package no.zenriro.hvrc.utils.intersection;

public enum IntersectionType {
    NONE,
    PARTLY,
    /**
     * Returned only when FULL was requested and every point lies inside all planes.
     */
    FULL;
}
