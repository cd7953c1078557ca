/*
 * Routes camera commands to the viewer passed at construction and viewpoint commands to a
 * ViewpointHandler that is supplied later. Viewpoint change listeners registered before that
 * handler exists are buffered here and handed over when it arrives. Perspective and navigation
 * listeners are kept and notified by this class itself. Travel speed and field of view go both to
 * the viewer and to the saved user preferences. Field of view is in degrees for callers and in
 * radians for the viewer.
 */
package no.zenriro.hvrc.create.util.viewer.camera;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.viewer.CreateViewerInterface;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.AddViewpointDialog;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointChangeListener;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointHandler;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

/**
 * Handles camera related operations for Create models, such as panning and
 * zooming to selection, defining viewpoints, seeking and straightening the
 * model, setting field of view and travel speed, etc.
 *
 */
public class CameraController implements CameraHandler {
	
	// =========================================================================
    // CONSTANTS
	// =========================================================================
	public static final String PAN_TO_SELECTION = "PanToSelection";
	public static final String ALIGN_WITH_SELECTION = "AlignWithSelection";
	public static final String ZOOM_TO_SELECTION = "ZoomToSelection";
	public static final String VIEWPOINT = "Viewpoint";
	public static final String PERSPECTIVE_ON = "PerspectiveOn";
	public static final String NAVIGATION_MODE = "NavigationMode";
	public static final String TRAVEL_SPEED = "TravelSpeed";
	public static final String RESET_VIEWPOINT = "ResetViewpoint";
	public static final String STRAIGHTEN = "Straighten";
	public static final String SEEK = "Seek";
	public static final String FIELD_OF_VIEW = "FieldOfView";

	// =========================================================================
    // INSTANCE VARIABLES
	// =========================================================================
	private CreateViewerInterface _createViewer = null;
	/**
	 * Stays null until setViewpointHandler is called; until then every viewpoint method returns
	 * without doing anything.
	 */
	private ViewpointHandler _viewpointHandler;
	
	/**
	 * Buffers listeners that arrive before a handler exists; setViewpointHandler drains it.
	 */
	private List<ViewpointChangeListener> _viewpointChangeListeners = new ArrayList<ViewpointChangeListener>();
	private List<PerspectiveModeListener> _perspectiveModeListeners = new ArrayList<PerspectiveModeListener>();
	private List<NavigationModeListener> _navigationModeListeners = new ArrayList<NavigationModeListener>();
	
	// =========================================================================
    // CONSTRUCTORS
	// =========================================================================
	/**
	 * Constructs a new CameraController.
	 * 
	 * @param createViewer
	 *            main 3D window instance
	 */
	public CameraController(CreateViewerInterface createViewer) {
		// Only addViewpoint tests this for null; the other forwarding methods call it directly.
		_createViewer = createViewer;
	}
	
	// =========================================================================
    // PUBLIC METHODS
	// =========================================================================
	/** {@inheritDoc} */
	public void panToSelection() {
		_createViewer.panToSelection();
	}

	/** {@inheritDoc} */
	public void zoomToSelection() {
		_createViewer.zoomToSelection();
	}

	/** {@inheritDoc} */
	public void alignWithSelection() {
		_createViewer.alignWithSelection();
	}

	/** {@inheritDoc} */
	public void setViewpoint(CameraHandler.ViewType vt) {
		// The enum is passed on as its display name, for example TOP becomes "Top".
		if (_viewpointHandler != null)
			_viewpointHandler.setActiveViewpoint(vt.toString());
	}
	
	/** {@inheritDoc} */
	public void setViewpoint(Viewpoint vp) {
		if (_viewpointHandler != null)
			_viewpointHandler.setActiveViewpoint(vp);
	}

	/** {@inheritDoc} */
	public void setViewpointHandler(ViewpointHandler viewpointHandler) {
		_viewpointHandler = viewpointHandler;
		// Replays the buffered listeners onto the new handler in their registration order, then
		// empties the buffer, so a later call with another handler passes none of them on.
		_viewpointChangeListeners.forEach(_viewpointHandler::addViewpointChangeListener);
		_viewpointChangeListeners.clear();
	}

	/** {@inheritDoc} */
	public void addViewpointChangeListener(ViewpointChangeListener listener) {
		// With a handler present the listener is attached at once; otherwise it waits in the
		// buffer.
		if (_viewpointHandler != null)
			_viewpointHandler.addViewpointChangeListener(listener);
		else
			_viewpointChangeListeners.add(listener);
	}

	/** {@inheritDoc} */
	public void addViewpoint() {

		// No handler means no dialog is shown at all.
		if (_viewpointHandler == null)
			return;

		// Ask user for details of new Viewpoint
		Viewpoint viewpoint = AddViewpointDialog.getViewpoint(
				(_createViewer == null) ? new Mat4() : SGUtils.getTransform(_createViewer.getViewTransformGroup()),
				(_createViewer == null) ? null : SwingUtilities.getWindowAncestor(_createViewer.getViewerPanel()));

		// A null result from the dialog leaves the handler's viewpoints and the view unchanged.
		if (viewpoint != null) {
			// Add new Viewpoint
			_viewpointHandler.addCustomViewpoint(viewpoint);
			// Activated only after it has been added, so the handler already holds the viewpoint
			// it switches to.
			_viewpointHandler.setActiveViewpoint(viewpoint);
		}
	}

	/** {@inheritDoc} */
	public void removeViewpoint(Viewpoint viewpoint) {
		if (_viewpointHandler != null)
			_viewpointHandler.removeCustomViewpoint(viewpoint);
	}
	
	/** {@inheritDoc} */
	public void setPerspectiveOn(boolean on) {
		_createViewer.setPerspectiveOn(on);
	}

	/** {@inheritDoc} */
	public void addPerspectiveModeListener(PerspectiveModeListener listener) {
		_perspectiveModeListeners.add(listener);
	}
	
	/**
	 * Notifies PerspectiveModeListeners that perspective mode has changed.
	 * @param perspectiveMode new perspective mode
	 */
	public void notifyPerspectiveModeChanged(boolean perspectiveMode) {
		// Not called by setPerspectiveOn; whoever changes the mode must call this to inform
		// listeners, in the order they were added.
		_perspectiveModeListeners.forEach(listener -> listener.setPerspectiveMode(perspectiveMode));
	}

	/** {@inheritDoc} */
	public void setNavigationMode(CameraHandler.NavigationMode mode) {
		// Only informs listeners; nothing is sent to the viewer here.
		for (NavigationModeListener listener : _navigationModeListeners)
			listener.navigationModeChanged(mode);
	}
	
	/** {@inheritDoc} */
	public void addNavigationModeListener(NavigationModeListener listener) {
		_navigationModeListeners.add(listener);
	}

	/** {@inheritDoc} */
	public void setTravelSpeed(float speed) {
		// Negative speeds are ignored completely, leaving both the viewer and the preferences
		// unchanged; zero is accepted.
		if (speed >= 0){
			_createViewer.setTravelSpeed(speed);
			// Saved as text, for example 2.5f is stored as "2.5".
			UserPreferences.getPrefs().setPropertyAndSave("create.travelSpeed", String.valueOf(speed));
		}
	}
	
	/** {@inheritDoc} */
	public float getTravelSpeed() {
		return _createViewer.getTravelSpeed();
	}

	/** {@inheritDoc} */
	public void resetViewpoint() {
		_createViewer.resetViewpoint();
	}

	/** {@inheritDoc} */
	public void straighten() {
		_createViewer.straighten();
	}

	/** {@inheritDoc} */
	public void seek() {
		_createViewer.seek();
	}

	/** {@inheritDoc} */
	public void setFieldOfView(double fieldOfView) {
		if (fieldOfView >= 0) {
			// The viewer works in radians, so 90 degrees is passed on as about 1.5708; negative
			// values are dropped by the check above.
			_createViewer.setFieldOfView(Math.toRadians(fieldOfView));
			// The preference keeps the degree value exactly as given, not the converted radians.
			UserPreferences.getPrefs().setPropertyAndSave("create.fov", String.valueOf(fieldOfView));
		}
	}

	/** {@inheritDoc} */
	public double getFieldOfView(){
		// Converts back to degrees, so a value set through setFieldOfView reads back in the same
		// unit.
		return Math.toDegrees(_createViewer.getFieldOfView());
	}
}
