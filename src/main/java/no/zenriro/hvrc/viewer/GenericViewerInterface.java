package no.zenriro.hvrc.viewer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.image.BufferedImage;

import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint;
import no.zenriro.hvrc.navigation.tools.seek.SeekListener;

/**
 * A 3D-engine independent interface to a virtual 3D-viewer and 3D-canvas.
 * <p>
 * The GenericViewer provides the following services:
 * <ul>
 * <li>A way to navigate a virtual camera, or avatar, in a virtual scene
 * <li>Adding geometry to the scene
 * <li>A way to add and remove geometries
 * <li>Setting departure point for navigation to viewpoints in the virtual scene
 * <li>Add and remove lights to the scene
 * <li>Set attributes on the viewer like backgroundcolor etc.
 * <li>Add and remove GenericViewerControllers to control certain aspects of the
 * viewer.
 * </ul>
 * Most or all of the functionality relies on native methods of the 3D-engine.
 * The interface is abstracted to the most common methods used in most or all
 * 3D-engines and the implementing class need to not only implement dummy
 * methods if features are not supported native by the 3D-engine.
 * <p>
 * At a minimum the 3D-engine needs to include the following: An Canvas for
 * displaying the 3D-scene and a View that renders this Canvas. The View is
 * manipulated by means of it's ViewTransformGroup (or other ways to specify the
 * position and orientation in the viewable virtual scene). The Canvas is
 * displayed in the parent GUI framework, typically AWT.
 * <p>
 * Typically the implementation will relies on the following modules: java3D.jar
 * as 3D-engine and for the GUI framework: swing.jar and awt.jar. In addition
 * the vrc-Genericviewer will be relied on to give access to various kinds of
 * navigation paradigms.
 * 
 */

public interface GenericViewerInterface {

	/**
	 * Toggles or activate the specified navigation mode.
	 * 
	 * @param mode :
	 *            a <code>NavigationMode</code> object that specifies the
	 *            navigation mode to toggle or set.
	 */
	public void setNavigationMode(NavigationMode mode);

	/**
	 * Returns the current navigation mode.
	 * 
	 * @returns navigation mode: a <code>NavigationMode</code> object that
	 *          specifies the navigation mode that is currently active.
	 * 
	 */
	public NavigationMode getNavigationMode();

	/**
	 * Sets the field of view.
	 * 
	 * @param fieldOfView :
	 *            the desired field of view, in radians.
	 */
	public void setFieldOfView(double fieldOfView);

	/**
	 * Sets the distance of the front clipping plane.
	 * 
	 * @param distance :
	 *            the desired distance from the viewer to the front clip
	 *            plane, in metres.
	 */
	public void setFrontClipDistance(double distance);

	/**
	 * Sets the distance of the back clipping plane.
	 * 
	 * @param distance :
	 *            the desired distance from the viewer to the back clip
	 *            plane, in metres.
	 */
	public void setBackClipDistance(double distance);

	/**
	 * Turn headlight on or off.
	 * 
	 * @param onOffState :
	 *            <code>true</code> to turn headlight on; <code>false</code>
	 *            to turn headlight off.
	 */
	public void setHeadlightState(boolean onOffState);

	/**
	 * Sets the state of fog beyond the back clip plane.
	 * 
	 * @param onOffState :
	 *            <code>true</code> to turn fog on; <code>false</code> to
	 *            turn fog off
	 */
	public void setBackClipPlaneFogState(boolean onOffState);

	/**
	 * Sets the state of the HUD compass.
	 * 
	 * @param onOffState :
	 *            <code>true</code> to turn HUD compass on; <code>false</code>
	 *            to turn HUD compass off.
	 */
	public void setCompassState(boolean onOffState);

	/**
	 * Straighten the viewpoint vertically (ignoring any roll angle). Rotate
	 * horizontally (yaw) to keep the same horizontal direction.
	 */
	public void straightenView();

	/**
	 * Navigate to the specified viewpoint.
	 * 
	 * @param viewpoint :
	 *            a <code>Viewpoint</code> object that specifies the viewpoint
	 *            to navigate to.
	 */
	public void goToPredefinedViewpoint(Viewpoint viewpoint);

	/**
	 * Move the viewer to a viewpoint that optimize the view of the whole 3D
	 * model (fit to view).
	 */
	public void fitToView();

	/**
	 * Navigate to a viewpoint that optimize the view of the specified object
	 * (fit to view).
	 * 
	 * @param objectBoundingBoxLowerCoords :
	 *            an array with lower coordinates (lowest x-, y- and -z values)
	 *            defining a bounding box that contains the object to view.
	 * @param objectBoundingBoxUpperCoords :
	 *            an array with upper coordinates (highest x-, y- and -z values)
	 *            defining a bounding box that contains the object to view.
	 */
	public void fitObjectToView(double[] objectBoundingBoxLowerCoords,
			double[] objectBoundingBoxUpperCoords);

	/**
	 * Toggles or activate the terrain following functionality in the 3D-scene.
	 * If terrain following and collision detection functionalities are
	 * activated the collision detection takes precedence on the camera
	 * position.
	 * 
	 * @param onOffState :
	 *            <code>true</code> to turn terrain following on;
	 *            <code>false</code> to turn terrain following off.
	 */
	public void setTerrainFollowingEnabled(boolean onOffState);

	/**
	 * Toggles or activate the collision detection functionality in the 3D-scene
	 * for a specific navigation mode. If activated the methods
	 * setAvatarRadius(double) and setAvatarStepHeight(double) also needs to be
	 * called to specify the size of the collision cylinder and it's step
	 * distance for obstacle detection.
	 * 
	 * @param onOffState :
	 *            <code>true</code> to turn collision detection on;
	 *            <code>false</code> to turn collision detection off.
	 * @param navigationMode :
	 *            one of the defined navigation modes in NavigationMode class.
	 */
	public void setCollisionDetectionEnabled(boolean onOffState,
			NavigationMode navigationMode);

	/**
	 * Set the step height at the bottom of a virtual cylinder shaped avatar for
	 * collision detection. The step height is the distance above ground where
	 * the 3D-engine can use to detect obstacles that the avatar can walk over.
	 * 
	 * @param stepHeight :
	 *            the step height, in metres. The step height is the distance
	 *            above ground where the 3D-engine can use to detect obstacles
	 *            that the avatar can walk over.
	 */
	public void setAvatarStepHeight(double stepHeight);

	/**
	 * Set the radius of a virtual cylinder shaped avatar for collision
	 * detection. The cylinder has a height equal to the height of the viewpoint
	 * (a.k.a. eye-level) above ground as set in setAvatarViewHeight(double).
	 * 
	 * @param avatarRadius :
	 *            the radius of the cylinder shaped avatar (used for collision
	 *            detection), in metres.
	 */
	public void setAvatarRadius(double avatarRadius);

	/**
	 * Get the current radius of a cylinder shaped avatar for collision
	 * detection. The cylinder has a height equal to the height of the viewpoint
	 * (a.k.a. eye-level) above ground as set in setAvatarViewHeight(double).
	 * 
	 * @return the radius of the cylinder shaped avatar (used for collision
	 *         detection), in metres.
	 */
	public double getAvatarRadius();

	/**
	 * Set the height of the cylinder shaped avatar for collision detection.
	 * 
	 * @param avatarViewHeight :
	 *            the elevation, in metres, of the viewpoint above ground. This
	 *            is also the height above ground of a virtual cylinder shaped
	 *            avatar for collision detection.
	 */
	public void setAvatarViewHeight(double avatarViewHeight);

	/**
	 * Print the content of the 3D-view's canvas. Print to the default printer
	 * (if available), optionally showing a dialog window before actual print.
	 * <p>
	 * Note: Java2d only allows printing on AWT canvases, not onto SWING
	 * canvases. Your viewer engine MUST provide an appropriate canvas.
	 * 
	 * @param showDialog :
	 *            a flag specifying if a print dialog box is to be shown before
	 *            printing.
	 */
	public void print3DView(boolean showDialog);

	/**
	 * Create a snapshot image of the 3D view. The snapshot images returned can
	 * be specified to be smaller or larger than the current generic viewer
	 * canvas. The snapshot is taken off-screen and reflects the current state
	 * of the generic viewer canvas.
	 * <p>
	 * Note: The returned snapshot can not be greater than the canvas size
	 * minus the controlspanel size.
	 * 
	 * @param width :
	 *            the desired width of the returned snapshot.
	 * @param height :
	 *            the desired height of the returned snapshot.
	 * @return a snapshot image of the 3D view. The size and resolution of the
	 *         image will match the parameters width and height.
	 */
	public BufferedImage create3DViewSnapshot(int width, int height);

	/**
	 * Sets the state of the default ambient light in the scene. The default
	 * ambient light is a white ambient light with 100% intensity in the
	 * scene.
	 * 
	 * @param onOffState :
	 *            <code>true</code> to set default ambient light on;
	 *            <code>false</code> to set default ambient light off
	 */
	public void setDefaultAmbientLightState(boolean onOffState);

	/**
	 * Returns an array with the lights contained in the 3D-scene.
	 * <p>
	 * TODO: need to find out what is expected to be received back.
	 * 
	 * @return an array with the lights contained in the 3D-scene.
	 */
	public Object[] getLights();

	/**
	 * Adds a geometry to the viewable virtual scene. The geometry can be both
	 * seekable (i.e. they will be reachable by a virtual ray fired at them
	 * using a CapabilityBased vector/ray intersection method)/seekable to the
	 * seek tool.
	 * <p>
	 * Note: Some implementations might implement methods as NoOp if not
	 * supported by the underlying 3D-engine.
	 * 
	 * @param geometry :
	 *            the geometry that shall be added to the virtual scene of the
	 *            viewer. The geometry parameter for a Java3D viewer engine
	 *            implementation will be a BranchGroup with the meshes.
	 *            <ul>
	 *            <li>In Java3D: The geometry parameter passed will be a
	 *            BranchGroup with the meshes. Then, in this implementation, the
	 *            BranchGroup and its descendents shall be enabled with
	 *            capabilities, so that BranchGroup and geometry properties can
	 *            be read by intersection method methods.
	 *            <li>In JavaME: The geometry parameters will be of some type
	 *            defined by the GenericViewerEngine API.
	 *            <li>In VRML 97/X3D: The geometry parameter passed will be a
	 *            File, an InputStream or something like this. VRML/X3D
	 *            implementation of viewer allows to add a new VRML file in the
	 *            plug-in scene graph. The new world is parsed and newly
	 *            created nodes produce events that inform the corresponding
	 *            A.T.tool service.
	 *            </ul>
	 * @returns true if method succeeds and false if it fails.
	 */
	public boolean addGeometry(Object geometry);

	/**
	 * Adds a geometry to the viewable virtual scene. The geometry CAN NOT be
	 * picked/seekable (i.e. they will NOT be reachable by a virtual ray fired
	 * at them using a CapabilityBased vector/ray intersection method)/seekable
	 * to the seektool.
	 * 
	 * @param geometry :
	 *            the geometry that shall be added to the virtual scene of the
	 *            viewer. The geometry parameter for a Java3D viewer engine
	 *            implementation will be a BranchGroup with the meshes.
	 *            <ul>
	 *            <li>In Java3D: The geometry parameter passed will be a
	 *            BranchGroup with the meshes. Then, in this implementation, the
	 *            BranchGroup and its descendents shall be enabled with
	 *            capabilities, so that BranchGroup and geometry properties can
	 *            be read by intersection method methods.
	 *            <li>In JavaME: The geometry parameters will be of some type
	 *            defined by the GenericViewerEngine API.
	 *            <li>In VRML 97/X3D: The geometry parameter passed will be a
	 *            File, an InputStream or something like this. VRML/X3D
	 *            implementation of viewer allows to add a new VRML file in the
	 *            plug-in scene graph. The new world is parsed and newly
	 *            created nodes produce events that inform the corresponding
	 *            A.T.tool service.
	 *            </ul>
	 * @returns true if method succeeds and false if it fails.
	 */
	public boolean addNotPickableGeometry(Object geometry);

	/**
	 * Sets the state of the seektool. All geometry in the virtual scene that is
	 * added with the flag <i>'seekable'</i> set to true will be selectable
	 * upon by this method.
	 * 
	 * @param onOffState :
	 *            <code>true</code> to turn seektool on;
	 *            <code>false</code> to turn same off
	 * @param showShapeName :
	 *            <code>true</code> to show shape name (if available) on the
	 *            seektool toggle button;<code>false</code> to not show shape
	 *            name on the toggle button.
	 * @param listener :
	 *            a SeekListener that will be notified about seek and target
	 *            selected events.
	 */
	public void setSeekToolEnabled(boolean onOffState, boolean showShapeName,
			SeekListener listener);

	/**
	 * Sets the viewer's background color. The background color is the color
	 * seen when the viewer looks parallel to the ground plane.
	 * 
	 * @param color :
	 *            a <code>Color</code> object specifying color to set
	 *            viewer's background color to.
	 */
	public void setBackgroundColor(Color color);

	/**
	 * Set the viewer's background image. The background image is the image seen
	 * when the viewer looks parallel to the ground plane.
	 * <p>
	 * NOTE: It should be possible to set the backgroundgeometry to null, so
	 * that the backgroundimage can be set.
	 * 
	 * @param image :
	 *            a <code>BufferedImage</code> object specifying the image to
	 *            set as the viewer's background image.
	 */
	public void setBackgroundImage(BufferedImage image);

	/**
	 * Set the viewer's background geometry.
	 * <p>
	 * NOTE: It should be possible to set the backgroundgeometry to null, so
	 * that the backgroundimage can be set.
	 * 
	 * @param geometry :
	 *            an Object specifying the geometry to be set as background
	 *            geometry.
	 */
	public void setBackgroundGeometry(Object geometry);

	/**
	 * Returns the current field of view.
	 * 
	 * @return the current field of view, in radians.
	 */
	public double getFieldOfView();

	/**
	 * Returns the distance of the front clipping plane.
	 * 
	 * @return the distance from the view point to the front clip plane, in
	 *         metres.
	 */
	public double getFrontClipDistance();

	/**
	 * Returns distance to the back clipping plane.
	 * 
	 * @return the distance from the view point to the back clip plane, in
	 *         metres.
	 */
	public double getBackClipDistance();

	/**
	 * Align the viewer's camera view direction vertically. This is also known
	 * as gravityAlign.
	 */
	public void alignWithCamera();

	/**
	 * Align the viewer's camera to follow the view direction of the avatar.
	 * This is also known as headAlign.
	 */
	public void alignWithAvatar();

	/**
	 * Returns the canvas used in the 3D-engine. For portability reasons 1. The
	 * 3D-engine needs to be rendered in an instance of AWT canvas. 2. The
	 * implementation needs to return the same AWT Canvas for all calls to get
	 * the Canvas. 3. The returned Canvas instance also needs fire all events to
	 * any MouseMotionListeners.
	 * <p>
	 * In the implementation of this class one can use inheritance or aggregation
	 * to instantiate a GenericViewerCanvas that extends the AWTCanvas, but
	 * overrides <code>addMouseMotionListener(MouseListener l)</code> for the
	 * reason stated in 3) above.
	 * <p>
	 * Note: In Java3d the AWTCanvas is obtained by explicitly declaring a
	 * J3DGraphics2D object. In normal cases swing widgets are on top of the
	 * j3dcanvas. This leads to flickering, at least when swing rendering occurs
	 * outside the awt event thread (Workaround is to set
	 * javax.swing.RepaintManager.setDoubleBufferingEnabled(false)).
	 * 
	 * @return the canvas used in the 3D-engine.
	 */
	public Canvas getCanvas();

}
