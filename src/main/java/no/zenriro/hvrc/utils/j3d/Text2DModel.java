/*
 * Renders a string into an ARGB image with background, border and padding, and shows that image on
 * an ImageQuad under a scaling TransformGroup. Each setter that changes a setting calls update3D,
 * which drops every child and rebuilds the whole subtree from the current fields. An empty string
 * leaves the group with no children.
 */
package no.zenriro.hvrc.utils.j3d;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

/**
 * A text label model is a quad textured with a rendered string
 */
public class Text2DModel extends BranchGroup {
    private Font font;
    private String text = "Hello world";
    private float height = 1f;
    private int border = 1;
    private int padding = 3;
    /**
     * Packed ARGB value written to every pixel of the image; the default 0xFFFFFFFF is opaque
     * white.
     */
    private int bgColor = 0xFFFFFFFF;
    private Color borderColor = Color.GRAY;
    private Color textColor = Color.BLACK;
    private boolean filter = true;
    private boolean antialias = true;
    private boolean usePixelHeight = false;
    private boolean isYUp = true;
    /**
     * Height in pixels of the last rendered image. It stays 0 until update3D runs with non-empty
     * text, as with the no-argument constructor.
     */
    private int pixelHeight=0;
    private int sortValue =0;

    public Text2DModel(){
        this("", 1f);
    }

    public Text2DModel(String txt, float h){
        this(txt, h, new Font("", Font.PLAIN, 22));
    }

    /**
     * Capabilities cannot be set once a node is live, so they are set here before the first build.
     * The CHILDREN_WRITE and EXTEND capabilities let update3D remove and add children after the
     * group is attached.
     */
    public Text2DModel(String txt, float h, Font font){
        this.font =font;
        text = txt;
        height = h;
        // Visuals
        setCapability(ALLOW_DETACH);
        setCapability(ALLOW_CHILDREN_EXTEND);
        setCapability(ALLOW_CHILDREN_WRITE);
        // build the initial children
         update3D();
    }

    /**
     * Like most setters, this rebuilds only when the value differs; setColors and setSortValue
     * rebuild on every call.
     */
    public void setText(String txt){
        if(text.equals(txt)==false){
            text = txt;
            update3D();
        }
    }

    public void setFont(Font f){
        if(font.equals(f)==false) {
            font = f;
            update3D();
        }
    }
    /**
     * The int argument is compared with and stored into the float height, so fractional heights
     * can only be set through a constructor.
     */
    public void setHeight(int h){
        if(height!=h) {
            height = h;
            update3D();
        }
    }
    public void setBorder(int width,int padd){
        if(border!=width || padding!=padd){
            border = width;
            padding = padd;
            update3D();
        }
    }
    public void setColors(int bg,Color borderC,Color textC){
        bgColor     = bg;
        borderColor = borderC;
        textColor   = textC;
        update3D();
    }
    public void setFilter(boolean nearest){
        if(filter!=nearest){
            filter = nearest;
            update3D();
        }
    }
    public void setYUp(boolean y_up){
        if(isYUp!=y_up){
            isYUp = y_up;
            update3D();
        }
    }
    public void setAntialias(boolean aa){
        if(antialias!=aa){
            antialias = aa;
            update3D();
        }
    }
    public void setUsePixelHeight(boolean use){
        if(usePixelHeight!=use){
            usePixelHeight=use;
            update3D();
        }
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    public int getSortValue() {
        return sortValue;
    }

    public void setSortValue(int sortValue) {
        this.sortValue = sortValue;
        update3D();
    }

    public void update3D(){
        removeAllChildren();
        if(text.isEmpty()==false) {
            BufferedImage img = createImage(text);
            pixelHeight = img.getHeight();
            ImageQuad quad = new ImageQuad(img,isYUp,filter);
            quad.setSortValue(sortValue);
            // The scale maps the image height onto height world units. For example, an image 32
            // pixels tall with height 1 gives 0.03125. With usePixelHeight it is 1, so one pixel
            // becomes one unit.
            float scale = (height / (float)img.getHeight());
            if(usePixelHeight){
                scale = 1f;
            }
            // Shifts x by half the image width, for example -50 for a 100-pixel-wide image.
            Mat4 m = new Mat4().scale(scale).translate(-img.getWidth()/2f,0,0);

            TransformGroup tg = new TransformGroup(m);
            tg.addChild(quad);
            addChild(SGUtils.wrapInBrancGroup(tg));
        }
    }


        private BufferedImage createImage(String text) {
        Object aa = antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;

        // A throwaway 1x1 image supplies a Graphics2D with the same font and antialias hint, so
        // the string can be measured before the real image size is known.
        Graphics2D temp = (Graphics2D)( new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getGraphics();
        temp.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa);
        temp.setFont(font);
        Rectangle2D sb = temp.getFontMetrics().getStringBounds(text, temp);
        temp.dispose();

        // The size is the string bounds plus padding on each side, with 2 extra pixels of width.
        // For example, bounds of 80x26 with padding 3 give an 88x32 image.
        int img_w = sb.getBounds().width + padding*2+2;
        int img_h = sb.getBounds().height + padding*2;

        BufferedImage image = new BufferedImage(img_w, img_h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, bgColor);
            }
        }

        Graphics2D g = (Graphics2D) image.getGraphics();

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa);

        g.setFont(font);
        g.setColor(borderColor);
        // Each pass draws a rectangle one pixel further inward, so border gives that many pixels
        // of frame.
        for(int wi=0;wi<border;wi++) {
            g.drawRect(wi,wi,img_w-1-wi*2,img_h-1-wi*2);
        }
        g.setColor(textColor);
        // The bounds' y is negative, about minus the ascent, so subtracting its floor puts the
        // baseline below the top padding. Subtracting the x offset aligns the glyphs' left edge
        // with the padding.
        g.drawString(text, padding - (int)sb.getX(), padding - (int)Math.floor(sb.getY()));
        g.dispose();
        return image;
    }

}
