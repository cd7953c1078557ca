package no.zenriro.hvrc.vreng.particlesystem.noise;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryUpdater;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * Water surface: a grid whose heights are noise around a water level. nextFrame moves the noise
 * along its time axis, so the waves roll.
 */
public class Water extends Surface implements GeometryUpdater {

	private final float waveHeight;
	private final float waveSpeed;
	private final float level;
	private final Color3f color;

	/** Blue water at level 0 with waves of the given height. */
	public Water(float sideLength, int divisions, float waveHeight) {
		this(sideLength, divisions, waveHeight, 0.15f, 0f, 0.2f, 0.3f, 0.5f);
	}

	/**
	 * @param waveHeight how far the surface goes above and below the level
	 * @param waveSpeed  how far the noise moves along its time axis each frame
	 * @param level      height of the calm surface
	 */
	public Water(float sideLength, int divisions, float waveHeight, float waveSpeed, float level,
			float red, float green, float blue) {
		this.waveHeight = waveHeight;
		this.waveSpeed = waveSpeed;
		this.level = level;
		this.color = new Color3f(red, green, blue);
		initialize(sideLength, divisions);
		create();
	}

	@Override
	public void nextFrame(int frameNumber) {
		ticks = frameNumber;
		((GeometryArray) getGeometry()).updateData(this);
	}

	/** Recomputes the heights and normals for the current frame. */
	@Override
	public void updateData(Geometry geometry) {
		IndexedTriangleStripArray strips = (IndexedTriangleStripArray) geometry;
		float[] coords = strips.getCoordRefFloat();
		for (int i = 0; i < coords.length; i += 3) {
			coords[i + 1] = calculateHeight(coords[i], 0, coords[i + 2]);
		}
		generateNormals(strips, coords);
	}

	@Override
	protected float calculateHeight(double x, double y, double z) {
		return level + waveHeight * (float) ImprovedNoise.noise(x / NOISE_ZOOM, z / NOISE_ZOOM, ticks * waveSpeed);
	}

	@Override
	protected Appearance createAppearance() {
		Appearance appearance = new Appearance();
		PolygonAttributes polygon = new PolygonAttributes();
		polygon.setCullFace(PolygonAttributes.CULL_NONE);
		polygon.setBackFaceNormalFlip(true);
		appearance.setPolygonAttributes(polygon);

		Material material = new Material();
		material.setAmbientColor(color);
		material.setDiffuseColor(color);
		material.setSpecularColor(0.8f, 0.8f, 0.8f);
		material.setShininess(64f);
		appearance.setMaterial(material);
		appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.25f));
		return appearance;
	}

	@Override
	protected void setCapabilities() {
		super.setCapabilities();
		getGeometry().setCapability(GeometryArray.ALLOW_REF_DATA_READ);
		getGeometry().setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
	}
}
