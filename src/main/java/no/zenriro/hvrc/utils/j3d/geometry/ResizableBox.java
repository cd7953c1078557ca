/*
 * Keeps an axis-aligned box shape that can be resized and moved. The bounds held in bbox set both
 * the translation of a TransformGroup and the half extents of freshly built geometry centred on
 * the origin. The shape sits under that TransformGroup inside a BranchGroup, which callers attach
 * through getRootBG. Changing the bounds rebuilds the geometry, while changing the appearance only
 * swaps the Appearance reference.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;

/**
 * 
 * Provides a box geometry object that is resizable.
 *
 */
public class ResizableBox {
	
	// ------------------------ SETTINGS ----------------------------------------------------
	
	public static final Geometry UNIT_BOX = createBoxGeometryWithTexCoordsAndNormals(0.5f, 0.5f, 0.5f);
	
	// -----------------------------------------------------------------------------------
	
	private BBox bbox = new BBox();
	
	/**
	 * Starts with the unit cube, which update replaces in the constructor.
	 */
	private SortableShape box = new SortableShape(UNIT_BOX);
	private final TransformGroup tg = SGUtils.createTransformGroup(new Mat4(), box);
	private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(tg);
	
	// ---------------------------------------------------------------------------------------
	
	/**
	 * Creates a box centered at zero-point, with the given half extents along X, Y and Z. 
	 * <br>
	 * @param aWidth
	 * @param aHeight
	 * @param aDepth
	 * @return An indexed geometry with texture coordinates and normals that represents the box.
	 */
	public static GeometryArray createBoxGeometryWithTexCoordsAndNormals(final float aWidth, final float aHeight, final float aDepth) {
		// The arguments are half extents: 0.5, 0.5, 0.5 gives a cube from -0.5 to 0.5 on each
		// axis.
		final float dx = aWidth;
		final float dy = aHeight;
		final float dz = aDepth;

		// Four vertices per face, rather than eight shared corners, so each face keeps its own
		// texture coordinates and gets flat normals.
		final float coords[] = {
				// FRONT (+Z)
				dx, -dy, dz,  
				dx,  dy, dz,
				-dx,  dy, dz,
				-dx, -dy, dz,            			
				// BACK (-Z)
				-dx, -dy, -dz, 
				-dx,  dy, -dz, 
				dx,  dy, -dz, 
				dx, -dy, -dz,   
				// RIGHT (+X)
				dx, -dy, -dz, 
				dx,  dy, -dz, 
				dx,  dy, dz,  
				dx, -dy, dz,   
				// LEFT (-X)            		
				-dx, -dy, dz,
				-dx,  dy, dz,
				-dx,  dy, -dz,
				-dx, -dy, -dz,          			
				// TOP (+Y)
				dx,  dy, dz,   
				dx,  dy, -dz,   
				-dx,  dy, -dz,
				-dx,  dy, dz,           			
				// BOTTOM (-Y)            		
				-dx, -dy, dz,
				-dx, -dy, -dz, 
				dx, -dy, -dz, 
				dx, -dy, dz
		};
		
		final float texCoords[] = {
				// FRONT (+Z)
			    1f, 0f,
			    1f, 1f,
				0f, 1f,
				0f, 0f,
				// BACK (-Z)
				1f, 0f, 
				1f, 1f,
				0f, 1f,
				0f, 0f,	
				// RIGHT (+X)
				1f, 0f, 
				1f, 1f,
				0f, 1f,
				0f, 0f,
				// LEFT (-X)      
				1f, 0f,
				1f, 1f,
				0f, 1f,
				0f, 0f,
				// TOP (+Y)
				1f, 0f,
				1f, 1f,
				0f, 1f,
				0f, 0f,
				// BOTTOM (-Y)            		
				0f, 1f,
				0f, 0f,
				1f, 0f,
				1f, 1f
		};

		// 24 vertices make 6 quads, one per face.
		final QuadArray ta = new QuadArray(coords.length/3, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		ta.setCoordinates(0, coords);
		ta.setTextureCoordinates(0,0, texCoords);
		
		// NormalGenerator adds the normals, and getIndexedGeometryArray returns the result in
		// indexed form.
		GeometryInfo gi = new GeometryInfo(ta);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		return(gi.getIndexedGeometryArray());
	}

	// --------------------------------------------------------------------------------------

	public ResizableBox() {
		// Allows the appearance and geometry to be swapped after the shape is live.
		box.setCapability(SortableShape.ALLOW_APPEARANCE_WRITE);
		box.setCapability(SortableShape.ALLOW_GEOMETRY_WRITE);
		update();
	}

	public void setSortValue(int sortValue) { box.setSortValue(sortValue); }
	public void setBounds(BBox bounds) { 
		// Skipping equal bounds avoids rebuilding the geometry for no change.
		if(!bbox.equals(bounds)) {
			bbox.set(bounds);
			update();
		}
	}
	/**
	 * Returns a new BBox, so changes made to it do not reach this box unless passed back through
	 * setBounds.
	 */
	public BBox getBounds() { return(new BBox(bbox)); }
	public void setAppearance(Appearance appearance) {
		if(box.getAppearance()!=appearance) {
			box.setAppearance(appearance);
		}
	}
	public Appearance getAppearance() { return(box.getAppearance()); }
	public BranchGroup getRootBG() { return(rootBG); }
	
	
	// ------------------------------------------------------------------------------------------------------
	
	
	private void update() {
		// The geometry is built around the origin and moved by the transform; for a size of
		// (2,4,6), the half extents passed are (1,2,3).
		tg.setTransform(new Mat4().translate(bbox.getCenter()));
		box.removeAllGeometries();
		Vec3 halfSize = bbox.getSize().scale(0.5);
		box.addGeometry(createBoxGeometryWithTexCoordsAndNormals(halfSize.x, halfSize.y, halfSize.z));
	}
}
