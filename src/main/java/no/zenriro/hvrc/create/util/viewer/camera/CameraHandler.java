package no.zenriro.hvrc.create.util.viewer.camera;

import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointChangeListener;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointHandler;

/**
 * Interface used to control the camera settings in Create, such as navigation
 * mode, field of view and travel speed. A convenience implementation is
 * provided in {@link CameraController}.
 *
 */
public interface CameraHandler {
	
	// =========================================================================
    // INNER CLASSES
	// =========================================================================
	/**
	 * Enum representing the available Create navigation modes. SELECTION is the
	 * only selection mode; FLY, ORBIT and PAN count as navigation modes.
	 * 
	 */
	public enum NavigationMode {
		FLY, WALK, ORBIT, PAN, SELECTION;

		/**
		 * WALK belongs to neither group, so both isNavigation and isSelection return false for it.
		 */
		public boolean isNavigation() {
			return this == FLY || this == ORBIT || this == PAN;
		}

		public boolean isSelection() {
			return this == SELECTION;
		}
	}
	
	/**
	 * Enum representing the available viewpoint types.
	 */
	public enum ViewType {
		TOP, FRONT, LEFT, RIGHT, BACK, BOTTOM, EXPLORE;
	
		/**
		 * The numeric codes 100 to 106 do not follow declaration order (FRONT is 104, BOTTOM is
		 * 101), so getAsType(int) must stay the exact inverse of this mapping.
		 */
		public int getAsInt() {
			switch (this) {
			case TOP:
				return 100;
			case BOTTOM:
				return 101;
			case LEFT:
				return 102;
			case RIGHT:
				return 103;
			case FRONT:
				return 104;
			case BACK:
				return 105;
			case EXPLORE:
				return 106;
			}
			// No constant reaches this line; it is only here because the switch has no default.
			return -1;
		}
	
		/**
		 * These names are also the keys passed to the viewpoint handler and the text matched by
		 * getAsType(String), so renaming one changes both lookups.
		 */
		public String toString() {
			switch (this) {
			case TOP:
				return "Top";
			case BOTTOM:
				return "Bottom";
			case LEFT:
				return "Left";
			case RIGHT:
				return "Right";
			case FRONT:
				return "Front";
			case BACK:
				return "Back";
			case EXPLORE:
				return "Explore";
			}
			return "";
		}
	
		/**
		 * Any code outside 100 to 106 gives null.
		 */
		public static ViewType getAsType(int i) {
			switch (i) {
			case 100:
				return TOP;
			case 101:
				return BOTTOM;
			case 102:
				return LEFT;
			case 103:
				return RIGHT;
			case 104:
				return FRONT;
			case 105:
				return BACK;
			case 106:
				return EXPLORE;
			default:
				break;
			}
			return null;
		}
	
		/**
		 * Matching ignores case, so "top" and "TOP" both give TOP. Text that matches no name gives
		 * null, and a null argument throws.
		 */
		public static ViewType getAsType(String str) {
			if (str.equalsIgnoreCase(TOP.toString()))
				return TOP;
			else if (str.equalsIgnoreCase(FRONT.toString()))
				return FRONT;
			else if (str.equalsIgnoreCase(LEFT.toString()))
				return LEFT;
			else if (str.equalsIgnoreCase(RIGHT.toString()))
				return RIGHT;
			else if (str.equalsIgnoreCase(BACK.toString()))
				return BACK;
			else if (str.equalsIgnoreCase(BOTTOM.toString()))
				return BOTTOM;
			else if (str.equalsIgnoreCase(EXPLORE.toString()))
				return EXPLORE;
	
			return null;
		}
	}
	
	// =========================================================================
    // INTERFACE METHODS
	// =========================================================================
	/**
	 * Move view without changing direction.
	 */
	public void panToSelection();
	
	/**
	 * Zooms to the current selection.
	 */
	public void zoomToSelection();
	
	/**
	 * Aligns view with the currently selected object.
	 */
	public void alignWithSelection();
	
	/**
	 * Updates the view to match the given axis-aligned ViewType.
	 * @param viewType view type that the view should be set to match
	 */
	public void setViewpoint(CameraHandler.ViewType viewType);
	
	/**
	 * Updates the view to match that of the given Viewpoint.
	 * @param viewpoint Viewpoint matrix to match.
	 */
	public void setViewpoint(Viewpoint viewpoint);
	
	/**
	 * Sets the ViewpointHandler.
	 * @param viewpointHandler ViewpointHandler to use
	 */
	public void setViewpointHandler(ViewpointHandler viewpointHandler);
	
	/**
	 * Adds a new ViewpointChangeListener.
	 * @param listener ViewpointChangeListener to add
	 */
	public void addViewpointChangeListener(ViewpointChangeListener listener);
	
	/**
	 * Adds the current view as a new "custom" Viewpoint.
	 */
	public void addViewpoint();
	
	/**
	 * Removes the given Viewpoint.
	 * @param viewpoint Viewpoint to remove
	 */
	public void removeViewpoint(Viewpoint viewpoint);
	
	/**
	 * Sets perspective mode.
	 * @param on true, if perspective view should be used
	 */
	public void setPerspectiveOn(boolean on);
	
	/**
	 * Adds a new PerspectiveModeListener.
	 * @param listener new PerspectiveModeListener to add.
	 */
	public void addPerspectiveModeListener(PerspectiveModeListener listener);

	/** 
	 * Sets a new navigation mode.
	 * @param navMode new navigation mode
	 */
	public void setNavigationMode(CameraHandler.NavigationMode navMode);
	
	/**
	 * Adds a new NavigationModeListener.
	 * @param listener new NavigationModeListener to add.
	 */
	public void addNavigationModeListener(NavigationModeListener listener);
	
	/**
	 * Sets the travelling speed.
	 * 
	 * @param speed
	 *            new speed
	 */
	public void setTravelSpeed(float speed);
	
	/**
	 * Gets current travel speed.
	 * @return current travel speed
	 */
	public float getTravelSpeed();

	/**
	 * Resets view to original position.
	 */
	public void resetViewpoint();

	/**
	 * Resets any tilt of view.
	 */
	public void straighten();

	/**
	 * Performs a seek in the view.
	 */
	public void seek();

	/**
	 * Sets new field of view, in degrees. 
	 * @param fieldOfView new field of view, in degrees
	 */
	public void setFieldOfView(double fieldOfView);
	
	/**
	 * Gets the current field of view, in degrees.
	 * @return the current field of view, in degrees
	 */
	public double getFieldOfView();
}
