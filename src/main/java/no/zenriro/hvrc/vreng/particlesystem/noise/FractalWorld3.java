package no.zenriro.hvrc.vreng.particlesystem.noise;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.util.Random;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.applet.MainFrame;
import org.jogamp.java3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

/*************************************************************************
 * Fractal World
 *
 * Uses Diamond-Square Algorithm (basically midpoint displacement).
 * 
 */
public class FractalWorld3 extends Applet {
	private int lod = 0;       // Level of detail, giving a grid of
								// 2^lod by 2^lod quadrilaterals.

	private float roughness;   // height range for random displacements

	private int divisions;    // 2^lod

	private int colorIndexMode = NONE;

	private static final int NUMBER_OF_COLORS = 27;

	private static final float SIDE_LENGTH = 350;

	private static final int NONE = 0;
	private static final int RANDOM = 1;
	private static final int NOISE = 2;

	/**
	 * Static, so all instances share one sequence. The printed seed passed to new Random(seed)
	 * gives the same sequence again.
	 */
	private static Random generator; // For use in all modes.
	
	/**
	 * Only sets fields; just the three-argument constructor calls initialize() and builds the
	 * scene.
	 */
	public FractalWorld3() {
		this.lod = 8;
		this.roughness = 0.45f;
	}

	public FractalWorld3(int lod, float roughness, int colorIndexMode) {
		this.roughness = roughness;
		this.lod = lod;
		this.colorIndexMode = colorIndexMode;
		initialize();
	}

	private void initialize() {
		// e.g. lod 8 gives 256 quads and 257 vertices per side. lod 31 or more overflows the int.
		divisions = 1 << lod;
		setLayout(new BorderLayout());
		GraphicsConfiguration config = SimpleUniverse
				.getPreferredConfiguration();
		Canvas3D canvas = new Canvas3D(config);
		add("Center", canvas);
		SimpleUniverse universe = new SimpleUniverse(canvas);
		TransformGroup viewTransformGroup = universe.getViewingPlatform()
				.getViewPlatformTransform();
		Transform3D t3d = new Transform3D();
		t3d.rotY(-(Math.PI / 4.));
		t3d.setTranslation(new Vector3f(0f, 100f, 0f));
		// The landscape will have Y values ranging from 0 to 100. So we put
		// the view 100 units above the X,Z plane, turned 45 degrees about the Y axis.
		viewTransformGroup.setTransform(t3d);

		BranchGroup scene = createSceneGraph(universe);
		universe.addBranchGraph(scene);

		// The grid spans 350 units per side and 100 in height, so a back clip of 3000 keeps all of
		// it in view.
		canvas.getView().setBackClipDistance(3000);
		canvas.getView().setFrontClipDistance(1.0);

	}

	public BranchGroup createSceneGraph(SimpleUniverse universe) {

		float[][] heightField = getHeightField();

		BranchGroup root = new BranchGroup();

		// The landscape is a grid of (divisions+1) by (divisions+1)
		// vertices, rooted in the X,Z plane where X is the
		// Eastward coordinate and -Z is the Northward one. The corners
		// of the grid are (0,0,0) to (size,0,-size). Heights
		// are displaced from the X,Z plane. The heightfield indices are
		// used for both coordinates and colors.

		GeometryInfo grid = new GeometryInfo(GeometryInfo.TRIANGLE_STRIP_ARRAY);

		// Three floats per vertex; lod 8 needs 257 * 257 * 3 = 198147.
		float[] coordinates = new float[(divisions + 1) * (divisions + 1) * 3];
		// e.g. 350 / 256 is about 1.37 units between vertices.
		float stepSize = SIDE_LENGTH / divisions;
		for (int row = 0; row < divisions + 1; row++) {
			for (int col = 0; col < divisions + 1; col++) {
				int i = 3 * (col + row * (divisions + 1));
				coordinates[i + 0] = stepSize * col;
				coordinates[i + 1] = heightField[row][col];
				coordinates[i + 2] = -stepSize * row;
			}
		}

		// Each strip covers one row of the grid, alternating between
		// a vertex on the next row and the vertex below it.

		int[] stp = new int[divisions];
		for (int i = 0; i < divisions; i++)
			stp[i] = 2 * (divisions + 1);
		grid.setStripCounts(stp);

		int[] index = new int[divisions * (divisions + 1) * 2];
		{
			for (int i = 0, n = 0; i < divisions; i++, n += 2 * (divisions + 1)) {
				for (int j = 0, m = i * (divisions + 1); j < divisions + 1; j++, m++) {
					// getElevationColorIndices must use this same next-row-then-current-row order,
					// since color indices pair one to one with coordinate indices.
					index[n + 2 * j] = m + divisions + 1;
					index[n + 2 * j + 1] = m;
				}
			}
		}

		grid.setCoordinates(coordinates);
		grid.setCoordinateIndices(index);

		// The palette holds 27 RGB triples, matching NUMBER_OF_COLORS; indices run 0 to 26.
		grid.setColors3(getElevationColors());
		grid.setColorIndices(getElevationColorIndices(heightField));

		NormalGenerator normalGenerator = new NormalGenerator();
		normalGenerator.generateNormals(grid);

		IndexedGeometryArray landscape = grid.getIndexedGeometryArray();

		Shape3D shape = new Shape3D(landscape);
		shape.setAppearance(getAppearance());
		root.addChild(shape);

		BoundingSphere behaviorBounds = new BoundingSphere();
		behaviorBounds.setRadius(10000.0);

		// Lights
		AmbientLight amb = new AmbientLight();
		amb.setColor(new Color3f(1.0f, 1.0f, 1.0f));
		amb.setInfluencingBounds(behaviorBounds);
		root.addChild(amb);

		DirectionalLight lightD = new DirectionalLight();
		lightD.setDirection(0.3f, -1.0f, 0.5f);
		lightD.setColor(new Color3f(1.0f, 1.0f, 1.0f));
		lightD.setInfluencingBounds(behaviorBounds);
		root.addChild(lightD);

		// Allow the user to look around.
		TransformGroup viewTransform2 = universe.getViewingPlatform()
				.getViewPlatformTransform();
		KeyNavigatorBehavior key = new KeyNavigatorBehavior(viewTransform2);
		key.setSchedulingBounds(behaviorBounds);
		root.addChild(key);
		root.compile();
		return root;
	}

	// The heightfield's first two indices are rows and columns.

	private float[][] getHeightField() {

		float[][] heightfield = new float[divisions + 1][divisions + 1];

		// The four corners are fixed at 0 before any subdivision.
		heightfield[0][0] = 0;
		heightfield[0][divisions] = 0;
		heightfield[divisions][divisions] = 0;
		heightfield[divisions][0] = 0;
		float scale = roughness;

		// Pass n works on squares of side 2^n. Diamonds set all centres first, then squares set
		// edge midpoints from those centres. Displacement shrinks each pass: 0.45, 0.2025, ... for
		// roughness 0.45.
		for (int n = lod; n > 0; n--) {
			int div = (1 << n);
			int halfDiv = (div >> 1);

			for (int i = 0; i < divisions; i += div)
				for (int j = 0; j < divisions; j += div)
					diamond(heightfield, i, j, div, scale);

			if (halfDiv > 0)
				for (int i = 0; i <= divisions; i += halfDiv)
					for (int j = (i + halfDiv) % div; j <= divisions; j += div)
						square(heightfield, i, j, div, scale);

			scale *= roughness; // Scale factor for the next iteration.
		}
		
		// Scale down to 100 units:
		float min_h = heightfield[0][0];
		float max_h = heightfield[0][0];
		for (int i = 0; i <= divisions; i++)
			for (int j = 0; j <= divisions; j++) {
				if (heightfield[i][j] < min_h) {
					min_h = heightfield[i][j];
				} else if (heightfield[i][j] > max_h) {
					max_h = heightfield[i][j];
					
				}
			}
			
		// If every height is equal, range is 0 and each height becomes 0 / 0 (NaN).
		float range = max_h - min_h;
		float unit_height_range = 100f;
		for (int i = 0; i <= divisions; i++)
			for (int j = 0; j <= divisions; j++) {
				// Maps heights onto 0 to 100, e.g. min -0.3, max 0.7, h 0.2 gives 50.
				heightfield[i][j] = unit_height_range * (heightfield[i][j] - min_h)/range;
			}
		return heightfield;
	}

	private void diamond(float heightfield[][], int row, int col, int div,
			float scale) {

		// div is always at least 2 here, since the loop stops at n = 1.
		if (div > 1) {
			int half = div / 2;
			float avg = heightfield[row][col] +//lower left
						heightfield[row+div][col] + // lower right
						heightfield[row+div][col+div] + //upper right
						heightfield[row][col+div]; //upper left
			avg *= 0.25f; // Average the four corners & scale.
			heightfield[row + half][col + half] = avg + random() * scale;
			
		}
		
	}

	/**
	 * On the grid border a midpoint has only three neighbours, so count is 3 there, else 4.
	 */
	private void square(float heightfield[][], int h, int v, int div, float scale) {
		int half = div / 2;
		float avg = 0.0f;
		float count = 0.0f;
		if ((h - half) >= 0) {
			avg += heightfield[h - half][v]; count++;
		}
		if ((v - half) >= 0) {
			avg += heightfield[h][v - half]; count++;
		}
		if ((h + half) <= divisions) {
			avg += heightfield[h + half][v]; count++;
		}
		if ((v + half) <= divisions) {
			avg += heightfield[h][v + half]; count++;
		}
		heightfield[h][v] = avg / count + random() * scale;
	}

	// Returns a value in the -1 to +1 range.
	private float random() {
			// nextFloat() is in [0, 1), so this is in [-1, 1).
			return 2f*getGenerator().nextFloat() - 1;            // uniform 
	}


	// The height index is the first two indices
	private int[] getElevationColorIndices(float[][] heightfield) {

		int[] index = new int[divisions * (divisions + 1) * 2];

		for (int i = 0, k = 0; i < divisions; i++)
			for (int j = 0; j < divisions + 1; j++, k += 2) {
				index[k] = getElevationColorIndex(heightfield[i + 1][j], i + 1,
						j);
				index[k + 1] = getElevationColorIndex(heightfield[i][j], i, j);
			}
		return index;
	}

	private int getElevationColorIndex(float height, int h, int v) {

		float topColorIndex = NUMBER_OF_COLORS - 1.0f;
		float randomScale  = 1.5f;
		float unitHeight = 100.0f;
		double mountain_scale = 7.4;
		double position_scale = 3.7;
		int iColor;
		float fractionInColor = 0;
		switch (colorIndexMode) {
		case NONE:                                        // no randomness
			fractionInColor = 0.0f;
			break;
		case RANDOM:                                  // white noise
			fractionInColor = randomScale * random();
			break;
		case NOISE:                                      // some smoothness
			fractionInColor = randomScale
					* (float) ImprovedNoise.noise(h / position_scale, height
							/ mountain_scale, v / position_scale);
			break;
		}

		// Height 100 maps to index 0 and height 0 to 26; e.g. height 50 with no noise gives
		// round(13) = 13. A fraction of up to 1.5 can shift the band by 2, then it is clamped to
		// 0..26.
		iColor = Math.round(topColorIndex * ((unitHeight - height) / unitHeight)
				+ fractionInColor);
		if (iColor < 0)
			iColor = 0;
		if (iColor > topColorIndex)
			iColor = (int) topColorIndex;

		return (iColor);
		
	}

	// The landscape's surface has 27 colors; the highest ground gets
	// the first (brown) ones, then greens and sand, and the lowest
	// ground gets the last (blue) ones.
	private float[] getElevationColors() {
		float[] colors = {0.72f, 0.59f, 0.44f,
		 0.64f, 0.49f, 0.32f,
		 0.51f, 0.39f, 0.25f,
		 0.43f, 0.33f, 0.21f,
		 0.38f, 0.29f, 0.18f,
		 0.31f, 0.25f, 0.15f,
		 0.27f, 0.21f, 0.13f,
		 0.23f, 0.28f, 0.14f,
		 0.28f, 0.36f, 0.14f,
		 0.23f, 0.35f, 0.11f,
		 0.28f, 0.43f, 0.13f,
		 0.3f, 0.46f, 0.14f,
		 0.33f, 0.5f, 0.16f,
		 0.35f, 0.53f, 0.17f,
		 0.38f, 0.58f, 0.18f,
		 0.43f, 0.66f, 0.2f,
		 0.62f, 0.58f, 0.38f,
		 0.66f, 0.62f, 0.44f,
		 0.7f, 0.67f, 0.5f,
		 0.74f, 0.71f, 0.56f,
		 0.77f, 0.75f, 0.63f,
		 0.0f, 0.56f, 0.57f,
		 0.0f, 0.38f, 0.54f,
		 0.0f, 0.24f, 0.35f,
		 0.0f, 0.14f, 0.2f,
		 0.0f, 0.07f, 0.1f,
		 0.0f, 0.03f, 0.04f};

		return colors;
	}

	private static Random getGenerator() {
		if (generator == null) {
			long seed = System.currentTimeMillis();
			System.out.println("Seed: " + seed);
			generator = new Random(seed);
		}
		return generator;
	}

	private Appearance getAppearance() {
		Appearance appearance = new Appearance();
		PolygonAttributes polyAttrib = new PolygonAttributes();
		polyAttrib.setCullFace(PolygonAttributes.CULL_NONE);

		// Change POLYGON_FILL to POLYGON_LINE and you get a wire frame.  
		polyAttrib.setPolygonMode(PolygonAttributes.POLYGON_FILL);

		// Flip the normals of back faces so both sides are lit.
		polyAttrib.setBackFaceNormalFlip(true);
		appearance.setPolygonAttributes(polyAttrib);
		Material mat = new Material();

		//Highlights are very weak on this model:
		mat.setAmbientColor(0.0f, 0.0f, 0.0f);
		mat.setSpecularColor(0.1f, 0.1f, 0.1f);     
		appearance.setMaterial(mat);
		return appearance;
	}


	public static void main(String[] args) {
		int level_of_detail;
		float roughness;
		int random_mode;

		System.out.println("The default is to use NOISE."
				+ "  Change main() to use NONE or RANDOM.");

		level_of_detail = 8;                         // 2^8 x 2^8
		roughness = 0.45f;                            // Scale down by this much
												       // per cycle
		random_mode = NOISE; // NONE gives no random perturbation of colors.
					//RANDOM gives less realistic rough textures
					//NOISE gives smoother textures, with some color variations.

		new MainFrame(new FractalWorld3(level_of_detail, roughness, random_mode),
				600, 600);

	}
}
