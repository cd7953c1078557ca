/*
 * Renders splash images by loading a bundled background.png, drawing two texts centered in fixed
 * areas and adding an optional logo flush with the lower right corner. Each text is fitted to its
 * area by resizing the font, first to match the area's height and then shrinking it if it is too
 * wide. Any exception while building the image is printed and replaced by a blank 400 by 300
 * image, so createDefaultSplash never returns null.
 */
package no.zenriro.hvrc.utils.splashimage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Some tools used for creating a splash image.
 */
@SuppressWarnings("Duplicates")
public class SplashImageCreator {
    
    public static void main(String[] args) throws IOException {
        UIUtils.showImageInJFrame(createDefaultSplash("CHNPP Procedure Creator and Trainer", "Procedure Creator",
            ImageIO.read(new File("C:\\Users\\exampleuser\\Documents\\vrdev\\chnpp2008\\pct\\src\\no\\hvrc\\chnpp2008\\pct\\editor-icon128.png"))));
    }
    
    /**
     * Returns null when the URL is null or the read throws; the error is printed, not rethrown.
     */
    public static BufferedImage loadImage(URL splashUrl) {
        if(splashUrl != null) {
            try {
                return ImageIO.read(splashUrl);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public static BufferedImage createDefaultSplash(String contentText, String yellowText, BufferedImage logo) {
        // Both texts start from one 12 point bold font, whose size is only a starting point
        // because drawTextInsideArea rescales it.
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);
        return createDefaultSplash(contentText, font, yellowText, font, logo);
    }
    
    public static BufferedImage createDefaultSplash(String contentText, Font contentFont, String yellowText, Font yellowFont, BufferedImage logo) {
        try {
            BufferedImage image = ImageIO.read(SplashImageCreator.class.getResource("background.png"));
            // The first text fills the white 350 by 58 area at (25, 76), and the second text fills
            // the gray 19-pixel band that starts at y 134.
            drawTextInsideArea(image, contentText, 25, 76, 350, 58, Color.WHITE, contentFont);
            drawTextInsideArea(image, yellowText, 25, 134, 350, 19, new Color(111, 111, 111), yellowFont);
            if(logo != null) {
                drawImageUnscaledInLowerRightCorner(image, logo);
            }
            return image;
        } catch(Exception e) {
            e.printStackTrace();
            // A new TYPE_3BYTE_BGR image has every pixel zero, so this fallback is plain black.
            return new BufferedImage(400, 300, BufferedImage.TYPE_3BYTE_BGR);
        }
    }

    private static void drawImageScaleInLowerRightCorner(BufferedImage base, BufferedImage image, int width, int height) {
        Graphics2D g = (Graphics2D) base.getGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(image, base.getWidth() - width, base.getHeight() - height, width, height, null);
    }
    
    private static void drawImageUnscaledInLowerRightCorner(BufferedImage base, BufferedImage image) {
        Graphics2D g = (Graphics2D) base.getGraphics();
        // The logo keeps its own size, with its bottom right corner on the base's; a logo larger
        // than the base loses its top and left edges.
        g.drawImage(image, base.getWidth() - image.getWidth(), base.getHeight() - image.getHeight(), null);
    }
    
    private static void drawTextInsideArea(BufferedImage base, String text, int areaX, int areaY, int areaWidth, int areaHeight, Color color, Font font) {
        Graphics2D g = (Graphics2D) base.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(color);
        g.setFont(getFontThatFitsRectangle(g, font, text, areaWidth, areaHeight));
        FontMetrics fm = g.getFontMetrics();
        Rectangle2D bounds = fm.getStringBounds(text, g);
        // Subtracting bounds.getX() cancels any offset of the glyphs from the pen position, so the
        // text is truly centered.
        int tx = (int) (areaX + areaWidth / 2 - bounds.getWidth() / 2 - bounds.getX());
        // Puts the baseline so that the ascent plus descent box is centered vertically: for areaY
        // 76, height 58, ascent 40 and descent 10, ty is 76 + 29 - 25 + 40 = 120.
        int ty = areaY + areaHeight / 2 - (fm.getAscent() + fm.getDescent()) / 2 + fm.getAscent();        
        g.drawString(text, tx, ty);
    }

    private static Font getFontThatFitsRectangle(Graphics g, Font font, String text, int areaWidth, int areaHeight) {
        FontMetrics fontMetrics = g.getFontMetrics(g.getFont());
        // In up to ten rounds, the size is scaled by area height over measured text height,
        // stopping once that ratio is within 1 percent of one; a 15-pixel-tall text in a 58-pixel
        // area scales 12 points by about 3.87. The first round measures the graphics' current
        // font.
        for(int i = 0; i < 10; i++) {
            Rectangle2D textBounds = fontMetrics.getStringBounds(text, g);
            float heightScale = (float) (areaHeight / textBounds.getHeight());
            if(Math.abs(heightScale - 1) < 0.01) {
                break;
            }
            font = font.deriveFont(font.getSize() * heightScale);
            fontMetrics = g.getFontMetrics(font);
        }
        // Width only ever reduces the size: text twice as wide as the area halves the font, while
        // narrower text keeps its height-fitted size.
        float widthScale = (float) (areaWidth / g.getFontMetrics(font).getStringBounds(text, g).getWidth());
        if(widthScale < 1) {
            font = font.deriveFont(font.getSize() * widthScale);
        }
        return font;
    }
}
