/*
 * Renders a flat square whose look comes from a 64 × 64 texture filled with turbulence noise in
 * orange-to-red tones. Each nextFrame stores the tick count and asks Java 3D to update the texture
 * image in place. Java 3D then calls back updateData, which regenerates the pixels with the
 * noise's third coordinate taken from the ticks, so the pattern shifts over time.
 * customizeGeometry spreads texture coordinates evenly across the vertex grid, and setCapabilities
 * grants the reads and writes this update path needs on a live scene.
 */
package no.zenriro.hvrc.vreng.particlesystem.noise;

import java.awt.image.BufferedImage;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;

public class Lava extends Surface implements ImageComponent2D.Updater {

	private static final int OCTAVES = 6;
	
	private static final int IMAGE_SIZE = 64;
    
    public Lava(float sideLength, int divisions) {
		super(sideLength, divisions);
	}

    @Override
    public void nextFrame(int ticks) {
        this.ticks = ticks;
        ImageComponent2D img = 
        		(ImageComponent2D)getAppearance().getTexture().getImage(0);
        // updateData on an image works only for by-reference images, which getImage creates. Java
        // 3D then calls this class's updateData for the given region.
        img.updateData(this, 0, 0, IMAGE_SIZE, IMAGE_SIZE);
    }
    
    public void updateData(ImageComponent2D oldImage, 
    		int x, int y, int w, int h){
    	// getImage on a by-reference component returns the BufferedImage it holds, so writing its
    	// pixels changes the texture without building a new one.
    	generateImage(oldImage.getImage());
    }
    
    @Override
    protected float calculateHeight(double x, double y, double z) {
		// Every vertex gets zero height, so the lava stays a flat plane.
		return 0.0f;
	}
    
    @Override
    protected Appearance createAppearance() {
    	Appearance appearance = new Appearance();
        
    	PolygonAttributes polyAttributes = new PolygonAttributes();
        // Culling is off and back-face normals flip, so the square shows from above and below.
        polyAttributes.setCullFace(PolygonAttributes.CULL_NONE);
        polyAttributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        polyAttributes.setBackFaceNormalFlip(true);
        appearance.setPolygonAttributes(polyAttributes);
        
        Material material = new Material();
        material.setAmbientColor(0f, 0f, 0f);
        appearance.setMaterial(material);
        
        // Set a 64 x 64 texture image and map onto the surface
        Texture2D texture = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, IMAGE_SIZE, IMAGE_SIZE);
        texture.setImage(0, getImage());
        texture.setEnable(true);

        // filter for level 0
        texture.setMagFilter(Texture.NICEST);

        // filter for smaller mipmap levels
        texture.setMinFilter(Texture.NICEST);
        appearance.setTexture(texture);
        
		return appearance;
	}
    
    private ImageComponent2D getImage(){
        BufferedImage bImage = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, 
        		BufferedImage.TYPE_INT_RGB);
        generateImage(bImage);
        // The third argument makes the image by-reference, which the in-place update in nextFrame
        // depends on.
        ImageComponent2D image = new ImageComponent2D(
        		ImageComponent2D.FORMAT_RGBA, bImage, true, false);
        return image;
    }
    
    protected void generateImage(BufferedImage texture) {
    	
    	double magnitude, scale;
    	int c, r, b, g;
    	
        for (int x = 0; x < IMAGE_SIZE; x++) {
            for (int y = 0; y < IMAGE_SIZE; y++) {
            	// The third coordinate advances by 1/32.56 per tick, so successive frames sample
            	// neighbouring slices of the noise volume.
            	magnitude = 
            		ImprovedNoise.turbulance(x / NOISE_ZOOM, y / NOISE_ZOOM, 
            			ticks / 32.56, OCTAVES);
            	// Scale is capped at 192 so that green never drops below zero. For example,
            	// magnitude 0.5 gives scale 96, red 255 − 28 = 227 and green 96.
            	scale = Math.min(192.0 * magnitude, 192.0);
            	r = 255 - (int)(0.3 * scale); 	// Start high
            	g = 192 - (int)scale; 			// Start medium, then decrease
            	b = 0; // empty

            	// Packs the channels as 0xRRGGBB, the layout setRGB expects for TYPE_INT_RGB.
            	c = (r << 16) + (g << 8) + b;
                texture.setRGB(x, y, c);
            }
        }
    }
    
	@Override
	protected void customizeGeometry(IndexedTriangleStripArray geom) {
		float[] vertices = geom.getCoordRefFloat();
        int[] stripCounts = (int[])geom.getUserData();
        float[] textureCoords = geom.getTexCoordRefFloat(0);
        
        // add texture coordinates if not already populated
		if (textureCoords == null) {
			// Two texture floats per vertex, where the vertex count is the coordinate array length
			// divided by three.
			textureCoords = new float[2 * vertices.length / 3];
            geom.setTexCoordRefFloat(0, textureCoords);
            geom.setTextureCoordinateIndices(0, 0, stripCounts);
        }
		
        float v = 0.0f;
        int index = 0;
        // With divisions = 8 the step is 0.125, so u and v run from 0 to 1 over 9 × 9 points. This
        // row-by-row order must match the order of the vertices in the geometry.
        float increment = 1.0f / divisions;
        for (int i = 0; i < divisions + 1; i++) {
            float u = 0.0f;
            for (int j = 0; j < divisions + 1; j++) {
                int texturePoint = 2 * index;

                textureCoords[texturePoint++] = u;
                textureCoords[texturePoint++] = v;
                u += increment;
                index += 1;
            }
            v += increment;
        }
	}
	
	@Override
	protected int getVertexFormat() {
		// Adds 2D texture coordinates to the parent's vertex format so the geometry reserves space
		// for them.
		return 
			super.getVertexFormat() 
			| GeometryArray.TEXTURE_COORDINATE_2;
	}

	@Override
	protected void setCapabilities() {
		// Needs the appearance and its texture to exist already, since it reads both. nextFrame
		// relies on appearance read, texture read, and image read and write to update the texture
		// on a live node.
		super.setCapabilities();
		setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		getAppearance().setCapability(
			Appearance.ALLOW_TEXTURE_READ);
		getAppearance().getTexture().setCapability(
			Texture.ALLOW_IMAGE_READ);
		getAppearance().getTexture().getImage(0).setCapability(
			ImageComponent2D.ALLOW_IMAGE_READ);
		getAppearance().getTexture().getImage(0).setCapability(
			ImageComponent2D.ALLOW_IMAGE_WRITE);
	}

}
