/*
 * Renders a text string as a thin textured slab in a Java 3D scene graph. createImage measures the
 * text, draws it at double size onto a power-of-two ARGB image filled with the background colour,
 * and records the drawn size in originalWidth and originalHeight. createTexture turns that image
 * into a mipmapped texture. createLabelGeometry then builds a box sized to the text's aspect
 * ratio, whose texture coordinates cut out the drawn region. Every property change rebuilds the
 * label under the same root branch group returned by getObject, so callers keep one stable node.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;

public class POLabel extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {
	public final Property<String> text = this.addObjectProperty("text","Text");
	public final Property<String> fontName = this.addObjectProperty("fontName", "SansSerif");
	public final Property<Float> textHeight;
	public final Property<Color3f> bgColor;
	public final Property<Color3f> textColor;

	/**
	 * Shared by every rebuilt shape: its texture is replaced on each rebuild, and its material
	 * holds the background colour.
	 */
	private final Appearance appearance = ImageBoxGeometry.createAppearance();
	/**
	 * One-pixel image used only to get a Graphics2D for measuring text; being static, it is shared
	 * by all labels.
	 */
	private static final BufferedImage dummyImg = new BufferedImage(1,1, BufferedImage.TYPE_INT_ARGB);

        /**
         * Pixel size of the drawn text area inside the texture image, padding and antialias factor
         * included; written by createImage and read afterwards by createLabelGeometry.
         */
        private int originalWidth;
	private int originalHeight;
	/**
	 * x is the label width, y the slab thickness and z the text height; x is recomputed from z on
	 * every rebuild, so the 1 given here is overwritten.
	 */
	private final Vec3 dimensions = new Vec3(1, 0.0025f, 1);
	
	private final BranchGroup rootBG;

	public POLabel() {
		// Seeded from dimensions.z, so the default text height is 1 and both start in step.
		this.textHeight = this.addObjectProperty("textHeight", this.dimensions.z);
		// The default background is whatever diffuse colour the shared appearance's material
		// already has.
		this.bgColor = this.addObjectProperty("bgColor", SGUtils.getDiffuseColor(this.appearance.getMaterial()));
		this.textColor = this.addObjectProperty("textColor", new Color3f(0, 0, 0));
		
		TextureAttributes texAttr = new TextureAttributes();
		// REPLACE mode makes the texture colour replace the material's shaded colour on the
		// surface.
		texAttr.setTextureMode(TextureAttributes.REPLACE);
		this.appearance.setTextureAttributes(texAttr);
		
		this.rootBG = SGUtils.wrapInBrancGroup(this.createLabelGeometry());
	}
        
        public void ownerPropertyChange(PropertyChangeEvent evt) {
                // Only background colour and text height are mirrored into other state; text, font
                // and text colour are read straight from their properties during the rebuild
                // below.
                if (evt.getSource() == this.bgColor) {
                        this.appearance.getMaterial().setDiffuseColor(this.bgColor.get());
                } else if (evt.getSource() == this.textHeight) {
			this.dimensions.z = this.textHeight.get();
		}
		// Runs for every property change, including those not matched above.
		this.update();
	}
	

	public void setText(String value){
		this.text.set(value);;
	}
	
	public String getText(){
		return this.text.get();
	}
	
	public void setTextHeight(float value){
		this.textHeight.set(value);
	}
	
	public float getTextHeight(){
		return this.textHeight.get();
	}

    @Override
    public void setDimension(Vec3 value) {
		// Only z is used: x follows from the text's aspect ratio and y stays fixed, matching the
		// XZ axes reported below.
		this.textHeight.set(value.z);
    }

    @Override
    public Vec3 getDimension() {
		return new Vec3(this.dimensions);
    }
    
    @Override
    public Axis getAllowedAxis(){
    	return Axis.XZ;
    }
	
	public void setFontName(String value){
		this.fontName.set(value);
	}
	public String getFontName(){
		return this.fontName.get();
	}

    public Color3f getColor() {
		return this.bgColor.get();
    }

    @Override
    public void setColor(Color3f c) {
		this.bgColor.set(c);
    }
	
	public void setTextColour(Color3f value){
		this.textColor.set(value);
	}
	
	public Color3f getTextColour(){
		return this.textColor.get();
	}

        private void update() {
          // Replacing children under the same root keeps the node handed out by getObject valid.
          this.rootBG.removeAllChildren();
          this.rootBG.addChild(this.createLabelGeometry());
        }
        
	private BranchGroup createLabelGeometry(){

		// The texture must come first because createImage sets originalWidth and originalHeight,
		// which the aspect ratio and texture coordinates below depend on.
		Texture tex = this.createTexture();
		this.appearance.setTexture(tex);
		
		// Maintain aspect ratio of image
		this.dimensions.x = this.dimensions.z * this.originalWidth / this.originalHeight;
		
		// The box is centred on the origin in x and z and rests on y = 0, rising to the slab
		// thickness.
		float widthX = this.dimensions.x/2;
		float heightY = this.dimensions.y;
		float depthZ = this.dimensions.z/2;
		
		// Corner coordinates of box:
		float vertices[] =  {
				-widthX,0,-depthZ,
				widthX,0,-depthZ,
				widthX,0,depthZ,
				-widthX,0,depthZ,
				-widthX,heightY,-depthZ,
				widthX,heightY,-depthZ,
				widthX,heightY,depthZ,
				-widthX,heightY,depthZ,
		};
		
		//Corner texture coordinates:
		float texCoords[] =  {
			0,1,
			(float)this.originalWidth/tex.getWidth(),1,
			(float)this.originalWidth/tex.getWidth(),1-(float)this.originalHeight/tex.getHeight(),
			0,1-(float)this.originalHeight/tex.getHeight(),
			0,1,
			(float)this.originalWidth/tex.getWidth(),1,
			(float)this.originalWidth/tex.getWidth(),1-(float)this.originalHeight/tex.getHeight(),
			0,1-(float)this.originalHeight/tex.getHeight(),
                };

		// Five quads: the top face (vertices 4 to 7) and then the four sides; the bottom face is
		// not drawn, and the sides reuse the top face's corner texture coordinates.
		int[] facesVertexIndices = {
				7,6,5,4,
				1,0,4,5,
				2,1,5,6,
				3,2,6,7,
				0,3,7,4,
		};


		// Example: with 204 by 44 drawn pixels in a 256 by 64 texture and z = 1, the box is about
		// 4.64 wide, and u spans 0 to 0.797 while v spans 0.3125 to 1.
		GeometryArray geom = ImageBoxGeometry.createGeometryArray(vertices, texCoords, facesVertexIndices);
		
		return SGUtils.wrapInBrancGroup(new Shape3D(geom, this.appearance));
	}
	
	@Override
	public BranchGroup getObject() {
		return this.rootBG;
	}
	
	public Texture createTexture() {
		// Text is always drawn at 24 point bold; its on-screen size comes from the box, not the
		// font. Color's float constructor throws IllegalArgumentException for components outside 0
		// to 1.
		BufferedImage image = this.createImage(this.getText(), this.getFontName(), 24, Font.BOLD, new Color(this.getColor().x, this.getColor().y, this.getColor().z), new Color(this.textColor.get().x, this.textColor.get().y, this.textColor.get().z));
		Texture tex = new TextureLoader(image, TextureLoader.GENERATE_MIPMAP).getTexture();
		ImageComponent[] imageArray = tex.getImages();
			//setCapability for each scaled image
		for (ImageComponent imageComp : imageArray) {
			// Read permission is given to every mipmap level, not only the base image.
			imageComp.setCapability(ImageComponent.ALLOW_IMAGE_READ);//the image can be read
		}
		return tex;
	}

    	/**
    	 * Finds next power of 2 >= size
    	 */
        private static int roundup(int size) {
                // Example: 204 steps through 1, 2, 4 and so on up to 256; a size of 1 or less
                // returns 1.
                int i = 1;
                while (i < size) {
                    i = i * 2;
                }
                return i;
        }

	// TODO is it nessesary to return BufferedImage? Ought to set image directly in appearance
        private BufferedImage createImage(String text, String fontName, int fontSize, int fontStyle,
                        Color colorBg, Color colorText){
                  final int antialiasFactor = 2;

                  // Create temporary image buffer to create characters and measure them
                  java.awt.Graphics2D dummyG = dummyImg.createGraphics();
                  dummyG.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                                  java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                  Font font = new Font(fontName, fontStyle, fontSize);
                  // A FontRenderContext needs a graphics context; the one-pixel image's context is
                  // enough and is disposed right after measuring.
                  FontRenderContext fontRenderContext = dummyG.getFontRenderContext();
                  // An empty text makes the TextLayout constructor throw, so a single space is laid out instead.
                  TextLayout layout = new TextLayout(text.isEmpty() ? " " : text, font, fontRenderContext);
                  Rectangle2D rect2d = layout.getBounds();
                  dummyG.dispose();

                  // TODO fix so one image is made instead
                  this.originalWidth = (int) Math.ceil(rect2d.getWidth()+2) *  antialiasFactor;
                  this.originalHeight = (int) Math.ceil(rect2d.getHeight()+2) * antialiasFactor;
                  //round up to next power of two:
                  int bufferWidth = POLabel.roundup(this.originalWidth);
                  int bufferHeight = POLabel.roundup(this.originalHeight);

                  // Create main image
                  BufferedImage image = new BufferedImage(bufferWidth, bufferHeight,
                                  BufferedImage.TYPE_INT_ARGB);
                  Graphics2D g = image.createGraphics();
                  //set rendering hints (values here chosen for high quality rather than speed)
                  //note: this only affects the creation of the image, not the use as a texture which is handled elsewhere
                  g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                          RenderingHints.VALUE_ANTIALIAS_ON);

                  // Draw bg
                  g.setColor(colorBg);
                  // The whole buffer, including the unused area beyond the text, gets the
                  // background colour.
                  g.fillRect(0, 0, image.getWidth(), image.getHeight());

                  // Draw text
                  g.setFont(font);
                  g.setColor(colorText);

                  // Scaling after the fill means the offsets below are in unscaled units, doubled
                  // on the image.
                  g.scale(antialiasFactor, antialiasFactor);
                  // TextLayout bounds are relative to the baseline with y negative above it, so
                  // subtracting the bounds' origin and adding 1 puts the text's top-left one
                  // unscaled pixel in from the corner.
                  layout.draw(g, (float) (-rect2d.getX()+1), (float) (-rect2d.getY()+1));
                  g.dispose();
                  return image;
          }
	public static void main(String[] args) {
		ParametricObjectViewer.view(POLabel.class);
	}
}
