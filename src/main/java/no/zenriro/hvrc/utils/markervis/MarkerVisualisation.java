package no.zenriro.hvrc.utils.markervis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.hud.ViewData;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

public class MarkerVisualisation implements Iterable<Marker>{
	
	private static final float EPS = 0.0001f;
	
	/**
	 * A copy-on-write list lets the per-frame update iterate while markers are added or removed
	 * from other threads, without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<Marker> markers = new CopyOnWriteArrayList<Marker>();
	
	private final Canvas3D canvas;
	private final TransformGroup viewTG;
	private final BranchGroup rootBG;
	private final Switch mainSwitch = SGUtils.createSwitch();
	private final ViewTracker viewTracker;
	private final UpdateBehavior updateBehavior;
	
	public MarkerVisualisation( Canvas3D canvas, TransformGroup viewTG, ViewTracker viewTracker ){
		this.canvas = canvas;
		this.viewTG = viewTG;
		this.viewTracker = viewTracker;
		
		updateBehavior = new UpdateBehavior();
		updateBehavior.setEnable(true);
		mainSwitch.addChild(updateBehavior);
		setVisible(true);
		
		rootBG = SGUtils.wrapInBrancGroup(mainSwitch);
	}
	
	public synchronized void addMarker( Marker m ){
		markers.add(m);
		mainSwitch.addChild(m.getBranchGraph());

        // Re-enable the updater if it was stopped
        if (!updateBehavior.getEnable()) {
            updateBehavior.setEnable( true );
        }
	}
	
	public synchronized void removeMarker( Marker m ){
		markers.remove(m);
		mainSwitch.removeChild(m.getBranchGraph());
		
        // Stop updater if we have 0 markers
        if (markers.size() == 0) {
            if (updateBehavior.getEnable()) {
                updateBehavior.setEnable( false );
            }
        }
	}
	
	public synchronized void clearMarkers(){
		// The loop runs backwards because each removal shortens the list.
		for( int i = markers.size()-1; i > -1; i-- ){
			removeMarker(markers.get(i));
		}
	}
	
	public BranchGroup getBranchGraph(){
		return rootBG;
	}
	
	public void setVisible(boolean visible){
		mainSwitch.setWhichChild(visible ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}
	
	public boolean isVisible(){
		return mainSwitch.getWhichChild() == Switch.CHILD_ALL;
	}


	/**
	 * A key function, this function will do the weird math needed to keep the markers fixed
	 * on the screen (in the correct place, and with the correct scale).
	 *
	 */
	public void update(){
		Mat4 viewTrans = SGUtils.getWorldTransform(viewTG);
		Vec3 v = viewTrans.getTranslation();

		// Pre calculate relative offsets to same targets
		Map<String, Integer> targetCount = new HashMap<String, Integer>();
		for( Marker m : markers ){
			if( !m.isVisible() ) continue;
			try {
				Vec3 targetPos = m.getTargetPosition();
				if( !Float.isFinite(targetPos.x) || !Float.isFinite(targetPos.y) || !Float.isFinite(targetPos.z) )
					continue;
				String targetId = getTargetKey(targetPos);
				targetCount.put(targetId, targetCount.getOrDefault(targetId, 0)+1);
			} catch (Exception e) {
				// Silently ignore targets we can not compute
			}
		}

		Map<String,Integer> counters = new HashMap<String, Integer>();
		for( Marker m : markers ){
			if( !m.isVisible() ) continue;
			try {
	       		Vec3 mPos = m.getTargetPosition();
	       		
	       		// silently ignore target positions that can not be determined
	       		if( !Float.isFinite(mPos.x) || !Float.isFinite(mPos.y) || !Float.isFinite(mPos.z) ) continue;
				
				Vec3 temp = new Vec3( mPos );
				{ // Move marker out from target, towards the camera
					Vec3 vPos = new Vec3( v );
					vPos.sub(temp);
					float vD = vPos.length();
					if( vD < EPS ) continue; // can't find the position of the target

					vPos.normalize();
					// The push towards the camera is capped at 75% of the distance, so the marker
					// stays in front of the camera. With offset 1 and the camera 0.8 away, the
					// push is 0.6.
					float l = Math.min(m.offset,vD*0.75f);
					vPos.scale(l); // do not move the marker beyond the camera
					temp.add(vPos);
					temp.interpolate(temp, 0.1f);
				}
				
	       		// distance to the plane in front of the camera
	       		float targetDistance = Math.abs(new Plane(v, viewTrans.getForward()).distanceTo( temp ));
	       		if( !Float.isFinite(targetDistance) ||  targetDistance <= 0.0f ) continue; // In Z-plane, dont render it at all

				float zOffset = (targetDistance/15);

				ViewData vData = viewTracker.getViewData();
				if( vData == null ) continue;

				Vec3 topLeft = vData.getUpperLeft();
				Vec3 bottomRight = vData.getLowerRight();

				if( topLeft == null || bottomRight == null || Math.abs(topLeft.z) < EPS ) continue;

				// Calculate the scale factor to appear the same size on screen
				double frustrumScale = targetDistance / topLeft.z;
				topLeft.scale(frustrumScale);
				bottomRight.scale(frustrumScale);
				float frustrumHeight = Math.abs(topLeft.y - bottomRight.y);
				int height = canvas.getHeight();
				if( height <= 0 ) continue;
				float scaleFactor = frustrumHeight/height;

	       		if( !Float.isFinite(scaleFactor) || scaleFactor <= 0.0f ) continue; // NaN numbers are ignored
	       		if( scaleFactor > 1000 ) scaleFactor = 1000;

	       		Vector3f[] axis = getAxis( mPos, v, viewTrans.getUp());

				// Lifts the marker off its target along the in-view up axis, by a tenth of its
				// depth.
				temp.scaleAdd(targetDistance/10,axis[1],temp);

				// Will place the markers on the same/similar position next to each other
				String key = getTargetKey(mPos);
				int counterPos = counters.getOrDefault(key, 0);
				counters.put(key, counterPos+1);
				// Each earlier marker with the same key pushes this one about 80 pixels further
				// along axis[1], so the markers stack instead of overlapping.
				float offset = counterPos*scaleFactor*80;
				temp.scaleAdd(offset,axis[1],temp);

	       		m.update(viewTrans, temp, mPos, scaleFactor);
	    	} catch( Exception e ){
	    		// Silently ignore markers that can not be placed
	    		continue;
	    	}
		}
	}

	private String getTargetKey(Vec3 targetPos) {
		// The key rounds to 0.1 units. For example, (1.04, 2.0, -0.36) gives "10,20,-4". Targets
		// in the same cell share stacking slots.
		return Math.round(targetPos.x*10) + "," + Math.round(targetPos.y*10) + "," + Math.round(targetPos.z*10);
	}

	/**
	 * xAxis points from the target to the camera. If up is parallel to it, the cross product is
	 * zero, so (0,0,-1) is used instead. The result is ordered {y, z, x}, so axis[1] is the
	 * in-view up direction.
	 */
	private Vector3f[] getAxis(Tuple3f targetPos, Tuple3f v, Tuple3f upVector) {
		Vector3f xAxis = new Vector3f();
		xAxis.sub(v,targetPos);
		
		Vector3f up = new Vector3f(upVector);
		Vector3f yAxis = new Vector3f();
		yAxis.cross(xAxis, up);
		if( yAxis.lengthSquared() == 0 ){
			up.set(0,0,-1);
			yAxis.cross(xAxis, up);
		}
		
		Vector3f zAxis = new Vector3f();
		zAxis.cross(yAxis, xAxis);
		
		// normalize
		zAxis.normalize();
		yAxis.normalize();
		xAxis.normalize();
		return new Vector3f[]{yAxis,zAxis,xAxis};
	}

	@Override
	public Iterator<Marker> iterator() {
		return markers.iterator();
	}

    private class UpdateBehavior extends Behavior {
        WakeupCondition criterion;

        public UpdateBehavior() {
            // Set unlimited scheduling bounds
            setSchedulingBounds( new BoundingSphere( new Point3d(), Double.POSITIVE_INFINITY ) );
        }

        /** @see Behavior#initialize()   */
        public void initialize() {
            // Zero elapsed frames means a wakeup on every frame. The condition is re-armed in
            // processStimulus because each wakeup fires only once.
            criterion = new WakeupOnElapsedFrames(0);
            wakeupOn( criterion );
        }

        /** Updates all markers every frame. */
        public void processStimulus(Iterator<WakeupCriterion> criteria) {
            MarkerVisualisation.this.update();
            // Request next frame
            wakeupOn( criterion );
        }
    }
}
