package no.zenriro.hvrc.utils.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JTextArea;
import javax.swing.UIManager;

import no.zenriro.hvrc.utils.preferences.HostPlatform;

/**
 * Extension of JTextArea providing and optional ruled background.
 * And explicit background colour for editable text area.
 */

public class LinedTextArea extends JTextArea
{
    /**
     * Line colour
     */
    public static Color lineColour = UIManager.getColor("TextField.shadow");

    /**
     * Set editable and adjust the colours accordingly.<p>
     * Make the background off-white to offset dark colours.
     * Set colour has to be different from UI defaults in order to
     * apply the editable(true) colour
     * @param tf true if editable, false otherwise
     */
    @Override
    public void setEditable(boolean tf)
    {
        super.setEditable(tf);

        if (tf && ! HostPlatform.isDarkLookAndFeel()) {
            setForeground(Color.BLACK);
            // In a dark look and feel the editable area keeps the UI default colours instead, so
            // the black text stays readable.
            setBackground(new Color(1.0F, 0.99F, 0.98F));
        } else {
            setForeground(UIManager.getColor("TextArea.foreground"));
            setBackground(UIManager.getColor("TextArea.background"));
        }

    }


    /**
     * Paint ruled lines over the component when it is editable.
     * @param g the Graphics object to paint with
     */
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (isEditable()) {
            int w = getWidth();
            int h = getHeight();
            // Lines are spaced one font line height apart. For example, with h=100 and s=16 the
            // loop draws lines at y=16, 32, …, 96.
            int s = getFontMetrics(getFont()).getHeight();

            Color old = g.getColor();
            g.setColor(lineColour);

            // Counting starts at 1 so that no line is drawn along the top edge.
            for (int i = 1; i < h / s + 1; i++)
                g.drawLine (0, i * s, w, i * s);

            // The previous colour is restored so that later painting with g is not tinted.
            g.setColor(old);
        }
    }

}
