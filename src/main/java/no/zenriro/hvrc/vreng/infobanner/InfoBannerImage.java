/*
 * Renders a banner into a BufferedImage, with text lines stacked on the left, images in a row to
 * their right, and a margin and one-pixel border around them. The constructor first takes font
 * metrics from a throwaway 1x1 image, sums up the content size, then allocates the real image with
 * each side rounded up to a power of two. The fields width and height keep the unrounded content
 * size, and only that area is painted. TextLine measures and draws a single line with its own
 * colours and an optional underline bar.
 */
package no.zenriro.hvrc.vreng.infobanner;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.List;
import java.util.Objects;

public class InfoBannerImage
{
	public static final Color DEFAULT_BACKGROUND = new Color(1.0f, 1.0f, 0.85f);

	/**
	 * Starts as a 1x1 image only so the constructor can get a Graphics2D and measure text before
	 * the final size is known; the constructor then replaces it.
	 */
	public BufferedImage bufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	public int width;
	public int height;

	public InfoBannerImage(List<TextLine> textLines, List<BufferedImage> imageList, Color backgroundColor,
			Color borderColor, int fontSize, int verticalSpace, Insets margin)
	{
		Graphics2D graphics2D = (Graphics2D) bufferedImage.getGraphics();
		Font font = new Font(graphics2D.getFont().getName(), java.awt.Font.PLAIN, fontSize);
		graphics2D.setFont(font);
		FontMetrics fontMetrics = graphics2D.getFontMetrics();

		// The spacing value is also the horizontal gap between images, e.g. widths 16 and 24 with
		// spacing 2 give 2 + 40 = 42.
		int imagesWidth = (Math.max(0, imageList.size() - 1) * verticalSpace)
				+ imageList.stream().mapToInt(image -> image.getWidth()).sum();
		int imageHeight = imageList.stream().mapToInt(image -> image.getHeight()).max().orElse(0);
		int borderSize = 1;

		// The gap between the text column and the images is only added when both are present.
		boolean imageExist = textLines.size() > 0 && imageList.size() > 0;
		width = getWidth(textLines, fontMetrics) + imagesWidth + (imageExist ? verticalSpace : 0);
		height = Math.max(getHeight(textLines, fontMetrics, verticalSpace), imageHeight);
		width += margin.left + margin.right + (borderSize * 2);
		height += margin.top + margin.bottom + (borderSize * 2);
		// The image side may be larger than width/height (e.g. 100 becomes 128), so callers need
		// width and height to know the used area.
		bufferedImage = new BufferedImage(toPow2(width), toPow2(height), BufferedImage.TYPE_INT_RGB);

		Graphics2D graphics = bufferedImage.createGraphics();

		graphics.setFont(font);
		graphics.setBackground(backgroundColor);
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(borderColor);

		int yPosition = borderSize + margin.top;
		int xPosition = borderSize + margin.left;

		// Lines are drawn top-down, each one advancing y by its own height plus the spacing, the
		// same sum getHeight produces.
		for (TextLine textLine : textLines)
		{
			textLine.draw(graphics, xPosition, yPosition);
			yPosition += textLine.getHeight(fontMetrics) + verticalSpace;
		}

		// Images start after the border, the left margin, the widest text line and one gap when
		// there is text.
		int imagePosition = borderSize + getWidth(textLines, fontMetrics) + (textLines.isEmpty() ? 0 : verticalSpace)
				+ margin.left;
		for (BufferedImage image : imageList)
		{
			// A null entry is skipped without moving the position for the next image.
			if (image == null)
				continue;
			graphics.drawImage(image, null, imagePosition, margin.top + borderSize);
			imagePosition += image.getWidth() + verticalSpace;
		}

		// The border is drawn last so it sits over anything reaching the edge; width - 1 and
		// height - 1 put it on the outermost pixels of the painted area.
		graphics.setColor(Color.BLACK);
		graphics.drawRect(0, 0, width - 1, height - 1);

		bufferedImage.flush();
	}

	/**
	 * A value with more than one bit set is rounded up to the next power of two, e.g. 100 gives
	 * highestOneBit 64, doubled to 128; 64 stays 64.
	 */
	private int toPow2(int value)
	{
		if ((value & (value - 1)) != 0)
			value = Integer.highestOneBit(value) * 2;
		return value;
	}

	/**
	 * Width of the widest line, or 0 for an empty list.
	 */
	public static int getWidth(List<TextLine> lines, FontMetrics fontMetrics)
	{
		return lines.stream().mapToInt(line -> line.getWidth(fontMetrics)).max().orElse(0);
	}

	/**
	 * Sum of the line heights plus one gap between each pair, so a single line adds no spacing and
	 * an empty list gives 0.
	 */
	public static int getHeight(List<TextLine> lines, FontMetrics fontMetrics, int space)
	{
		return lines.stream().mapToInt(line -> line.getHeight(fontMetrics)).sum()
				+ (Math.max(0, lines.size() - 1) * space);
	}

	public static class TextLine
	{
		String text;
		boolean underline;
		private final Color textColor;
		Color backgroundColor;
		Color warningColor;

		public TextLine(String text)
		{
			this(text, false, Color.BLACK, DEFAULT_BACKGROUND, DEFAULT_BACKGROUND);
		}

		public TextLine(String text, boolean underline, Color textColor, Color backgroundColor, Color warningColor)
		{
			this.text = text;
			this.underline = underline;
			this.textColor = textColor;
			this.backgroundColor = backgroundColor;
			this.warningColor = warningColor;
		}

		public int getWidth(FontMetrics fontMetrics)
		{
			return fontMetrics.stringWidth(text);
		}

		public int getHeight(FontMetrics fontMetrics)
		{
			// An underlined line reserves 2 extra pixels for the bar that draw paints below the
			// text.
			return fontMetrics.getHeight() + (underline ? 2 : 0);
		}

		public void draw(Graphics2D g, int x, int y)
		{
			FontMetrics fontMetrics = g.getFontMetrics();
			AttributedString attributedString = new AttributedString(text);
			attributedString.addAttribute(TextAttribute.FONT, g.getFont());
			attributedString.addAttribute(TextAttribute.FOREGROUND, textColor);
			attributedString.addAttribute(TextAttribute.BACKGROUND, backgroundColor);
			// drawString takes the baseline, so the ascent is added to let y be the top of the
			// line.
			g.drawString(attributedString.getIterator(), x, y + fontMetrics.getAscent());
			if (underline)
			{
				// This leaves the Graphics colour set to warningColor; the constructor resets it
				// to black before drawing the border.
				g.setColor(warningColor);
				g.fillRect(x, y + fontMetrics.getHeight(), getWidth(fontMetrics), 2);
			}
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			TextLine textLine = (TextLine) o;
			return underline == textLine.underline && Objects.equals(text, textLine.text)
					&& Objects.equals(textColor, textLine.textColor)
					&& Objects.equals(backgroundColor, textLine.backgroundColor)
					&& Objects.equals(warningColor, textLine.warningColor);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(text, underline, textColor, backgroundColor, warningColor);
		}
	}
}
