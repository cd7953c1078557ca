/*
 * Renders a Swing label into an image shown in the 2D overlay. Text, icon gap, opacity, font and
 * alignment properties are bound to the label, width and height to a Dimension, and an optional
 * border comes from evaluating BeanShell code. Any relevant change paints the label off-screen
 * into a new image and swaps a new quad into the fixed root group. With automatic resizing, the
 * label's preferred size sets the image size; otherwise the user-set width and height do.
 */
package no.zenriro.hvrc.vreng.hud;

import bsh.Interpreter;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.ImageQuad;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.BranchGroup;

/**
 * HUD Label.
 *
 */
@I18N
public class HUDLabel extends HUDImage{
	private final JLabel label = new JLabel("Abc123");
	private final Dimension size = new Dimension(1,1);
	/**
	 * Last rendered image; getWidth and getHeight report its size, which is 1 by 1 when size is
	 * not positive.
	 */
	private BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	private ImageQuad imageQuad = null;

	public final Property<String> text = addMethod("Text", label);
	public final Property<RelativePath> icon = addRelativePathProperty("Icon", new RelativePath("", FileType.IMAGE));
	public final Property<Integer> iconTextGap = addMethod("IconTextGap", label);
	public final Property<Boolean> opaque = addMethod("Opaque", label);

	/**
	 * BeanShell source whose result becomes the border if it is a Border; an empty string means no
	 * border.
	 */
	public final Property<String> borderCode = addObjectProperty("BorderCode", "");

	public final Property<Font> font = addMethod("Font", label);
	public final Property<Integer> horizontalAlignment = addMethod("HorizontalAlignment", label);
	public final Property<Integer> verticalAlignment = addMethod("VerticalAlignment", label);
	public final Property<Integer> horizontalTextPosition = addMethod("HorizontalTextPosition", label);
	public final Property<Integer> verticalTextPosition = addMethod("VerticalTextPosition", label);

	/**
	 * When true, width and height are read-only and are overwritten from the label's preferred
	 * size on every reload.
	 */
	public final Property<Boolean> automaticResize = addObjectProperty("AutomaticResize",  true);
	public final Property<Integer> width  = addField("width", size);
	public final Property<Integer> height = addField("height", size);

	public final Property<Boolean> antialias = addObjectProperty("Antialias",  true);
	public final Property<Boolean> antialiasText = addObjectProperty("AntialiasText",  true);

	public final Property<Boolean> filter = addObjectProperty("Filter", false);
	public final Property<Integer> sortValue = addObjectProperty("SortValue",10);

	private final BranchGroup rootBG = SGUtils.createBranchGroup();



	public HUDLabel() {
		// Opaque by default, so the label paints its background into the image.
		label.setOpaque(true);

		// Populate position choises.
		List<PropertyChoice> choices = new ArrayList<PropertyChoice>();
		// Each alignment and text-position property offers only the SwingConstants values listed,
		// under translated names.
		choices.add(new PropertyChoice(HUDI18N.get("Top"), SwingConstants.TOP));
		choices.add(new PropertyChoice(HUDI18N.get("Center"), SwingConstants.CENTER));
		choices.add(new PropertyChoice(HUDI18N.get("Bottom"), SwingConstants.BOTTOM));
		verticalTextPosition.setChoices(new PropertyChoices(choices));

		choices = new ArrayList<PropertyChoice>();
		choices.add(new PropertyChoice(HUDI18N.get("Leading"), SwingConstants.LEADING));
		choices.add(new PropertyChoice(HUDI18N.get("Center"), SwingConstants.CENTER));
		choices.add(new PropertyChoice(HUDI18N.get("Trailing"), SwingConstants.TRAILING));
		horizontalTextPosition.setChoices(new PropertyChoices(choices));

		choices = new ArrayList<PropertyChoice>();
		choices.add(new PropertyChoice(HUDI18N.get("Leading"), SwingConstants.LEADING));
		choices.add(new PropertyChoice(HUDI18N.get("Center"), SwingConstants.CENTER));
		choices.add(new PropertyChoice(HUDI18N.get("Trailing"), SwingConstants.TRAILING));
		horizontalAlignment.setChoices(new PropertyChoices(choices));

		choices = new ArrayList<PropertyChoice>();
		choices.add(new PropertyChoice(HUDI18N.get("Top"), SwingConstants.TOP));
		choices.add(new PropertyChoice(HUDI18N.get("Center"), SwingConstants.CENTER));
		choices.add(new PropertyChoice(HUDI18N.get("Bottom"), SwingConstants.BOTTOM));
		verticalAlignment.setChoices(new PropertyChoices(choices));

	}


	/** {@inheritDoc} */
	@Override
	protected void propertyChange(PropertyChangeEvent event) {
		Object source = event.getSource();

		if (source == automaticResize) {
			// Turning automatic resizing on rebuilds at once to take the preferred size; turning
			// it off keeps the current size until another change rebuilds.
			width.setReadOnly(automaticResize.get());
			height.setReadOnly(automaticResize.get());
			if (automaticResize.get()) reloadImage();
		}

		// With automatic resizing on, reloadImage itself writes width and height, so those change
		// events do not start another rebuild.
		if      (source == width     || source == height)
			{ if (!automaticResize.get()) reloadImage(); }
		else if (source == text      || source == icon             || source == borderCode
						 || source == filter    || source == antialias        || source == antialiasText
						 || source == opaque    || source == iconTextGap
						 || source == verticalTextPosition || source == horizontalTextPosition
						 || source == verticalAlignment    || source == horizontalAlignment
						 || source == font                 )
			{ reloadImage(); }
		else if (event.getSource() == sortValue && imageQuad != null)
			imageQuad.setSortValue(sortValue.get());
	}




	/** {@inheritDoc} */
	@Override
	protected void attachedToWorld() {
		reloadImage();
	}


	/** {@inheritDoc} */
	@Override
	protected void willBeDetachedFromWorld() {
		rootBG.detach();
	}



	/**
	 * Renders the label into the overlay image.
	 */
	private void reloadImage() {
		// Any exception while opening or decoding the icon leaves the label without an icon rather
		// than aborting the render.
		try (InputStream in = getWorld().getProject().toStream(icon.get())) {
			BufferedImage i = ImageIO.read(in);
			label.setIcon(new ImageIcon(i));
		}
		catch (Exception e) {
			label.setIcon(null);
		}

		// The border goes on before measuring because the label's preferred size includes the
		// border insets.
		applyBorderCode();

		if (automaticResize.get()) {
			Dimension d = label.getPreferredSize();
			// These forceSet calls write through the width and height properties into size, which
			// label.setSize then reads.
			width.forceSet(d.width);
			height.forceSet(d.height);
		}

		label.setSize(size);

		// BufferedImage rejects a zero or negative dimension, so a single fully transparent pixel
		// stands in and getWidth then reports 1.
		if (size.width <= 0 || size.height <= 0) {
			img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			img.setRGB(0, 0, 0);
		}
		else {
			// An opaque label gets an image without an alpha channel.
			img = new BufferedImage(size.width, size.height, opaque.get() ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		}



		// Create graphics context.
		Graphics2D g2 = img.createGraphics();

		// The hints must be on the graphics context before painting to take effect for this
		// render.
		if (antialiasText.get()) g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		else g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

		if (antialias.get()) g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		else g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);


		// Do drawing.
		label.paint(g2);


		// The image and the filter flag go into the quad's constructor, so every render builds a
		// new quad.
		imageQuad = new ImageQuad(img, false, filter.get());
		imageQuad.setSortValue(sortValue.get());
		imageQuad.setHUD(true);
		imageQuad.setCapability(BranchGroup.ALLOW_DETACH);

		rootBG.removeAllChildren();
		rootBG.addChild(imageQuad);
	}


	/** Creates and applies border. Error message is printed if fails to create border. */
	private void applyBorderCode() {
		Border b = null;

		String s = borderCode.get();
		if (!s.isEmpty()) {
			try {
				// A fresh interpreter for each evaluation, so no variables carry over from earlier
				// border code.
				Interpreter bshInterpreter = new Interpreter();
				Object o = bshInterpreter.eval(s);

				// A result that is not a Border, including null, leaves b null; an evaluation
				// error is printed and likewise leaves the label without a border.
				if(o instanceof Border){
					b = (Border) o;
				}
			}
			catch (Exception e) {
				System.err.println("Failed to create border: " + e.getMessage());
			}
		}

		label.setBorder(b);
	}


	/** {@inheritDoc} */
	@Override
	public int getWidth() {
		return img.getWidth();
	}

	/** {@inheritDoc} */
	@Override
	public int getHeight() {
		return img.getHeight();
	}

	/** {@inheritDoc} */
	@Override
	public BranchGroup getRootBG() {
		return rootBG;
	}
}
