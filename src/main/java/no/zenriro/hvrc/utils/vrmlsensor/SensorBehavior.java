package no.zenriro.hvrc.utils.vrmlsensor;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnAWTEvent;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.java3d.WakeupOr;

/**
 * Behavior that wakes on every frame to tick time sensors, and on mouse events to dispatch them to
 * the SensorBrowser.
 */
public class SensorBehavior extends Behavior
{
	public final SensorBrowser sensorBrowser;
	
	private WakeupCondition condition;
	private boolean clearAWT = true;
	private Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	
	
	
	public SensorBehavior(SensorBrowser sensorBrowser)
	{
		this.sensorBrowser = sensorBrowser;
		
		WakeupOnAWTEvent wakeupAWT = new WakeupOnAWTEvent( AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK ); 
		// Zero elapsed frames means a wakeup on every frame.
		WakeupOnElapsedFrames wakeupFrame = new WakeupOnElapsedFrames( 0 );
		condition = new WakeupOr( new WakeupCriterion[] { wakeupAWT, wakeupFrame } );
		setSchedulingBounds( SGUtils.infiniteSphere );
	}
	

	
	/**
	 * Set cursor to use when cursor is over a clickable object. If null then no cursor changes will occur.
	 *  
	 * @param cursor
	 */
	public void setCursor(Cursor cursor)
	{
		this.cursor = cursor;
	}
	
	
	
	@Override
	public void setEnable(boolean enable)
	{
		super.setEnable(enable);
		
		if( enable )
			clearAWT = true;
		else
			sensorBrowser.getCanvas().setCursor(null);
	}



	@Override
	public void initialize()
	{
		wakeupOn( condition );
	}
	
	
	
	@Override
	public void processStimulus( Iterator<WakeupCriterion> criteria )
	{
		while( criteria.hasNext() )
		{
			WakeupCriterion wc = criteria.next();
			
			if( wc instanceof WakeupOnElapsedFrames )
				update();
			else if( wc instanceof WakeupOnAWTEvent )
			{
				AWTEvent[] events = ( (WakeupOnAWTEvent)wc ).getAWTEvent();
				for( AWTEvent event : events )
				{
					// The first AWT batch after construction or re-enabling is dropped, so events
					// queued while disabled are not dispatched.
					if( !clearAWT )
					{
						if( event instanceof MouseEvent )
							processMouseEvent( (MouseEvent)event );
					}
				}
				clearAWT = false;
			}
			
		}
		
		// The wakeup must be re-armed on every call, or the behavior never runs again.
		wakeupOn( condition );
	}



	/**
	 * Update step called on each frame. The default implementation simply triggers a time
	 * update of all TimeSensor nodes.
	 */
	protected void update()
	{
		sensorBrowser.updateTimeSensors();
	}
	
	
	
	/**
	 * Process mouse events and usually pass them to the SensorBrowser for further dispatching.
	 * The default implementation passes on the events directly.  
	 * 
	 * @param event  MouseEvent
	 */
	protected void processMouseEvent( MouseEvent event )
	{
		boolean clickable = sensorBrowser.handleMouseEvent( event );
		
		if( cursor != null )
		{
			Cursor c = clickable ? cursor : null;
			
			// The cursor is set only when it changes.
			if( sensorBrowser.getCanvas().getCursor() != c )
				sensorBrowser.getCanvas().setCursor( c );
		}
	}
}
