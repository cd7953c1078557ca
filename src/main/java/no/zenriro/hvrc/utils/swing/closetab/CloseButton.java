package no.zenriro.hvrc.utils.swing.closetab;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * A tab close button.  This is the little button with X on tab.
 */
public class CloseButton extends JButton
{
	public CloseButton()
	{
		int size = 11;
		setPreferredSize(new Dimension(size, size));
		setToolTipText(new SafeBundle("no/zenriro/hvrc/utils/swing/closetab/closetab").get("Close_Tab"));

		//Make the button look the same for all Laf's
		setUI(new BasicButtonUI());
		//Make it transparent
		setContentAreaFilled(false);
		//Make it draw no border initially
		setFocusable(false);
		// The etched border is kept but hidden, and shown only while the mouse is over the button.
		setBorder(BorderFactory.createEtchedBorder());
		setBorderPainted(false);
		//Making nice rollover effect
		setRolloverEnabled(true);
	}

	/**
	 * Empty so a look-and-feel change cannot replace the BasicButtonUI set in the constructor.
	 */
	public void updateUI()
	{
	}

	//Paint the cross
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// A copy is used, so the translate, stroke and color do not leak into the caller's
		// Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		//shift the image for pressed buttons
		if (getModel().isPressed())
			g2.translate(1, 1);
		g2.setStroke(new BasicStroke(2));
		g2.setColor(Color.BLACK);
		if (getModel().isRollover())
			g2.setColor(Color.RED);

		int offset = 2;
		// With the 11 px size this draws (2,2)-(8,8) and (8,2)-(2,8).
		g2.drawLine(offset, offset, getWidth() - offset - 1, getHeight() - offset - 1);
		g2.drawLine(getWidth() - offset - 1, offset, offset, getHeight() - offset - 1);
		g2.dispose();
	}
}
