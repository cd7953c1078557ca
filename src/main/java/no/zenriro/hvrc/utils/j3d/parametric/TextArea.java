package no.zenriro.hvrc.utils.j3d.parametric;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;

/**
 * A plate Width (X) by Depth (Z), Height thick (Y, from 0 up), centred on the origin in X and Z,
 * with text on its top face: lines centred, each TextHeight high, reading along +X with their top
 * towards -Z. Lines are separated by the two characters backslash and n. Without Opaque only the
 * text is drawn. Every change rebuilds the node's content.
 */
public class TextArea extends BranchGroup {

	private static final int FONT_SIZE = 64;
	private static final int MAX_IMAGE_SIZE = 2048;

	private String text = "Text";
	private float textHeight = 0.1f;
	private String fontName = "SansSerif";
	private final Color3f colour = new Color3f(1f, 1f, 1f);
	private final Color3f textColour = new Color3f(0f, 0f, 0f);
	private boolean opaque = true;
	private float width = 1f;
	private float height = 0.01f;
	private float depth = 0.5f;

	public TextArea() {
		setCapability(ALLOW_DETACH);
		setCapability(ALLOW_CHILDREN_WRITE);
		setCapability(ALLOW_CHILDREN_EXTEND);
		update();
	}

	public String getText() { return text; }
	public void setText(String text) { this.text = text; update(); }
	public float getTextHeight() { return textHeight; }
	public void setTextHeight(float textHeight) { this.textHeight = textHeight; update(); }
	public String getFontName() { return fontName; }
	public void setFontName(String fontName) { this.fontName = fontName; update(); }
	public Color3f getColour() { return new Color3f(colour); }
	public void setColour(Color3f colour) { this.colour.set(colour); update(); }
	public Color3f getTextColour() { return new Color3f(textColour); }
	public void setTextColour(Color3f textColour) { this.textColour.set(textColour); update(); }
	public boolean isOpaque() { return opaque; }
	public void setOpaque(boolean opaque) { this.opaque = opaque; update(); }
	public float getWidth() { return width; }
	public void setWidth(float width) { this.width = width; update(); }
	public float getHeight() { return height; }
	public void setHeight(float height) { this.height = height; update(); }
	public float getDepth() { return depth; }
	public void setDepth(float depth) { this.depth = depth; update(); }

	private void update() {
		Appearance app = new Appearance();
		TextureAttributes ta = new TextureAttributes();
		ta.setTextureMode(TextureAttributes.REPLACE);
		app.setTextureAttributes(ta);
		app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
		app.setTexture(new TextureLoader(createImage(), TextureLoader.GENERATE_MIPMAP).getTexture());
		if (!opaque)
			app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f));
		BranchGroup content = new BranchGroup();
		content.setCapability(ALLOW_DETACH);
		content.addChild(new Shape3D(createGeometry(), app));
		removeAllChildren();
		addChild(content);
	}

	/**
	 * The top face shows the whole image; the other faces take the colour of its corner pixel,
	 * which is background.
	 */
	private GeometryArray createGeometry() {
		float x = width / 2, z = depth / 2, y = height;
		float[] c = {
				-x, y, z, x, y, z, x, y, -z, -x, y, -z, // top
				-x, 0, -z, x, 0, -z, x, 0, z, -x, 0, z, // bottom
				-x, 0, z, x, 0, z, x, y, z, -x, y, z, // front (+Z)
				x, 0, -z, -x, 0, -z, -x, y, -z, x, y, -z, // back
				x, 0, z, x, 0, -z, x, y, -z, x, y, z, // right
				-x, 0, -z, -x, 0, z, -x, y, z, -x, y, -z, // left
		};
		float[] uv = new float[48];
		float[] top = { 0, 0, 1, 0, 1, 1, 0, 1 };
		System.arraycopy(top, 0, uv, 0, top.length);
		for (int i = top.length; i < uv.length; i += 2)
			uv[i + 1] = 1f;
		QuadArray qa = new QuadArray(24, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		qa.setCoordinates(0, c);
		qa.setTextureCoordinates(0, 0, uv);
		return qa;
	}

	private BufferedImage createImage() {
		String[] lines = text.split("\\\\n");
		Font font = new Font(fontName, Font.PLAIN, FONT_SIZE);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.getGraphics().getFontMetrics(font);
		double pixelsPerUnit = fm.getHeight() / Math.max(1e-6, textHeight);
		double fit = Math.min(1, MAX_IMAGE_SIZE / Math.max(1, Math.max(width, depth) * pixelsPerUnit));
		int w = roundUp((int) Math.ceil(width * pixelsPerUnit * fit));
		int h = roundUp((int) Math.ceil(depth * pixelsPerUnit * fit));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (opaque) {
			g.setColor(new Color(colour.x, colour.y, colour.z));
			g.fillRect(0, 0, w, h);
		}
		// The plate maps onto the whole (rounded up) image, so the text is scaled per axis.
		g.scale(w / (width * pixelsPerUnit), h / (depth * pixelsPerUnit));
		g.setFont(font);
		g.setColor(new Color(textColour.x, textColour.y, textColour.z));
		double top = (depth * pixelsPerUnit - lines.length * fm.getHeight()) / 2;
		for (int i = 0; i < lines.length; i++) {
			float lx = (float) ((width * pixelsPerUnit - fm.stringWidth(lines[i])) / 2);
			g.drawString(lines[i], lx, (float) (top + i * fm.getHeight() + fm.getAscent()));
		}
		g.dispose();
		return img;
	}

	/** Smallest power of two not below val. */
	private static int roundUp(int val) {
		int r = 1;
		while (r < val)
			r *= 2;
		return Math.min(r, MAX_IMAGE_SIZE);
	}
}
