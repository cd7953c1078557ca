/*
 * Adapts a SetGet of Color3f into a SetGet of AWT Color, converting float components in each
 * direction on every set and get without caching.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.awt.Color;

import no.zenriro.hvrc.property.SetGet;

import org.jogamp.vecmath.Color3f;

/**
 * Convert a {@link SetGet}&lt;{@link Color3f}&gt; 
 * to a {@link SetGet}&lt;{@link Color}&gt;.
 */
public class ColorWrapper implements SetGet<Color> {

  private SetGet<Color3f> setGet;

  public ColorWrapper(SetGet setGet) {
    this.setGet = setGet;
  }

  public Class getType() {
    return Color.class;
  }

  public void set(Color color) {
    // getColorComponents(null) gives the colour's components as floats in 0 to 1, without alpha,
    // so alpha is dropped.
    setGet.set(new Color3f(color.getColorComponents(null)));
  }

  public Color get() {
    Color3f c = setGet.get();
    // The float Color constructor accepts only components from 0 to 1, so a stored Color3f outside
    // that range throws IllegalArgumentException.
    return new Color(c.x, c.y, c.z);
  }
}
