/*
 * Renders a string into a transparent image and shows it as a Java 3D raster that stays the same
 * pixel size and is centred below its anchor. It is used for the axis letters and the Persp/Iso
 * label. The constructor depends on createImage having set stringBounds first, because the raster
 * offset is worked out from those bounds.
 */
package no.zenriro.hvrc.vred.tools.compass;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Raster;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Point3f;

public class CompassText extends Widget3D {

    /**
     * Text bounds from the font metrics, measured from the baseline, so getY is negative.
     */
    public Rectangle2D stringBounds;
    public BufferedImage img;

    CompassText(String ext) {

        img = createImage(ext);

        ImageComponent2D ic2d = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, img);
        Raster ras = new Raster(new Point3f(0f, 0f, 0f),
                Raster.RASTER_COLOR,
                0, 0, img.getWidth(), // width
                img.getHeight(), // height
                ic2d,
                null);

        // Moves the image left by half the text width plus one pixel, e.g. x 0 and width 8 give
        // -5, and shifts it vertically by the text height.
        ras.setDstOffset( (int) -(1 + stringBounds.getX() + stringBounds.getWidth() / 2),
                (int) -stringBounds.getHeight());
        SortableShape s = new SortableShape(ras, createAppearance(), 100);
        // Scaled by 0.3 and moved down 0.2, so the label sits just below its part's origin.
        init(SGUtils.createTransformGroup(
                new Mat4().scale(.3),
                new Node[]{s}));
        setTransform(new Mat4().translate(new Vec3(0, -.2f, 0)));
    }

    private Appearance createAppearance() {

        Appearance gui = new Appearance();
        // No culling and no depth test, so the label is drawn whatever its depth or facing.
        gui.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                PolygonAttributes.CULL_NONE, 0));
        RenderingAttributes ra = new RenderingAttributes();
        ra.setDepthBufferEnable(false);
        gui.setRenderingAttributes(ra);
        gui.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, .01f));
        return gui;
    }

    /**
     * Creates an image containing the supplied string.
     */
    public BufferedImage createImage(String theString) {

        //initialize parameters
        Color theColor = Color.WHITE;
        // Alpha is 0 in TYPE_INT_ARGB, so the background is transparent white.
        int backgroundRgb = 0xffffff;
        int border = 1;
        Font font = new Font("SansSerif", Font.BOLD, 13);
        boolean antiAlias = true; // Enable anti-aliasing

        // find the size of the image
        Graphics2D g2d =
                (Graphics2D) new BufferedImage(1, 1,
                        BufferedImage.TYPE_INT_ARGB).getGraphics();

        Object antiAliasOn = (antiAlias ?
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON :
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                antiAliasOn);
        g2d.setFont(font);
        stringBounds = g2d.getFontMetrics().getStringBounds(theString, g2d);
        g2d.dispose();

        // Example: bounds 7×16 with border 1 give 11×18, which the power-of-two step below raises
        // to 16×32.
        int width = (int) stringBounds.getBounds().width + 2 * border + 2;
        int height = (int) stringBounds.getBounds().height + 2 * border;

        /* Create, fill and return image; sizes are rounded up to powers of two. */
        if ((width & (width - 1)) != 0)
            width = Integer.highestOneBit(width) * 2;
        if ((height & (height - 1)) != 0)
            height = Integer.highestOneBit(height) * 2;
        BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, backgroundRgb);
        Graphics2D g2Image =
                (Graphics2D) image.getGraphics();
        g2Image.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                antiAliasOn);
        g2Image.setFont(font);
        g2Image.setColor(theColor);

        // place the text so its bounds start inside the border
        int x = border - (int) stringBounds.getX();
        // The bounds' y is minus the ascent, so this puts the top of the glyphs at the border.
        int y = border - (int) Math.floor(stringBounds.getY());

        g2Image.drawString(theString, x, y);

        g2Image.dispose();
        return image;
    }

}
