/*
 * Builds a four-sided pyramid with its apex at the local origin and an open base at x = length. It
 * is drawn twice from one shared vertex array: filled with the caller's Appearance, and as a
 * wireframe whose colour can be changed. Both shapes sit in a Switch that shows nothing until
 * setVisible(true). A ModelClip child holds six planes that match the pyramid, and clip(true)
 * turns on its four side planes. The calculateNew* methods move the far corners to new angles,
 * tell both geometries the data changed, and recompute the side planes; rebuildModelClip swaps in
 * a copy of the ModelClip.
 */
package no.zenriro.hvrc.utils.viewcone;

import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryUpdater;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.ModelClip;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector4d;

public class ViewCone extends BranchGroup implements GeometryUpdater {
    
    public static final double DEFAULT_VIEWING_ANGLE = 60.0;
    public static final double DEFAULT_UPPER_ANGLE = DEFAULT_VIEWING_ANGLE / 2;
    public static final double DEFAULT_LOWER_ANGLE = DEFAULT_VIEWING_ANGLE / 2;
    
    private float length = LineOfSight.LENGTH;
    /**
     * Half-extents of the base: the far corners sit at y = ±height and z = ±width, with x =
     * length.
     */
    private float height = 10.0f;
    private float width = 10.0f;
    
    /**
     * Shared objects: verts lists each corner several times, so changing a corner's field moves it
     * in every triangle that uses it.
     */
    private Point3f origin = new Point3f(0.0f, 0.0f, 0.0f);
    private Point3f lowerLeft = new Point3f(length, -height, width);
    private Point3f upperLeft = new Point3f(length, height, width);
    private Point3f upperRight = new Point3f(length, height, -width);
    private Point3f lowerRight = new Point3f(length, -height, -width);
	
    private TriangleArray viewcone;
    private Shape3D viewconeS3D;
    private TriangleArray viewconeLine;
    private Shape3D viewconeLineS3D;
    private Switch viewconeSwitch;
    private Appearance viewconeLineApp;
    private PolygonAttributes pa;
    private ColoringAttributes ca;
    private double halfTotalAngle = DEFAULT_VIEWING_ANGLE / 2;
    
    /**
     * Four triangles with 12 vertices, all sharing the apex. There is no base triangle, so the
     * pyramid is open at x = length.
     */
    private Point3f verts[] = {

                              origin, upperLeft, lowerLeft,  // Left
                              origin, upperLeft, upperRight, // Top
                              origin, upperRight, lowerRight,// Right
                              origin, lowerRight, lowerLeft  // Bottom

                              };

    
    /**
     * clip remembers the last state given to clip(), so rebuildModelClip can reapply it to the new
     * copy.
     */
    private ModelClip modelClip;
    private boolean clip = false;
    
    public ViewCone(Appearance cvcApp) {

        // allow detaching and changing the children
        setCapability(BranchGroup.ALLOW_DETACH);
        setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            
        // create the view cone
        viewcone = new TriangleArray(12, GeometryArray.COORDINATES |
                                     GeometryArray.BY_REFERENCE);
        // The reference data and count capabilities let the by-reference corners be updated
        // through updateData while live.
        viewcone.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
        viewcone.setCapability(TriangleArray.ALLOW_REF_DATA_READ);
        viewcone.setCapability(TriangleArray.ALLOW_COUNT_READ);
        viewcone.setCapability(TriangleArray.
                               ALLOW_COUNT_WRITE);
        viewcone.setCapability(128);
        viewcone.setCapability(TriangleArray.ALLOW_COLOR_WRITE);
        viewcone.setCoordRef3f(verts);

        viewconeS3D = new Shape3D();
        viewconeS3D.setAppearance(cvcApp);
        viewconeS3D.setGeometry(viewcone);

        // create the view cone wire frame        
        viewconeLine = new TriangleArray(12, GeometryArray.COORDINATES |
                                         GeometryArray.BY_REFERENCE );
        viewconeLine.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
        viewconeLine.setCapability(TriangleArray.ALLOW_REF_DATA_READ);
        viewconeLine.setCapability(TriangleArray.ALLOW_COUNT_READ);
        viewconeLine.setCapability(TriangleArray.ALLOW_COUNT_WRITE);
        viewconeLine.setCapability(128);
        viewconeLine.setCapability(TriangleArray.ALLOW_COLOR_WRITE);

        // The wireframe references the same verts array, so one corner change shows in both
        // shapes.
        viewconeLine.setCoordRef3f(verts);

        viewconeLineS3D = new Shape3D();
        viewconeLineApp = new Appearance();
        // POLYGON_LINE draws only the triangle edges, and CULL_NONE keeps edges of faces turned
        // away, which together give the outline.
        pa = new PolygonAttributes(PolygonAttributes.POLYGON_LINE,
                                   PolygonAttributes.CULL_NONE, 0);

        viewconeLineApp.setPolygonAttributes(pa);

        ca = new ColoringAttributes();
        // Lets setWireFrameColor change the colour while live.
        ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        viewconeLineApp.setColoringAttributes(ca);

        viewconeLineS3D.setAppearance(viewconeLineApp);
        viewconeLineS3D.addGeometry(viewconeLine);

        viewcone.updateData(this);
        viewconeLine.updateData(this);
				
        // A Switch starts at CHILD_NONE, so the cone stays hidden until setVisible(true).
        viewconeSwitch = new Switch();
        viewconeSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        viewconeSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        viewconeSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        viewconeSwitch.addChild(viewconeS3D);
        viewconeSwitch.addChild(viewconeLineS3D);
        addChild(viewconeSwitch);

        // The ModelClip is added after the Switch; rebuildModelClip also re-adds it at the end.
        createViewConeModelClip();
    }

    public void destroy() {
        // Afterwards most fields are null, so apart from isClip and clip (which checks modelClip),
        // no other method may be called.
        SGUtils.detachLive(modelClip);
        detach();
        removeAllChildren();
        modelClip = null;
        viewcone = null;
        viewconeS3D = null;
        viewconeLine = null;
        viewconeLineS3D = null;
        viewconeSwitch.removeAllChildren();
        viewconeSwitch = null;
        viewconeLineApp = null;
        pa = null;
        ca = null;
    }
    
    public void rebuildModelClip() {
        if (isLive()) {
            Node parent = getParent();
            // indexOfChild returns -1 when this group is not found, and re-insertion then falls
            // back to position 0.
            int pos = 0;
            if (parent != null && parent instanceof Group) {
                pos = ((Group)parent).indexOfChild(this);
            }
            // The ModelClip is swapped while this group is off the live graph. The group then goes
            // back at its old index, so the order of its siblings is kept.
            SGUtils.detachLive(this);
            removeChild(modelClip);
            // The new ModelClip comes from cloneNode on the old one, and clip(clip) re-applies the
            // side enables to it.
            modelClip = (ModelClip)modelClip.cloneNode(false);
            addChild(modelClip);
            clip(clip);
            if (parent != null && parent instanceof Group) {
                SGUtils.insertChildLive((Group)parent, this, (pos != -1)? pos : 0);
            }
        } else {
            // Not live, so the swap happens in place.
            removeChild(modelClip);
            modelClip = (ModelClip)modelClip.cloneNode(false);
            addChild(modelClip);
            clip(clip);
        }
    }		
    /**
     * 
     * @param newUpperAngle new upper angle in degrees
     */
    public void calculateNewUpperPoints(float newUpperAngle) {
        // y is scaled so that y/height = tan(angle)/tan(halfTotalAngle). With halfTotalAngle 30
        // and height 10, an angle of 30 gives 10, and 15 gives 10 · 0.2679 / 0.5774 ≈ 4.64.
        double newY = Math.tan(Math.toRadians(newUpperAngle)) / 
                      Math.tan(Math.toRadians(halfTotalAngle)) * height;
        upperLeft.y = (float)newY;
        upperRight.y = (float)newY;
        	
        // The corners are already changed; these calls only tell Java 3D that the shared
        // by-reference vertices of both shapes changed.
        viewcone.updateData(this);
        viewconeLine.updateData(this);
        
        // Apex and length stay fixed, so only the four side planes depend on the moved corners.
        updateClipPlanes();
    }

    /**
     * 
     * @param newLowerAngle new lower angle in degrees
     */
    public void calculateNewLowerPoints(float newLowerAngle) {
        // The angle is negated so a positive lower angle puts the bottom corners below the axis;
        // 30 gives y = -10.
        double newY = Math.tan(Math.toRadians(-1.0f * newLowerAngle)) / 
                      Math.tan(Math.toRadians(halfTotalAngle)) * height;
        lowerLeft.y = (float)newY;
        lowerRight.y = (float)newY;
        	
        viewcone.updateData(this);
        viewconeLine.updateData(this);
        
        updateClipPlanes();
    }

    /**
     * 
     * @param newWidthAngle new width angle in degrees
     */
    public void calculateNewWidth(float newWidthAngle) {
        // The two divisions by 2.0 cancel, leaving z = tan(angle) / tan(halfTotalAngle) · height,
        // so 30 gives 10, the default. Left corners take +z and right corners -z, keeping the base
        // symmetric about the XY plane.
        double newZ = Math.tan(Math.toRadians(newWidthAngle)) / 2.0 /
                      (Math.tan(Math.toRadians(halfTotalAngle)) / 2.0) * 
                      height;
        lowerLeft.z = (float)newZ;
        upperLeft.z = (float)newZ;
        upperRight.z = -(float)newZ;
        lowerRight.z = -(float)newZ;
        	
        viewcone.updateData(this);
        viewconeLine.updateData(this);
        
        updateClipPlanes();
    }
    
    /**
     * Empty because the callers change the shared corner points before calling updateData; this
     * object only serves as the updater those calls require.
     */
    public void updateData(Geometry geom) {
        // Do nothing;
    }

    public void setWireFrameColor(Color3f color) {
        ca.setColor(color);
    }

    public boolean isClip() {
        return clip;
    }
    
    public void clip(boolean on) {
        if (modelClip != null) {
            clip = on;
            // Only the four side planes (2 to 5) follow the flag; back and front (0 and 1) stay
            // off. Without a ModelClip the call does nothing, and the flag is not updated.
            modelClip.setEnables(new boolean[]{false, false, on, on, on, on});
        }
    }

    public void setVisible(boolean isVisible) {
    	// Switch.CHILD_NONE (-1) hides every child and CHILD_ALL (-2) shows every child, including
    	// nodes added through addToViewConeSwitch.
    	int i = -1;
        if (isVisible) {
        	i = -2;
        }
        viewconeSwitch.setWhichChild(i);
    }
    
    public void addToViewConeSwitch(Node node) {
        try {
            // Nodes added here show and hide with the cone. A failure, such as adding a node that
            // already has a parent, is printed and not thrown.
            viewconeSwitch.addChild(node);
        } catch (Exception e) {
            System.err.println("Failed to add node: "+node);
            e.printStackTrace();
        }
    }

    /**
     * Assumes counter clock wise front facing faces.
     */
    private void createViewConeModelClip() {
        modelClip = new ModelClip();
        modelClip.setCapability(ModelClip.ALLOW_PLANE_WRITE);
        modelClip.setCapability(ModelClip.ALLOW_ENABLE_WRITE);
        
        Vector3d normal = new Vector3d();
        Vector3d p = new Vector3d();
        Vector3d side0 = new Vector3d();
        Vector3d side1 = new Vector3d();
        Vector4d clipPlane = null;
        Vector4d[] clipPlanes = new Vector4d[6];
        double d;
        
        /*
         * the clipping plane is defined as:
         * Ax + By + Cz + d = 0;
         * just fill in A, B, C and d.
         * A, B, C = normal
         * d = dot(A, B, C, point on the plane) * -1
         */
        
        // clipping planes: back, front, right, left, top, bottom
        // these assume counter clockwise vertices
        
        // Back
        normal.set(-1, 0, 0);
        // Back plane through the apex with normal -X, so d = 0.
        p.set(origin);
        p.negate();
        d = normal.dot(p);
        clipPlanes[0] = clipPlane = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(0, clipPlane);
        
        //Front
        normal.set(1, 0, 0);
        // Front plane through x = length with normal +X, so d = -length. Back and front stay fixed
        // after this, because the apex and length do not change.
        p.set(upperLeft);
        p.negate();
        d = normal.dot(p);
        clipPlanes[1] = clipPlane = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(1, clipPlane);
        
        //Right
        side0.sub(new Point3d(lowerRight), new Point3d(origin));
        side1.sub(new Point3d(upperRight), new Point3d(origin));
        normal.cross(side1, side0);
        normal.normalize();
        p.set(lowerRight);
        p.negate();
        d = normal.dot(p);
        clipPlanes[2] = clipPlane = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(2, clipPlane);
        
        //Left
        side0.sub(new Point3d(lowerLeft), new Point3d(origin));
        side1.sub(new Point3d(upperLeft), new Point3d(origin));
        // Here the order is side0 × side1, but right and bottom use side1 × side0. This keeps all
        // six normals pointing out of the pyramid: at the interior point (length/2, 0, 0), each
        // plane's Ax+By+Cz+d is negative, for example about -4.33 for the right plane.
        normal.cross(side0, side1);
        normal.normalize();
        p.set(lowerLeft);
        p.negate();
        d = normal.dot(p);
        clipPlanes[3] = clipPlane = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(3, clipPlane);
        
        //Top
        side0.sub(new Point3d(upperLeft), new Point3d(origin));
        side1.sub(new Point3d(upperRight), new Point3d(origin));
        normal.cross(side0, side1);
        normal.normalize();
        p.set(upperLeft);
        p.negate();
        d = normal.dot(p);
        clipPlanes[4] = clipPlane = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(4, clipPlane);
        
        //Bottom
        side0.sub(new Point3d(lowerLeft), new Point3d(origin));
        side1.sub(new Point3d(lowerRight), new Point3d(origin));
        normal.cross(side1, side0);
        normal.normalize();
        p.set(lowerLeft);
        p.negate();
        d = normal.dot(p);
        clipPlanes[5] = clipPlane = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(5, clipPlane);

        // Every plane starts disabled; clip(true) later turns on the four sides.
        modelClip.setEnables(new boolean[]{false, false, false, false, false, false});
        
        // Infinite bounds make the planes act on everything in range of this node, not only near
        // the cone.
        modelClip.setInfluencingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
        
        addChild(modelClip);
    }
    
    /*
     * the clipping plane is defined as:
     * Ax + By + Cz + d = 0;
     * just fill in A, B, C and d.
     * A, B, C = normal
     * d = dot(A, B, C, point on the plane) * -1
     */
    private void updateClipPlanes() {
        // Skipped when there is no ModelClip.
        if (modelClip == null)
            return;
        Vector3d normal = new Vector3d();
        Vector3d p = new Vector3d();
        Vector4d temp = new Vector4d();
        Vector3d side0 = new Vector3d();
        Vector3d side1 = new Vector3d();
        double d;
        
        //Right
        side0.sub(new Point3d(lowerRight), new Point3d(origin));
        side1.sub(new Point3d(upperRight), new Point3d(origin));
        normal.cross(side1, side0);
        normal.normalize();
        p.set(lowerRight);
        p.negate();
        d = normal.dot(p);
        modelClip.getPlane(2, temp);
        temp = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(2, temp);
        
        //Left
        side0.sub(new Point3d(lowerLeft), new Point3d(origin));
        side1.sub(new Point3d(upperLeft), new Point3d(origin));
        normal.cross(side0, side1);
        normal.normalize();
        p.set(lowerLeft);
        p.negate();
        d = normal.dot(p);
        modelClip.getPlane(3, temp);
        temp = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(3, temp);
        
        //Top
        side0.sub(new Point3d(upperLeft), new Point3d(origin));
        side1.sub(new Point3d(upperRight), new Point3d(origin));
        normal.cross(side0, side1);
        normal.normalize();
        p.set(upperLeft);
        p.negate();
        d = normal.dot(p);
        modelClip.getPlane(4, temp);
        temp = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(4, temp);
        
        //Bottom
        side0.sub(new Point3d(lowerLeft), new Point3d(origin));
        side1.sub(new Point3d(lowerRight), new Point3d(origin));
        normal.cross(side1, side0);
        normal.normalize();
        p.set(lowerLeft);
        p.negate();
        d = normal.dot(p);
        modelClip.getPlane(5, temp);
        temp = new Vector4d(normal.x, normal.y, normal.z, d);
        modelClip.setPlane(5, temp);
    }

}
