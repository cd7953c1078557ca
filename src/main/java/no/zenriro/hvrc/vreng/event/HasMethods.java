package no.zenriro.hvrc.vreng.event;

/**
 * Interface for objects who gives access to their methods
 */
public interface HasMethods {

    /**
     * Returns the methods this object exposes to EventSystem dispatch.
     */
    SortedMethods getMethods();
}
