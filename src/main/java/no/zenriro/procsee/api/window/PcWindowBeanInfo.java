/*
 * Supplies bean metadata for PcWindow. theClass names the described class, and getIcon maps each
 * of the four standard BeanInfo icon kinds to its own PcWindow image path.
 */
package no.zenriro.procsee.api.window;

import java.awt.Image;

import no.zenriro.procsee.api.internal.window.IPgWindowBeanInfo;

public class PcWindowBeanInfo extends IPgWindowBeanInfo {

  // **********
  // Methods
  // -------------------------

  /** {@inheritDoc} */
  @Override
  public Image getIcon(int kind) {
    switch (kind) {
      case ICON_COLOR_16x16:
        return getIconC16("icons/PcWindowS.png");
      case ICON_COLOR_32x32:
        return getIconC32("icons/PcWindowL.png");
      case ICON_MONO_16x16:
        return getIconM16("icons/PcWindowSG.png");
      case ICON_MONO_32x32:
        return getIconM32("icons/PcWindowLG.png");
      default:
        // Any other kind gets null, which is the BeanInfo answer for "no icon".
        return null;
    }
  }

  /** {@inheritDoc} */
  @Override
  protected Class theClass() {
    return PcWindow.class;
  }
}
