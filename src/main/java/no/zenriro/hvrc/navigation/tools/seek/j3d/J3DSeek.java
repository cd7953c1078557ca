/*
 * Turns left clicks on a Java 3D canvas into animated view moves toward the clicked surface while
 * seek mode is on. The constructor builds a geometry picker over the given branch and a mouse
 * listener; a click picks the closest hit, converts it to world coordinates and passes it to one
 * of two seek methods, which build a target view transform and hand it to a ViewpointTransition.
 * setSeekState swaps the canvas cursor and notifies seek listeners. When reset-after-use is set, a
 * handler installed on activation turns seek mode off after the transition ends and relays frame
 * updates to listeners added with addFrameUpdateListener.
 */
package no.zenriro.hvrc.navigation.tools.seek.j3d;

import java.awt.Cursor;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;
import no.zenriro.hvrc.navigation.tools.seek.Seek;
import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.java3d.utils.pickfast.PickIntersection;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class J3DSeek extends Seek
{
    private static final String SEEK_CURSOR_ICON = "no/zenriro/hvrc/navigation/tools/seek/ui/images/CursorSeek24.gif";

    private Canvas3D canvas;
    private TransformGroup viewTG;
    /**
     * Distance from the picked point at which the view stops, passed to both seek methods and to
     * the transition.
     */
    private double dist;

    private Cursor seekCursor;
    private Cursor previousCursor;
    /**
     * When false, leaving seek mode keeps the seek cursor on the canvas.
     */
    private boolean resetCursor = true;

    private ViewpointTransition seekViewpointTransition;
    private final List<FrameUpdateListener> frameUpdateListeners = new ArrayList<>();

    /**
     * Scratch objects reused by every seek to avoid allocating per click; the seek methods
     * overwrite them each time.
     */
    private Transform3D seekT3D = new Transform3D();
    private Vector3d seekViewV3d = new Vector3d();
    private Vector3d viewToGotoV3d = new Vector3d();
    private Point3d newViewPosP3d = new Point3d();
    private Vector3d pickNormalV3d = new Vector3d();
    /**
     * Default up direction for lookAt; altUpV3d is a slightly tilted fallback used when the
     * surface normal is parallel to it.
     */
    private Vector3d upV3d = new Vector3d(0,1,0);
    private Vector3d altUpV3d = new Vector3d(0,1,.01);

    private boolean seekState = false;

    /**
     * Chooses between keeping the current view rotation and facing the picked surface along its
     * normal.
     */
    private boolean orientViewAfterNormal = false;

    private PickCanvas pc;

    private int viewTransitionTimeInMillis = 2000;

    private boolean resetAfterUse = false;

    public J3DSeek(Canvas3D canvas, TransformGroup viewTG, BranchGroup goToFrom, double dist)
    {
        // Defaults to keeping the current view orientation.
        this(canvas, viewTG, goToFrom, dist, false);
    }

    public J3DSeek(Canvas3D canvas, TransformGroup viewTG, BranchGroup goToFrom,
                   double dist, boolean orientViewAfterNormal)
    {
        this.canvas = canvas;
        this.viewTG = viewTG;
        this.dist = dist;
        this.orientViewAfterNormal = orientViewAfterNormal;

        pc = new PickCanvas(canvas, goToFrom); 
	// LOCAL_TO_VWORLD is requested because the intersection point comes back in the picked shape's
	// local coordinates and must be moved to world space before use.
	pc.setFlags(PickInfo.LOCAL_TO_VWORLD | PickInfo.CLOSEST_INTERSECTION_POINT | 
		    PickInfo.CLOSEST_GEOM_INFO); 
        pc.setMode(PickInfo.PICK_GEOMETRY); 
        // Zero tolerance makes the pick ray hit actual geometry only.
        pc.setTolerance(0.0f);

        seekViewpointTransition = new ViewpointTransition(viewTG);

        seekCursor = makeCursor(SEEK_CURSOR_ICON);
        
        canvas.addMouseListener(new MouseAdapter()
		{ public void mouseClicked(MouseEvent e)
                    {
                        // Clicks are ignored entirely unless seek mode is on.
                        if(seekState == false)
                            return;

                        // Equality with BUTTON1_MASK accepts only a plain left click; a click with
                        // Shift, Ctrl or another button held is skipped.
                        if(e.getModifiers() == MouseEvent.BUTTON1_MASK) {
                            pc.setShapeLocation(e);
                            PickInfo pickInfo= pc.pickClosest(); 
                            if (pickInfo != null) 
                                { 
                                    Point3d intersectionPt = 
                                        pickInfo.getClosestIntersectionPoint(); 
                                    Transform3D transform = 
                                        pickInfo.getLocalToVWorld(); 
                                    // Converts the intersection point in place from local to world
                                    // coordinates.
                                    transform.transform(intersectionPt); 
                                            
                                    if(orientViewAfterNormal == true) {
                                        PickInfo.IntersectionInfo[] iInfo = 
                                            pickInfo.getIntersectionInfos(); 
                                        // In normal-oriented mode a pick without intersection
                                        // infos does nothing; there is no fallback to the plain
                                        // seek.
                                        if (iInfo != null && 
                                            iInfo.length > 0 &&
                                            transform != null)  { 
                                                
                                            PickIntersection pi = 
                                                new PickIntersection(transform, 
                                                                     iInfo[0]); 
                                                
                                            Vector3d pickNormal = new Vector3d(pi.getPointNormal());
                                            seek(intersectionPt, pickNormal, dist);
                                        } 
                                    } else 
                                        {
                                            seek(intersectionPt, dist);
                                        }
                                }
                        }
                    }
                });
    }

    public void setSeekState(boolean state)
    {
        // Returning early on an unchanged state keeps previousCursor from being overwritten with
        // the seek cursor and stops listeners from being notified again, which would otherwise
        // echo between mutually registered listeners.
        if(state == seekState)
            return;

        seekState = state;
        
        if(seekState == true) {
            previousCursor = canvas.getCursor();
            setSeekCursorOnCanvas();
            // The reset handler is installed only at the moment seek turns on, so changing
            // resetAfterUse later takes effect on the next activation.
            if(resetAfterUse == true)
                seekViewpointTransition.setFrameUpdateListener(new ResetSeekHandler());
        }
        else {
            if(resetCursor == true && previousCursor != null)
                canvas.setCursor(previousCursor);
        }
        notifySeekListeners(seekState);   
    }

    public void resetAfterUse(boolean resetAfterUse)
    { this.resetAfterUse = resetAfterUse; }
    
    public boolean getSeekState()
    { return(seekState); }

    public void resetCursor(boolean state)
    { this.resetCursor = state; }

    public Cursor getSeekCursor()
    { return(seekCursor); }

    /**
     * Moves the view along the line from its current position toward the picked point, stopping
     * dist short of it, while keeping the current rotation. Example: view at (0,0,10), point
     * (0,0,0), dist 2 gives a vector (0,0,-10) of length 10, scaled by 0.8 to (0,0,-8), so the new
     * position is (0,0,2).
     */
    private void seek(Point3d newGoToPoint3d, double dist)
    {
        if(newGoToPoint3d == null)
            return;

        viewTG.getTransform(seekT3D);
        seekT3D.get(seekViewV3d);
        viewToGotoV3d.sub(newGoToPoint3d, seekViewV3d);
        double length = viewToGotoV3d.length();
        viewToGotoV3d.scale((length - dist) / length);
        // Overwrites the caller's point object with the new view position.
        newGoToPoint3d.add(seekViewV3d, viewToGotoV3d);
        Vector3d translate = new Vector3d(newGoToPoint3d);
        seekT3D.setTranslation(translate);
            
        seekViewpointTransition.transitionTo(viewTG, seekT3D, dist, viewTransitionTimeInMillis);
    }

    /**
     * Places the view dist units out from the picked point along the surface normal and turns it
     * to look back at the point.
     */
    private void seek(Point3d newGoToPoint3d, Vector3d pickNormal, double dist)
    {
        if(newGoToPoint3d == null || pickNormal == null)
            return;
            
        pickNormalV3d.set(pickNormal);
        pickNormalV3d.normalize();
        pickNormalV3d.scale(dist);
        newViewPosP3d.add(newGoToPoint3d, pickNormalV3d);
        // Vector3d.angle returns a value in [0, PI]; 0 or PI means the normal is parallel to the
        // up vector, which lookAt cannot use, so the tilted alternate up vector is chosen instead.
        double ang = upV3d.angle(pickNormalV3d);
        if(ang % Math.PI != 0.0) {
            seekT3D.lookAt(newViewPosP3d, newGoToPoint3d, upV3d);
        } else {
            seekT3D.lookAt(newViewPosP3d, newGoToPoint3d, altUpV3d);
        }
        // lookAt yields a world-to-eye matrix; inverting it gives the eye-to-world transform that
        // the view TransformGroup needs.
        seekT3D.invert();
        seekViewpointTransition.transitionTo(viewTG, seekT3D, dist, viewTransitionTimeInMillis);
    }

    private void setSeekCursorOnCanvas()
    {
        canvas.setCursor(seekCursor);
    }

    private Cursor makeCursor(String cursorIcon)
    {
        // create cursor
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        // create label
        Label l = new Label();
        // The Label exists only to obtain an AWT Toolkit for creating the custom cursor.
        Toolkit t = l.getToolkit();

        // The icon is looked up on the context class loader's classpath, so the image must be
        // packaged at that resource path.
        URL url = cl.getResource(cursorIcon);

        ImageIcon icon = new ImageIcon(url);
        Cursor cursor = t.createCustomCursor(icon.getImage(), new Point(15, 15), null);    

        return(cursor);
    }

    public void addFrameUpdateListener(FrameUpdateListener frameUpdateListener) {
        // Duplicates, judged by equals, are ignored, so each listener is relayed at most once per
        // frame.
        if (!this.frameUpdateListeners.contains(frameUpdateListener)) {
            this.frameUpdateListeners.add(frameUpdateListener);
        }
    }

    /**
     * Relays each frame update from the seek transition to the registered frame listeners, and at
     * the end of a transition also turns seek mode off when reset-after-use is on.
     */
    private class ResetSeekHandler implements FrameUpdateListener
    {
        @Override
        public void viewerPositionUpdated(Mat4 viewerMatrix) {
            frameUpdateListeners.forEach(l -> l.viewerPositionUpdated(viewerMatrix));
        }

        @Override
        public void transitionEnded(Mat4 viewerMatrix, double distanceToCenter) {
            // Runs first, so listeners already see seek mode off when resetAfterUse is on.
            if(resetAfterUse == true)
                setSeekState(false);
            frameUpdateListeners.forEach(l -> l.transitionEnded(viewerMatrix, distanceToCenter));
        }
    }

}
