/*
 * Sends every mouse event from one viewer component, whether a click, press, release, enter, exit,
 * move or drag, unchanged to a single MeasurementToolGeometry through its processMouseEvent. The
 * constructor registers the handler as both mouse and motion listener, so events then flow from
 * AWT into the geometry with no further setup.
 */
package no.zenriro.hvrc.measure.j3d;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class MeasurementToolMouseInputHandler implements MouseListener,
		MouseMotionListener {
	/**
	 * Set only by the constructor; because every callback goes to this one method, the geometry
	 * tells event kinds apart itself, for example through getID().
	 */
	private MeasurementToolGeometry measurementToolGeom;

	public MeasurementToolMouseInputHandler(MeasurementToolGeometry measurementToolGeom, Component viewerComp){
		this.measurementToolGeom = measurementToolGeom;
		// With a null component nothing is registered, and the handler gets events only if it is
		// added as a listener elsewhere.
		if(viewerComp != null){
			viewerComp.addMouseListener(this);
			viewerComp.addMouseMotionListener(this);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
		measurementToolGeom.processMouseEvent(e);

	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
		measurementToolGeom.processMouseEvent(e);

	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
		measurementToolGeom.processMouseEvent(e);

	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		measurementToolGeom.processMouseEvent(e);

	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		measurementToolGeom.processMouseEvent(e);

	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e) {
		// Drags arrive through the same method as presses and releases, so the geometry sees them
		// in AWT order: press, drags, release, then click.
		measurementToolGeom.processMouseEvent(e);

	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e) {
		measurementToolGeom.processMouseEvent(e);

	}

}
