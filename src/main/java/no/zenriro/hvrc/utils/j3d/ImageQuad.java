package no.zenriro.hvrc.utils.j3d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JFrame;

import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.PhysicalBody;
import org.jogamp.java3d.PhysicalEnvironment;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.java3d.ViewPlatform;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.java3d.utils.geometry.ColorCube;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Vector3d;

/**
 * A Java3D node showing a BufferedImage that may be larger than the
 * maximum texture size. The image is split into tiles that are no larger
 * than (maxTextureSize,maxTextureSize).
 *
 * The constructor decomposes the image into tiles. Unless non-power-of-two
 * textures are available, the tile textures are sized to powers of two.
 *
 * The BufferedImage may be edited. Just call refresh(...) or refresh() to apply the change
 * to the visible image.
 */
public class ImageQuad extends BranchGroup {

    /**
     * These settings are shared by every ImageQuad and are read while the tiles are built. Call
     * configure(...) before constructing one; instances already built keep their tiling.
     */
    private static int maxTextureSize = 512;
    private static boolean nonPowerOfTwoAvailable = false;
    /**
     * When true, each tile keeps its own padded image and copies changed rows into it before
     * uploading. When false, tiles upload straight from the source image.
     */
    private static boolean useSetSubImageWorkaround = false;

    /**
     * The entire image
     */
    private BufferedImage image;

    /**
     * true means this image has the y axis pointing up
     */
    private boolean yUp = false;

    /**
     * The largest padding accepted when rounding a tile up to a power of two;
     * beyond it the remaining length is split in half instead.
     * Larger maxBorder means more image data is drawn.
     */
    private int maxBorder = 32;

    /**
     * Tiles are kept in row-major order, top row first, and cover disjoint rectangles of the
     * image.
     */
    private ArrayList<Quad> quads = new ArrayList<Quad>();

    private Dimension size;

    private boolean filter = false;
    
    /**
     * Is this shape meant to be used as a HUD?
     */
    private boolean isHUD = false;

    private int sortValue = 0;


    public ImageQuad(BufferedImage image) {
	this(image, false);
    }

    public ImageQuad(BufferedImage image, boolean yUp) {
	this(image, yUp, false);
    }
    
    /**
     * Tile widths and heights are computed per axis and combined as a grid, so there are
     * xsizes.length times ysizes.length tiles. A zero width or height gives no tiles.
     */
    public ImageQuad(BufferedImage image, boolean yUp, boolean filter) {
        this.image = image;
        this.yUp = yUp;
        this.filter = filter;
	size = new Dimension(image.getWidth(), image.getHeight());
	int[] xsizes = getPatchSizes(image.getWidth());
	int[] ysizes = getPatchSizes(image.getHeight());
	for (int y=0, i = 0;i< ysizes.length;i++) {
	    for (int x=0,j=0;j< xsizes.length;j++) {
                // Quad clamps this rectangle to the image edge. x and y therefore advance by the
                // padded size, and only the last tile on each axis can reach past the image.
                Quad quad = new Quad(new Rectangle(x, y, xsizes[j], ysizes[i]));
                quads.add(quad);
                addChild(quad.shape);
		x += xsizes[j];
	    }
	    y += ysizes[i];
	}
    }
    
    /*
     * Checks if there is a chance this image has transparency
     */
    public static boolean hasAlpha(BufferedImage image) {
	// Only these three types count as opaque. Every other type is treated as possibly transparent,
	// which turns on blending for the tiles.
	int type = image.getType();
	if (type == BufferedImage.TYPE_3BYTE_BGR) 
	    return false;
	else if (type == BufferedImage.TYPE_INT_BGR)
	    return false;
	else if (type == BufferedImage.TYPE_INT_RGB)
	    return false;
	else
	    return true;
    }

    /**
     * Missing or non-matching properties leave the defaults: a 512 limit, and power-of-two
     * textures required.
     */
    public static void configure(Canvas3D canvas) {
        Map m = canvas.queryProperties();
	int w = 512;
	int h = 512;
        Object oLimit;
	oLimit = m.get("textureWidthMax");
	if (oLimit != null && oLimit instanceof Integer) {
	    w = (Integer)oLimit;
	}
	oLimit = m.get("textureHeightMax");
	if (oLimit != null && oLimit instanceof Integer) {
	    h = (Integer)oLimit;
	}
	// The smaller limit is used because tiles are cut with the same cap on both axes.
	maxTextureSize = Math.min(w, h);
	oLimit = m.get("textureNonPowerOfTwoAvailable");
	if (oLimit != null && oLimit instanceof Boolean) {
	    nonPowerOfTwoAvailable = ((Boolean)oLimit);
	}
    }

    /**
     * To change the tile image, it has to have an equal image type and
     * at least the size of the old one. The image does not update until you
     * call refresh(...) or refresh().
     *
     * @param image The new source image for this shape.
     */
    public void setImage(BufferedImage image) {
	// The tiles were built for the old type and size, and refresh reads the old size's area from
	// the new image. A larger image is accepted, but its extra area is never shown.
	if (image == null || this.image.getType() != image.getType() ||
		image.getWidth() < size.width || image.getHeight() < size.height)
	    throw new IllegalArgumentException("Illegal image type or size");
	// The textures keep the old pixels until refresh is called.
	this.image = image;
    }

    public BufferedImage getImage() {
	return image;
    }

    /**
     * This method goes through the entire image on every call -
     * so avoid calling this too much.
     */
    public void refresh() {
	for (Quad p : quads) {
	    p.refresh(p.rect);
	}
    }

    /**
     * Repaints parts of this ImageQuad corresponding to the rectangles
     * listed as argument(s). The rectangles can overlap any of the tiles.
     */
    public void refresh(Rectangle... rectangles) {
        // Each rectangle is offered to every tile it overlaps, and the tile clips it to its own
        // area. An empty argument list updates nothing.
        for (Rectangle r : rectangles)
            for (Quad q : quads)
                if (r.intersects(q.rect))
                    q.refresh(r);
    }

    /**
     * Is this shape meant to be used as a HUD?
     */
    public void setHUD(boolean isHUD) {
        // This rewrites attributes on tiles that may be live, which is why Quad sets
        // ALLOW_MODE_WRITE and ALLOW_DEPTH_ENABLE_WRITE.
        this.isHUD = isHUD;
        for (Quad p : quads)
            p.updateRenderingAndTransparencyAttributes();
    }

    /**
     * Is this shape meant to be used as a HUD?
     */
    public boolean isHUD() {
        return isHUD;
    }

    /**
     * @see no.zenriro.hvrc.utils.j3d.sort.SortableShape
     */
    public void setSortValue(int sortValue) {
        this.sortValue = sortValue;
        // Each tile is its own SortableShape, so the value has to reach all of them.
        for (Quad p : quads)
            p.shape.setSortValue(sortValue);
    }

    /**
     * @see #setSortValue
     */
    public int getSortValue() {
        return sortValue;
    }
    
    // =========================================== PRIVATE METHODS

    private int[] getPatchSizes(int len) {
	// Every tile is at least one pixel wide, so len entries are always enough.
	int[] sizes = new int[len];
	int count = 0;
	// Example with power-of-two textures, maxBorder 32 and size 512. len 127 rounds to 128 with 1
	// pixel of padding, giving [128]. len 129 would need 127 pixels to reach 256, so half of it,
	// 65, is rounded to 128, and the last pixel becomes its own tile: [128, 1].
	for (int rest = len; rest > 0;) {
	    int dim = rest;
	    if (!nonPowerOfTwoAvailable && !isPowerOfTwo(dim)) {
	    	dim = roundup(rest);
		if (dim - rest > maxBorder)
		    dim = roundup((rest+1) / 2);
	    }
	    // This cap turns a long axis into several full-size tiles followed by the remainder.
	    dim = Math.min(maxTextureSize, dim);
	    sizes[count++] = dim;
	    // rest goes negative when the last tile is padded past the edge, which ends the loop.
	    rest -= dim;
	}
	int[] black = new int[count];
	System.arraycopy(sizes, 0, black, 0, black.length);
	return black;
    }

    /** Rounds up to the nearest power of two that is not smaller than len. */
    public static int roundup(int len) {
	int round = 1;
	// Values of 1 or less return 1; 129 returns 256.
	while(round < len)
	    round *= 2;
	return round;
    }

    public static boolean isPowerOfTwo(int len) {
        // 1 counts as a power of two here; 0 and negatives do not, since roundup gives 1 for them.
        return len == 2 || roundup(len) == len;
    }

    /**
     * One textured tile of the image.
     */
    private class Quad {
        
        SortableShape shape = new SortableShape(sortValue);
        Rectangle rect;
        int texw,texh;
        ImageComponent2D imgComp;
        BufferedImage quadImage;
        int[] line;

        Quad(Rectangle r) {
            // rect is the same object as r, so the clamping below also changes the tile's stored
            // rectangle. texw and texh keep the padded texture size.
            rect = r;
            texw = r.width;
            texh = r.height;
            // One row is enough: refresh never copies more than rect.width, which is at most texw.
            line = new int[texw];

            // Adjust dims if near image border
            r.width  = Math.min(r.width,  image.getWidth()  - r.x);
            r.height = Math.min(r.height, image.getHeight() - r.y);

            int top, bottom;
            Point3f[] coordinate = null;

            top = r.y;
            bottom = r.y + r.height;

            // With image height 129, the tile at row 128 with height 1 gets top 1 and bottom 0, so
            // image row 0 ends up at the largest y.
            if (yUp) {

                // Flip so that y points up
                top = image.getHeight() - top;
                bottom = image.getHeight() - bottom;
                coordinate = new Point3f[] {
                        new Point3f(r.x,       bottom, 0f),
                        new Point3f(r.x,       top,    0f),
                        new Point3f(r.x+r.width,top,    0f),
                        new Point3f(r.x+r.width,bottom, 0f),
                                        };

            } else {

                // Image coordinates, y pointing down
                coordinate = new Point3f[] {
                        new Point3f(r.x,       bottom, 0f),
                        new Point3f(r.x,       top,    0f),
                        new Point3f(r.x+r.width,top,    0f),
                        new Point3f(r.x+r.width,bottom, 0f),
                                        };
                
            }

            // This is the share of the texture filled by image data; a 127-wide tile in a 128
            // texture gives 127/128. Texture coordinates stop there, so the padding is never
            // drawn.
            float endX = (float)r.width / texw;
            float endY = (float)r.height / texh;

            // The tile's first image row maps to t = 1 and the padding lies below 1-endY.
            TexCoord2f[] tex = new TexCoord2f[] {
                        new TexCoord2f(0,     1-endY),
                        new TexCoord2f(0,     1),
                        new TexCoord2f(endX,  1),
                        new TexCoord2f(endX,  1-endY),
                                    };

            float normals[] = new float[] {
                        0, 0, 1,
                        0, 0, 1,
                        0, 0, 1,
                        0, 0, 1,
                                    };

            // Create geometry
            QuadArray g = new QuadArray(4,
                    QuadArray.COORDINATES |
                    QuadArray.NORMALS |
                    QuadArray.TEXTURE_COORDINATE_2);
            g.setCoordinates(0, coordinate);
            g.setTextureCoordinates(0, 0, tex);
            g.setNormals(0, normals);
            shape.setGeometry(g);

            // Create image, texture and appearance for this quad
            quadImage = new BufferedImage(texw, texh,
                    image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
            imgComp = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, quadImage, false, false);
            // This capability is needed for setSubImage once the node is live.
            imgComp.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);

            Texture2D tex2D = new Texture2D(Texture2D.BASE_LEVEL,
                    Texture2D.RGBA, texw, texh);
            tex2D.setImage(0, imgComp);
            // Clamping keeps filtering at a tile edge from sampling the opposite edge of the same
            // texture.
            tex2D.setBoundaryModeS(Texture2D.CLAMP_TO_EDGE);
            tex2D.setBoundaryModeT(Texture2D.CLAMP_TO_EDGE);

            tex2D.setMagFilter(filter?Texture2D.BASE_LEVEL_LINEAR:Texture2D.BASE_LEVEL_POINT);
            tex2D.setMinFilter(filter?Texture2D.BASE_LEVEL_LINEAR:Texture2D.BASE_LEVEL_POINT);

            // reference used image later instead
            if (!useSetSubImageWorkaround)
                quadImage = null;

            TextureAttributes texAttr = new TextureAttributes();
            texAttr.setTextureMode(TextureAttributes.MODULATE);
            // The mode chosen here is replaced at once by
            // updateRenderingAndTransparencyAttributes; the capability lets setHUD change it
            // later.
            TransparencyAttributes transAttr = new TransparencyAttributes(TransparencyAttributes.NICEST, 0f);
            transAttr.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
            PolygonAttributes polyAttr = new PolygonAttributes();
            // With no culling, tiles show from both sides.
            polyAttr.setCullFace(PolygonAttributes.CULL_NONE);

            RenderingAttributes renderAttr = new RenderingAttributes();
            renderAttr.setCapability(RenderingAttributes.ALLOW_DEPTH_ENABLE_WRITE);
            renderAttr.setDepthBufferEnable(false);

            Appearance app = new Appearance();
            app.setTexture(tex2D);
            app.setTextureAttributes(texAttr);
            app.setTransparencyAttributes(transAttr);
            app.setPolygonAttributes(polyAttr);
            app.setRenderingAttributes(renderAttr);
            shape.setAppearance(app);

            // Set the appearance mode and complete the image
            updateRenderingAndTransparencyAttributes();
            // Until this runs, the texture holds the blank padded image.
            refresh(r);
        }

        private void updateRenderingAndTransparencyAttributes() {
            // HUD tiles always blend and neither test nor write depth.
            shape.getAppearance().getTransparencyAttributes()
                .setTransparencyMode(
                        hasAlpha(image) || isHUD ?
                        TransparencyAttributes.NICEST :
                        TransparencyAttributes.NONE
                    );
            shape.getAppearance().getRenderingAttributes()
                .setDepthBufferEnable(!isHUD);
        }
        
        /**
         * Updates the texture's pixels that lie inside the given rectangle.
         */
        private void refresh(Rectangle r) {

            // Find relative [sx,ex[ [sy,ey[ coordinates
            int sx = r.x - rect.x;
            int ex = sx + r.width;
            int sy = r.y - rect.y;
            int ey = sy + r.height;
            sx = Math.max(sx, 0);
            sy = Math.max(sy, 0);
            ex = Math.min(ex, rect.width);
            ey = Math.min(ey, rect.height);

            // Subimage fills somewhere inside the texture quad
            int destX = sx;
            int destY = sy;
            int width = ex - sx;
            int height = ey - sy;
            // An empty rectangle or one that misses the tile changes nothing.
            if (width <= 0 || height <= 0)
                return;

            // Step up to image coords
            sx += rect.x;
            sy += rect.y;

            if (useSetSubImageWorkaround) {

                // Copy to texture image
                for (int y = 0; y < height; y++) {
                    image.getRGB(sx, sy + y, width, 1, line, 0, image.getWidth());
                    quadImage.setRGB(destX, destY + y, width, 1, line, 0, quadImage.getWidth());
                }
                imgComp.setSubImage(quadImage, width, height, destX, destY, destX, destY);

            } else {

                // Use a direct reference to the source image
                imgComp.setSubImage(image, width, height,
                        sx, sy, /* subimage's image source coordinates */
                        destX, destY /* subimage's texture destination coordinates */);

            }

        }

    }

    // =========================================== TEST

    public static void main(String[] args) throws Exception {

	ViewPlatform vp = new ViewPlatform();
	Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
	configure(canvas);

	// 127 by 129 exercises both the padding and split cases. Under default power-of-two limits
	// this gives one 128-wide column and rows of 128 and 1.
	int w = 127;
	int h = 129;
	// image to show
	BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	Graphics g = bi.getGraphics();
	g.setColor(Color.DARK_GRAY);
	g.fillRect(0, 0, 10000,10000);
	g.setColor(Color.RED);
	g.fillOval(0, 0, w, h);
	g.dispose();

	ImageQuad s = new ImageQuad(bi);

	View view = new View();
	view.setUserHeadToVworldEnable(true);
	view.setPhysicalBody(new PhysicalBody());
	view.setPhysicalEnvironment(new PhysicalEnvironment());
	view.addCanvas3D(canvas);
	view.attachViewPlatform(vp);
	view.setBackClipDistance(1000);

	TransformGroup tg = new TransformGroup();
	tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
	tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
	Transform3D viewT = new Transform3D();
	viewT.setIdentity();
	// lookAt gives a view matrix; its inverse is the ViewPlatform transform.
	viewT.lookAt(new Point3d(10, 0, 0), new Point3d(0,0,0), new Vector3d(0,1,0));
	viewT.invert();
	tg.setTransform(viewT);
	tg.addChild(vp);

	VirtualUniverse uni = new VirtualUniverse();
	BranchGroup vpBG = new BranchGroup();
	vpBG.addChild(tg);
        Locale l = new Locale(uni);
	l.addBranchGraph(vpBG);

	BranchGroup bg = new BranchGroup();
	bg.addChild(s);

	BranchGroup ord = new BranchGroup();
	ord.addChild(new ColorCube());
	ord.addChild(bg);

        l.addBranchGraph(ord);

	JFrame f = new JFrame("Test");
	f.setBounds(  0, 480, 640, 480);
	f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	f.getContentPane().setLayout(new BorderLayout());
	f.getContentPane().add("Center", canvas);
	f.setVisible(true);

	while (true) {
	    double d = System.currentTimeMillis() / 1000d;
	    double r = 300;
	    double x = Math.cos(d) * r;
	    double z = Math.sin(d) * r;
	    // The camera circles (0,64,0) at radius 300 and height 200, one turn every 2π seconds.
	    viewT.lookAt(new Point3d(x, 200, z), new Point3d(0, 64, 0), new Vector3d(0,1,0));
	    viewT.invert();
	    tg.setTransform(viewT);

	    g = bi.getGraphics();
	    g.setColor(new Color((float)Math.random(), (float)Math.random(),
				 (float)Math.random()));
	    g.fillRect(0, 0, 4000, 3000);
	    g.dispose();
            // The whole image was recolored, but only this strip is uploaded, so the rest keeps
            // its old pixels.
            s.refresh(new Rectangle(10, 10, 100, 10));
	    Thread.sleep(10);

	}

    }

}
