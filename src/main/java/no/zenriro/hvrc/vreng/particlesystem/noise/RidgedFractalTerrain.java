/*
 * Builds a square terrain mesh whose vertex heights come from ridged multifractal noise, then
 * rescales those heights and colours each vertex from an elevation ramp. The fields are assigned
 * before initialize and create run, because create builds the geometry and calls calculateHeight
 * for every vertex. While it does, calculateHeight records the lowest and highest samples.
 * customizeGeometry runs only after all heights exist, so it can use those bounds to map the
 * heights onto 0..100 and pick colours.
 */
package no.zenriro.hvrc.vreng.particlesystem.noise;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;

/**
 * A fractal terrain using ridged MF Perlin noise
 * 
 */
public class RidgedFractalTerrain extends Surface {
	/**
	 * Hides the base class's zoom, so calculateHeight samples the noise at coordinates divided by
	 * 372.7.
	 */
	protected static float NOISE_ZOOM = 372.7f;

	/**
	 * The bounds start inverted, so any first sample between -100 and 100 replaces both.
	 */
	private float minimumHeight = 100.f;
	private float maximumHeight = -100.f;
	private int octaves;
	private double offset;
	private double gain;
	
	private IndexedColorRamp colorRamp;
    private int colorProfile;

	public RidgedFractalTerrain(float sideLength, int divisions) {
		this(sideLength, divisions, 8, 0.85, 1.9, 0);
	}

	public RidgedFractalTerrain(float sideLength, int divisions, int octaves, double offset, double gain, int colorProfile) {
		this.octaves = octaves;
		this.offset = offset;
		this.gain = gain;

		this.colorProfile = colorProfile;
		
        // The implicit no-argument super constructor builds nothing, so octaves, offset and gain
        // are already set when create samples heights.
        initialize(sideLength, divisions);
		create();
	}

	/* virtual methods */
	public void nextFrame(int frameNumber) {
	}

	/* abstract methods */
	protected float calculateHeight(double x, double y, double z) {
		double height = ImprovedNoise.ridged(x / NOISE_ZOOM, y / NOISE_ZOOM, z / NOISE_ZOOM, octaves, offset, gain);
		if (height > maximumHeight)
			maximumHeight = (float) height;
		if (height < minimumHeight)
			minimumHeight = (float) height;
		return (float) height;
	}

	protected Appearance createAppearance() {
		Appearance appearance = new Appearance();

		PolygonAttributes attributes = new PolygonAttributes();
		attributes.setCullFace(PolygonAttributes.CULL_NONE);
		attributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		attributes.setBackFaceNormalFlip(true);
		appearance.setPolygonAttributes(attributes);

		Material material = new Material();
		material.setAmbientColor(0.f, 0.f, 0.f);
		material.setSpecularColor(0.1f, 0.1f, 0.1f);
		appearance.setMaterial(material);

		return appearance;
	}

	protected void customizeGeometry(IndexedTriangleStripArray geometry) {
		float scaleHeightMeters = 100.f;
		// Scaling maps min to 0 and max to 100. For example, with min 0.1 and max 0.5, a height of
		// 0.3 becomes 100 * 0.2 / 0.4 = 50.
		float deltaHeightMeters = maximumHeight - minimumHeight;

		// set the peaks and valleys
		float[] coords = geometry.getCoordRefFloat();
		for (int i = 0; i < divisions + 1; i++) {
			int stripOffset = i * (divisions + 1);
			for (int j = 0; j < divisions + 1; j++) {
				int offset = (j + stripOffset) * 3;
				// This writes into the by-reference coordinate array in place.
				// Surface.generateNormals later reads the same array, so normals follow the
				// rescaled heights.
				coords[offset + 1] = scaleHeightMeters * (coords[offset + 1] - minimumHeight) / deltaHeightMeters;
			}
		}

		/* set colors in the ramp */
		float[] colors = getElevationColors();
		geometry.setColorRefFloat(colors);

		/* assign colors for triangles */
		int[] colorIndices = new int[divisions * (divisions + 1) * 2];
		int colorIndex = 0;
		for (int i = 0; i < divisions; i++) {
			int stripOffset = i * (divisions + 1);
			for (int j = 0; j < divisions + 1; j++) {
				// Uses the already-rescaled height of the row i+1 vertex, matching the first index
				// of each coordinate pair.
				colorIndices[colorIndex + 0] = getElevationColorIndex(coords[3 * (j + stripOffset + divisions + 1) + 1], i + 1, j);
				colorIndices[colorIndex + 1] = getElevationColorIndex(coords[3 * (j + stripOffset) + 1], i, j);

				colorIndex += 2;
			}
		}
		geometry.setColorIndices(0, colorIndices);
	}

	protected int getVertexFormat() {
		// COLOR_3 reserves three floats per colour, which setColorRefFloat needs before it can
		// take the ramp colours.
		return super.getVertexFormat() | GeometryArray.COLOR_3;
	}

	private int getElevationColorIndex(float h, int i, int j) {
		return getColorRamp().getColorIndexBasic(i, h, j);
	}

	private IndexedColorRamp getColorRamp() {
		// The ramp is created lazily on first use, after initialize has set vertexCount.
		if (colorRamp == null) {
			colorRamp = new IndexedColorRamp(vertexCount, colorProfile);
		}
		return colorRamp;
	}

	private float[] getElevationColors() {
		return getColorRamp().getColors();
	}
}
