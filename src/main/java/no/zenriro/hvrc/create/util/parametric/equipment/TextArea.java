/*
 * Builds a thin, five-faced box with no bottom, whose faces show text drawn with Java2D into a
 * texture image. Setters store their value and call update() only when the update mode is 10.
 * update() goes through createTexture() to createImage(), which measures the lines, sizes a
 * power-of-two image and sets u1..v2; it then builds the box geometry with those coordinates under
 * rootBG. One text line's pixel height is mapped to textHeight world units, and that scale drives
 * every pixel/world conversion. getImage and getVRML read back the current texture, and the VRML
 * URL is known only after setRelativeVrmlPath.
 */
package no.zenriro.hvrc.create.util.parametric.equipment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JFrame;

import no.zenriro.hvrc.create.util.parametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.TexturedObject;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Box with text.
 * @deprecated Legacy class.
 */
@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = "SE_BAD_FIELD",
        justification = "Legacy class, not serialized anymore")
public class TextArea extends ParametricObject implements TexturedObject {

    /**
     * Raw text in which the two-character sequence backslash-n separates lines; see getLines.
     */
    private String text;

    private String fontName = "SansSerif";
    private int fontStyle = Font.BOLD;
    /**
     * Used for both measuring and drawing. It only sets the image resolution, since world size
     * comes from textHeight and the pixel/world scale cancels the font size.
     */
    private int fontSize = 24;

    // Background colour:
    private Color3f bgColour = new Color3f(1.0f, 1.0f, 1.0f);

    // Text colour:
    private Color3f textColour = new Color3f(0.0f, 0.0f, 0.0f);

    // Height of text in meters:
    private float textHeight = 1.0f;

    // Root branch group of the top node:
    private BranchGroup rootBG;

    /**
     * Kept across rebuilds; update() replaces only its texture.
     */
    private Appearance appearance;

    // Dummy image used when no image set:
    private static BufferedImage dummyImg =
        new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    // Path to image file given by VRML generator relative to file being
    // saved
    private String relativeVrmlPath = null;

    /**
     * Pixel height of the whole text laid out as one line. It is set in createImage(), and the
     * pixel/world conversions read it, so they are valid only after that.
     */
    private double lineHeightPixels;

    // Texture image normalised mapping coordinates in 3D editor:
    private float u1;
    /**
     * u1..v2 are written by createImage() and read by update(), which is why update() creates the
     * texture before building the coordinates.
     */
    private float v1;
    private float u2;
    private float v2;

//----------------------------------------------------------------------
// Construction
//----------------------------------------------------------------------

    public TextArea() {
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/parametric/equipment/equipment");
        setCategory(bundle.getString("Equipment"));
        setModelName(bundle.getString("TextArea"));
        setUpdateMode(UPDATE_AUTOMATIC);

        // The Java literal holds a backslash-n pair, which getLines splits into the two lines
        // "Abc" and "123".
        text = "Abc\\n123";
        fontName = bundle.getString("TextAreaFont");

        // Thin height:
        dimensionsPO.y = 0.01f;

        // Create appearance, start simple:
        Material material = new Material();
        material.setSpecularColor(new Color3f(0.0f, 0.0f, 0.0f));
        material.setShininess(0.2f);

        appearance = new Appearance();
        appearance.setMaterial(material);

        // Must come after the appearance is set above, because update() puts the texture into it.
        update();

        setCompensationPosition(new Vector3f(0.0f, getHeight() * 0.5f, 0.0f));
    }

//----------------------------------------------------------------------
// Accessors
//----------------------------------------------------------------------

    public void setText(String text) {
        this.text = text;
        // Any other update mode only stores the value until update() is called.
        if (getUpdateMode() == 10) {
            update();
        }
    }

    public String getText() {
        return text;
    }

    public void setTextHeight(float textHeight) {
        this.textHeight = textHeight;
        if (getUpdateMode() == 10) {
            update();
        }
    }

    public float getTextHeight() {
        return textHeight;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        if (getUpdateMode() == 10) {
            update();
        }
    }

    public String getFontName() {
        return fontName;
    }

    @Override
    public Color3f getColour() {
        // The box colour is the background of the texture image; a copy is returned.
        return new Color3f(bgColour);
    }

    @Override
    public void setColour(Color3f colour) {
        bgColour.set(colour);
        if (getUpdateMode() == 10) {
            update();
        }
    }

    public void setTextColour(Color3f colour) {
        textColour.set(colour);
        if (getUpdateMode() == 10) {
            update();
        }
    }

    public Color3f getTextColour() {
        return new Color3f(textColour);
    }

//----------------------------------------------------------------------
// Base class overrides
//----------------------------------------------------------------------

    @Override
    public void update() {
        // Dropping the old children makes each update replace the box instead of adding another
        // one.
        rootBG.removeAllChildren();

        // Apply texture to appearance:
        Texture texture = createTexture();
        // createTexture() also refreshes u1..v2, which the tex array below reads.
        appearance.setTexture(texture);

        // Create box with texture coordinates:

        float x1 = -getWidth() / 2.0f;
        float y1 = -getHeight() / 2.0f;
        float z1 = -getDepth() / 2.0f;
        float x2 = getWidth() / 2.0f;
        float y2 = getHeight() / 2.0f;
        float z2 = getDepth() / 2.0f;

        // Four bottom vertices, four top vertices:
        float[] coords = {
            x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2,
            x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2
        };

        // Four bottom vertices and four top vertices with the same coordinate:
        // (This should only be used if each face is just one surface)
        float[] tex = {
            u1, 1.0f - v1, u2, 1.0f - v1, u2, 1.0f - v2, u1, 1.0f - v2, // u, v
            u1, 1.0f - v1, u2, 1.0f - v1, u2, 1.0f - v2, u1, 1.0f - v2  // u, v
        };

        // Five quads over the eight corners; the bottom face has none.
        int[] indices =
        {
            // Counter-clockwise indices:
            7, 6, 5, 4, // top
            1, 0, 4, 5, // front
            2, 1, 5, 6, // right
            3, 2, 6, 7, // back
            0, 3, 7, 4, // left
        };

        GeometryInfo geom = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
        geom.setCoordinates(coords);
        geom.setCoordinateIndices(indices);
        geom.setTextureCoordinateParams(1, 2);
        geom.setTextureCoordinates(0, tex);
        // Texture coordinates share the coordinate indices. Corner 0 at (x1, z1) samples (u1, 1 -
        // v1), and corner 2 at (x2, z2) samples (u2, 1 - v2); side faces reuse the values of the
        // top corners above and below them.
        geom.setTextureCoordinateIndices(0, indices);

        // Generate normals:
        NormalGenerator normalGen = new NormalGenerator();
        // Normals are derived from the quad geometry.
        normalGen.generateNormals(geom);

        GeometryArray geomArray = geom.getGeometryArray();

        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.addChild(new Shape3D(geomArray, appearance));
        rootBG.addChild(bg);

        // Clears the export path, so getVRML maps no URL for the new texture until
        // setRelativeVrmlPath is called again.
        relativeVrmlPath = null;
    }

    @Override
    public boolean isWidthResizable() {
        return true;
    }

    @Override
    public boolean isHeightResizable() {
        // Height stays at the thin value set in the constructor.
        return false;
    }

    @Override
    public boolean isDepthResizable() {
        return true;
    }

//----------------------------------------------------------------------
// TexturedObject implementation
//----------------------------------------------------------------------

    @Override
    public Object getObject() {
        if (rootBG == null) {
            rootBG = new BranchGroup();
            rootBG.setCapability(BranchGroup.ALLOW_DETACH);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        }
        return rootBG;
    }

    public Texture createTexture() {
        BufferedImage img = createImage();
        TextureLoader loader = new TextureLoader(img, 1);
        Texture texture = loader.getTexture();
        // The boundary colour is the background colour.
        Color3f col = getColour();
        // Set boundary colour to avoid some boundary artifacts:
        texture.setBoundaryColor(col.x, col.y, col.z, 1.0f);

        // Clamp texture coordinates at the boundary:
        texture.setBoundaryModeS(Texture.CLAMP);
        // Coordinates outside 0..1 occur whenever the box extends past the text image. Clamping
        // repeats the edge texels there, and those are background colour because createImage keeps
        // text off the outer one-pixel ring.
        texture.setBoundaryModeT(Texture.CLAMP);

        // Set texture image capabilities:
        ImageComponent[] im = texture.getImages();
        for (int i = 0; i < im.length; i++) {
            // Read capability allows getImage() to fetch the image back from the texture.
            im[i].setCapability(ImageComponent.ALLOW_IMAGE_READ);
        }

        return texture;
    }

    private static int roundup(int size) {
        // Find next power of two:
        int pow = 1;
        // Smallest power of two not below size: 90 gives 128, 64 stays 64, and 0 or less gives 1.
        while (pow < size) {
            pow *= 2;
        }
        return pow;
    }

    private BufferedImage createImage() {
        String[] lines = getLines(getText());

        double compWidth = getWidth();
        double compDepth = getDepth();

        // Find actual image dimensions:
        TextLayout[] tl = getTextLayouts(lines);
        // The full text as one layout supplies the line height used as the scale.
        TextLayout[] tlBase = getTextLayouts(new String[] {getText()});

        Rectangle2D lineRect = getTextPixelsBounds(tlBase);
        lineHeightPixels = lineRect.getHeight();

        double textHeightPixels = lineHeightPixels * lines.length;

        Rectangle2D bounds = getTextPixelsBounds(tl);
        double textWidthPixels = bounds.getWidth();

        // Each text region is capped at the box size, with image rows running along depth.
        // Example: width and depth 2, textHeight 0.25, lineHeightPixels 30, two lines and a widest
        // line of 90 px. One pixel is 0.25 / 30 world units, so 60 px gives a height of 0.5 and 90
        // px a width of 0.75.
        double actualCompHeight = Math.min(compDepth, pixelsToWorld(textHeightPixels));
        double actualCompWidth = Math.min(compWidth, pixelsToWorld(textWidthPixels));

        // Round to next power of two:
        double actualHeightPixels = worldToPixels(actualCompHeight);
        double actualWidthPixels = worldToPixels(actualCompWidth);
        // In the example, 90 px rounds up to 128 and 60 px to 64, so the image covers more than
        // the text region.
        int imageWidth = roundup((int)Math.ceil(actualWidthPixels));
        int imageHeight = roundup((int)Math.ceil(actualHeightPixels));

        // Actual world coordinates for texture image:
        double x1 = (compWidth - actualCompWidth) / 2.0;
        // The image's left edge sits at x1 so the text region is centred. In the example, x1 =
        // 0.625 and x2 = 0.625 + 128 * 0.25 / 30 ≈ 1.692.
        double x2 = x1 + pixelsToWorld(imageWidth);

        double y1 = (compDepth - actualCompHeight) / 2.0;
        double y2 = y1 + pixelsToWorld(imageHeight);

        // Normalized texture coordinates:
        u1 = (float)((0.0 - x1) / (x2 - x1));
        // Maps the box edges into image space; in the example u1 ≈ -0.586 and u2 ≈ 1.289, which
        // fall outside 0..1 where clamping applies. v works the same way along depth.
        u2 = (float)((compWidth - x1) / (x2 - x1));
        v1 = (float)((0.0 - y1) / (y2 - y1));
        v2 = (float)((compDepth - y1) / (y2 - y1));

        // Create image, RGB with no alpha:
        BufferedImage img = new BufferedImage(imageWidth, imageHeight,
                                              BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Clear:
        g.setColor(new Color(getColour().x, getColour().y, getColour().z));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());

        // Avoid single pixel wide border around image:
        g.setClip(1, 1, img.getWidth() - 2, img.getHeight() - 2);

        // Set text font:
        g.setFont(new Font(fontName, fontStyle, fontSize));
        g.setColor(new Color(getTextColour().x, getTextColour().y, getTextColour().z));

        for (int i = 0; i < tl.length; i++) {
            TextLayout layout = tl[i];
            Rectangle2D r = layout.getBounds();

            // Translate to origin "fix hotspot":
            double tx = -r.getX();
            double ty = -r.getY();
            // Each line is shifted so its bounds start at the origin and centred horizontally
            // within actualWidthPixels. Lines are stacked lineHeightPixels apart, with the block
            // centred on actualHeightPixels / 2; text deeper than the box extends past the clip
            // and is not drawn.
            layout.draw(g,
                        (float)(tx + actualWidthPixels / 2.0 - r.getWidth() / 2.0),
                        (float)(ty + lineHeightPixels * i
                                - textHeightPixels / 2.0
                                + actualHeightPixels / 2.0));
        }
        g.dispose();

        return img;
    }

    private double getCompHeightPixels() {
        // Pixel count that spans the box height at the scale where lineHeightPixels equals
        // textHeight in world units.
        double ratio = getHeight() / getTextHeight();
        return lineHeightPixels * ratio;
    }

    private double pixelsToWorld(double pixel) {
        // Height cancels out, leaving pixel * textHeight / lineHeightPixels. With lineHeightPixels
        // 30 and textHeight 0.25, 120 px is 1.0.
        return pixel * getHeight() / getCompHeightPixels();
    }

    private double worldToPixels(double world) {
        return world / getHeight() * getCompHeightPixels();
    }

    private TextLayout[] getTextLayouts(String[] lines) {
        // The 1x1 dummy image only supplies a FontRenderContext. The hint and font match
        // createImage, so the measurements agree with the drawing.
        Graphics2D g = dummyImg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Font font = new Font(fontName, fontStyle, fontSize);

        // Create one text layout per line:
        FontRenderContext frc = g.getFontRenderContext();
        TextLayout[] tl = new TextLayout[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Empty lines become a single space because TextLayout rejects an empty string; this
            // keeps blank lines in the layout.
            tl[i] = new TextLayout(lines[i].isEmpty() ? " " : lines[i], font, frc);
        }
        g.dispose();
        return tl;
    }

    private Rectangle2D getTextPixelsBounds(TextLayout[] tl) {
        double w = 0.0;
        double h = 0.0;
        for (int i = 0; i < tl.length; i++) {
            Rectangle2D r = tl[i].getBounds();
            // The block is as wide as its widest line and as tall as its line heights summed.
            w = Math.max(w, r.getWidth());
            h += r.getHeight();
        }
        return new Rectangle2D.Double(0.0, 0.0, w, h);
    }

//----------------------------------------------------------------------
// VRML generation
//----------------------------------------------------------------------

    @Override
    public String getVRML() {
        // Remove all old texture information:
        HashMap textureUrlMap = vrmlTool.getTextureUrlMap();
        // The map is emptied on every call, so afterwards it holds at most this object's current
        // texture.
        textureUrlMap.clear();

        // Update texture information with current texture:
        Texture texture = appearance.getTexture();
        // Note that relative image path maybe null if export not in progress
        // (e.g. if texture previewed in 3D editor)
        String imgRelPath = relativeVrmlPath;
        if (texture != null && imgRelPath != null) {
            textureUrlMap.put(texture, imgRelPath);
        }

        return super.getVRML();
    }

    @Override
    public String getRelativeVrmlPath() {
        return relativeVrmlPath;
    }

    @Override
    public void setRelativeVrmlPath(String relImgPath) {
        relativeVrmlPath = relImgPath;
    }

//----------------------------------------------------------------------
// TexturedObject API
//----------------------------------------------------------------------

    @Override
    public BufferedImage getImage() {
        BufferedImage image = dummyImg;
        ImageComponent[] ic = appearance.getTexture().getImages();
        // Falls back to the 1x1 dummy image when the texture has no 2D image component.
        if (ic.length > 0 && ic[0] instanceof ImageComponent2D) {
            image = ((ImageComponent2D)ic[0]).getImage();
        }
        return image;
    }

    /**
     * Not supported; does nothing.
     */
    @Override
    public void setImage(URL url, boolean showWarning) {
    }

    @Override
    public URL getCurrentImageURL() {
        return null;
    }

    @Override
    public Class getEditor() {
        // Disable image editing:
        return java.lang.Object.class;
    }

//----------------------------------------------------------------------
// Utility methods
//----------------------------------------------------------------------

    /**
     * Convert a string into several lines. Line breaks are designated
     * by the ASCII string "\n" (escaped from the user).
     */
    private static String[] getLines(String text) {
        // The regex matches a backslash followed by n, so the source literal "The\\nend" splits
        // into "The" and "end", while a real newline character does not split.
        return text.split("\\\\n");
    }

//----------------------------------------------------------------------
// Test routines
//----------------------------------------------------------------------

    private static void test3D(BranchGroup node) {
        // Create a Canvas3D using the preferred configuration
        Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
        canvas.setSize(640, 480);

        // Create a simple scene and attach it to the virtual universe
        SimpleUniverse universe = new SimpleUniverse(canvas);
        TransformGroup vtg =
            universe.getViewingPlatform().getMultiTransformGroup().
            getTransformGroup(0);
        Transform3D t3d = new Transform3D();
        // The camera sits at (1, 2, 2) looking at the origin with Y up; lookAt builds a view
        // transform, which is inverted to place the viewing platform.
        t3d.lookAt(new Point3d(1.0, 2.0, 2.0), new Point3d(0.0, 0.0, 0.0),
                   new Vector3d(0.0, 1.0, 0.0));
        t3d.invert();
        vtg.setTransform(t3d);

        universe.addBranchGraph(node);

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        frame.add("Center", canvas);
        frame.pack();
        frame.setVisible(true);
    }

    private static void test2D(TextArea txtArea) throws Exception {
        // Test 2D rendering in separate image frame:
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(640, 480);
        frame.setVisible(true);
        BufferedImage img = txtArea.getImage();
        // Repaints once a second with no exit: a red fill, then the texture image at (100, 100).
        // The process ends only when the frame is closed, through EXIT_ON_CLOSE.
        while (true) {
            Graphics g = frame.getContentPane().getGraphics();
            g.setColor(Color.RED);
            g.fillRect(0, 0, 1000, 1000);
            g.drawImage(img, 100, 100, null);
            g.dispose();
            Thread.sleep(1000);
        }
    }

    public static void main(String[] args) throws Exception {
        // Demo: a 2 by 2 area with text height 0.25 and two lines, plus a Label, shown in a 3D
        // view and then as a 2D image.
        TextArea txtArea = new TextArea();
        txtArea.setWidth(2.0f);
        txtArea.setDepth(2.0f);
        txtArea.setTextHeight(0.25f);
        txtArea.setText("The\\nend");

        Label label = new Label();
        label.setText("Hello World");
        label.setTextHeight(0.5f);

        BranchGroup node = new BranchGroup();
        node.addChild(label);
        node.addChild(txtArea);
        test3D(node);

        test2D(txtArea);
    }
}
