/*
 * Draws a string into a texture and puts it on a thin box whose width and depth are properties and
 * whose height is fixed at 0.01. Every property change calls update, which first calls
 * createTexture. Through createImage, that measures the text in a fixed bold 24-point font,
 * derives a pixels-per-world-unit ratio from the measured line height and textHeight, sizes a
 * power-of-two image from width and depth, fills the background colour and draws each line
 * centred. createImage also sets lineHeightPixels and the u/v fields that update then uses for the
 * box geometry, so the texture must be made before the geometry. Lines are separated by a literal
 * backslash followed by n, not a newline character.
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

/**
 * Displays a planar rectangle in the X - Z plane containing
 * a string of text.
 *
 * The text is displayed in the X - Z plane, with +Z pointing towards
 * the top of the text, +X to the right (normal text rules).
 */
public class POTextArea
        extends DefaultPropertyOwner
        implements ParametricObject, DimensionObject, SetColor  {

    // Parameters

    public final Property<Float> width = addObjectProperty("width", 1f);

    /**
     * Fixed slab thickness: getDimension reports it, setDimension ignores d.y, and getAllowedAxis
     * offers only X and Z. getCompHeightPixels divides by it, and it cancels out in worldToPixels.
     */
    private final float height = 0.01f;

    public final Property<Float> depth = addObjectProperty("depth", 1f);
    /**
     * The Java literal holds a backslash and an n, the separator getLines splits on, so the
     * default shows two lines, Abc and 123.
     */
    public final Property<String> text = addObjectProperty("text", "Abc\\n123");
    public final Property<Float> textHeight = addObjectProperty("textHeight", 1f);
    public final Property<String> fontName = addObjectProperty("fontName", "SansSerif");
    public final Property<Color3f> bgColour = addObjectProperty("bgColour", new Color3f(1f, 1f, 1f));
    public final Property<Color3f> textColour = addObjectProperty("textColour", new Color3f(0f, 0f, 0f));

    /**
     * Style and size are fixed and used both to measure and to draw, so the measured bounds match
     * the drawn glyphs.
     */
    private int fontStyle = Font.BOLD;
    private int fontSize = 24;

    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    private final Appearance appearance = ImageBoxGeometry.createAppearance();

    // only used to obtain a font render context for measuring text
    private static BufferedImage dummyImg = new BufferedImage(1,
            1, BufferedImage.TYPE_INT_ARGB);

    /**
     * Set by createImage before it calls worldToPixels, which reads it through
     * getCompHeightPixels.
     */
    private double lineHeightPixels;
    // Texture coords
    private float u1, v1, u2, v2;

    public POTextArea() {
        TextureAttributes ta = new TextureAttributes();
        // REPLACE makes the rendered colour come from the texture alone, so the text keeps its own
        // colours whatever the material or lighting.
        ta.setTextureMode(TextureAttributes.REPLACE);
        appearance.setTextureAttributes(ta);
        update();
    }

    /**
     * Any property change, including text, font and colours, regenerates both the texture and the
     * geometry.
     */
    public void ownerPropertyChange(PropertyChangeEvent evt) {
        update();
    }

    public float getWidth() {
        return width.get();
    }

    public void setWidth(float width) {
        this.width.set(width);
    }

    public float getHeight() {
        return height;
    }

    public float getDepth() {
        return depth.get();
    }

    public void setDepth(float depth) {
        this.depth.set(depth);
    }

    @Override
    public void setDimension(Vec3 d) {
        // A null size is ignored, and the Y part never applies since the height is fixed.
        if (d != null) {
            width.set(d.x);
            depth.set(d.z);
        }
    }

    @Override
    public Vec3 getDimension() {
        return new Vec3(width.get(), height, depth.get());
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XZ;
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public String getText() {
        return text.get();
    }

    public void setTextHeight(float textHeight) {
        this.textHeight.set(textHeight);
    }

    public float getTextHeight() {
        return textHeight.get();
    }

    public void setFontName(String fontName) {
        this.fontName.set(fontName);
    }

    public String getFontName() {
        return fontName.get();
    }

    public Color3f getColor() {
        return bgColour.get();
    }

    /**
     * The background colour serves as the object's colour; createTexture also uses it as the
     * texture boundary colour.
     */
    public void setColor(Color3f colour) {
        bgColour.set(colour);
    }

    public void setTextColour(Color3f textColour) {
        this.textColour.set(textColour);
    }

    public Color3f getTextColour() {
        return textColour.get();
    }

    /**
     * createTexture must run first because createImage sets the u/v fields read below.
     */
    private void update() {
        Texture texture = createTexture();
        appearance.setTexture(texture);
        // Half extents: the box is centred in X and Z and runs from y = 0 to y = h.
        float w = getWidth() / 2.0f;
        float h = getHeight();
        float d = getDepth() / 2.0f;
        // a platform
        GeometryArray cube = ImageBoxGeometry.createGeometryArray(
                new float[] {
                        // Coords
                        -w, 0f, -d, w, 0f, -d, w, 0f, d, -w, 0f, d,
                        -w, h, -d, w, h, -d, w, h, d, -w, h, d, },
                new float[] {
                        u1, 1f - v1, u2, 1f - v1, u2, 1f - v2, u1, 1f - v2,
                        u1, 1f - v1, u2, 1f - v1, u2, 1f - v2, u1, 1f - v2, },
                new int[] { 7, 6, 5, 4, 1, 0, 4, 5, 2, 1, 5, 6, 3, 2, 6, 7, 0, 3, 7,
                        4, });
        // Swaps the contents of the same root, so holders of getObject's group see the new shape.
        rootBG.removeAllChildren();
        rootBG.addChild(SGUtils.wrapInBrancGroup(new Shape3D(cube, appearance)));
    }

    public BranchGroup getObject() {
        return rootBG;
    }

    /**
     * Builds a mipmapped texture from the text image. CLAMP applies outside the 0 to 1 range, with
     * the boundary colour set to the background colour at full alpha.
     */
    public Texture createTexture() {
        BufferedImage img = createImage();
        Texture t = new TextureLoader(img,
                TextureLoader.GENERATE_MIPMAP).getTexture();
        Color3f mc = getColor();
        t.setBoundaryColor(mc.x, mc.y, mc.z, 1f);
        t.setBoundaryModeS(Texture.CLAMP);
        t.setBoundaryModeT(Texture.CLAMP);

        // Allow the images to be read back
        ImageComponent[] img_comp = t.getImages();
        // Each mipmap level gets read permission, so the images can be read back once the texture
        // is live.
        for (int i = 0; i < img_comp.length; i++) {
            img_comp[i].setCapability(ImageComponent.ALLOW_IMAGE_READ);
        }
        return t;
    }

    /**
     * Returns the smallest power of two not below val, at least 1: 300 gives 512, 512 stays 512,
     * and 0 or a negative value gives 1.
     */
    private static int roundup(int val) {
        int rv = 1;
        while (rv < val)
            rv *= 2;
        return rv;
    }

    /**
     * Render a BufferedImage with text drawn onto it.
     *
     * @return a rendered image
     */
    private BufferedImage createImage() {
        String[] lines = getLines(getText());
        double compWidth = getWidth();
        double compDepth = getDepth();

        TextLayout[] textLines = getTextLayouts(lines);

        // The unsplit text is laid out as a single line to measure one height for every line, so
        // all lines share one spacing whatever glyphs each holds.
        TextLayout[] testLines = getTextLayouts(new String[] {getText()});
        Rectangle2D r2d = getTextPixelsBounds(testLines);
        // Must be set before worldToPixels runs below, since getCompHeightPixels reads it.
        lineHeightPixels = r2d.getHeight();
        double totalHeightPixels = lineHeightPixels * lines.length;

        r2d = getTextPixelsBounds(textLines);
        double textWidthPixels = r2d.getWidth();
        // The image is made at twice the measured pixel size, and g2d.scale below draws the text
        // at the same factor.
        double scale = 2;
        // worldToPixels works out to world * lineHeightPixels / textHeight, with the fixed 0.01
        // height cancelling. Example: if the measured line is 30 pixels, width 1 and textHeight 1
        // give 30 * 2 = 60 pixels, rounded up to an image 64 wide.
        double compWidthPixels = worldToPixels(compWidth) * scale;
        double compHeightPixels = worldToPixels(compDepth) * scale;

        int imageWidth = roundup((int) Math.ceil(compWidthPixels));
        int imageHeight = roundup((int) Math.ceil(compHeightPixels));

        u1 = 0f;
        u2 = 1f;
        v1 = 0f;
        v2 = 1f;

        BufferedImage img = new BufferedImage(imageWidth, imageHeight,
                BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = img.createGraphics();

        // fill bg
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Color3f bc = getColor();
        g2d.setColor(new Color(bc.x, bc.y, bc.z));
        // Fills the whole image so areas outside the text show the background colour.
        g2d.fillRect(0, 0, img.getWidth(), img.getHeight());

        // fill fg
        g2d.setFont(new Font(fontName.get(), fontStyle, fontSize));
        Color3f tc = getTextColour();
        g2d.setColor(new Color(tc.x, tc.y, tc.z));
        // From here on, drawing coordinates are in measured pixels, half the image pixels, which
        // is why the image size is divided by scale below.
        g2d.scale(scale, scale);
        for (int i = 0; i < textLines.length; i++) {
            TextLayout tl = textLines[i];
            Rectangle2D b = tl.getBounds();
            // Layout bounds start at their own x and y (y negative above the baseline), so
            // subtracting them puts the top-left of the glyphs at the target point.
            double dx = -b.getX();
            double dy = -b.getY();
            // Each line is centred horizontally, and the block of lines is centred vertically,
            // with line i placed i line heights below the block's top. Example: an image 64 wide
            // at scale 2 has its centre at 16, so a 20-pixel-wide line starts at 6.
            tl.draw(g2d, (float) (dx + imageWidth / scale / 2
                    - b.getWidth() / 2),
                    (float) (dy + lineHeightPixels * i - totalHeightPixels
                            / 2 + imageHeight / scale / 2));
        }
        g2d.dispose();
        return img;
    }

    /**
     * Panel height in pixels for the current text size: height / textHeight times one line's pixel
     * height.
     */
    private double getCompHeightPixels() {
        // Convert from given height-of-text to pixels
        double ratio = getHeight() / getTextHeight();
        double compHeightPixels = lineHeightPixels * ratio;
        return compHeightPixels;
    }

    private double pixelsToWorld(double pixels) {
        double worldHeight = getHeight();
        return pixels * (worldHeight) / getCompHeightPixels();
    }

    private double worldToPixels(double world) {
        double worldHeight = getHeight();
        return world / (worldHeight) * getCompHeightPixels();
    }

    private TextLayout[] getTextLayouts(String[] s) {
        Graphics2D g2d = dummyImg.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Font font = new Font(fontName.get(), fontStyle, fontSize);
        FontRenderContext frc = g2d.getFontRenderContext();
        TextLayout[] rv = new TextLayout[s.length];
        for(int i = 0; i < s.length; i++) {
            // Empty strings become a single space because TextLayout rejects zero-length text;
            // this also keeps a blank line at full height.
            rv[i] = new TextLayout(s[i].isEmpty() ? " " : s[i], font, frc);
        }
        g2d.dispose();
        return rv;
    }

    /**
     * Width is the widest layout, and height is the sum of all layout heights.
     */
    private Rectangle2D getTextPixelsBounds(TextLayout[] textLayouts) {
        double w = 0;
        double h = 0;
        for(TextLayout tl : textLayouts) {
            Rectangle2D r2d = tl.getBounds();
            w = Math.max(w, r2d.getWidth());
            h += r2d.getHeight();
        }
        return new Rectangle2D.Double(0d, 0d, w, h);
    }

    private static String[] getLines(String input) {
        // The regex matches a literal backslash followed by n. String.split drops trailing empty
        // pieces, so "a\\n" in source yields just "a".
        return input.split("\\\\n");
    }

    /**
     * Opens this object in the parametric viewer.
     */
    public static void main(String[] args) {
        ParametricObjectViewer.view(POTextArea.class);
    }
}
