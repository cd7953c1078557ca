package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;

/**
 * Helpers for building box, plane and curved geometry with matching
 * appearances, and for loading textures through a shared cache.
 */
public class ImageBoxGeometry {

	private static final Logger log = Logger.getLogger(ImageBoxGeometry.class.getName());

	/**
	 * Keyed by the URL's external form. Entries keep the first texture loaded for a URL and are
	 * dropped only by freeResources.
	 */
	private static HashMap<String, TextureAndImageInfo> cache = new HashMap<>();
	/**
	 * Both limit settings are read once when the class loads, so later preference changes do not
	 * affect textures loaded afterwards.
	 */
	private static boolean limitTextureDimensions = UserPreferences.getPrefs().getBooleanProperty("create.limitTexDim");
	private static int textureDimensionLimit = UserPreferences.getPrefs().getIntegerProperty("create.maxTexDim");

	/** Frees resources held in the image cache on calling */
	public static void freeResources() {
		cache.clear();
	}
 
	
	/**
	 * Read on every texture load, unlike the dimension limit.
	 */
	private static boolean generateMipmaps(){
		return UserPreferences.getPrefs().getBooleanProperty("create.mipmap");
	}

	/**
	 * Attempts to load a Texture at the specified URL using the texture cache.
	 * @param url The URL of the texture that should be loaded
	 * @return  The texture or null
	 */
	public static Texture loadTexture(URL url) {
		TextureAndImageInfo tai = loadTextureAndImageInfo(url);
		return tai != null ? tai.texture : null;
	}

	/**
	 * Returns null for a null URL or an unreadable image. Failures are not cached, so a bad URL is
	 * read again on each call. A hit returns a copy whose texture is cloned from the cached one,
	 * so callers never share the cached Texture object.
	 */
	public static TextureAndImageInfo loadTextureAndImageInfo(URL url){
		if(url==null) return null;
		if(!cache.containsKey(url.toExternalForm())){ 	
			BufferedImage img = ImageUtil.readImage(url);
			if(img == null){
				log.log(Level.SEVERE, "Failed to load texture from: {0}", url);
				return null;
			}
			log.log(Level.FINE, "Adding {0} to image cache",url);			
			cache.put(url.toExternalForm(),new TextureAndImageInfo(
				ImageBoxGeometry.loadTexture(img),
					img.getWidth(),
					img.getHeight()));
			// Only the texture and the pixel size are kept, so the decoded image is flushed.
			img.flush();
		}
		
		TextureAndImageInfo tai = cache.get(url.toExternalForm());
		if(tai!=null) tai = new TextureAndImageInfo(tai);
		
		return tai;
	}

	/**
	 * Loads a texture from an URL without storing the image in a cache
	 * @param url - the url
	 * @return An ImageAndTexture with null fields if no texture can be loaded,
	 *         the image and texture otherwise.
	 */
	public static ImageAndTexture loadTextureNoCaching(URL url){
		BufferedImage img = null;
		if(url!=null) img = ImageUtil.readImage(url);
		if(img==null){
			log.log(Level.SEVERE, "Failed to load texture from: {0}", url);
			return new ImageAndTexture(null, null);
		}
		
		Texture t = loadTexture(img);
		
		return t==null?new ImageAndTexture(null, null):new ImageAndTexture(img,t);
	}

	/**
	 * Pairs a decoded image with its texture. loadTextureNoCaching sets both fields to null when
	 * loading fails.
	 */
	public static class ImageAndTexture {
		public final BufferedImage image;
		public final Texture texture;

		public ImageAndTexture(BufferedImage image, Texture texture) {
			this.image = image;
			this.texture = texture;
		}
	}


	/**
	 * Configures a
	 * <code>BufferedImage</code> as a texture, resizing it first if
	 * texture dimensions are limited.
	 * 
	 * @param img
	 *            The source image
	 * @return The texture
	 */
	private static Texture loadTexture(BufferedImage img) {
		boolean mipmap = generateMipmaps();

		// The image is fitted to a square limit box unless both sides already equal the limit. The
		// check uses a 1e-5 tolerance on the scale factor. With limit 1024, a 2048x1024 image and
		// a 512x512 image both go through fitToSize; only a 1024x1024 image is left as it is.
		if(limitTextureDimensions){
			double xFactor = textureDimensionLimit / (double)img.getWidth();
			double yFactor = textureDimensionLimit / (double)img.getHeight();
			if(!(Math.abs(xFactor-1d)<0.00001 
					&& Math.abs(yFactor-1d)<0.00001)){
				img = ImageUtil.fitToSize(img, textureDimensionLimit, textureDimensionLimit);
				log.log(Level.FINE, "Image: Resizing texture to max side {0}.", textureDimensionLimit);
			}
		}

		TextureLoader texLoad;
		if(mipmap){
			// Only the mipmap path allows non-power-of-two sizes and gets NICEST filtering below.
			texLoad = new TextureLoader(img, TextureLoader.GENERATE_MIPMAP | TextureLoader.ALLOW_NON_POWER_OF_TWO);
		}else{
			texLoad = new TextureLoader(img);
		}
		
		Texture tex = texLoad.getTexture(); 

		if(mipmap){
			tex.setMagFilter(Texture.NICEST);
			tex.setMinFilter(Texture.NICEST);
		}	

		return tex;
	}

	/**
	 * imgPxWidth and imgPxHeight are the source image's size before any resizing to the dimension
	 * limit.
	 */
	public static class TextureAndImageInfo{

		public final Texture texture;
		public final int imgPxWidth;
		public final int imgPxHeight;

		public TextureAndImageInfo(Texture texture, int imgPxWidth, int imgPxHeight){
			this.texture = texture;
			this.imgPxWidth = imgPxWidth;
			this.imgPxHeight = imgPxHeight;
		}

		/**
		 * Copies the size and clones the texture node component with forceDuplicate false.
		 */
		public TextureAndImageInfo(TextureAndImageInfo tai){
			this.texture = (Texture) tai.texture.cloneNodeComponent(false);
			this.imgPxWidth = tai.imgPxWidth;
			this.imgPxHeight = tai.imgPxHeight;
		}
	}

	/**
	 * Produces the geometric representation of a box containing normals
	 * and texture anchors with the dimensions given by <code>dim</code>;
	 * centred on x and z with its base at y=0
	 * 
	 * @return The geometric representation of a box containing normals
	 *             and texture anchors
	 */
	public static GeometryArray createBox(Vec3 dim){
		return createBox(dim.x, dim.y, dim.z);
	}

	/**
	 * Produces the geometric representation of a box containing normals
	 * and texture anchors with dimensions <code>width</code>,
	 * <code>height</code> and <code>depth</code>; centred on x and z
	 * with its base at y=0
	 * 
	 * @param width
	 * @param height
	 * @param depth
	 * @return The geometric representation of a box containing normals
	 *             and texture anchors with dimensions
	 *             <code>width</code>,<code>height</code> and
	 *             <code>depth</code>
	 */
	public static GeometryArray createBox(float width, float height,
			float depth) {
		return createBox(width, height, depth, 1.0f, 1.0f);
	}

	/**
	 * Produces the geometric representation of a box containing normals
	 * and texture anchors with dimensions <code>width</code>,
	 * <code>height</code> and <code>depth</code>; centred on x and z
	 * with its base at y=0, with the texture scaled according to the
	 * x scaling factor <code>xScale</code> and y scaling factor
	 * <code>yScale</code>.
	 * 
	 * @param width
	 * @param height
	 * @param depth
	 * @param xScale
	 *            The scaling of the x-axis for the texture
	 * @param yScale
	 *            The scaling of the y-axis for the texture
	 * @return The geometric representation of a box containing normals
	 *             and texture anchors with dimensions
	 *             <code>width</code>,<code>height</code> and
	 *             <code>depth</code> with texture
	 *             scaled according to the specifications
	 */
	public static GeometryArray createBox(float width, float height,
			float depth, float xScale, float yScale) {
		// The box spans -width/2..width/2 in x, 0..height in y and -depth/2..depth/2 in z.
		float wd = width / 2f, dd = depth / 2f;

		float verts[] = { 

				// Bottom plane
				-wd, 0, -dd, 
				wd, 0, -dd, 
				wd, 0, dd, 
				-wd, 0, dd,

				// top plane
				-wd, height, -dd, 
				wd, height, -dd, 
				wd, height, dd, 
				-wd, height, dd };

		// Each face's index order fixes its winding and so the direction of the generated normal.
		// Bottom (0,1,2,3) and top (7,6,5,4) run opposite ways so their normals point apart.
		int coords[] = { 
				// bottom plane  
				0, 1, 2, 3, 
				// top plane
				7, 6, 5, 4,
				// neg z plane
				1, 0, 4, 5, 
				// pos x plane 
				2, 1, 5, 6, 
				// pos z 
				3, 2, 6, 7, 
				// neg x
				0, 3, 7, 4 };

		// A negative scale is clamped to 0, which collapses the texture along that axis.
		xScale = (xScale < 0) ? 0 : xScale;
		yScale = (yScale < 0) ? 0 : yScale;

		// There is one texture coordinate per vertex, and it is indexed with the face indices.
		// Side faces therefore reuse the coordinates of their corner vertices.
		float texCoord[] = { 
				// bottom plane  
				0, yScale, 
				xScale, yScale, 
				xScale, 0, 
				0, 0, 
				// top plane
				0, yScale, 
				xScale, yScale, 
				xScale, 0, 
				0, 0 };

		return createGeometryArray(verts, texCoord, coords);
	}

	/**
	 * Creates a GeometryArray, with texture anchors, representing a plane
	 * with dimensions <code>width</code>,<code>height</code>; center at
	 * (0,0,0). The texture is stretched to cover the plane.
	 * 
	 * @return The GeometryArray, with texture anchors, representing a
	 *             plane with dimensions
	 *             <code>width</code>,<code>height</code>; center at
	 *             (0,0,0).
	 */
	public static GeometryArray createPlane(float width, float height) {
		// The plane lies in z=0. Texture (0,0) is at the (-wd,-hd) corner and (1,1) is at (wd,hd).
		float wd = width / 2f, hd = height / 2f;

		float verts[] = { 
				-wd, -hd, 0, 
				-wd, hd, 0,
				wd, hd, 0, 
				wd, -hd, 0, };

		float texCoord[] = { 
				0, 0, 
				0, 1, 
				1, 1, 
				1, 0 };

		int coords[] = { 3, 2, 1, 0 };

		return createGeometryArray(verts, texCoord, coords);
	}

	/**
	 * Creates a vertical plane (y up) that is bent along a circular
	 * arc in the xz-plane
	 * 
	 * @param width Curve length
	 * @param height The plane height
	 * @param radius The curve radius
	 * @param divisions The number of divisions of the curve
	 * @return Plane bent along a circular arc in the xz-plane
	 */
	public static GeometryArray createCurvedPlane(float width, float height, float radius, int divisions){
		// Two vertices, bottom and top, for each of the divisions+1 arc points. divisions must be
		// at least 1, because 0 makes the angle step divide by zero.
		float coords[] = new float[(divisions+1)*2*3];
		float textures[] = new float[(divisions+1)*2*2];

		// The swept angle is arc length over radius and is centred on 0. For example, width 2 and
		// radius 4 give 0.5 rad, so angles run from -0.25 to 0.25.
		float fullRadius = width/radius;
		float dR = fullRadius / divisions;
		for(int i=0; i<divisions+1; i++){
			float angle = dR*i - (fullRadius/2);

			float x = (float) Math.sin(angle) * radius;
			float z = (float) Math.cos(angle) * radius;

			// This puts the arc's middle at z=0. After the negation below, a point at angle a lies
			// at z = r(1-cos a), so the ends bend toward +z.
			z = z - radius;

			coords[i*6] = x;
			coords[i*6+1] = -height/2;
			coords[i*6+2] = -z;
			coords[i*6+3] = x;
			coords[i*6+4] = height/2;
			coords[i*6+5] = -z;
			// u runs from 0 to 1 along the arc; v is 0 at the bottom and 1 at the top.
			textures[i*4] = (float) i / divisions;
			textures[i*4+1] = 0;
			textures[i*4+2] = (float) i / divisions;
			textures[i*4+3] = 1;
		}

		// Segment i is the quad bottom i, bottom i+1, top i+1, top i (vertices 2i, 2i+2, 2i+3,
		// 2i+1).
		int indecies[] =  new int[divisions*4];
		for(int i=0; i<divisions; i++){
			indecies[i*4] = i*2;
			indecies[i*4+1] = i*2+2;
			indecies[i*4+2] = i*2+3;
			indecies[i*4+3] = i*2+1;
		}	

		return createGeometryArray(coords, textures, indecies);
	}


	/**
	 * Creates a box bent along a circular arc in the xz-plane (y up)
	 * with no offset
	 * 
	 * @param width, the box arcLength
	 * @param height The box height
	 * @param depth The depth of the curved box along the radial direction
	 * @param radius The curve radius
	 * @param divisions The number of divisions of the curve
	 * @return Box bent along a circular arc in the xz-plane
	 */
	public static GeometryArray createCurvedBox(float width, float height, float depth, float radius, int divisions){
		return createCurvedBox(width, height, depth, radius, divisions, 0, 0);
	}

	/**
	 * Creates a box bent along a circular arc in the xz-plane (y up)
	 * 
	 * @param width, the box arcLength
	 * @param height The box height
	 * @param depth The depth of the curved box along the radial direction
	 * @param radius The curve radius
	 * @param divisions The number of divisions of the curve
	 * @param horizontalOffset The offset along the arc
	 * @param depthOffset The offset along the radial direction
	 * @return Box bent along a circular arc in the xz-plane
	 */
	public static GeometryArray createCurvedBox(float width, float height, float depth, 
			float radius, int divisions, float horizontalOffset, float depthOffset){
		// Four vertices per arc point, in the order inner bottom, inner top, outer top, outer
		// bottom.
		int nVerticies = (divisions+1)*4;
		float coords[] = new float[nVerticies*3];

		float fullRadius = width/radius;
		float dR = fullRadius / divisions;
		// The arc offset becomes an angle shift, in the same way the width becomes the swept
		// angle.
		float rOffset = horizontalOffset/radius;

		for(int i=0; i<divisions+1; i++){
			float angle = dR*i - (fullRadius/2) + rOffset;

			float sinA = (float) Math.sin(angle);
			float cosA = (float) Math.cos(angle);

			// Inner and outer faces sit depth/2 either side of radius+depthOffset. With depth 0.2
			// and no offsets, at angle 0 the inner face is at z=0.1 and the outer at z=-0.1.
			float iX = sinA * (radius-depth/2+depthOffset);
			float iZ = (cosA * (radius-depth/2+depthOffset) - radius);
			iZ  = -iZ;					
			float oX = sinA * (radius+depth/2+depthOffset);
			float oZ = (cosA * (radius+depth/2+depthOffset) - radius);
			oZ = -oZ;		
			float rH = -height/2;
			float uH = height/2;

			coords[i*12] = iX;
			coords[i*12+1] = rH;
			coords[i*12+2] = iZ;
			coords[i*12+3] = iX;
			coords[i*12+4] = uH;
			coords[i*12+5] = iZ;
			coords[i*12+6] = oX;
			coords[i*12+7] = uH;
			coords[i*12+8] = oZ;
			coords[i*12+9] = oX;
			coords[i*12+10] = rH;
			coords[i*12+11] = oZ;
		}

		// end plates
		int indecies[] =  new int[divisions*16+8];
		// The end caps use the first point's four vertices and the last point's four in reverse
		// order, which gives the two caps opposite winding.
		indecies[0] = 0;
		indecies[1] = 1;
		indecies[2] = 2;
		indecies[3] = 3;
		indecies[4] = nVerticies-4;
		indecies[5] = nVerticies-1;
		indecies[6] = nVerticies-2;
		indecies[7] = nVerticies-3;

		for(int i=0; i<divisions; i++){
			// Each segment adds four quads (16 indices) after the 8 cap indices, so segment 1
			// starts at index 24. Writing the slots as 0,3,2,1 sets the winding of each quad.
			int o = i*16 + 8;
			// inner plane
			indecies[o+0] = i*4;
			indecies[o+3] = i*4+1;
			indecies[o+2] = (i+1)*4+1;
			indecies[o+1] = (i+1)*4;
			// top plane
			indecies[o+4] = i*4+1;
			indecies[o+7] = i*4+2;
			indecies[o+6] = (i+1)*4+2;
			indecies[o+5] = (i+1)*4+1;
			// outer plane
			indecies[o+8] = i*4+2;
			indecies[o+11] = i*4+3;
			indecies[o+10] = (i+1)*4+3;
			indecies[o+9] = (i+1)*4+2;
			// bottom plane
			indecies[o+12] = i*4+3;
			indecies[o+15] = i*4;
			indecies[o+14] = (i+1)*4;
			indecies[o+13] = (i+1)*4+3;
		}

		// No texture coordinates are set, so curved boxes carry no texture anchors, unlike the
		// other builders.
		GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		gi.setCoordinates(coords);
		gi.setCoordinateIndices(indecies);
		return generateNormals(gi);
	}

	/**
	 * Generate normals for a given GeometryInfo object
	 * 
	 * @param gi
	 *            The <code>GeometryInfo</code> for which to generate
	 *            normals
	 * @return The resultant GeometryArray after the normals have been
	 *             generated and the geometry indices have been
	 *             recomputed
	 */
	public static GeometryArray generateNormals(GeometryInfo gi) {
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		// Normals are generated from the indexed data first. Indices are recomputed only after
		// that, before the array is built.
		gi.recomputeIndices();
		return gi.getGeometryArray();
	}

	/**
	 * Takes the list of vertices, texture coordinates and vertex indices
	 * for the data of a quad mesh and processes it into a GeometryArray by
	 * generating the normals automatically.
	 * 
	 * @param verts
	 * @param texCoord
	 * @param coords
	 * @return The processed GeometryArray, where the normals have been
	 *             automatically generated
	 */
	public static GeometryArray createGeometryArray(float verts[],
			float texCoord[], int coords[]) {
		GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		gi.setCoordinates(verts);
		gi.setCoordinateIndices(coords);

		// One set of 2D texture coordinates. It reuses the vertex indices, so texCoord needs one
		// pair per vertex, in vertex order.
		gi.setTextureCoordinateParams(1, 2);
		gi.setTextureCoordinates(0, texCoord);
		gi.setTextureCoordinateIndices(0, coords);

		return generateNormals(gi);
	}

	/**
	 * Creates an appearance as {@link #createAppearance()} with the
	 * given diffuse colour.
	 */
	public static Appearance createAppearance(Color3f diffuse){
		Appearance appearance = createAppearance();
		appearance.getMaterial().setDiffuseColor(diffuse);
		return appearance;
	}

	/**
	 * Creates an appearance with a writable material without specular
	 * reflection, and writable rendering attributes.
	 */
	public static Appearance createAppearance() {

		Material material = new Material();
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.setSpecularColor(new Color3f()); // No specular reflection
		// shininess has no effect since specular is 0

		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);

		Appearance app = new Appearance();
		// Texture and texture attributes stay writable so they can still be set once the
		// appearance is live.
		app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		app.setMaterial(material);
		app.setRenderingAttributes(ra);
		return app;
	}

	/**
	 * Creates an appearance with a blue diffuse colour and writable
	 * transparency attributes.
	 */
	public static Appearance createSnapBoxAppearance(){

		Appearance app = createAppearance();
		app.getMaterial().setDiffuseColor(new Color3f(0,0,1f));

		TransparencyAttributes ta = new TransparencyAttributes();
		// Transparency starts off, but its mode and value are writable so it can be enabled later.
		ta.setTransparencyMode(TransparencyAttributes.NONE);
		ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);

		app.setTransparencyAttributes(ta);
		app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

		return app;

	}

	/**
	 * Creates an appearance for textured images, with writable
	 * transparency attributes and texture attributes in
	 * <code>REPLACE</code> mode.
	 */
	public static Appearance createImageAppearance(){

		Appearance app = createAppearance();
		
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.NONE);
		ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);

		app.setTransparencyAttributes(ta);
		app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		
		
		TextureAttributes txa = new TextureAttributes();
		// In REPLACE mode the texture colour replaces the lit material colour.
		txa.setTextureMode(TextureAttributes.REPLACE);
		txa.setCapability(TextureAttributes.ALLOW_MODE_WRITE);
		app.setTextureAttributes(txa);
		
	    return app;
	    
	}

}
