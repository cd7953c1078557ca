package no.zenriro.hvrc.navigation.tools.examine;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.vecmath.Point3d;

/**
 * Encapsulation of examine functionality.
 *
 */
public abstract class Examine implements ExamineListener{

	/**
	 * updateListener - Anyone interested in hearing the position of the viewer.
	 */
	protected FrameUpdateListener updateListener;
	
	/**
	 * setFrameUpdateListener - Anyone interested in hearing the position of the viewer should call this.
	 */
	public void setFrameUpdateListener(FrameUpdateListener frameUpdateListener) {
		// Only one listener is kept; a later call replaces it, and null turns notifications off.
		updateListener = frameUpdateListener;
	}

	/**
	 * setExamineCenterPoint - Set the center point for examine.
	 * 
	 * @param centerPoint x, y, and z point that the center point should be set to.
	 * @param moveView whether or not to move the view to follow the center point. 
	 */
	abstract public void setExamineCenterPoint(double[] centerPoint, boolean moveView);
	
	/**
	 * getExamineCenterPoint - Get the center point used for orbiting.
	 * 
	 * @return Point3d of the center point.
	 */
	abstract public Point3d getExamineCenterPoint();
	
	/**
	 * notifyUpdateListener - Used to send the current position of the viewer.
	 * 
	 * @param position The current position of the viewer
	 */
	protected void notifyUpdateListener(Mat4 position) {
		// Listener failures are printed and swallowed so that one bad listener cannot abort the
		// caller's view update.
		if (updateListener != null) {
			try {
				updateListener.viewerPositionUpdated(position);
			} catch(Exception e) {
				System.out.println("Error sending frame update message");
				e.printStackTrace();
			}
		}
	}
	
}
