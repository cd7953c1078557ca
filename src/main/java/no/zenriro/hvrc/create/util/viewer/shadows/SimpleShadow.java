/*
 * Puts one flat round blob under each model instead of projecting its geometry. The blob is a
 * zero-height cylinder sized from the model's bounding sphere and textured with the radial
 * gradient. It sits at the first surface found below the model's world position by a downward ray
 * that skips the model itself. addShadowTo refreshes the pick tool before placing the blob. All
 * blobs share one appearance and hang under one branch group attached to the parent, so
 * removeShadows clears them together.
 */
package no.zenriro.hvrc.create.util.viewer.shadows;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.pickfast.PickTool;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class SimpleShadow implements Shadow
{
	// contains all the actual shadows
	private final BranchGroup branchGroup;
	private PickTool pickTool;
	private final Appearance appearance;
	private final Vector3d shadowPickDirection = new Vector3d(0, -1, 0);
	
	public SimpleShadow(BranchGroup parent)
	{
		branchGroup = SGUtils.createBranchGroup();
		// Both capabilities let blobs be added and removed after the group is attached to the
		// parent.
		branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		parent.addChild(branchGroup);
		Texture texture = GradientTexture.createGradientTexture();
		
		Material mat = new Material();
		// Ambient, diffuse and specular are all black, so the material adds no color of its own.
		mat.setLightingEnable(true);
		mat.setAmbientColor(0.00f, 0.00f, 0.00f);
		mat.setDiffuseColor(0.0f, 0.0f, 0.0f);
		mat.setSpecularColor(0.0f, 0.0f, 0.0f);
		mat.setShininess(128.0f);
		
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.NICEST);
		// In Java3D, 0.8 means eighty percent see-through, with 1.0 fully transparent.
		ta.setTransparency(0.8f);
		TextureAttributes textureAttributes = new TextureAttributes();
		
		appearance = new Appearance();
		appearance.setMaterial(mat);
		appearance.setTransparencyAttributes(ta);
		appearance.setTextureAttributes(textureAttributes);
		// This one appearance is shared by every blob this object creates.
		appearance.setTexture(texture);	
	}

	public void addShadowTo(BranchGroup model, BranchGroup root)
	{
		updatePickTool(root);
		
		// X and Z-axis from transformation, Y from picking
		
		Vec3 translation = SGUtils.getWorldTransform(model).getTranslation();
		
		BoundingSphere bounds;
		// Any other bounds type falls back to a default sphere of radius 1 at the origin, so the
		// blob gets radius 1.1.
		if (model.getBounds() instanceof BoundingSphere)
			bounds = (BoundingSphere)model.getBounds();
		else
		{
			System.err.println(getClass() + ": BoundingVolume not instanceof"
					+ "BoundingSphere, ("
					+ model.getBounds().getClass() + ")");
			bounds = new BoundingSphere();
		}

		Point3d center = new Point3d();
		// The centre is the model's world translation, not the bounding sphere's centre.
		center.set(translation);

		addShadow(center, (float)bounds.getRadius(), model);
	}
	
	// set root as pickable
	private void updatePickTool(BranchGroup root)
	{
		// A tool is made on the first call and whenever root differs by identity from the tool's
		// current group.
		if (!(pickTool != null && pickTool.getBranchGroup() == root)) {
			pickTool = new PickTool(root);
			pickTool.setMode(PickInfo.PICK_GEOMETRY);
			pickTool.setFlags(PickInfo.NODE | PickInfo.LOCAL_TO_VWORLD
					| PickInfo.CLOSEST_INTERSECTION_POINT | PickInfo.ALL_GEOM_INFO);
		}
	}
	
	private void addShadow(Point3d position, float radius, BranchGroup model)
	{
		// Zero height makes a flat disc slightly wider than the model; for example, a sphere of
		// radius 2 gives a disc of radius 2.2. The generated texture coordinates are needed to map
		// the gradient onto it.
		Cylinder shadow = new Cylinder(radius * 1.1f, 0.0f, Cylinder.GENERATE_NORMALS 
				| Cylinder.GENERATE_TEXTURE_COORDS, 50, 50, appearance);
		Transform3D transform = new Transform3D();
		
		Vec3 location = pickShadowLocation(position, model); // optimize: calculate closest intersection manually!
		location.y += 0.01; // allow shadow to be seen above intersection
		transform.setTranslation(location);
		TransformGroup transformGroup = new TransformGroup(transform);
		transformGroup.addChild(shadow);
		
		BranchGroup bg = SGUtils.createBranchGroup();
		bg.addChild(transformGroup);
		branchGroup.addChild(bg);
	}
	
	/**
	 * Returns the world position of the nearest hit below the source that is not in the model, or
	 * the source point unchanged when nothing else is hit.
	 */
	private Vec3 pickShadowLocation(Point3d sourcePoint, BranchGroup model)
	{
		Vec3 location = new Vec3(sourcePoint);
		Point3d copy = new Point3d(sourcePoint.x, sourcePoint.y, sourcePoint.z);
		pickTool.setShapeRay(copy, shadowPickDirection);
		PickInfo[] pickInfos = pickTool.pickAllSorted();
		for (PickInfo pickInfo : pickInfos == null ? new PickInfo[0] : pickInfos)
		{
			// Hits are sorted by distance, and those on the model itself are skipped so the blob
			// does not land on its own model.
			if (!SGUtils.isDescendant(model, pickInfo.getNode()))
			{
				location.set(pickInfo.getClosestIntersectionPoint());
				// Converts the hit from the node's local coordinates to world coordinates.
				pickInfo.getLocalToVWorld().transform(location);
				break;
			}
		}
		return location;
	}

	public void removeShadows()
	{
		// Clears every blob added through this instance; the group itself stays attached to the
		// parent.
		branchGroup.removeAllChildren();
	}
}
