/*
 * Builds a flat-textured box-shaped surface, with shading, colour and visibility switchable, for
 * the parametric object framework. getObject must run first: it creates the shared appearance and
 * the root group, forces one dimension to 0.01, and calls update, which rebuilds the box from the
 * current width, height and depth. The colour, visibility and shading accessors all work through
 * that appearance and fail while it is still null. setImage records an image URL and can load it
 * as the texture. getVRML registers that texture with its relative path so the exported scene can
 * refer to the image file.
 */
package no.zenriro.hvrc.create.util.parametric.equipment;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.util.parametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.TexturedObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

/**
 * @deprecated Legacy parametric equipment class.
 */
@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"SE_BAD_FIELD", "MS_PKGPROTECT", "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD"}, justification = "Legacy class, not serialized anymore")
public class ImageSurface extends ParametricObject implements TexturedObject {

	protected BranchGroup rootBG;

	protected Appearance appearance;

	protected String relativeVrmlPath = null;
	protected URL imageUrl = null;
	// Static and read from a system property only on the first construction; later changes to the
	// property are not seen.
	protected static String useMipmaps = null;

	public ImageSurface() {
		ResourceBundle r_bundle = ResourceBundle
				.getBundle("no/zenriro/hvrc/create/util/parametric/equipment/equipment");
		setCategory(r_bundle.getString("Equipment"));
		setModelName(r_bundle.getString("ImageSurface"));

		setUpdateMode(UPDATE_AUTOMATIC);

		// First time -> Figure out if we are using mipmaps
		if (useMipmaps == null)
			useMipmaps = System.getProperty("org.jdesktop.j3d.loaders.vrml97.mipmap");

	}

	@Override
	public void update() {

		// Needs getObject to have run; the old surface is removed before a new one is added, so
		// repeated updates never stack shapes.
		rootBG.removeAllChildren();

		// Half extents centre the box on the origin; a width of 2 gives x coordinates of -1 and
		// +1.
		float width = getWidth() / 2f;
		float height = getHeight() / 2f;
		float depth = getDepth() / 2f;

		// Corners 0 to 3 lie at -height and corners 4 to 7 at +height, in the same x/z order.
		float coords[] = { -width, -height, -depth, width, -height, -depth, width, -height, depth, -width, -height, depth,
				-width, height, -depth, width, height, -depth, width, height, depth, -width, height, depth };

		// Eight u,v pairs, one per corner; corners 0 to 3 get (0,1), (1,1), (1,0), (0,0) and
		// corners 4 to 7 repeat them.
		float textureCoords[] = { 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0 };

		// Six quads of four indices each; the upper face is listed as 7-6-5-4 so its winding faces
		// outward like the lower face 0-1-2-3.
		int indices[] = { 0, 1, 2, 3, 7, 6, 5, 4, 1, 0, 4, 5, 2, 1, 5, 6, 3, 2, 6, 7, 0, 3, 7, 4 };

		GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		geometryInfo.setCoordinates(coords);

		geometryInfo.setCoordinateIndices(indices);
		// One texture coordinate set with two components per coordinate.
		geometryInfo.setTextureCoordinateParams(1, 2);

		geometryInfo.setTextureCoordinates(0, textureCoords);
		// The texture coordinates reuse the vertex index list, so each corner carries the same
		// image position on every face it belongs to.
		geometryInfo.setTextureCoordinateIndices(0, indices);

		NormalGenerator normalGenerator = new NormalGenerator();
		// Normals are derived from each quad's winding, so lighting under MODULATE shading depends
		// on the index order above.
		normalGenerator.generateNormals(geometryInfo);

		GeometryArray result = geometryInfo.getGeometryArray();

		BranchGroup branchGroup = new BranchGroup();
		// Only BranchGroups can be removed from a live parent, which the next update's
		// removeAllChildren relies on.
		branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		Shape3D shape3D = new Shape3D(result, appearance);

		branchGroup.addChild(shape3D);
		rootBG.addChild(branchGroup);

	}

	public void setShowImage(boolean isVisible) {
		appearance.getRenderingAttributes().setVisible(isVisible);
	}

	public boolean isShowImage() {
		return appearance.getRenderingAttributes().getVisible();
	}

	public void setShaded(boolean isShaded) {
		// MODULATE combines the texture with the lit material colour; removing the attributes
		// returns the appearance to the Java 3D default texture mode.
		if (isShaded == true) {
			TextureAttributes textureAttributes = new TextureAttributes();
			textureAttributes.setTextureMode(TextureAttributes.MODULATE);
			appearance.setTextureAttributes(textureAttributes);
		} else {
			appearance.setTextureAttributes(null);
		}
	}

	public boolean isShaded() {
		// The surface counts as shaded exactly when texture attributes are present, matching what
		// setShaded installs.
		return appearance.getTextureAttributes() != null;
	}

	@Override
	public Color3f getColour() {
		Color3f c = new Color3f();
		appearance.getMaterial().getDiffuseColor(c);
		return c;
	}

	@Override
	public void setColour(Color3f colour) {
		// Works while live because createAppearance grants material read and component write.
		appearance.getMaterial().setDiffuseColor(colour);
	}

	@Override
	public boolean isWidthResizable() {
		return true;
	}

	@Override
	public boolean isHeightResizable() {
		return true;
	}

	@Override
	public boolean isDepthResizable() {
		return true;
	}

	@Override
	public Object getObject() {
		// The lazy build runs once; later calls return the same root without rebuilding.
		if (rootBG == null) {

			dimensionsPO.y = 0.01f;

			appearance = createAppearance();

			rootBG = new BranchGroup();
			rootBG.setCapability(BranchGroup.ALLOW_DETACH);
			rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			update();

			// Compensate position so that the object sits nicely in the viewer.
			setCompensationPosition(new Vector3f(0f, getHeight() * 0.5f, 0f));
		}
		return rootBG;
	}

	protected Appearance createAppearance() {
		// Material
		Material material = new Material();
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.getDiffuseColor(new Color3f());
		// A zero specular colour leaves no highlight on the surface.
		material.setSpecularColor(new Color3f());

		// Rendering attributes
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
		renderingAttributes.setCapability(RenderingAttributes.ALLOW_VISIBLE_READ);

		// Appearance
		Appearance appearance = new Appearance();
		// These capabilities are what setShaded, loadTexture and the colour and visibility
		// accessors need to work after the appearance is live.
		appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
		appearance.setCapability(Appearance.ALLOW_TEXTURE_READ);
		appearance.setCapability(Appearance.ALLOW_MATERIAL_READ);
		appearance.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);

		// Set attributes
		appearance.setMaterial(material);
		appearance.setRenderingAttributes(renderingAttributes);
		return appearance;
	}

	@Override
	public String getVRML() {

		// Get associated texture file path      
		HashMap textureUrlMap = vrmlTool.getTextureUrlMap();
		// The map comes from the shared vrmlTool and is emptied on each export, so only this
		// surface's texture is registered.
		textureUrlMap.clear();
		Texture texture = appearance.getTexture();

		// Check if file is specified
		if (texture != null && relativeVrmlPath != null) {
			textureUrlMap.put(texture, relativeVrmlPath);
		}

		return super.getVRML();
	}

	@Override
	public void setRelativeVrmlPath(String relativeVrmlPath) {
		this.relativeVrmlPath = relativeVrmlPath;
	}

	@Override
	public String getRelativeVrmlPath() {
		return relativeVrmlPath;
	}

	@Override
	public BufferedImage getImage() {
		return null;
	}

	@Override
	public void setImage(URL url, boolean load) {
		// The URL is stored even when load is false, so getCurrentImageURL can report an image
		// that has not been applied.
		imageUrl = url;
		if (load) {
			loadTexture(url);
		}
	}

	@Override
	public URL getCurrentImageURL() {
		return imageUrl;
	}

	private void loadTexture(URL url) {
		TextureLoader loader;
		BufferedImage image = ImageUtil.readImage(url);
		if (image == null) {
			System.err.println(getClass().getSimpleName() + ": Failed to load texture: " + url);
			Thread.dumpStack();
			// A failed read also clears any texture applied earlier.
			appearance.setTexture(null);
			return;
		}

		// Mipmaps are generated only when the property's value equals "true", ignoring case; null
		// or any other value gives a plain texture.
		if (useMipmaps != null && useMipmaps.equalsIgnoreCase("true")) {
			loader = new TextureLoader(image, TextureLoader.GENERATE_MIPMAP);
		} else {
			loader = new TextureLoader(image);
		}

		Texture texture = loader.getTexture();

		appearance.setTexture(texture);

	}

	@Override
	public Class getEditor() {
		return Object.class;
	}

	/**
	 * Testing.
	 */
	public static void main(String[] args) throws Exception {
		ImageSurface imageSurface = (ImageSurface) ParametricObjectViewer.view(ImageSurface.class);
		URL url = URLUtils.createURL("http://media.example/vr/inline/bannertop01.gif");
		if (url != null) {
			imageSurface.setImage(url, true);
		}
	}

}
