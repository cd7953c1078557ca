/*
 * Renders a one-line text label as a raster image in the 3D scene, drawn with depth testing off
 * and a sort key of Integer.MAX_VALUE through SortableShape. Setting the text or border colour
 * redraws the label into a new BufferedImage on the caller's thread. The Updater behavior then
 * copies that image into the raster on the next frame. update and processStimulus both lock the
 * banner, so the image, width and height are always read as one set.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Raster;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Point3f;

public class InfoBanner extends Widget3D {
    private Raster raster;
    private BufferedImage bufferedImage;
    private ImageComponent2D imageComponent2D;
    /**
     * Label size in pixels. The image itself may be larger, because its sides are rounded up to
     * powers of two.
     */
    private int width = 1, height = 1;
    private String infoText = "";
    private Color bgColor = new Color(1.0f, 1.0f, 0.85f);
    private Color textColor = Color.BLACK;
    private Color borderColor = Color.BLACK;
    /**
     * Behavior that pushes the new image into the raster; it stays disabled until update asks for
     * a frame.
     */
    private Updater updater;
    
    public InfoBanner() {
        // A 1 by 1 placeholder until the first update.
        bufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        imageComponent2D = new ImageComponent2D(ImageComponent.FORMAT_RGBA, bufferedImage);
        // Anchored at the local origin, showing the width by height area from the image's corner.
        raster = new Raster(new Point3f(0, 0, 0), Raster.RASTER_COLOR, 0, 0, width, height, imageComponent2D, null);
        raster.setClipMode(Raster.CLIP_IMAGE);
        // image, size and offset are changed after the raster goes live
        raster.setCapability(Raster.ALLOW_IMAGE_WRITE);
        raster.setCapability(Raster.ALLOW_SIZE_WRITE);
        raster.setCapability(Raster.ALLOW_OFFSET_WRITE);
        init(createShapeDrawnLast(raster));
        updater = new Updater();
        // The behavior has to be in the scene graph for its wakeups to run.
        this.addContent(updater);
    }

    public static Shape3D createShapeDrawnLast(Raster raster) {
        Appearance app = new Appearance();
        app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f));
        RenderingAttributes ra = new RenderingAttributes();
        // Depth testing is off so scene geometry never hides the label.
        ra.setDepthBufferEnable(false);
        app.setRenderingAttributes(ra);
        TransparencyAttributes transparency = new TransparencyAttributes();
        transparency.setTransparencyMode(TransparencyAttributes.BLENDED);
        app.setTransparencyAttributes(transparency);
        // Create a Shape3D node with the specified geometry, appearance, and SORTED
        Shape3D shape = new SortableShape(raster, app, Integer.MAX_VALUE);
        return shape;
    }

    public void setBorderColor(Color c) {
        this.borderColor = c;
        update();
    }

    public void setInfo(String text) {
        // Null is treated as empty text, which gives a label of minimum width.
        if (text == null) {
            text = "";
        }
        this.infoText = text;
        update();
    }

    private synchronized void update() {
        // This first graphics context is only used to measure the text.
        Graphics2D g = bufferedImage.createGraphics();
        g.setFont(new Font(g.getFont().getName(), Font.PLAIN, 10));
        // Height is fixed at 14 pixels for the 10-point font. Width starts at 1 and grows to the
        // text width plus 2, leaving room for the border.
        this.width = 1;
        this.height = 14;
        int w = g.getFontMetrics().stringWidth(infoText);
        if (w + 2 > width) {
            width = w + 2;
        }
        
        int w2 = width;
        int h2 = height;
        // h & (h - 1) is zero only for powers of two, so any other size is rounded up. For
        // example, a height of 14 gives highestOneBit 8, times 2, which is 16. The width works the
        // same way: 37 becomes 64.
        if ((h2 & (h2 - 1)) != 0) {
            h2 = Integer.highestOneBit(h2) * 2;
        }        
        if ((w2 & (w2 - 1)) != 0) {
            w2 = Integer.highestOneBit(w2) * 2;
        }
        
        // A fresh image each time, so the behavior never copies a half-drawn one. Only the
        // top-left width by height area is painted.
        bufferedImage = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_RGB);
        g = bufferedImage.createGraphics();
        g.setFont(new Font(g.getFont().getName(), Font.PLAIN, 10));
        g.setBackground(bgColor);
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        g.setColor(borderColor);
        // One-pixel border just inside the label area.
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(textColor);
        // Baseline at y 10, inset 1 pixel from the left.
        g.drawString(infoText, 1, 10);
        bufferedImage.flush();
        // Shifts the image by minus half its width and minus its height. For example, a width of
        // 40 gives (-20, -14).
        raster.setDstOffset(-width / 2, -height);
        // The raster writes themselves are left to the behavior.
        updater.update();
    }

    private class Updater extends Behavior {

        /**
         * Zero elapsed frames means it wakes at the next frame.
         */
        private WakeupCondition wakeupCondition = new WakeupOnElapsedFrames(0, false);

        public Updater() {
            setSchedulingBounds(SGUtils.infiniteSphere);
            // Disabled until update enables it. Infinite bounds keep it scheduled wherever the
            // banner sits.
            setEnable(false);
        }

        public void update() {
            setEnable(true);
        }

        @Override
        public void initialize() {
            wakeupOn(wakeupCondition);
        }

        @Override
        public void processStimulus(Iterator<WakeupCriterion> criteria) {
            synchronized (InfoBanner.this) {
                // Wraps the latest image by value (byReference false) and resizes the raster to
                // the label area. The lock stops update from swapping the image partway through.
                imageComponent2D = new ImageComponent2D(ImageComponent.FORMAT_RGB, bufferedImage, false, false);
                raster.setSize(width, height);
                raster.setImage(imageComponent2D);
                // Re-arms the wakeup and then disables itself, so each update call produces one
                // copy.
                wakeupOn(wakeupCondition);
                setEnable(false);
            }
        }
    }
}
