package no.zenriro.hvrc.lodtool.vrml;

import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.Loader;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.loaders.SceneBase;
import org.jogamp.java3d.utils.picking.PickTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Morph;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3d;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;

public class LODToolVRMLUtil {

	public static BranchGroup loadVRML(File vrmlFile)
			throws IncorrectFormatException, ParsingErrorException,
			FileNotFoundException {
		BranchGroup sceneBranchGroup = new BranchGroup();
		Scene scene = new SceneBase();
		Loader loader = new VrmlLoader();
		URL url = null;
		try {
			url = vrmlFile.toURI().toURL();
		} catch (MalformedURLException e1) {
			url = null;
		}

		// The SceneBase and BranchGroup created above are replaced here; only the loader's scene
		// group is returned.
		scene = loader.load(url);
		sceneBranchGroup = scene.getSceneGroup();
		return sceneBranchGroup;
	}

	/**
	 * Retrives the length of the three sides of a box
	 * 
	 * @param bb
	 * @return
	 */
	public static float[] getBoundingBoxSides(BoundingBox bb)
	{
		float[] size = new float[3];
		Point3d upper = new Point3d();
		bb.getUpper(upper);
		Point3d lower = new Point3d();
		bb.getLower(lower);
		// Lower (0,0,0) and upper (2,3,4) give sides 2, 3, 4. A box left empty by getBoundingBox
		// (lower 1, upper -1) gives -2 on each side, so its volume is -8.
		size[0] = (float)(upper.x - lower.x);
		size[1] = (float)(upper.y - lower.y);
		size[2] = (float)(upper.z - lower.z);
		return size;
	}
	
	/**
	 * Obtains the volume of a bounding box
	 * 
	 * @param bb Bounding box
	 * @return Volume of the bounding box
	 */
	public static float getBoundingBoxVolume(BoundingBox bb)
	{
		float[] size = getBoundingBoxSides(bb);
		return size[0]*size[1]*size[2];
	}
	
	/**
	 * According to certain volume of a group of objects and an origin level of
	 * detail, return the suggested distance for the next level of detail in the
	 * VRML file
	 * 
	 * @param volume
	 *            Volume of the bounding box containing the LODTree associated
	 *            with this level
	 * @param currentLevel
	 *            The current level of the tree. This number makes it possible
	 *            to know at what level we are in comparison with the origin.
	 * @param depth
	 *            The depth of the LOD tree that we are suggesting the distances
	 *            for
	 * @return Suggested distance between levels
	 */
	public static float getSuggestedDistance(float volume, int currentLevel,
			int depth) {
		float suggestedDistance;

		/** -- Base distance -- **/
		float baseDistance = 100;

		/**
		 * N = Volume^1/3, the length of one side of a cube with this volume.
		 **/
		double sideCm = Math.pow(volume, 1.0 / 3.0);

		/**
		 * For each unit of side length above 1, we add 10 to the distance.
		 **/
		suggestedDistance = baseDistance;
		// Volume 1000 gives a side of 10 and a distance of 100 + 10*9 = 190. With depth 3 and
		// currentLevel 1, this is scaled by 0.7^2, giving about 93.1. A volume of 1 or less keeps
		// 100. A negative volume makes pow return NaN, the test fails, and 100 is kept.
		if (sideCm > 1.0)
			suggestedDistance += 10.0 * ((sideCm - 1.0));

		/** -- Reduce the distance by a ratio of 70% per level. -- **/
		suggestedDistance *= (float) Math.pow(0.7f, (depth - currentLevel));

		return suggestedDistance;
	}
	
	
    public static BoundingBox getBoundingBox(Node vrmlRoot) {
		BoundingBox originalBB = new BoundingBox();
		return getBoundingBox(vrmlRoot, originalBB);
    }    

    
	public static BoundingBox getBoundingBox(Node vrmlRoot, BoundingBox bb) {
		// Lower above upper makes the box empty, so the first combined bounds sets its extent. Any
		// content of a passed-in bb is discarded. If no Shape3D or Morph is found, the box stays
		// inverted.
		bb.setLower(1, 1, 1);
		bb.setUpper(-1, -1, -1);			
		getBoundingBoxP(vrmlRoot, new Transform3D(), bb);	
		return bb;
	}
	
	
	private final static void getBoundingBoxP(Node node, Transform3D transform, BoundingBox bb) {
		// transform is the product of the TransformGroups above node, so bounds are combined in
		// the coordinates of the root.
		if (node instanceof Group) {
			Group group = (Group) node;
			// A group without ALLOW_CHILDREN_READ is skipped with its whole subtree. Reading
			// children of a live or compiled group without that capability throws
			// CapabilityNotSetException.
			if (!group.getCapability(Group.ALLOW_CHILDREN_READ))
				return;
			if (group instanceof TransformGroup) {
				Transform3D local = new Transform3D();
				((TransformGroup) group).getTransform(local);
				local.mul(transform, local);
				transform = local;
			}
			int nChildren = group.numChildren();
			try {
				// An exception on one child is printed and the remaining children of this group
				// are skipped. Link nodes are not followed.
				for (int i = 0; i < nChildren; i++)
					getBoundingBoxP(group.getChild(i), transform, bb);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (node instanceof Shape3D) {
			Shape3D shape3d = (Shape3D) node;
			Bounds bounds = shape3d.getBounds();
			bounds.transform(transform);
			bb.combine(bounds);
		} else if (node instanceof Morph) {
			Morph morph3d = (Morph) node;
			Bounds bounds = morph3d.getBounds();
			bounds.transform(transform);
			bb.combine(bounds);
		}
	}
	
	
	
	/**
	 * Descends before setting each child's properties, so a subtree is done before its parent. The
	 * root group itself is not passed to setNodeProperties. A Link leads into its SharedGroup.
	 */
	public static void setNodePropertiesParser(Group root) {

		if (root == null) {
			System.out.println("The node trying to be parsed is null");
		} else {

			for (int j = 0; j < root.numChildren(); j++) {
				Node node = root.getChild(j);
				if (node instanceof Group)
					setNodePropertiesParser((Group) node);
				else if (node instanceof Link)
					setNodePropertiesParser(((Link) node).getSharedGroup());

				setNodeProperties(node);
			}
		}
	}

	public static void setNodeProperties(Node node) {
		if (node == null) {
			System.out.println("The node trying to be parsed is null");
		} else {

			// Node properties
			node.setCapability(Node.ALLOW_BOUNDS_READ);
			node.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);

			if (node instanceof Group) {
				node.setCapability(Group.ALLOW_CHILDREN_READ);
				node.setCapability(Group.ALLOW_CHILDREN_WRITE);
				node.setCapability(Group.ALLOW_CHILDREN_EXTEND);
				if (node instanceof BranchGroup) {
					node.setCapability(BranchGroup.ALLOW_DETACH);
				}
				if (node instanceof TransformGroup) {
					node.setCapability(BranchGroup.ALLOW_DETACH);
					node.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
				}
			}
			if (node instanceof Shape3D) {
				Shape3D shape3D = (Shape3D) node;
				
				PickTool.setCapabilities( node, PickTool.INTERSECT_FULL );
				
				// Shape3D properties
				node.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
				node.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
				node.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
				node.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

				Appearance app = shape3D.getAppearance();
				// A shape without an Appearance gets a new one. It is always assigned back below,
				// so every Shape3D leaves here with an Appearance.
				if (app == null)
					app = new Appearance();
				app.setCapability(Appearance.ALLOW_TEXTURE_READ);
				app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

				Texture tex = app.getTexture();
				if (tex != null) {
					tex.setMagFilter(Texture.NICEST);
					tex.setMinFilter(Texture.NICEST);
				}

				TextureAttributes texAttr = app.getTextureAttributes();
				if (texAttr == null)
					texAttr = new TextureAttributes();
				// MODULATE combines texture colour with the material lighting instead of replacing
				// it.
				texAttr.setTextureMode(TextureAttributes.MODULATE);
				app.setTextureAttributes(texAttr);

				shape3D.setAppearance(app);
			}
			if (node instanceof Link) {
				node.setCapability(Link.ALLOW_SHARED_GROUP_READ);
			}
		}
	}
	
}
