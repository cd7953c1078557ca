package no.zenriro.hvrc.create.util.parametric.equipment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.parametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.TexturedObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Generate a label.
 * The label text is rendered to a BufferedImage then applied as a texture to a box.
 *
 */
@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "Legacy class, not serialized anymore")
public class Label extends ParametricObject implements TexturedObject {
    private String text;
    private String fontName = "SansSerif";
    private Color3f bgColour = new Color3f(1,1,1);
    private Color3f textColour = new Color3f(0,0,0);
    private BranchGroup rootBG;
    private Appearance appearance;
    /**
     * Shared by all labels. Its graphics context is only used to measure text before the real
     * image is made, and getImage() returns it when the texture holds no 2D image.
     */
    private static BufferedImage dummyImg = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
    /**
     * Pixel size of the text plus a 1 px margin on each side, set by createImage(). update() needs
     * them for the aspect ratio and texture crop; originalHeight is always at least 2.
     */
    private int originalWidth, originalHeight;
    private String relativeVrmlPath = null;

    /**
     * Set up the label
     */
    public Label() {

        ResourceBundle res = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/parametric/equipment/equipment");
        setCategory(res.getString("Equipment"));
        setModelName(res.getString("Label"));
        // The setters below rebuild the geometry at once only while the update mode is 10.
        setUpdateMode(UPDATE_AUTOMATIC);

        text = res.getString("LabelText");
        fontName = res.getString("LabelFont");

        // Make it look more like a label than a block
        dimensionsPO.y = 0.01f;

        
        // A black specular colour puts no highlight over the label image.
        Material mat = new Material();
        mat.setSpecularColor(new Color3f(0,0,0));
        mat.setShininess(0.2f);

        appearance = new Appearance();
        appearance.setMaterial(mat);

        getObject();
        update();
        // update() has already run here, so the offset is half of the final height.
        setCompensationPosition(new Vector3f(0, getHeight() * 0.5f, 0));
    }
    
    

    /**
     * Set the display text
     * @param text 
     */
    public void setText(String text) {
        this.text = text;
        if (getUpdateMode() == 10)
            update();
    }

    /**
     * Get the display text
     * @return text
     */
    public String getText() {
        return text;
    }

    /**
     * Set the scaled height of the text. 
     * This is used to determine how large the text image will be.
     * @param height 
     */
    public void setTextHeight(float height) {
        setDepth(height);
    }

    /**
     * Get the scaled height of the text
     * @return height
     */
    public float getTextHeight() {
        return getDepth();
    }

    /**
     * Set a font name. This should be available in the JVM. An open question on how to find the available
     * font names.
     * @param fontName 
     */
    public void setFontName(String fontName) {
        this.fontName = fontName;
        if (getUpdateMode() == 10)
            update();
    }

    /**
     * Get the font name
     * @return fontName 
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * Get the label background colour
     * (Deviant note, getColour returns a new object)
     * @return bgColour
     */
    @Override
    public Color3f getColour() {
        // Returns a copy, so changing the result does not change the label.
        return new Color3f(bgColour);
    }

    /**
     * Set the label background colour
     * @param col 
     */
    @Override
    public void setColour(Color3f col) {
        // Copies into the existing field, so copies handed out earlier stay independent. col must
        // not be null.
        bgColour.set(col);
        if (getUpdateMode() == 10)
            update();
    }

    /**
     * Set the label text colour
     * @param col 
     */
    public void setTextColour(Color3f col) {
        textColour.set(col);
        if (getUpdateMode() == 10)
            update();
    }

    /**
     * Get the label text colour
     * (deviant, getTextColour returns a new object)
     * @return textColour
     */
    public Color3f getTextColour() {
        return new Color3f(textColour);
    }

    /**
     * Update the box geometry and texture image to reflect a colour, text or font name change.
     * This also scales the geometry to width = height * labelwidth / labelheight
     */
    @Override
    public void update() {
        // rootBG must already exist, as created by getObject(), before this runs.
        rootBG.removeAllChildren();

        // Create a new texture object
        Texture tex = createTexture();
        appearance.setTexture(tex);

        // Adjust to the text aspect ratio. 
        dimensionsPO.x = getDepth() * originalWidth / originalHeight;

        // Eight corners, x,y,z each. Indices 0-3 lie at y = -dy and 4-7 at y = +dy.
        float verts[] = new float[8 * 3];
        float dx = getWidth()/2;
        float dy = getHeight()/2;
        float dz = getDepth()/2;

        // The vertices
        verts[0] = -dx; verts[1] = -dy; verts[2] = -dz;
        verts[3] =  dx; verts[4] = -dy; verts[5] = -dz;
        verts[6] =  dx; verts[7] = -dy; verts[8] = +dz;
        verts[9] = -dx; verts[10] = -dy; verts[11] = +dz;

        verts[12] =  -dx; verts[13] = dy; verts[14] = -dz;
        verts[15] =  dx; verts[16] = dy; verts[17] = -dz;
        verts[18] =  dx; verts[19] = dy; verts[20] = dz;
        verts[21] = -dx; verts[22] = dy; verts[23] = +dz;

        // Maximum texture values
        float tx = (float) originalWidth / (float) tex.getWidth();
        float ty = 1f - (float)originalHeight/(float)tex.getHeight();


        // The texture coordinates
        float tcoords[] = new float[2*8];
        // Corners k and k+4 get the same texture coordinates. Only the top face therefore shows
        // the whole text, and each side face samples a single edge row.
        tcoords[0*2 + 0] = 0.0f; tcoords[0*2 + 1] = 1f;
        tcoords[1*2 + 0] =   tx; tcoords[1*2 + 1] = 1f;
        tcoords[2*2 + 0] =   tx; tcoords[2*2 + 1] = ty;
        tcoords[3*2 + 0] = 0.0f; tcoords[3*2 + 1] = ty;

        tcoords[4*2 + 0] = 0.0f; tcoords[4*2 + 1] = 1f;
        tcoords[5*2 + 0] =   tx; tcoords[5*2 + 1] = 1f;
        tcoords[6*2 + 0] =   tx; tcoords[6*2 + 1] = ty;
        tcoords[7*2 + 0] = 0.0f; tcoords[7*2 + 1] = ty;

        // Quad faces of the box; the bottom face is left out
        int order[] = {7,6,5,4, 1,0,4,5, 2,1,5,6, 3,2,6,7, 0,3,7,4 };

        // Make it a textured box object
        GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);

        gi.setCoordinates(verts);
        gi.setCoordinateIndices(order);

        gi.setTextureCoordinateParams(1, 2);
        gi.setTextureCoordinates(0, tcoords);
        // The same index list drives the coordinates and the texture coordinates, so corner k
        // always takes pair k.
        gi.setTextureCoordinateIndices(0, order);

        NormalGenerator ng = new NormalGenerator();
        // Normals come from the quad faces, so this must follow the coordinate and index setup.
        ng.generateNormals(gi);

        GeometryArray bg = gi.getGeometryArray();
        BranchGroup boxBG = new BranchGroup();
        // A live Java 3D group can only lose a BranchGroup child that allows detach, and
        // removeAllChildren() at the top of update() relies on this.
        boxBG.setCapability(BranchGroup.ALLOW_DETACH);
        boxBG.addChild(new Shape3D(bg, appearance));
        rootBG.addChild(boxBG);
        // A new texture makes any stored VRML path stale. getVRML() registers nothing until a path
        // is set again.
        relativeVrmlPath = null;
    }

    /**
     * You only set the height.
     * @return  false
     */
    @Override
    public boolean isWidthResizable() {
        return false;
    }

    /**
     * You set the height by setting the font characters
     * @return  false
     */
    @Override
    public boolean isHeightResizable() {
        return false;
    }

    /**
     *
     * @return  true
     */
    @Override
    public boolean isDepthResizable() {
        return true;
    }

    
    /**
     * Get a scene graph object
     * @return BranchGroup BG
     */
    @Override
    public Object getObject() {
        if (rootBG == null) {
            rootBG = new BranchGroup();
            // Lets the whole label be detached from a live scene.
            rootBG.setCapability(BranchGroup.ALLOW_DETACH);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        }
        return rootBG;
    }

    /**
     * Create a Texture object
     * 
     * @return  Texture tex
     */
    public Texture createTexture() {

        // Determine text image size
        BufferedImage textImg = createImage(getText(), getFontName(), 24, Font.BOLD, new Color(getColour().x, getColour().y, getColour().z), new Color(textColour.x, textColour.y, textColour.z));

        // Create and return texture
        TextureLoader loader = new TextureLoader(textImg, TextureLoader.GENERATE_MIPMAP);

        Texture tex = loader.getTexture();

        ImageComponent ic[] = tex.getImages();

        for (ImageComponent i : ic)
            i.setCapability(ImageComponent.ALLOW_IMAGE_READ);

        return tex;
    }

    /**
     * Smallest power of two that is not below size. 100 gives 128, and anything up to 1 gives 1.
     */
    private static int roundup(int size) {
        int result = 1;
        while (result < size)
            result *= 2;

        return result;
    }

    // We want to determine the appropriate image size before
    // creating the image. Use the old dummyimage's graphics context to do this.
    private BufferedImage createImage(String str, String fontName, int size, int type, Color bgColor, Color textColor) {

        Graphics2D dummyGtx = dummyImg.createGraphics();
        dummyGtx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                  RenderingHints.VALUE_ANTIALIAS_ON);

        Font labelFont = new Font(fontName, type, size);
        // TextLayout rejects an empty string, so a single space is laid out instead.
        TextLayout layout = new TextLayout(str.isEmpty() ? " " : str, labelFont, dummyGtx.getFontRenderContext());
        Rectangle2D bounds = layout.getBounds();
        dummyGtx.dispose();
        originalWidth = (int)Math.ceil(bounds.getWidth() + 2);
        originalHeight = (int)Math.ceil(bounds.getHeight() + 2);
        // Allocate image buffer
        int width = roundup(originalWidth);
        int height = roundup(originalHeight);

        BufferedImage labelImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D gtx = labelImg.createGraphics();

        gtx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                  RenderingHints.VALUE_ANTIALIAS_ON);

        // Clear image
        gtx.setColor(bgColor);
        gtx.fillRect(0, 0, labelImg.getWidth(), labelImg.getHeight());

        // Draw text:
        gtx.setFont(labelFont);
        gtx.setColor(textColor);
        // Bounds are relative to the baseline, so y is negative above it. Shifting by -x,-y plus 1
        // places the glyph box at the 1 px margin.
        layout.draw(gtx, (float)-bounds.getX() + 1, (float)-bounds.getY() + 1);
        gtx.dispose();
        return labelImg;
    }

    /**
     * Get VRML
     * @return VRML
     */
    @Override
    public String getVRML() {
        /* Register the texture's relative path with the VRML tool.
         * Do it every time...
         */
        HashMap textureUrlMap = vrmlTool.getTextureUrlMap();
        // Cleared on every call, so the map holds at most this label's texture.
        textureUrlMap.clear();
        Texture tex = appearance.getTexture();
        String relativeVrmlPath = this.relativeVrmlPath;
        if (tex != null && relativeVrmlPath != null) {
            textureUrlMap.put(tex, relativeVrmlPath);
        }
        return super.getVRML();
    }

    /**
     *
     * @return relative VRML path
     */
    @Override
    public String getRelativeVrmlPath() {
        return relativeVrmlPath;
    }

    /**
     * Set relative VRML path
     * @param relativeVrmlPath
     */
    @Override
    public void setRelativeVrmlPath(String relativeVrmlPath) {
        this.relativeVrmlPath = relativeVrmlPath;
    }


    /**
     * Get image
     * @return image
     */
    @Override
    public BufferedImage getImage() {
        BufferedImage img = dummyImg;
        // appearance must already hold a texture, which update() provides.
        ImageComponent ic[] = appearance.getTexture().getImages();
        if (ic.length > 0 && ic[0] instanceof ImageComponent2D) {
            img = ((ImageComponent2D)ic[0]).getImage();
        }
        return img;
    }

    /**
     * Not used
     * @param url
     * @param relative
     */
    @Override
    public void setImage(URL url, boolean relative) {
    }

    /**
     *
     * @return null
     */
    @Override
    public URL getCurrentImageURL() {
        // The image that is set in the ImageComponent is unknown.
        return null;
    }


    @Override
    public Class getEditor() {
        return Object.class;
    }

    public static void main(String arg[]) {
        ParametricObjectViewer.view(Label.class);
    }
}
