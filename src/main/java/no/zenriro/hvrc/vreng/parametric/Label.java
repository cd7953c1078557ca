/*
 * Builds a flat 3D label: the text is drawn into a power-of-two image, which becomes a mipmapped
 * texture on a thin box. The box width follows from the text's aspect ratio and the chosen depth.
 * Each setter stores its value and, in automatic update mode, calls update(), which rebuilds the
 * texture and geometry under the group from getObject(). createImage writes originalWidth and
 * originalHeight as a side effect, so the texture must be created before the width is derived.
 * getVRML pairs the current texture with relativeVrmlPath, which every update clears.
 */
package no.zenriro.hvrc.vreng.parametric;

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

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class Label extends CREATEParametricObject {

	private String text;
	private String fontName = "SansSerif";
	private Color3f bgColour = new Color3f(1.0F, 1.0F, 1.0F);
	private Color3f textColour = new Color3f(0.0F, 0.0F, 0.0F);

	private BranchGroup rootBG;
	public Appearance appearance;
	/**
	 * Shared 1x1 image: createImage only borrows its graphics for a font render context, and
	 * getImage returns it when the texture has no 2D image.
	 */
	private static BufferedImage dummyImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	/**
	 * Padded text size in pixels from the last createImage call; update uses their ratio for the
	 * box width and for the texture coordinates.
	 */
	private int originalWidth;
	private int originalHeight;

	/**
	 * Set from outside and reset to null by every update, so a rebuilt texture goes into VRML
	 * without a URL until this is set again.
	 */
	private String relativeVrmlPath = null;

	public Label() {
		ResourceBundle bun = ResourceBundle.getBundle("no/zenriro/hvrc/vreng/parametric/equipment");
		this.setCategory(bun.getString("Equipment"));
		this.setModelName(bun.getString("Label"));
		setUpdateMode(UPDATE_AUTOMATIC);

		text = bun.getString("LabelText");
		fontName = bun.getString("LabelFont");
		// The box is 0.01 tall; the text height is stored as depth and the width is derived from
		// it.
		dimensionsPO.y = 0.01F;

		Material mat = new Material();
		mat.setSpecularColor(new Color3f(0.0F, 0.0F, 0.0F));
		mat.setShininess(0.2F);
		appearance = new Appearance();
		appearance.setMaterial(mat);
		update();
		setCompensationPosition(new Vector3f(0.0f, getHeight() * 0.5f, 0.0f));
	}

	public void setText(String text) {
		this.text = text;
		if (getUpdateMode() == UPDATE_AUTOMATIC)
			update();
	}

	public String getText() {
		return text;
	}

	/**
	 * Text height is the box depth, the only dimension reported resizable, because update scales
	 * the width from it.
	 */
	public void setTextHeight(float newTextHeight) {
		setDepth(newTextHeight);
	}

	public float getTextHeight() {
		return getDepth();
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
		if (getUpdateMode() == UPDATE_AUTOMATIC)
			update();
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * Returns a copy, so a caller can't change the background without going through setColour and
	 * its update.
	 */
	public Color3f getColour() {
		return new Color3f(bgColour);
	}

	public void setColour(Color3f colour) {
		this.bgColour.set(colour);
		if (getUpdateMode() == UPDATE_AUTOMATIC)
			update();
	}

	public void setTextColour(Color3f tColor) {
		textColour.set(tColor);
		if (getUpdateMode() == UPDATE_AUTOMATIC)
			update();
	}

	public Color3f getTextColour() {
		return new Color3f(textColour);
	}

	public void update() {
		// Dereferences rootBG, which only getObject creates; the old shape is dropped before the
		// new one is added.
		rootBG.removeAllChildren();

		Texture texture = createTexture();
		appearance.setTexture(texture);

		// The width of this shape is proportional to the height. If
		// getWidth() returned the proportional width then it would be
		// recursive when calculating the new width.
		dimensionsPO.x = getDepth() * originalWidth / originalHeight;

		float x, y, z;

		x = getWidth() / 2;
		y = getHeight() / 2;
		z = getDepth() / 2;

		// Cube coordinates
		float[] coords = { -x, -y, -z,
				+x, -y, -z,
				+x, -y, +z,
				-x, -y, +z,

				-x, +y, -z,
				+x, +y, -z,
				+x, +y, +z,
				-x, +y, +z,
		};

		// Texture coordinates
		float tx = (float) originalWidth / texture.getWidth();
		// The text fills the image's top-left corner, so s runs 0..tx and t runs ty..1; a 203x48
		// text box in a 256x64 texture gives tx ≈ 0.79 and ty = 0.25.
		float ty = 1f - (float) originalHeight / texture.getHeight();

		// Each bottom vertex shares its value with the vertex above it, so the top face shows the
		// whole text region and each side only samples an edge of it.
		float[] texCoords = { 0, 1, tx, 1, tx, ty, 0, ty,
				0, 1, tx, 1, tx, ty, 0, ty};

		// Coordinate indices, using counter-clockwise points order
		int[] v = new int[] { 7, 6, 5, 4,
				1, 0, 4, 5,
				2, 1, 5, 6,
				3, 2, 6, 7,
				0, 3, 7, 4 };

		// GeometryInfo
		GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		// The indices form five quads, the top face and four sides; the bottom face (vertices 0 to
		// 3) is not built.
		gi.setCoordinates(coords);
		gi.setCoordinateIndices(v);
		// One texture coordinate set of 2D pairs, indexed by the same list as the positions.
		gi.setTextureCoordinateParams(1, 2);
		gi.setTextureCoordinates(0, texCoords);
		gi.setTextureCoordinateIndices(0, v);

		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		GeometryArray ga = gi.getGeometryArray();

		// Add a shape to the root.
		BranchGroup group = new BranchGroup();
		// ALLOW_DETACH lets this group be removed from a live rootBG on the next update.
		group.setCapability(BranchGroup.ALLOW_DETACH);
		group.addChild(new Shape3D(ga, appearance));
		rootBG.addChild(group);
		relativeVrmlPath = null;
	}

	public boolean isWidthResizable() {
		return false;
	}

	public boolean isHeightResizable() {
		return false;
	}

	public boolean isDepthResizable() {
		return true;
	}

	/**
	 * Lazily creates the root; its capabilities let update remove and add children while the group
	 * is live.
	 */
	protected Node getObject() {
		if (rootBG == null) {
			rootBG = new BranchGroup();

			rootBG.setCapability(BranchGroup.ALLOW_DETACH);
			rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		}
		return rootBG;
	}

	public Texture createTexture() {
		// Font size 60 fixes the texture resolution only; the displayed size comes from depth.
		BufferedImage image = createImage(getText(), getFontName(), 60,
				Font.BOLD, new Color(getColour().x, getColour().y, getColour().z), new Color(textColour.x, textColour.y, textColour.z));

		// Each mipmap level gets ALLOW_IMAGE_READ so getImage can read it back.
		TextureLoader loader = new TextureLoader(image, TextureLoader.GENERATE_MIPMAP);
		Texture texture = loader.getTexture();
		ImageComponent[] images = texture.getImages();
		for (ImageComponent c : images) {
			c.setCapability(ImageComponent.ALLOW_IMAGE_READ);
		}
		return texture;
	}

	/**
	 * Smallest power of two not below n: 203 gives 256, 64 stays 64, and 1 or less gives 1.
	 */
	private static int roundup(int n) {
		int x = 1;
		while (x < n) {
			x = x * 2;
		}
		return x;
	}

	/**
	 * Draws the text with a 1 px margin on every side into a power-of-two image, recording the
	 * unpadded size in originalWidth/originalHeight. An empty text is measured as one space, since
	 * TextLayout throws on "".
	 */
	private BufferedImage createImage(String text, String fontName, int fontSize, int fontStyle, Color bgColor, Color textColor) {

		Graphics2D bufImgGraphics = dummyImg.createGraphics();
		bufImgGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Font font = new Font(fontName, fontStyle, fontSize);
		FontRenderContext context = bufImgGraphics.getFontRenderContext();
		TextLayout layout = new TextLayout(text.isEmpty() ? " " : text, font, context);
		bufImgGraphics.dispose();
		Rectangle2D bounds = layout.getBounds();

		// Adds the 1 px margin on both sides, so bounds 200.3 wide give 203.
		originalWidth = (int) Math.ceil(bounds.getWidth() + 2);
		originalHeight = (int) Math.ceil(bounds.getHeight() + 2);

		int w = roundup(originalWidth);
		int h = roundup(originalHeight);

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());

		graphics.setFont(font);
		graphics.setColor(textColor);
		// Bounds y is negative above the baseline, so drawing at (-x+1, -y+1) puts the ink's
		// top-left at (1,1), inside the margin.
		layout.draw(graphics, -(float) bounds.getX() + 1, -(float) bounds.getY() + 1);
		graphics.dispose();
		return image;
	}

	public String getVRML() {
		// The map comes from vrmlTool and is cleared on each call, so entries from earlier calls
		// don't carry over into super.getVRML.
		HashMap urlMap = vrmlTool.getTextureUrlMap();
		urlMap.clear();

		Texture texture = appearance.getTexture();

		String imgURL = relativeVrmlPath;

		if (texture != null && imgURL != null)
			urlMap.put(texture, imgURL);

		return super.getVRML();
	}

	public String getRelativeVrmlPath() {
		return relativeVrmlPath;
	}

	public void setRelativeVrmlPath(String relativeVrmlPath) {
		this.relativeVrmlPath = relativeVrmlPath;
	}

	public BufferedImage getImage() {
		BufferedImage image = dummyImg;
		ImageComponent[] imv = appearance.getTexture().getImages();
		if (imv.length > 0
				&& imv[0] instanceof ImageComponent2D) {
			image = ((ImageComponent2D) imv[0]).getImage();
		}
		return image;
	}

	public void setImage(URL imageUrl, boolean useTransparency) {
	}

	public URL getCurrentImageURL() {
		return null;
	}

	/**
	 * Demo: opens a window, prints the label's VRML, then repaints a test image once a second
	 * until the window is closed.
	 */
	public static void main(String[] args) throws Exception {
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setSize(640, 480);
		f.setVisible(true);

		Label l = new Label();
		String vrml = l.getVRML();
		System.out.println(vrml);

		BufferedImage img = l.createImage("Test", "SansSerif", 24, Font.BOLD, Color.WHITE, Color.GREEN);
		System.out.println("image size: " + img.getWidth() + " " + img.getHeight());
		while (true) {
			Graphics g = f.getContentPane().getGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, 1000, 1000);
			g.drawImage(img, 100, 100, null);
			g.dispose();
			Thread.sleep(1000);
		}

	}
}
