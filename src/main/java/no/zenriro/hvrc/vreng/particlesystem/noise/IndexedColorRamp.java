/*
 * Holds a fixed palette stored as three floats per color, and maps a point's height plus noise to
 * an index into it. getColors allocates the array on its first call and fills it from the chosen
 * profile. That profile initializer also sets the color count and the noise zoom, which
 * getColorIndex uses, so getColors must run before getColorIndex.
 */
package no.zenriro.hvrc.vreng.particlesystem.noise;

public class IndexedColorRamp {
	
	/** controls the variation of the color index */
	private static final float INDEX_VARIATION = 1.5f;
	
	public static final int TOPOGRAPHIC = 0;
	
	public static final int EMIL = 1;
	
	public static final int DESERT = 2;

	/**
	 * Set only by the profile initializers: 21 for EMIL, 2 for DESERT and 27 for TOPOGRAPHIC.
	 */
	private int numberOfColors;
	
	/**
	 * Used as the length of the float array. It must be at least the profile's float count (63, 6
	 * or 81), or filling the array fails with an index error.
	 */
	private int numberOfVertices;
	
	private float[] colors;
	
	private int colorProfile = TOPOGRAPHIC;
	
	/**
	 * Divisor applied to each coordinate before the noise lookup. It stays zero until a profile
	 * initializer sets it.
	 */
	private double noiseZoom;
	
	public IndexedColorRamp(int numberOfVertices, int colorProfile) {
		this.colorProfile = colorProfile;
		this.numberOfVertices = numberOfVertices;
	}
	
	public float[] getColors() {
		if (colors == null) {
			// Allocated lazily, so repeated calls return the same filled array.
			colors = new float[numberOfVertices];
			initializeColors();
		}
		return colors;
	}

	public int getColorIndex(float x, float y, float z) {
		// The index grows linearly with height, with y from 0 to 100 spanning the whole palette,
		// and the noise term shifts it by INDEX_VARIATION times the noise value. For example,
		// TOPOGRAPHIC with y = 50 and noise 0.2 gives round(26 × 0.5 + 1.5 × 0.2) = round(13.3) =
		// 13.
		int index = Math.round((numberOfColors - 1) * 
				(y / 100.0f) + INDEX_VARIATION * 
				(float)ImprovedNoise.noise(
				x / noiseZoom, y / noiseZoom, z / noiseZoom));
		// Clamping keeps heights below 0 or above 100, and large noise values, on the first or
		// last color.
		if (index < 0) {
			index = 0;
		}
		if (index > numberOfColors - 1) {
			index = numberOfColors - 1;
		}
		return index;
	}
	
	public int getColorIndexBasic(float x, float y, float z) {
		// This variant has no noise and no clamping. With 27 colors, y = 150 gives 39, past the
		// last index 26, and a negative y gives a negative index.
		int index = Math.round(((float)(numberOfColors - 1) * (y / 100.0f)));
		return index;
	}

	private void initializeColors() {
		switch (colorProfile) {
		case TOPOGRAPHIC:
			initializeTopographicColors();
			break;
		case EMIL:
			initializeEmilColors();
			break;
		case DESERT:
			initializeDesertColors();
			break;
		// Profile numbers other than the three constants fall back to the topographic palette.
		default:
			initializeTopographicColors();
			break;
		}
	}

	private void initializeEmilColors() {
		noiseZoom = 9.7;
		int index = 0;

		colors[index++] = 0.06f;
		colors[index++] = 0.14f;
		colors[index++] = 0.14f;
		colors[index++] = 0.07f;
		colors[index++] = 0.18f;
		colors[index++] = 0.18f;
		colors[index++] = 0.08f;
		colors[index++] = 0.22f;
		colors[index++] = 0.22f;
		colors[index++] = 0.15f;
		colors[index++] = 0.22f;
		colors[index++] = 0.20f;
		colors[index++] = 0.19f;
		colors[index++] = 0.22f;
		colors[index++] = 0.24f;
		colors[index++] = 0.14f;
		colors[index++] = 0.21f;
		colors[index++] = 0.23f;
		colors[index++] = 0.13f;
		colors[index++] = 0.23f;
		colors[index++] = 0.19f;
		colors[index++] = 0.11f;
		colors[index++] = 0.25f;
		colors[index++] = 0.23f;
		colors[index++] = 0.09f;
		colors[index++] = 0.24f;
		colors[index++] = 0.27f;
		colors[index++] = 0.07f;
		colors[index++] = 0.18f;
		colors[index++] = 0.29f;
		colors[index++] = 0.05f;
		colors[index++] = 0.13f;
		colors[index++] = 0.30f;
		colors[index++] = 0.08f;
		colors[index++] = 0.14f;
		colors[index++] = 0.30f;
		colors[index++] = 0.10f;
		colors[index++] = 0.13f;
		colors[index++] = 0.28f;
		colors[index++] = 0.13f;
		colors[index++] = 0.13f;
		colors[index++] = 0.27f;
		colors[index++] = 0.16f;
		colors[index++] = 0.13f;
		colors[index++] = 0.27f;
		colors[index++] = 0.18f;
		colors[index++] = 0.13f;
		colors[index++] = 0.27f;
		colors[index++] = 0.18f;
		colors[index++] = 0.13f;
		colors[index++] = 0.26f;
		colors[index++] = 0.95f;
		colors[index++] = 0.98f;
		colors[index++] = 0.95f;
		colors[index++] = 0.95f;
		colors[index++] = 0.98f;
		colors[index++] = 0.95f;
		colors[index++] = 1.00f;
		colors[index++] = 1.00f;
		colors[index++] = 1.00f;
		colors[index++] = 1.00f;
		colors[index++] = 1.00f;
		colors[index++] = 1.00f;

		// The 63 floats written give 21 colors. Deriving the count from the write position keeps
		// it in step with the table.
		numberOfColors = index / 3;
	}

	private void initializeDesertColors() {
		noiseZoom = 9.7;
		int index = 0;
		
		// Calahari sunset
		colors[index++] = 0.89f;
		colors[index++] = 0.46f;
		colors[index++] = 0.20f;
		colors[index++] = 0.90f;
		colors[index++] = 0.51f;
		colors[index++] = 0.30f;
		
		// With only two colors, the height term spans just indices 0 and 1.
		numberOfColors = index / 3;
	}
	
	private void initializeTopographicColors() {
		noiseZoom = 3.7;
		// Set directly rather than derived, so it must equal the 81 floats written below divided
		// by three.
		numberOfColors = 27;
		int index = 0;
		
		colors[index++] = 0.00f;
		colors[index++] = 0.03f;
		colors[index++] = 0.04f;
		colors[index++] = 0.00f;
		colors[index++] = 0.07f;
		colors[index++] = 0.10f;
		colors[index++] = 0.00f;
		colors[index++] = 0.14f;
		colors[index++] = 0.20f;
		colors[index++] = 0.00f;
		colors[index++] = 0.24f;
		colors[index++] = 0.35f;
		colors[index++] = 0.00f;
		colors[index++] = 0.38f;
		colors[index++] = 0.54f;
		colors[index++] = 0.00f;
		colors[index++] = 0.56f;
		colors[index++] = 0.57f;
		colors[index++] = 0.77f;
		colors[index++] = 0.75f;
		colors[index++] = 0.63f;
		colors[index++] = 0.74f;
		colors[index++] = 0.71f;
		colors[index++] = 0.56f;
		colors[index++] = 0.70f;
		colors[index++] = 0.67f;
		colors[index++] = 0.50f;
		colors[index++] = 0.66f;
		colors[index++] = 0.62f;
		colors[index++] = 0.44f;
		colors[index++] = 0.62f;
		colors[index++] = 0.58f;
		colors[index++] = 0.38f;
		colors[index++] = 0.43f;
		colors[index++] = 0.66f;
		colors[index++] = 0.20f;
		colors[index++] = 0.38f;
		colors[index++] = 0.58f;
		colors[index++] = 0.18f;
		colors[index++] = 0.35f;
		colors[index++] = 0.53f;
		colors[index++] = 0.17f;
		colors[index++] = 0.33f;
		colors[index++] = 0.50f;
		colors[index++] = 0.16f;
		colors[index++] = 0.30f;
		colors[index++] = 0.46f;
		colors[index++] = 0.14f;
		colors[index++] = 0.28f;
		colors[index++] = 0.43f;
		colors[index++] = 0.13f;
		colors[index++] = 0.23f;
		colors[index++] = 0.35f;
		colors[index++] = 0.11f;
		colors[index++] = 0.28f;
		colors[index++] = 0.36f;
		colors[index++] = 0.14f;
		colors[index++] = 0.23f;
		colors[index++] = 0.28f;
		colors[index++] = 0.14f;
		colors[index++] = 0.27f;
		colors[index++] = 0.21f;
		colors[index++] = 0.13f;
		colors[index++] = 0.31f;
		colors[index++] = 0.25f;
		colors[index++] = 0.15f;
		colors[index++] = 0.38f;
		colors[index++] = 0.29f;
		colors[index++] = 0.18f;
		colors[index++] = 0.43f;
		colors[index++] = 0.33f;
		colors[index++] = 0.21f;
		colors[index++] = 0.51f;
		colors[index++] = 0.39f;
		colors[index++] = 0.25f;
		colors[index++] = 0.64f;
		colors[index++] = 0.49f;
		colors[index++] = 0.32f;
		colors[index++] = 0.72f;
		colors[index++] = 0.59f;
		colors[index++] = 0.44f;
	}
}
