/*
 * Single callback through which ViewpointIOHandler delivers its events.
 */
package no.zenriro.hvrc.navigation.viewpoints.io;

public interface ViewpointIOHandlerListener {
  public void viewpointIOHandlerEvent(ViewpointIOHandlerEvent event);
}
