/*
 * Draws a progress bar into an ARGB image that a HUD quad shows under a switch. The bar starts
 * drawn at 0 but hidden. update, called each frame, reads the percentage property and clamps it.
 * It redraws the image and toggles the switch only when the shown value changes.
 */
package no.zenriro.hvrc.rad.vis.progress;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.ImageQuad;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Switch;

/**
 * A HUD progress bar that follows a percentage property and shows only while the percentage is
 * below 100.
 */
public class ThreadedProgressHud {
    private static final int WIDTH = 200;
    private static final int HEIGHT = 20;
    private final Property<Integer> progressPercent;
    private final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private final ImageQuad quad;
    private final Switch visibility = SGUtils.createSwitch();
    private final BranchGroup bg;
    /**
     * -1 matches no clamped percentage, so the first update always redraws and sets the
     * visibility.
     */
    private int shownPercent = -1;

    public ThreadedProgressHud(Property<Integer> progressPercent) {
        this.progressPercent = progressPercent;
        draw(0);
        quad = new ImageQuad(image);
        quad.setHUD(true);
        visibility.addChild(quad);
        visibility.setWhichChild(Switch.CHILD_NONE);
        bg = SGUtils.wrapInBrancGroup(visibility);
    }

    public BranchGroup getBG() {
        return bg;
    }

    public float getWidth() {
        return WIDTH;
    }

    /**
     * Redraws the bar when the percentage changed; call once per frame.
     */
    public void update(float dt) {
        Integer value = progressPercent.get();
        // A null property value counts as 100 and so hides the bar; other values are clamped to
        // 0..100, so 130 becomes 100.
        int percent = value == null ? 100 : Math.max(0, Math.min(100, value));
        if (percent != shownPercent) {
            shownPercent = percent;
            draw(percent);
            quad.refresh();
            visibility.setWhichChild(percent < 100 ? Switch.CHILD_ALL : Switch.CHILD_NONE);
        }
    }

    private void draw(int percent) {
        Graphics2D g = image.createGraphics();
        // Clear wipes the previous bar first, because the translucent background drawn next with
        // SrcOver would otherwise blend over the old pixels.
        g.setComposite(java.awt.AlphaComposite.Clear);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setComposite(java.awt.AlphaComposite.SrcOver);
        g.setColor(new Color(0, 0, 0, 160));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(80, 160, 255));
        // The fill covers the inner width scaled by percent; at 50 it is (200 - 4) * 50 / 100 = 98
        // pixels, inside a 2-pixel border.
        g.fillRect(2, 2, (WIDTH - 4) * percent / 100, HEIGHT - 4);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        String text = percent + " %";
        g.drawString(text, (WIDTH - g.getFontMetrics().stringWidth(text)) / 2, HEIGHT - 5);
        g.dispose();
    }
}
