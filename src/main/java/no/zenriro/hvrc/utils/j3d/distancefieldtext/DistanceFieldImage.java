/*
 * Builds a Java 3D subgraph holding one textured rectangle whose look comes from distance-field
 * shader parameters, or from a plain material without shaders. The choice is fixed per instance
 * from the static flag that configure sets, so configure must run before construction. Each setter
 * stores its value and calls update, which rebuilds the shape under rootBG and writes all
 * parameters into the one appearance made in the constructor. Getters return copies of vector and
 * colour fields.
 */
package no.zenriro.hvrc.utils.j3d.distancefieldtext;

import java.net.MalformedURLException;
import java.net.URL;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.ShaderAttributeObject;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Vector2f;

/**
 * This class renders an image with distance field alpha using glsl shaders.
 */

public class DistanceFieldImage {
	/**
	 * Read only by the constructor, so later changes do not affect existing instances.
	 */
	private static boolean glslAvailable = false;

	public static void configure(Canvas3D cvs) {
		// The instanceof test also rejects null, so a missing or non-Boolean property leaves the
		// flag unchanged.
		Object b = cvs.queryProperties().get("shadingLanguageGLSL");
		if (b != null && b instanceof Boolean)
			glslAvailable = (Boolean) b;
	}

	private final boolean useGLSL;

	private URL imagePath = getDefault();
	private Vector2f imageSize = new Vector2f(1.0f, 1.0f);
	private Color4f color = new Color4f(1.0f, 1.0f, 1.0f, 1.0f);
	private Color4f outlineColor = new Color4f(0.0f, 0.0f, 0.0f, 1.0f);
	private boolean outline = true;
	private float outlineWidth = 0.1f;
	private boolean softEdges = true;

	private final BranchGroup rootBG = SGUtils.createBranchGroup();
	private final Appearance appearance;
	private boolean softenOutline = false;
	private boolean adaptiveFiltering = true;

	private float outerEdgeThreshold = 0.35f;
	private float outerSmoothPercentage = 0.025f;
	private float innerSmoothPercentage = 0.025f;

	/**
	 * Null until setURL loads an image; update applies it to the appearance even when null.
	 */
	private Texture texture = null;

	public DistanceFieldImage() {
		// if we don't have GLSL rendering support on this configuration, fall
		// back in
		// and make it a solid 'colored' texture
		this.useGLSL = glslAvailable;
		// In the fallback branch setColor replaces the colour with black and runs update itself,
		// so update runs twice.
		if (useGLSL) {
			this.appearance = DistanceFieldUtils.getAppearance(color,
					outlineColor, outline, outlineWidth, softEdges,
					outerEdgeThreshold, outerSmoothPercentage,
					innerSmoothPercentage, softenOutline, adaptiveFiltering);
		} else {
			this.appearance = DistanceFieldUtils
					.getNoGLSLAppearance(new Color3f(color.x, color.y, color.z));
			setColor(new Color3f(0.0f, 0.0f, 0.0f)); // Black shape
		}
		update();
	}

	public BranchGroup getObject() {
		return rootBG;
	}

	public void setURL(URL newPath) {
		// Only URL paths are compared, so two URLs with equal paths but different host or protocol
		// count as the same image and nothing is reloaded.
		if (!imagePath.getPath().equals(newPath.getPath())) {
			imagePath = newPath;
			texture = DistanceFieldUtils.loadTexture(DistanceFieldUtils
					.loadBufImg(imagePath), false);
			update();
		}
	}

	public URL getURL() {
		return imagePath;
	}

	public void setImageSize(Vector2f size) {
		imageSize.set(size);
		update();
	}

	public Vector2f getImageSize() {
		return new Vector2f(imageSize);
	}

	public void setColor(Color3f color) {
		// Only RGB is replaced; the stored alpha, initially 1, is kept.
		this.color.set(color.x, color.y, color.z, this.color.w);
		update();
	}

	public Color3f getColor() {
		return new Color3f(color.x, color.y, color.z);
	}

	public void setOutlineColor(Color3f color) {
		this.outlineColor.set(color.x, color.y, color.z, this.outlineColor.w);
		update();
	}

	public Color3f getOutlineColor() {
		return new Color3f(outlineColor.x, outlineColor.y, outlineColor.z);
	}

	public void setOutline(boolean enable) {
		this.outline = enable;
		update();
	}

	public boolean getOutline() {
		return outline;
	}

	public void setOutlineWidth(float outlineWidth) {
		// Passed through MathUtils.clamp with bounds 0 and 1, like the three threshold setters
		// below.
		this.outlineWidth = MathUtils.clamp(outlineWidth, 0, 1);
		update();
	}

	public float getOutlineWidth() {
		return this.outlineWidth;
	}

	public void setSoftEdges(boolean enable) {
		softEdges = enable;
		update();
	}

	public boolean getSoftEdges() {
		return softEdges;
	}

	public float getOuterEdgeThreshold() {
		return outerEdgeThreshold;
	}

	public void setOuterEdgeThreshold(float newThresh) {
		outerEdgeThreshold = MathUtils.clamp(newThresh, 0, 1);
		update();
	}

	public float getOuterSmoothPercentage() {
		return outerSmoothPercentage;
	}

	public void setOuterSmoothPercentage(float newPos) {
		outerSmoothPercentage = MathUtils.clamp(newPos, 0, 1);
		update();
	}

	public float getInnerSmoothPercentage() {
		return innerSmoothPercentage;
	}

	public void setInnerSmoothPercentage(float newPos) {
		innerSmoothPercentage = MathUtils.clamp(newPos, 0, 1);
		update();
	}

	public boolean getSoftenOutline() {
		return softenOutline;
	}

	public void setSoftenOutline(boolean s) {
		softenOutline = s;
		update();
	}

	public boolean getAdaptiveFiltering() {
		return adaptiveFiltering;
	}

	public void setAdaptiveFiltering(boolean s) {
		adaptiveFiltering = s;
		update();
	}

	public void setDepthBufferEnable(boolean enable) {
		this.appearance.getRenderingAttributes().setDepthBufferEnable(enable);
		update();
	}

	/**
	 * The shape is rebuilt on every call so its mesh matches imageSize, while the same appearance
	 * object is reused.
	 */
	private void update() {
		rootBG.removeAllChildren();
		rootBG.addChild(getDistanceFieldImage());
	}

	/*
	 * Create a Shape3D and add it to a transform group
	 */
	private BranchGroup getDistanceFieldImage() {
		getAppearance();
		// The mesh has zero depth and sits under an identity transform.
		Shape3D shape = new Shape3D(DistanceFieldUtils
				.constructMesh(new Vec3(imageSize.x, imageSize.y, 0)),
				appearance);
		return SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Mat4(), shape));
	}

	/**
	 * Writes current state into the existing appearance and returns nothing; booleans go to the
	 * shader as 1 or 0.
	 */
	private void getAppearance() {
		if (useGLSL) {
			getUniform("u_color", (ShaderAppearance) appearance).setValue(color);
			getUniform("u_outline_color", (ShaderAppearance) appearance)
					.setValue(outlineColor);
			getUniform("u_outline", (ShaderAppearance) appearance).setValue(
					outline ? 1 : 0);
			getUniform("u_outline_width", (ShaderAppearance) appearance)
					.setValue(outlineWidth);
			getUniform("u_soft_edges", (ShaderAppearance) appearance).setValue(
					softEdges ? 1 : 0);
			getUniform("u_soften_outline", (ShaderAppearance) appearance)
					.setValue(softenOutline ? 1 : 0);
			getUniform("u_adaptive_filtering", (ShaderAppearance) appearance)
					.setValue(adaptiveFiltering ? 1 : 0);
			getUniform("u_outer_edge_threshold", (ShaderAppearance) appearance)
					.setValue(outerEdgeThreshold);
			getUniform("u_outer_smooth_percentage",
					(ShaderAppearance) appearance)
					.setValue(outerSmoothPercentage);
			getUniform("u_inner_smooth_percentage",
					(ShaderAppearance) appearance)
					.setValue(innerSmoothPercentage);
		} else {
			// All four material colour terms get the same value.
			Color3f c = new Color3f(color.x, color.y, color.z);
			appearance.getMaterial().setAmbientColor(c);
			appearance.getMaterial().setDiffuseColor(c);
			appearance.getMaterial().setSpecularColor(c);
			appearance.getMaterial().setEmissiveColor(c);
		}
		appearance.setTexture(texture);
	}

	private static ShaderAttributeObject getUniform(String name,
			ShaderAppearance a) {
		// The cast assumes the attribute stored under that name is a ShaderAttributeObject.
		return (ShaderAttributeObject) a.getShaderAttributeSet().get(name);
	}

	public static void main(String[] args) {
		DistanceFieldImage
				.configure(ObjectViewer.createCanvas());
		// An empty path skips setURL, leaving imagePath at its default.
		ObjectViewer.view(createDF(""));
	}

	static BranchGroup createDF(String imgpath) {
		DistanceFieldImage df = new DistanceFieldImage();
		// Each setter rebuilds the shape, so this sequence builds it several times.
		df.setOutline(false);
		df.setOutlineWidth(0.2f);
		df.setOutlineColor(new Color3f(0, 0, 0));
		df.setSoftEdges(true);
		df.setColor(new Color3f(1, 1, 1));
		if (!imgpath.isEmpty())
			df.setURL(getURL(imgpath));
		return df.getObject();
	}

	static URL getURL(String path) {
		try {
			// A malformed string is printed and yields null.
			return new URL(path);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	static URL getDefault() {
		return ClassLoader.getSystemResource(defaultImage);
	}

	static String defaultImage = "no/zenriro/hvrc/utils/j3d/distancefieldtext/default.png";
}
