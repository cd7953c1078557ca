/*
 * Paints an 11×11 button with its text drawn by hand in bold: red while the mouse is over it,
 * black otherwise. It has no filled area and no painted border, shows the help tooltip and runs
 * the given listener when clicked.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;

import no.zenriro.hvrc.vred.VREditorI18N;

public class HeaderButton extends JButton
{
	static Font font = new Font("Arial", Font.BOLD, 12);

	private final String text;

	public HeaderButton(ActionListener action, String name)
	{
		super();
		this.text = name;

		int size = 11;
		setPreferredSize(new Dimension(size, size));
		setToolTipText(VREditorI18N.get("HelpButtonToolTip"));
		setUI(new BasicButtonUI());
		setContentAreaFilled(false);
		setFocusable(false);
		setBorder(BorderFactory.createEtchedBorder());
		setBorderPainted(false);
		setRolloverEnabled(true);
		addActionListener(action);

	}

	@Override
	public void updateUI()
	{}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		g.setFont(font);
		g.setColor(getModel().isRollover() ? Color.RED : Color.BLACK);
		g.drawString(text, 2, 10);
	}
}
