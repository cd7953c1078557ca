/*
 * Gathers the sensor nodes of a loaded VRML scene, wrapping plane, cylinder, sphere and touch
 * sensors and keeping time sensors apart, and turns mouse events into calls on those wrappers. The
 * inner PointerImpl picks the closest front-facing hit under the cursor and walks its scene graph
 * path to the first enabled wrapper whose parent node lies on it. A left press starts a drag on
 * that wrapper, drags feed it the new ray, and release ends it, while plain moves drive touch
 * sensor enter, exit and move. The public entry points are synchronized, so frame ticks and mouse
 * handling on one browser never interleave.
 */
package no.zenriro.hvrc.utils.vrmlsensor;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.PickInfoPickIntersectionWrapper;
import no.zenriro.hvrc.utils.j3d.PickUtil;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jdesktop.j3d.loaders.vrml97.impl.BaseNode;
import org.jdesktop.j3d.loaders.vrml97.impl.CylinderSensor;
import org.jdesktop.j3d.loaders.vrml97.impl.Inline;
import org.jdesktop.j3d.loaders.vrml97.impl.PlaneSensor;
import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.SphereSensor;
import org.jdesktop.j3d.loaders.vrml97.impl.Time;
import org.jdesktop.j3d.loaders.vrml97.impl.TimeSensor;
import org.jdesktop.j3d.loaders.vrml97.impl.TouchSensor;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.PickRay;
import org.jogamp.java3d.SceneGraphPath;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector3d;

import vrml.node.Node;

/**
 * Handles sorting out VRML sensor nodes from a VrmlScene and responds to user actions.
 * 
 */
public class SensorBrowser 
{
	private Canvas3D canvas3D;
	private List<TimeSensor> timeSensors = new ArrayList<TimeSensor>();
	/**
	 * Wrappers in define-table order; when several share a parent node, the earlier one wins the
	 * pick.
	 */
	private List<SensorWrapper> sensors = new ArrayList<SensorWrapper>();
	
	/**
	 * One shared pick state: each pick overwrites what hover and drag handling read from it.
	 */
	final PointerImpl pointer;
	
	private TouchSensorWrapper overSensor = null;
	/**
	 * Non-null exactly while a drag is in progress, which is what isDragging reports.
	 */
	private SensorWrapper dragSensor = null;
	
	
	
	/**
	 * Node types other than the five listed are ignored, so a scene without them yields empty
	 * lists.
	 */
	public SensorBrowser(Canvas3D canvas3D, BranchGroup group, VrmlScene scene)
	{
		this.canvas3D = canvas3D;
		
		// get all impl nodes from the scene
		for( BaseNode node : getImplNodes( scene.getDefineTable() ) )
		{
			// and put them in either a sensor or timeSensor array
			if( node instanceof PlaneSensor )
				sensors.add( new PlaneSensorWrapper((PlaneSensor) node) );
			else if( node instanceof CylinderSensor )
				sensors.add( new CylinderSensorWrapper((CylinderSensor) node) );
			else if( node instanceof SphereSensor )
				sensors.add( new SphereSensorWrapper((SphereSensor) node) );
			else if( node instanceof TouchSensor )
				sensors.add( new TouchSensorWrapper((TouchSensor) node) );
			else if( node instanceof TimeSensor )
				timeSensors.add( (TimeSensor) node );
		}
		
		pointer = new PointerImpl(group);
		Time.setSystemInitTime();
	}
	
	
	
	public List<TimeSensor> getTimeSensors()
	{
		// A copy, so callers cannot change the list that is ticked.
		return new ArrayList<TimeSensor>(timeSensors);
	}
	
	
	
	public static boolean hasSensors(VrmlScene scene)
	{
		// Returns on the first sensor of any of the five types without building wrappers; an empty
		// table gives false.
		for( BaseNode node : getImplNodes( scene.getDefineTable() ) )
			if( node instanceof PlaneSensor )
				return true;
			else if( node instanceof CylinderSensor )
				return true;
			else if( node instanceof SphereSensor )
				return true;
			else if( node instanceof TouchSensor )
				return true;
			else if( node instanceof TimeSensor )
				return true;
		
		return false;
	}



	/**
	 * Utility method to collect nodes that wrap an impl node
	 * 
	 * @param defTable
	 * @return Collection of BaseNode
	 */
	public static Collection<BaseNode> getImplNodes(Hashtable defTable) 
	{
		// Values that are vrml.node.Node contribute their impl node, bare BaseNode values are
		// added as they are, and anything else is skipped; Inline nodes are recursed into so
		// sensors in inlined files are found too.
		Collection<BaseNode> nodes = new ArrayList<BaseNode>();
		Object o;

		for (Iterator<Object> i = (Iterator<Object>) defTable.values().iterator(); i.hasNext();) 
		{
			o = i.next();

			if (o instanceof Node) 
			{
				final BaseNode node = ((Node) o).getImpl();
				nodes.add(node);

				if (node instanceof Inline) 
				{
					Collection<BaseNode> moreNodes = getImplNodes(((Inline)node).getDefineTable());
					nodes.addAll(moreNodes);
				}
			} 
			else if (o instanceof BaseNode) 
			{
				nodes.add( (BaseNode)o );
			}
		}
		return nodes;
	}


	
	public Canvas3D getCanvas()
	{
		return canvas3D;
	}
	
	
	
	/**
	 * Set all TimeSensors using the current system time.
	 */
	public synchronized void updateTimeSensors() 
	{
		updateTimeSensors(Time.getNow());
	}

	
	
	/**
	 * 
	 * Feed current or simulated clock time to all TimeSensors in the scene.
	 * 
	 * @param currentSimTime
	 */	
	public synchronized void updateTimeSensors(double currentSimTime) 
	{
		for( TimeSensor sensor : timeSensors )
			if( ((SFBool)sensor.getField("enabled")).getValue() )
				sensor.simTick(currentSimTime);
	}

	
	
	/**
	 * This method should be called by the SensorBehavior.processStimulus() method when a mouse event arrives.
	 * 
	 * @param event (any mouse event)
	 * @return boolean (true if mouse pointer is over any kind of clickable object)
	 */
	public synchronized boolean handleMouseEvent(MouseEvent event) 
	{
		boolean picked = false;
		int modifiers = event.getModifiersEx();
		int mouseX = event.getX();
		int mouseY = event.getY();
		// Read from the extended modifiers because a drag event reports which buttons are held
		// there rather than through getButton.
		boolean b1Pressed = (modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0;
		
		switch (event.getID()) 
		{
			case MouseEvent.MOUSE_MOVED:
				picked = updateOver(mouseX, mouseY);
				break;
			case MouseEvent.MOUSE_PRESSED:
				// Only the left button starts a drag; other presses return false.
				if( event.getButton() == MouseEvent.BUTTON1 )
					picked = startDrag( mouseX, mouseY );
				break;
			case MouseEvent.MOUSE_RELEASED:
				if( event.getButton()==MouseEvent.BUTTON1 )
				{
					// Checked before endDrag clears the drag, so a release that ends a drag
					// reports true.
					if( isDragging() )
						picked = true;
		
					endDrag(mouseX, mouseY);
				}
				// Hover is refreshed after any release, but its result is not returned.
				updateOver(mouseX, mouseY);			
				break;
			case MouseEvent.MOUSE_DRAGGED:
				// Ignored unless a drag started and the left button is still held.
				if( isDragging() && b1Pressed )
				{
					updateDrag(mouseX, mouseY);
					picked = true;
				}
				break;				
		}
		
		return picked;
	}
	
	
	
	public synchronized boolean updateOver(int mouseX, int mouseY) 
	{
		pointer.pick(mouseX, mouseY);
		SensorWrapper sw = pointer.getPickedSensor();
		
		// update touch sensors if the pick result has changed
		if( overSensor!=sw && overSensor!=null )
			overSensor.exited();
		
		if( sw instanceof TouchSensorWrapper )
		{
			overSensor = ( TouchSensorWrapper ) sw;				
			overSensor.entered();				
		}
		else
			overSensor = null;
		
		if( overSensor!=null )
			overSensor.moved(pointer);
		
		// True for any enabled sensor hit, not only touch sensors, which drives the hand cursor.
		return sw!=null;
	}

	
	
	public synchronized boolean startDrag(int x, int y) 
	{
		/*
		 * This assumes Mouse 1 press
		 */
		endDrag(x, y); // end drag that isn't ended yet
		pointer.pick(x, y);
		dragSensor = pointer.getPickedSensor();
		
		if( dragSensor!=null )
			dragSensor.pressed( pointer );
			
		return isDragging();
	}
	

	
	public synchronized void updateDrag(int x, int y) 
	{
		if( isDragging() )
		{
			// Only the ray is refreshed, not a full pick, so the hit point, normal and pick data
			// stay those of the press while the wrapper works from the new ray.
			pointer.setPointer(x, y);
			dragSensor.dragged( pointer );
		}
	}

	
	
	/**
	 * This assumes Mouse 1 release
	 */
	public synchronized void endDrag(int x, int y) 
	{
		if( isDragging() )
		{
			pointer.pick(x, y);
			// inside means the release pick lands on the same wrapper the drag began on.
			boolean sameSensor = ( pointer.getPickedSensor()==dragSensor );
			dragSensor.released( sameSensor );
			dragSensor = null;
			canvas3D.setCursor( Cursor.getDefaultCursor() );
		}
	}

	
	
	public synchronized boolean isDragging() 
	{
		return dragSensor!=null;
	}
	

	
	/**
	 * Inner class that uses the outer canvas and sensor list.
	 */
	class PointerImpl implements Pointer
	{
		PickCanvas pickCanvas;
		PickInfoPickIntersectionWrapper result;
		PickInfo pickInfo = null;
		org.jogamp.java3d.Node pickedNode = null;
		Vec3 pickedIntersection = null;
		Vec3 pickedNormal = null;
		SceneGraphPath pickedPath = null;
		int x, y;
		
		Vec3 origin = new Vec3();
		Vec3 direction = new Vec3(0, 0, 1);

		
		
		PointerImpl(BranchGroup group) 
		{
			pickCanvas = new PickCanvas(canvas3D, group);
			pickCanvas.setFlags(PickInfo.SCENEGRAPHPATH | PickInfo.NODE |
								PickInfo.LOCAL_TO_VWORLD | PickInfo.ALL_GEOM_INFO);
			pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
			// With zero tolerance PickCanvas builds a PickRay, which setPointer relies on when it
			// casts the pick shape.
			pickCanvas.setTolerance(0);
		}

		
		
		public Vec3 getIntersectionWorld() 
		{
			return new Vec3( PickUtil.getIntersectionWorld(pickInfo) );
		}

		
		
		public Vec3 getNormalWorld() 
		{
			return new Vec3( PickUtil.getNormalVW(result.getPickIntersection()) );
		}

		
		
		public Vector2d getTexCoord() 
		{
			return PickUtil.getTexCoord( pickInfo );
		}
		
		
		
		
		private void setPointer(int x, int y) 
		{
			this.x = x;
			this.y = y;
			pickCanvas.setShapeLocation(x, y);

			PickRay shape = (PickRay)pickCanvas.getPickShape();
			Point3d shapeOrigin = new Point3d();
			Vector3d shapeDirection = new Vector3d();
			// Reads back the virtual-world ray through the pixel, so origin and direction follow
			// the cursor.
			shape.get( shapeOrigin, shapeDirection );
			origin.set(shapeOrigin);
			direction.set(shapeDirection);
		}

		
		
		private void pick(int x, int y) 
		{
			setPointer(x, y);
			result = null;
			pickedNode = null;

			PickInfo pickInfo[] = pickCanvas.pickAllSorted();

			// pickAllSorted returns null when nothing is hit; pickedNode and result were already
			// cleared, and pickInfo keeps its last value.
			if (pickInfo == null) 
				return;

			result = PickUtil.getClosestPickResultNotBackface(pickInfo, canvas3D.getView());

			if (result == null) 
				return;

			this.pickInfo = result.getPickInfo();
			pickedNode = this.pickInfo.getNode();
			pickedPath = this.pickInfo.getSceneGraphPath();
			pickedIntersection = new Vec3( PickUtil.getIntersectionWorld(this.pickInfo) );
			// Cleared first so a hit without a normal does not keep the previous one.
			pickedNormal = null;
			Vector3d v3d = PickUtil.getNormalVW( result.getPickIntersection() );
			if( v3d!=null )
				pickedNormal = new Vec3( v3d );
		}

		
		
		private SensorWrapper getPickedSensor() 
		{
			// For each node on the path in turn, every enabled wrapper is compared by its parent
			// node; the first match wins and disabled wrappers are skipped.
			for( org.jogamp.java3d.Node node : SGUtils.getFullPath(pickedNode, pickedPath) )
				for( SensorWrapper sw : sensors )
					if( sw.isEnabled() )
						if( node == sw.getParentNode() )
							return sw;
			
			return null;
		}


		
		@Override
		public int getX() 
		{
			return x;
		}


		
		@Override
		public int getY() 
		{
			return y;
		}
		
		
		
		@Override
		public Vec3 getOrigin() 
		{
			// Copies, so a caller can change the returned vector without moving the pointer.
			return new Vec3(origin);
		}

		
		
		@Override
		public Vec3 getDirection() 
		{
			return new Vec3(direction);
		}
		
	}
}
