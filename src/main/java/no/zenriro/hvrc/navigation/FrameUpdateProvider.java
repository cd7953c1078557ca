/*
 * Lets a source of viewer transform updates accept a FrameUpdateListener to notify.
 */
package no.zenriro.hvrc.navigation;

public interface FrameUpdateProvider {
    
    public void setFrameUpdateListener(FrameUpdateListener listener);
    
}
