package no.zenriro.hvrc.create.util.measure.viewangle.ui;

/**
 * The interface used on objects that can change the state of a ViewAngleTool.
 *
 */
public interface ViewAngleStateListener {
    /**
     *  Sets the state of ViewAngle
     */
    public void setViewAngleState(boolean aState);
    
    /**
     *  Gets the state of ViewAngle
     */
    public boolean getViewAngleState();
}
