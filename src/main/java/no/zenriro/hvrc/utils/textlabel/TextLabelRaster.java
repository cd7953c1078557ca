/*
 * Draws text with Java2D into an ARGB image and shows it as a Java3D Raster at the origin, inside
 * a SortableShape that is a child of this BranchGroup. The constructor calls createLabel, which
 * builds the first image, graphics context and raster. doSetText later replaces the image and
 * graphics, and it measures the new text with the graphics2D left by the previous draw, so
 * createLabel must run first. setText only hands the string to the TextUpdater behavior, which
 * redraws it from inside the render loop.
 */
package no.zenriro.hvrc.utils.textlabel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Raster;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

/**
 * A label that displays text as a 2D raster image on a grey background.
 * The default initial width is 80 pixels.
 *
 */
public class TextLabelRaster extends BranchGroup {

	private String text = "";

	/**
	 * Used when the constructor gets zero or a negative width. Height stays 30, and the text
	 * baseline is drawn at y = 24.
	 */
	private int width = 80;

	private int height = 30;

	private SortableShape textLabelShape;

	private Raster labelRaster;

	private BufferedImage bufferedImage;

	private Graphics2D graphics2D;

	private ImageComponent2D imageComponent2D;

	/**
	 * Static, so it is created by the first label that draws and shared by every instance after
	 * that.
	 */
	private static RenderingHints renderingHints;

	private Color textColor = new Color(255, 255, 255, 255);

	private Color bgColor = new Color(96, 96, 96, 255);

	private TextUpdater textUpdater;


	/**
	 * Creates a raster and places text at (0,0,0)
	 */
	public TextLabelRaster( String text, int initialWidth) {
		this(text, initialWidth, false);
	}

	/**
	 * Creates a raster and places text at (0,0,0)
	 * @param throughTraversal Whether to give the label transparency attributes.
	 */
	public TextLabelRaster( String text, int initialWidth, boolean throughTraversal) {
		super();

		// A null text keeps the empty string, and a width below 1 keeps the default of 80.
		if ( text != null )
			this.text = text;
		if ( initialWidth > 0 )
			this.width = initialWidth;

		createLabel(this.text, width, height, throughTraversal);

		textUpdater = new TextUpdater();
		// The scheduling bounds are infinite, so the behavior is scheduled wherever the viewer is.
		textUpdater.setSchedulingBounds( new BoundingSphere( new Point3d(), Double.POSITIVE_INFINITY ));
		// Stays disabled until setText supplies a string.
		textUpdater.setEnable(false);
		addChild( textUpdater );
	}

	public void setText(String newText) {
		// The string is only stored here, and the updater enables itself so that doSetText runs
		// later from the behavior.
		textUpdater.setText(newText);
	}

	private void doSetText( String newText ) {

		text = newText;

		// The width is measured with the previous context, whose font was set to plain 18, plus a
		// 5 pixel margin.
		int newWidth = graphics2D.getFontMetrics().stringWidth(text);
		newWidth += 5;

		int nw = newWidth;
		int nh = height;

		// Both image sides are rounded up to a power of two. For example, a width of 37 becomes 42
		// with the margin, and highestOneBit gives 32, doubled to 64; the height of 30 becomes 32.
		// A side that is already a power of two is kept as is.
		if( (nw&nw-1) != 0 )		//If not power of 2
			nw = Integer.highestOneBit(nw)*2; //Round up to next power of 2
		if( (nh&nh-1) != 0 )		//If not power of 2
			nh = Integer.highestOneBit(nh)*2; //Round up to next power of 2

		bufferedImage = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
		graphics2D = bufferedImage.createGraphics();

		//Add rendering hints
		if( renderingHints == null ) {
			renderingHints = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		if( renderingHints != null ) {
			graphics2D.addRenderingHints( renderingHints );
		}

		//Set the background color
		graphics2D.setBackground(bgColor);
		// Only the measured area is filled with grey, so the padding from rounding stays
		// transparent.
		graphics2D.clearRect(0, 0, newWidth, height);

		//Draw the text
		graphics2D.setColor(textColor);
		//size 18, current font
		graphics2D.setFont(new Font( graphics2D.getFont().getName(), Font.PLAIN, 18));
		graphics2D.drawString(text, 2, 24);

		//Update image
		bufferedImage.flush();
		imageComponent2D = new ImageComponent2D(ImageComponent.FORMAT_RGBA, bufferedImage );

		// The raster shows only the unpadded width and height, which hides the padding.
		labelRaster.setSize(newWidth, height);
		labelRaster.setImage( imageComponent2D );
	}

	private void createLabel(String text, int width, int height, boolean throughTraversal) {

		Point3f raster_pos = new Point3f(0.0f, 0.0f, 0.0f);
		bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		graphics2D = bufferedImage.createGraphics();

		//Add rendering hints
		if( renderingHints == null ) {
			renderingHints = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		if( renderingHints != null ) {
			graphics2D.addRenderingHints( renderingHints );
		}

		//Set the background color
		graphics2D.setBackground(bgColor);
		graphics2D.clearRect(0, 0, width, height);

		//Draw the text
		graphics2D.setColor(textColor);
		// size 18, current font
		graphics2D.setFont(new Font( graphics2D.getFont().getName(), Font.PLAIN, 18));
		graphics2D.drawString(text, 2, 24);

		Appearance a = new Appearance();
		PolygonAttributes polygonAttributes = new PolygonAttributes(
				PolygonAttributes.POLYGON_FILL,
				PolygonAttributes.CULL_NONE,
				0.0f);
		a.setPolygonAttributes(polygonAttributes);

		RenderingAttributes renderingAttributes = new RenderingAttributes();
		// With the depth test off, the label is drawn whatever geometry lies in front of it.
		renderingAttributes.setDepthBufferEnable(false);
		a.setRenderingAttributes( renderingAttributes );

		if( throughTraversal ) {
			TransparencyAttributes transparencyAttributes =
				new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f);
			a.setTransparencyAttributes( transparencyAttributes );
		}

		imageComponent2D = new ImageComponent2D(ImageComponent.FORMAT_RGBA, bufferedImage);
		labelRaster = new Raster(raster_pos, Raster.RASTER_COLOR, 0, 0, width, height,
				imageComponent2D, null);
		labelRaster.setClipMode(Raster.CLIP_IMAGE);
		// These capabilities allow doSetText to replace the image and size while the raster is
		// live.
		labelRaster.setCapability(Raster.ALLOW_IMAGE_READ);
		labelRaster.setCapability(Raster.ALLOW_IMAGE_WRITE);
		labelRaster.setCapability(Raster.ALLOW_SIZE_WRITE);

		textLabelShape = new SortableShape(labelRaster, a, Integer.MAX_VALUE);
		addChild(textLabelShape);
	}

	/**
	 * Applies new text from within the rendering loop.
	 */
	private class TextUpdater extends Behavior {
		private WakeupCondition wakeupCond;

		private String text = "";

		public void setText(String newText) {
			text = newText;
			setEnable(true);
		}

		public void initialize() {
			// The condition is passive and fires every frame, but it only runs processStimulus
			// while the behavior is enabled.
			wakeupCond = new WakeupOnElapsedFrames( 0, true );
			wakeupOn( wakeupCond );
		}

		public void processStimulus( Iterator<WakeupCriterion> criteria ) {
			// If setText is called several times before a frame, only the last string is drawn.
			doSetText(text);
			// The wakeup is re-armed and the behavior is then disabled, so it waits for the next
			// setText.
			wakeupOn( wakeupCond );
			setEnable(false);
		}
	}

}
