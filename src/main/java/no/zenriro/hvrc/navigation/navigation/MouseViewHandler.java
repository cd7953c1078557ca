package no.zenriro.hvrc.navigation.navigation;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import no.zenriro.hvrc.navigation.FrameUpdateProvider;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

/**
 * Navigation handler that listens to the mouse events of a canvas.
 */
public class MouseViewHandler extends NavigationHandler 
    implements MouseListener, MouseMotionListener, FrameUpdateProvider
{
    /** Canvas3D to attach this mouse listener to */
    private Canvas3D canvas;
    /** Flag to indicate whether the view is valid or not */
    private boolean viewSet;

    //Whether the mouse listeners are attached to the Canvas
    private boolean mouseListenersAdded = false;


    public void setViewInfo(View view, TransformGroup vpTg) 
    {
	super.setViewInfo(view,vpTg);

	// setCanvas uses this flag to decide whether to attach the listeners to a new canvas.
	viewSet = (view != null);
	
	//Atach mouse listener to the Canvas
	if(canvas != null)
	{
	    // Listeners are attached while a view exists and detached when the view is cleared.
	    if (viewSet) 
	    {
		enableNavigation();
	    } 
	    else 
	    {
		canvas.removeMouseListener(this);
		canvas.removeMouseMotionListener(this);
		mouseListenersAdded = false;
	    }
	}
    }


    /**
     * Remove the mouse listeners from the canvas and disable navigation
     *
     */
    public void disableNavigation() 
    {
	// A canvas must have been set before this is called; it is dereferenced without a check.
	canvas.removeMouseListener(this);
	canvas.removeMouseMotionListener(this);
	mouseListenersAdded = false;
	setNavigationEnabled(false);
    }


    /**
     * Add the mouse listeners to the canvas if they are not attached yet
     */
    public void enableNavigation() 
    {
	
	// The flag keeps the listeners from being added twice, which would deliver each mouse event
	// twice.
	if (!mouseListenersAdded) 
	{
	    canvas.addMouseListener(this);
	    canvas.addMouseMotionListener(this);
	    mouseListenersAdded = true;
	}
    }

    
    public void setNavigationEnabled(boolean b) {	
	// Only speedPerFrame is toggled; the canvas listeners are left as they are.
	speedPerFrame.setEnable(b);
    }


    /**
     * Sets the canvas to be used to listen for mouse events. If the argument
     * is null, the handler is removed from listening from events on the 
     * current canvas. 
     *
     * @param canvas The canvas
     */
    public void setCanvas(Canvas3D canvas) 
    {
	// Listeners are attached only if a view is already set; if not, setViewInfo attaches them
	// later.
	if (this.canvas != null && this.canvas != canvas && mouseListenersAdded)
	{
	    this.canvas.removeMouseListener(this);
	    this.canvas.removeMouseMotionListener(this);
	    mouseListenersAdded = false;
	}
	if (canvas != null) 
	{
	    if (viewSet && !mouseListenersAdded) 
	    {
		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);
		mouseListenersAdded = true;
	    }
	} 
	else if (this.canvas != null) 
	{
	    // A null argument detaches this handler from the current canvas.
	    this.canvas.removeMouseListener(this);
	    this.canvas.removeMouseMotionListener(this);
	    mouseListenersAdded = false;
	}
	
	this.canvas = canvas;
	// NavigationHandler sets its cursors on its own canvas reference.
	super.setCanvas(canvas);
    }      


    /**
     * Registers a listener of the older navigation interface, which receives the viewer
     * transform as a Transform3D.
     */
    public void setFrameUpdateListener(final no.zenriro.hvrc.navigation.FrameUpdateListener listener)
    {
	setFrameUpdateListener(listener == null ? null : new FrameUpdateListener() {
	    public void viewerPositionUpdated(Mat4 matrix) {
		listener.viewerPositionUpdated(matrix);
	    }

	    public void transitionEnded(Mat4 matrix, double value) {
		listener.transitionEnded(matrix);
	    }
	});
    }



    //
    // Mouse Events
    //
    public void mouseClicked(MouseEvent evt) 
    {
    }


    public void mouseEntered(MouseEvent evt) 
    {
    }


    public void mouseExited(MouseEvent evt) 
    {
    }


    public void mouseMoved(MouseEvent evt) 
    {	
    }
	
}
