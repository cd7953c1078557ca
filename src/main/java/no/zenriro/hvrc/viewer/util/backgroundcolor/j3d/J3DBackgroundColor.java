package no.zenriro.hvrc.viewer.util.backgroundcolor.j3d;

import java.awt.Color;

import no.zenriro.hvrc.viewer.util.backgroundcolor.BackgroundColor;

import org.jogamp.java3d.Background;
import org.jogamp.vecmath.Color3f;

/**
 * Sets the color of a Java 3D Background node.
 */
public class J3DBackgroundColor extends BackgroundColor {
	private Background background;

	/**
	 * If the Background is live, it needs ALLOW_COLOR_READ and ALLOW_COLOR_WRITE.
	 */
	public J3DBackgroundColor(Background background) {
		this.background = background;
	}

	public void setBackgroundColor(Color backgroundColor) {
		background.setColor(new Color3f(backgroundColor.getColorComponents(null)));
	}

	public Color3f getBackgroundColor() {
		Color3f color = new Color3f();
		background.getColor(color);
		return color;
	}
}
