/*
 * Bean metadata for PcjWindow. getIcon picks one of four PcjWindow image paths by standard icon
 * kind, and theClass names PcjWindow as the described bean.
 */
package no.zenriro.procsee.api.window;

import java.awt.Image;

import no.zenriro.procsee.api.internal.window.IPgWindowBeanInfo;

public class PcjWindowBeanInfo extends IPgWindowBeanInfo {
	
	// **********
	// Methods
	// -------------------------
	@Override
	public Image getIcon(int kind) {
    switch (kind) {
    	case ICON_COLOR_16x16:
    		return getIconC16("icons/PcjWindowS.png");
    	case ICON_COLOR_32x32:
    		return getIconC32("icons/PcjWindowL.png");
    	case ICON_MONO_16x16:
    		return getIconM16("icons/PcjWindowSG.png");
    	case ICON_MONO_32x32:
    		return getIconM32("icons/PcjWindowLG.png");
    	default:
    		// Any kind outside the four standard ones gets no icon.
    		return null;
    }
	}
	
	@Override
	protected Class theClass() {
		return PcjWindow.class;
	}
}
