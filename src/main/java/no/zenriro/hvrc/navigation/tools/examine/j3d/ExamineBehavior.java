package no.zenriro.hvrc.navigation.tools.examine.j3d;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.URL;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnAWTEvent;
import org.jogamp.java3d.WakeupOr;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * ExamineBehavior class.
 */
public class ExamineBehavior extends Behavior {
	
	/**
	 * EXAMINE_CURSOR_ICON - private final members containing locations of cursor icons
	 */
	private final static String EXAMINE_CURSOR_ICON = "no/zenriro/hvrc/navigation/tools/examine/ui/images/CursorExamine.gif";
	
	/**
	 * cursor shown while examining
	 */
	private Cursor examineCursor;
	private Canvas canvas;
	
	private TransformGroup viewTG;

	/**
	 * wakeupCondition - Translation Rotation wakeup criterion
	 */
	private WakeupCondition wakeupCondition;
	
	/**
	 * center point of rotation
	 */
	private Point3d centerPoint;
	
	
	/**
	 * the up vector
	 */
	private final Vector3d up = new Vector3d(0.0,1.0,0.0);
	
	/**
	 * speed factor in examine mode
	 */
	private double examineSpeedFactor = 0.001;
	
	/**
	 * the last timestamp the behavior was disabled
	 */
	private long disableTimestamp = 0;
	
	/**
	 * the last mouse pos
	 */
	private Point lastMousePos;		

	
	/**
	 * updateListener - Anyone interested in hearing the position of the viewer.
	 */
	protected FrameUpdateListener updateListener;
	
	/**
	 * by setting this to true recognition of the left mouse button is ignored
	 * ot the examine operation - this is used so left mouse button drags can be
	 * used for draw operations
	 */
	public boolean ignoreLeftMouseButton = false;
	
/**
 * canvas receives the cursor changes; viewTG is the view transform read and rewritten on every
 * drag. With a null viewTG no scheduling bounds are set, so Java 3D never runs the behavior.
 */
public ExamineBehavior(Canvas canvas, TransformGroup viewTG) {
		super();
		this.canvas = canvas;
		this.viewTG = viewTG;
		if (viewTG != null) {
			// Infinite bounds keep the behavior scheduled wherever the view is.
			setSchedulingBounds(new BoundingSphere(new Point3d(0.0,0.0,0.0), Double.POSITIVE_INFINITY));	
		}
		this.centerPoint = new Point3d();
		
		// examineCursor stays null if the image resource is missing.
		examineCursor = makeCursor(EXAMINE_CURSOR_ICON);
	}

	
	/**
	 * Set the update listener that gets notified about view transform changes.
	 * @param listener
	 */
	public void setFrameUpdateListener(FrameUpdateListener listener) {
		updateListener = listener;
	}
	
	/**
	 * Send a frame update to the listener
	 * @param transform the transform to send to the listeners
	 */
	private void notifyUpdateListener(Mat4 transform) {
		// Same rule as in Examine: listener failures are printed and swallowed.
		if (updateListener != null) {
			try {
				updateListener.viewerPositionUpdated(transform);
			} catch(Exception e) {
				System.out.println("Error sending frame update message");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param imageURL resource path of image
	 * @return create a cursor based on given image
	 */
	private Cursor makeCursor(String imageURL) {
		
	    Cursor cursor = null;
	    
		URL url = Thread.currentThread().getContextClassLoader().getResource(imageURL);
	    if (url != null) {
			Label label = new Label();
			// The Label only serves to reach the AWT Toolkit.
			Toolkit toolkit = label.getToolkit();
			ImageIcon icon = new ImageIcon(url);
			Image image = icon.getImage();
			cursor = toolkit.createCustomCursor(image, new Point(15, 15), null);
	    }
	    
	    return cursor;
	}
	
	/**
	 * setCenterPoint - Set the point that the view orbits about.
	 * @param newCenterPoint new center point to orbit
	 */
	public void setCenterPoint(Point3d newCenterPoint){
		setCenterPoint(newCenterPoint, true);
	}

	/**
	 * setCenterPoint - Set the point that the view orbits about.
	 * 
	 * @param newCenterPoint new center point to orbit
	 * @param moveView if true the view is moved by the delta from the old center point to the new center point
	 */
	public void setCenterPoint(Point3d newCenterPoint, boolean moveView){
		
		// The old centre is copied before it is overwritten; the delta ends up as old minus new.
		Vector3d oldToNewCenterDelta = new Vector3d(centerPoint);
		
		centerPoint.set(newCenterPoint);
		
		// if moveView is true, the actual view must be moved 
		// - by the delta from the old center point to the new center point
		if(moveView && getEnable()) {
			oldToNewCenterDelta.sub(newCenterPoint);
			
			// If the new center point is at the old center point, nothing has to be done
			if(oldToNewCenterDelta.lengthSquared() != 0.0) {
				Transform3D viewTranform = new Transform3D();
				viewTG.getTransform(viewTranform);
				
				Vector3d s = new Vector3d();
				viewTranform.get(s);
				// Subtracting (old - new) adds (new - old), so the eye moves as far as the centre
				// did and keeps its orientation. E.g. a centre moving from (0,0,0) to (1,0,0)
				// moves an eye at (0,0,5) to (1,0,5).
				s.sub(oldToNewCenterDelta);
				
				viewTranform.setTranslation(s);
				viewTG.setTransform(viewTranform);
			}
		}
	}
	
	
	/**
	 * @return the current center point
	 */
	public Point3d getCenterPoint(){
		// Returns a copy, so callers can only move the centre through setCenterPoint.
		return new Point3d(centerPoint);
	}
	
	/**
	 * Set the center point to be a certain distance in front of the camera
	 * @param distance	the distance to use
	 */
	public void setCenterPointToDistanceInFrontOfView(double distance) {
		Mat4 viewTranform = SGUtils.getTransform(viewTG);
		// Java 3D views look along -z, hence the negative distance.
		Point3d c = new Point3d(viewTranform.translate(0.0, 0.0, -distance).getTranslation());
		centerPoint.set(c);
	}
	
	/**
	 * @return the distance from the viewer to the center point
	 */
	public float getDistanceToCenterPoint() {
		Mat4 viewTranform = SGUtils.getTransform(viewTG);
		return viewTranform.getTranslation().distance(centerPoint);
	}
	
	
	/**
	 * Return a transform that is aligned to the center point
	 * 
	 * @param transform The transform to go from and preserve any other data of
	 * @return the aligned transform that is valid as view transform (Transform3D is the inverse of what is shown onscreen
	 */
	public Transform3D getAlignedTransform(Transform3D transform) {
	    // Works on a copy; the given transform is left unchanged.
	    Transform3D result = new Transform3D(transform);
	    Vector3d observerPos = new Vector3d();
	    result.get(observerPos);
		
		Point3d observerP = new Point3d(observerPos);
		Vector3d observerDirection = new Vector3d();
		observerDirection.sub(observerP, centerPoint);
		
		// An observer sitting on the centre has no direction to look along, so the copy is
		// returned unrotated.
		if (observerDirection.lengthSquared() != 0.0) {
			// lookAt needs an up vector that is not parallel to the view direction. With the
			// observer almost straight above or below the centre (within 0.0001 rad), the X axis
			// is used instead.
			double upAngle = up.angle(observerDirection);
			if (upAngle < 0.0001 || upAngle > Math.PI - 0.0001) {
				// if the up vector is almost parallel to the viewing direction reset the up vector
				result.lookAt(observerP, centerPoint, new Vector3d(1.0, 0.0, 0.0));
			} else {
				result.lookAt(observerP, centerPoint, up);
			}
			// lookAt yields a world-to-eye matrix; the inverse is the eye-to-world form a view
			// TransformGroup holds.
			result.invert();
		}
		
		return result;
	}

	
	/**
	 * enable/disable the behavior
	 */
	public void setEnable(boolean enable) {
		super.setEnable(enable);
		if(!enable) {
			if(System.getProperty("mrj.version") != null) {
				// this is a Mac
				
				// Why do we have this section:
				//
				// Events get lost on the Mac OS when disabling/enabling the menu - this causes a problem
				// in combination with j3d - any event belonging to selection and we
				// therefore have a dangling dragging deselect box or any other dangling state
				// until another Generic mouse event arrives - for GenericViewerPanels this
				// behavior handles the mouse events - the following method provides us with
				// a workaround which filters out all events produced by the menu item - some
				// might argue, these are "lost" events - the workaround is to perform a dummy
				// operation such as a mouse click after disabling the behavior
				//
				// solution:
				//	the dummy event triggers an actionPerformed() event in an action listener
				//	which is added to a button for this purpose here; its timestamp is used
				//	to lock out older events

				// create the dummy button
				JButton button = new JButton();

				// provide a action listener
				ActionListener listener = new ActionListener() {
					// doClick fires this synchronously, so the timestamp is set before setEnable
					// returns.
					public void actionPerformed(ActionEvent ev) {
						
						// lock out old drag events
						disableTimestamp = ev.getWhen();
					}
				};

				// add the listener
				button.addActionListener(listener);

				// perform a dummy click
				button.doClick();
			} else {
				// processMouseEvent drops events stamped before this moment, so presses and drags
				// queued while disabling are not replayed.
				disableTimestamp = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Called automatically by scene graph when the behavior is added to the scene graph
	 */
	public void initialize() {
		// Only these four mouse events wake the behavior; plain mouse moves are never delivered.
		WakeupCriterion[] events = new WakeupCriterion[4];
		events[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
		events[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
		events[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);
		events[3] = new WakeupOnAWTEvent(MouseEvent.MOUSE_WHEEL);
		
		wakeupCondition = new WakeupOr(events);
		
		wakeupOn(wakeupCondition);
	}

	/**
	 * Behavior is called when behavior is activated
	 * The mouse events are then processed
	 */
	public void processStimulus(Iterator<WakeupCriterion> wakeupEvents) {
		//A Java 3D behavior should be written to hog no more than
		// .1-1.0 milliseconds. Clearly one cannot effectively
		// do this with a Java VM not running a realtime OS.
		// Therefore yield every time you are woken up to give
		// other threads a chance to execute
		Thread.yield();
		
		// Without both transform capabilities on viewTG, every event batch is ignored.
		if (viewTG == null || 
				! viewTG.getCapability(TransformGroup.ALLOW_TRANSFORM_READ)  ||
				! viewTG.getCapability(TransformGroup.ALLOW_TRANSFORM_WRITE)) {
			return;
		}
		
		// While loop on wake up events
		while(wakeupEvents.hasNext()) {
			
			// Get next event in queue
            Object criterion = wakeupEvents.next();
            
            // Does it contain awt events?
            if (criterion instanceof WakeupOnAWTEvent) {
	            
	            AWTEvent [] event = ((WakeupOnAWTEvent) criterion).getAWTEvent();

           
				// Sometimes the event is null. Skip it
				if(event == null || event.length <= 0) {
					continue;
				}
				
				for (int i = 0; i < event.length; i++) {
					if (event[i] instanceof MouseEvent)
						processMouseEvent((MouseEvent)event[i]);
				}
            }
		}
		
		// Reset the wakeup condition
		wakeupOn(wakeupCondition);
	}

	/**
	 * Process an incoming mouse event
	 * @param ev		MouseEvent to process
	 */
	public void processMouseEvent(MouseEvent ev) {
		
		if(ev == null) {
			return;
		}
		
	    // Events older than the last disable are stale and dropped.
	    if (ev.getWhen() < disableTimestamp) {
			return;
	    }
	    
	    if (ev instanceof MouseWheelEvent) {
	        MouseWheelEvent wev = (MouseWheelEvent) ev;
	        // Each wheel notch counts as 20 zoom steps: a positive rotation scales the distance by
	        // 1.005^20 ≈ 1.105, moving away from the centre.
	        zoom(20*wev.getWheelRotation());
	    } else {
	        
	        final int mod = ev.getModifiersEx();
	 
	        switch (ev.getID()) {
	        case MouseEvent.MOUSE_PRESSED:
	            // The last mouse pos has to be set
	            lastMousePos = ev.getPoint();
	            if (getEnable()) {
		        	// The cursor changes only while enabled, and not for a left press when the
		        	// left button is reserved for drawing.
		        	if (! ignoreLeftMouseButton || ev.getButton() != MouseEvent.BUTTON1) {
		        		canvas.setCursor(examineCursor);
		        	}
	            }
	            
		
		        break;
	     
	        case MouseEvent.MOUSE_RELEASED:
	            // Reset on every release, even if the press never set the examine cursor.
	            canvas.setCursor(java.awt.Cursor.getDefaultCursor());
	     
		        break;
	     
	        case MouseEvent.MOUSE_DRAGGED:
	            // A drag can arrive without a press, e.g. after the timestamp filter dropped it;
	            // such a drag then has zero deltas.
	            if (lastMousePos == null) {
	                System.out.println(this.getClass() + " lastMousePos is null");
	                lastMousePos = ev.getPoint();
	            }
	            final int dx = ev.getX() - lastMousePos.x;
	            final int dy = ev.getY() - lastMousePos.y;
	            lastMousePos = ev.getPoint();
	            
	            // Left drag rotates, middle drag zooms, and right drag pans whether or not Alt is
	            // held; left plus right together zoom. With ignoreLeftMouseButton, left drags
	            // neither rotate nor zoom.
	            final boolean rotateDown = (!ignoreLeftMouseButton)
	                    && ((mod & MouseEvent.BUTTON1_DOWN_MASK) != 0);
	            final boolean zoomDown = (mod & MouseEvent.BUTTON2_DOWN_MASK) != 0;
	            final boolean panDown = mod == (MouseEvent.ALT_DOWN_MASK
	                    | MouseEvent.BUTTON3_DOWN_MASK)
	                    || (mod & MouseEvent.BUTTON3_DOWN_MASK) != 0;
	            
	            if (zoomDown || (rotateDown && panDown)) {
	            	// A positive dy (dragging down) moves the eye away from the centre.
	            	zoom(dy);
	            }
	            else {
	                if (rotateDown) {
	                    // A factor of 0.001 gives one full turn per 1000 pixels: 100 px is 0.2π
	                    // rad, i.e. 36 degrees.
	                    double rotateYaw = (dx * examineSpeedFactor) * (2.0d * Math.PI);
	                    double rotatePitch = (dy * examineSpeedFactor) * (2.0d * Math.PI);
	                    rotateZoom(rotateYaw, rotatePitch, 1.0d);
	                }
	                if (panDown) {
	                    // Offsets are fractions of the canvas size. With dx negated, both axes
	                    // make the scene follow the mouse, since screen y grows downward while
	                    // view y grows upward.
	                    pan(-dx / ((double) canvas.getWidth()), dy / ((double) canvas.getHeight()));
	                }
	            }
	            
	            break;
	        default:
		
		        break;
	        }
	    }
	}
	
	/**
	 * Pans the view, moving the center point along with it.
     * @param offsetX
     * @param offsetY
     */
    private void pan(final double offsetX, final double offsetY) {
        // eye, xDir and yDir are the view origin and its local X and Y axes in world space; after
        // eye is subtracted they become direction vectors.
        Mat4 mat = new Mat4();
        viewTG.getTransform(mat);
        Point3d eye = new Point3d(0,0,0);
        mat.transform(eye);
        Point3d xDir = new Point3d(1,0,0);
        mat.transform(xDir);
        Point3d yDir = new Point3d(0,1,0);
        mat.transform(yDir);
        
        double distance = centerPoint.distance(eye);
        double distanceX = offsetX;
        double distanceY = offsetY;
        
        // Offsets scale with the distance to the centre, e.g. at distance 10 half a canvas width
        // pans 5 units. Within 0.1 units the raw fraction is used, so panning does not stall near
        // zero.
        if (distance > 0.1d) {
            distanceX *= distance;
            distanceY *= distance;
        }
        
        xDir.sub(eye);
        yDir.sub(eye);
        xDir.scale(distanceX);
        yDir.scale(distanceY);
        eye.add(xDir);
        eye.add(yDir);
        // The centre moves with the eye, so the orbit point keeps its place on screen.
        centerPoint.add(xDir);
        centerPoint.add(yDir);

        mat.setTranslation(new Vector3d(eye));
        viewTG.setTransform(mat);
        notifyUpdateListener(mat);
    }

    /**
     * Zooms the scene in or out.
     * @param deltaY
     */
    private void zoom(final int deltaY) {
        // Each step scales the eye distance by 1.005: +10 gives ≈1.051 (out), -10 gives ≈0.951
        // (in), and 0 leaves it unchanged.
        double fy = 1.005;
        double scale = 1;

        for (int i = 0; i < Math.abs(deltaY); i++) {
            if (deltaY > 0) {
                scale *= fy;
            } else {
                scale /= fy;
            }
        }
        rotateZoom(0.0, 0.0, scale);
    }

    /**
     * Rebuilds the view as centre · rotY(yaw) · rotX(pitch) · translate(0,0,distance). The eye
     * ends up distance units from the centre, looking at it, and any roll is dropped.
     */
    private void rotateZoom(final double rotateYaw, final double rotatePitch, final double scale) {
        Mat4 mat = new Mat4();
        viewTG.getTransform(mat);
        Point3d eye = new Point3d(0,0,0);
        mat.transform(eye);
        
        double distance = centerPoint.distance(new Point3d(eye));
        Vector3d viewVector = new Vector3d();
        // With the eye on the centre, the view's own +Z axis is used as the direction, so its
        // orientation is kept.
        if (distance == 0.0) {
            Point3d viewAt = new Point3d(0,0,-1.0d);
            mat.transform(viewAt);
            viewVector.sub(eye, viewAt);
            // A pure rotation stays at distance zero; a zoom starts from 0.02, which this call
            // does not scale.
            if (Math.abs(scale-1.0d) > 1.0e-5) {
                // if there is no distance to zoom from, use a minimum value
                distance = 0.02d;
            }
        } else {
            viewVector.sub(eye, centerPoint);
            viewVector.normalize();
            distance *= scale;
        }
        
        // viewVector points from the centre to the eye. rotY(yaw)·rotX(pitch) maps +Z to (cos p
        // sin y, -sin p, cos p cos y), hence asin(-y) and atan2(x, z).
        double viewVectorPitch = Math.asin(-viewVector.y);
        double viewVectorYaw = Math.atan2(viewVector.x, viewVector.z);
        // Pitch is clamped to ±π/2.1 (about ±85.7°), so the eye never reaches straight above or
        // below the centre, where yaw is undefined.
        double pitch = Math.max(-Math.PI/2.1, Math.min(Math.PI/2.1, viewVectorPitch-rotatePitch));
        double yaw = viewVectorYaw - rotateYaw;
        
        Transform3D r = new Transform3D();
        r.rotY(yaw);
        Transform3D r2 = new Transform3D();
        r2.rotX(pitch);
        Transform3D d = new Transform3D();
        d.setTranslation(new Vector3d(0,0, distance));
        mat.setIdentity();
        mat.setTranslation(new Vector3d(centerPoint));
        mat.mul(r);
        mat.mul(r2);
        mat.mul(d);

        // Only affine results are applied; otherwise the view keeps its previous transform and no
        // update is sent.
        if ((mat.getType() & Mat4.AFFINE) != 0) {
            viewTG.setTransform(mat);
            notifyUpdateListener(mat); 
        } else {
            System.err.println("ExamineBehavior created non affine transform");
        }
    }
}
