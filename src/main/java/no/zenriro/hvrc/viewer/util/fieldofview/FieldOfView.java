/*
 * Abstract base whose subclasses receive field-of-view values through the listener method.
 */
package no.zenriro.hvrc.viewer.util.fieldofview;

public abstract class FieldOfView implements FieldOfViewListener {
}
