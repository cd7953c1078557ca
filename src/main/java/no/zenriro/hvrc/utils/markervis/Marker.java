package no.zenriro.hvrc.utils.markervis;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BadTransformException;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.CapabilityNotSetException;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Owns a scene graph whose Switch holds the marker node under lookAtTG as child 0 and the line box
 * as child 1. update() re-places both each frame.
 */
public class Marker {
	private BranchGroup warningBG;
	private Switch visibleSwitch = SGUtils.createSwitch();
	private TransformGroup lookAtTG = SGUtils.createTransformGroup();
	
	private LineArray lineArray;
	private Appearance lineApp;
	private TransformGroup lineBoxTG;

	// Geometry template for the line-box (unit height, will be scaled)
	private static final TriangleArray LINE_BOX_GEOMETRY = createLineBoxGeometry();

	private final Vec3 targetPos = new Vec3();

	private boolean isBillboard = true;
	
	/**
	 * How much should the marker the added to the position of the marked vertex
	 */
	protected float offset = 1.0f;

	
	protected Marker(){
		// Subclasses call init() themselves
	}

	public Marker(Node n) {
		init(n);
	}

	/**
	 * Creates a unit size box geometry (0 to 1 in Y, ±0.005 in X/Z).
	 * Y=0 is placed at the marker position and Y=1 at the target.
	 */
	private static TriangleArray createLineBoxGeometry() {
		// Box dimensions
		final float r = 0.005f;  // half-width in X and Z

		// 12 triangles = 36 vertices
		Point3f[] verts = new Point3f[]{
			// Front face (+Z)
			new Point3f(-r, 0, r), new Point3f(r, 0, r), new Point3f(r, 1, r),
			new Point3f(-r, 0, r), new Point3f(r, 1, r), new Point3f(-r, 1, r),
			// Back face (-Z)
			new Point3f(-r, 0, -r), new Point3f(r, 1, -r), new Point3f(r, 0, -r),
			new Point3f(-r, 0, -r), new Point3f(-r, 1, -r), new Point3f(r, 1, -r),
			// Left face (-X)
			new Point3f(-r, 0, -r), new Point3f(-r, 0, r), new Point3f(-r, 1, r),
			new Point3f(-r, 0, -r), new Point3f(-r, 1, r), new Point3f(-r, 1, -r),
			// Right face (+X)
			new Point3f(r, 0, -r), new Point3f(r, 1, r), new Point3f(r, 0, r),
			new Point3f(r, 0, -r), new Point3f(r, 1, -r), new Point3f(r, 1, r),
			// Top face (+Y)
			new Point3f(-r, 1, -r), new Point3f(r, 1, r), new Point3f(r, 1, -r),
			new Point3f(-r, 1, -r), new Point3f(-r, 1, r), new Point3f(r, 1, r),
			// Bottom face (-Y)
			new Point3f(-r, 0, -r), new Point3f(r, 0, -r), new Point3f(r, 0, r),
			new Point3f(-r, 0, -r), new Point3f(r, 0, r), new Point3f(-r, 0, r)
		};

		TriangleArray tris = new TriangleArray(36, TriangleArray.COORDINATES);
		tris.setCoordinates(0, verts);
		return tris;
	}
	
	
	/**
	 * Any exception here is only printed. warningBG then stays null, and getBranchGraph() returns
	 * null.
	 */
	protected void init(Node n){
		try {
			
			// ~~ Marker representation
			lookAtTG = SGUtils.createTransformGroup(new Vec3(), n);
			
			// ~~ Line representation
			lineArray = new LineArray(2,  LineArray.COORDINATES);
            lineArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
			TransparencyAttributes tAtrr = new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.5f);
			RenderingAttributes ra = new RenderingAttributes();
			ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
			lineApp = new Appearance();
			lineApp.setTransparencyAttributes(tAtrr);
			lineApp.setRenderingAttributes(ra);
			Shape3D lineShape = new Shape3D(lineArray, lineApp);
			
			lineBoxTG = SGUtils.createTransformGroup();
			Appearance boxApp = new Appearance();
			TransparencyAttributes boxTA = new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.3f);
			boxApp.setTransparencyAttributes(boxTA);
			Material boxMat = new Material();
			boxMat.setDiffuseColor(new Color3f(1, 1, 0));
			boxMat.setAmbientColor(new Color3f(0.3f, 0.3f, 0));
			boxApp.setMaterial(boxMat);
			PolygonAttributes boxPA = new PolygonAttributes();
			// Faces are drawn from both sides, so winding order and viewing from inside do not
			// matter.
			boxPA.setCullFace(PolygonAttributes.CULL_NONE);
			boxApp.setPolygonAttributes(boxPA);
			Shape3D boxShape = new Shape3D(LINE_BOX_GEOMETRY, boxApp);
			lineBoxTG.addChild(boxShape);

			// These child indices are fixed. setVisible shows or hides both children together.
			visibleSwitch.addChild(lookAtTG); // 0
			visibleSwitch.addChild(lineBoxTG); // 1
			setVisible(true);

			warningBG = SGUtils.wrapInBrancGroup(visibleSwitch);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public BranchGroup getBranchGraph(){
		return warningBG;
	}
	
	public void setVisible(boolean visible){
		visibleSwitch.setWhichChild(visible ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}
	
	public boolean isVisible(){
		return visibleSwitch.getWhichChild() == Switch.CHILD_ALL;
	}

	public void setLineVisible(boolean visible){
		if( lineBoxTG != null ){
		}
	}
	
	public boolean isLineVisible(){
		return isVisible();
	}

	
	public void setOffset(float offset){
		this.offset = offset;
	}
	
	public float getOffset(){
		return offset;
	}

	/**
	 * bbPoint is where the marker is drawn and bbTarget is what it points at. The box spans from
	 * bbPoint to bbTarget. A failure while placing the box is logged and does not stop the marker
	 * itself from being placed.
	 */
	public void update( Mat4 viewTrans, Tuple3f bbPoint, Tuple3f bbTarget, float scale ){
        // Update the line-box transform to connect target and primitive
        if( lineBoxTG != null && viewTrans != null ){
            try {
                updateLineBox( viewTrans, bbPoint, bbTarget );
            } catch(Exception e) {
                System.err.println( "Marker: billboard calculation failed (ignored): " + e.getMessage() );
            }
        }

        // Compute marker billboard transform
        //      (copy of World to View trans if facing the camera, with Identity trans. matrix)
        //      + Translation (to put it in the World position)
        Mat4 markerBillboardTrans = (isBillboard && viewTrans != null) ? new Mat4(viewTrans) : new Mat4();
        markerBillboardTrans.setTranslation(bbPoint).scale( scale );
        try {
            lookAtTG.setTransform( markerBillboardTrans );
        } catch( CapabilityNotSetException e ) {
                System.err.println( "Marker: update() Capability not set (ignored)." );
                e.printStackTrace();
            } catch( BadTransformException e ){
                System.err.println( "Marker: update() Bad Transform (ignored)." );
                e.printStackTrace();
            }
    }

    /**
     * Updates the box transform so that it spans from start to end, turned about its own
     * axis towards the camera and thickened with the camera distance.
     */
    private void updateLineBox( Mat4 viewTrans, Tuple3f start, Tuple3f end ){
        // On missing input the box keeps whatever transform it last had.
        if( viewTrans == null || start == null || end == null ) return;

        // Direction from start to end
        float dirX = end.x - start.x;
        float dirY = end.y - start.y;
        float dirZ = end.z - start.z;
        float len = (float)Math.sqrt(dirX*dirX + dirY*dirY + dirZ*dirZ);
        // A zero-length line is skipped to avoid dividing by zero. The box keeps its previous
        // transform.
        if( len < 0.0001f ) return;

        // Normalize direction
        dirX /= len;
        dirY /= len;
        dirZ /= len;

        // Camera position
        Vec3 camPos;
        try {
            camPos = viewTrans.getTranslation();
        } catch(Exception e) {
            return;
        }
        if( camPos == null ) return;

        // Line center
        float lineX = (start.x + end.x) * 0.5f;
        float lineY = (start.y + end.y) * 0.5f;
        float lineZ = (start.z + end.z) * 0.5f;

        // Vector from line center to camera
        float toCamX = camPos.x - lineX;
        float toCamY = camPos.y - lineY;
        float toCamZ = camPos.z - lineZ;

        // Remove component along line direction
        float dot = toCamX * dirX + toCamY * dirY + toCamZ * dirZ;
        float perpX = toCamX - dot * dirX;
        float perpY = toCamY - dot * dirY;
        float perpZ = toCamZ - dot * dirZ;

        // Camera direction perpendicular to line
        float rotAngle = 0.0f;
        float perpLen = (float)Math.sqrt(perpX*perpX + perpY*perpY + perpZ*perpZ);
        if( perpLen > 0.0001f ){
            // Rotation about the box's own axis towards the camera
            rotAngle = (float)Math.atan2(perpZ / perpLen, perpX / perpLen);
        }

        // Compute scale for X/Z (cross-section size based on camera distance)
        float scaleXZ = (float)Math.sqrt(toCamX*toCamX + toCamY*toCamY + toCamZ*toCamZ) * 0.1f;
        if( scaleXZ < 0.1f ) scaleXZ = 0.1f;
        if( scaleXZ > 2.0f ) scaleXZ = 2.0f;

        // Compute transform to align Y axis (0 to 1) with direction from start to end
        // Rotation axis is cross product of Y unit vector (0,1,0) with direction (dirX, dirY, dirZ)
        // cross = (1*dirZ - 0*dirY, 0*dirX - 0*dirZ, 0*dirY - 1*dirX) = (dirZ, 0, -dirX)
        float crossX = dirZ;
        float crossY = 0;
        float crossZ = -dirX;
        float crossLen = (float)Math.sqrt(crossX*crossX + crossY*crossY + crossZ*crossZ);

        // Rotation angle from Y axis
        float dotY = dirY;
        float angle = (float)Math.acos(dotY);

        Transform3D finalTrans = new Transform3D();

        // crossLen is zero only when the line is parallel to Y, where the alignment axis is
        // undefined.
        if( crossLen > 0.0001f ){
            // Normalize cross axis
            crossX /= crossLen;
            crossZ /= crossLen;

            // Build transform: T * R_align * R_local * S
            Transform3D rLocal = new Transform3D();
            rLocal.rotY(rotAngle);

            // Start with alignment rotation, then local rotation
            finalTrans.setRotation(new AxisAngle4f(crossX, crossY, crossZ, angle));
            finalTrans.mul(rLocal);

            // Apply scale (Y=1 will become length)
            Transform3D sScale = new Transform3D();
            sScale.setScale(new Vector3d(scaleXZ, len, scaleXZ));
            finalTrans.mul(sScale);

            // Apply translation to start
            Transform3D tTrans = new Transform3D();
            tTrans.setTranslation(new Vector3f(start.x, start.y, start.z));
            // The translation goes on the left so it is applied after rotation and scale. The
            // other order would move the box in scaled, rotated space.
            tTrans.mul(finalTrans);
            finalTrans = tTrans;
        } else {
            // Direction is along Y axis - just rotate around Y for perpendicularity
            Transform3D rLocal = new Transform3D();
            rLocal.rotY(rotAngle);

            finalTrans.setIdentity();
            // Pointing down - flip
            if( dirY < 0 ){
                // A half turn about X maps +Y onto -Y, so the box still runs from start to end.
                finalTrans.setRotation(new AxisAngle4f(1, 0, 0, (float)Math.PI));
            }
            finalTrans.mul(rLocal);

            // Apply scale
            Transform3D sScale = new Transform3D();
            sScale.setScale(new Vector3d(scaleXZ, len, scaleXZ));
            finalTrans.mul(sScale);

            // Apply translation
            Transform3D tTrans = new Transform3D();
            tTrans.setTranslation(new Vector3f(start.x, start.y, start.z));
            tTrans.mul(finalTrans);
            finalTrans = tTrans;
        }

        try {
            lineBoxTG.setTransform(finalTrans);
        } catch(Exception e) {
            System.err.println( "Marker: setTransform failed (ignored): " + e.getMessage() );
        }
	}

	public void setTargetPosition(Point3f targetPos) {
		this.targetPos.set(targetPos);
	}

	public Vec3 getTargetPosition() {
		// A new Vec3 is returned each call, so changing the result leaves the stored target
		// unchanged.
		return new Vec3(targetPos);
	}

}
