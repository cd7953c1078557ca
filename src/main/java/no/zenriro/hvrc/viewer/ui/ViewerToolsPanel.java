package no.zenriro.hvrc.viewer.ui;

import javax.swing.JPanel;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.ambientlight.ui.AmbientLightButton;
import no.zenriro.hvrc.viewer.util.backgroundcolor.ui.BackgroundColorButton;
import no.zenriro.hvrc.viewer.util.backgroundimage.ui.BackgroundImageButton;
import no.zenriro.hvrc.viewer.util.fieldofview.ui.FieldOfViewSlider;
import no.zenriro.hvrc.viewer.util.fog.ui.FogButton;
import no.zenriro.hvrc.viewer.util.headlight.ui.HeadlightButton;
import no.zenriro.hvrc.viewer.util.hudcompass.ui.HUDCompassButton;
import no.zenriro.hvrc.viewer.util.print.ui.PrintButton;
import no.zenriro.hvrc.viewer.util.snapshot.ui.SnapshotButton;

/**
 * JPanel for initiating all the viewer tools. Each viewer tool is represented by a flag that can be set or unset
 * when constructing a ViewerToolsPanel object. 
 */
public class ViewerToolsPanel extends JPanel {

	/**
	 * Indicates that an HUDCompassButton should be added to the panel.
	 */
	public static final int COMPASS = 1;

	/**
	 * Indicates that an HeadlightButton should be added to the panel.
	 */
	public static final int HEADLIGHT = 2;

	/**
	 * Indicates that an AmbientLightButton should be added to the panel.
	 */
	public static final int AMBIENT_LIGHT = 4;

	/**
	 * Indicates that a SnapshotButton should be added to the panel.
	 */
	public static final int SNAPSHOT = 8;

	/**
	 * Indicates that a PrintButton should be added to the panel.
	 */
	public static final int PRINT = 16;

	/**
	 * Indicates that a BackgroundColorButton should be added to the panel.
	 */
	public static final int BACKGROUND_COLOR = 32;

	/**
	 * Indicates that a BackgroundImageButton should be added to the panel.
	 */
	public static final int BACKGROUND_IMAGE = 64;

	/**
	 * Indicates that a FogButton should be added to the panel.
	 */
	public static final int FOG = 128;

	/**
	 * Indicates that a FieldOfViewSlider should be added to the panel.
	 */
	public static final int FIELD_OF_VIEW = 256;

	private GenericViewerInterface viewer;

	private HUDCompassButton hudCompassButton;
	private HeadlightButton headlightButton;
	private AmbientLightButton ambientLightButton;
	private SnapshotButton snapshotButton;
	private PrintButton printButton;
	private BackgroundColorButton backgroundColorButton;
	private BackgroundImageButton backgroundImageButton;
	private FogButton fogButton;
	private FieldOfViewSlider fieldOfViewSlider;

	/**
	 * @param viewer the viewer to link each tool with.
	 * @param tools multiple flags representing the tools to include
	 */
	public ViewerToolsPanel(GenericViewerInterface viewer, int tools) {
		// tools is a bit mask. Each flag is a distinct power of two, so flags combine with |.
		// Example: COMPASS | SNAPSHOT = 1 + 8 = 9 adds only the compass and snapshot buttons. 0
		// gives an empty panel, and bits above 256 are ignored.
		this.viewer  =  viewer;
		// Each flag is tested on its own. Buttons are added in this fixed order, whatever order
		// the flags were combined in.
		if ( (tools & COMPASS) == COMPASS) {
			// The factory returns the cached action for this viewer, so several panels on the same
			// viewer share one action per tool. A null viewer yields a null action.
			hudCompassButton  =  new HUDCompassButton(ViewerToolsActionsFactory.getHUDCompassAction(viewer));
			add(hudCompassButton);
		}
		if ( (tools & HEADLIGHT) == HEADLIGHT) {
			headlightButton  =  new HeadlightButton(ViewerToolsActionsFactory.getHeadlightAction(viewer));
			add(headlightButton);
		}
		if ( (tools & AMBIENT_LIGHT) == AMBIENT_LIGHT) {
			ambientLightButton  =  new AmbientLightButton(ViewerToolsActionsFactory.getAmbientLightAction(viewer));
			add(ambientLightButton);
		}
		if ( (tools & SNAPSHOT) == SNAPSHOT) {
			snapshotButton  =  new SnapshotButton(ViewerToolsActionsFactory.getSnapshotAction(viewer));
			add(snapshotButton);
		}
		if ( (tools & PRINT) == PRINT) {
			printButton  =  new PrintButton(ViewerToolsActionsFactory.getPrintAction(viewer));
			add(printButton);
		}
		if ( (tools & BACKGROUND_COLOR) == BACKGROUND_COLOR) {
			backgroundColorButton  =  new BackgroundColorButton(ViewerToolsActionsFactory.getBackgroundColorAction(viewer));
			add(backgroundColorButton);
		}
		if ( (tools & BACKGROUND_IMAGE) == BACKGROUND_IMAGE) {
			backgroundImageButton  =  new BackgroundImageButton(ViewerToolsActionsFactory.getBackgroundImageAction(viewer));
			add(backgroundImageButton);
		}
		if ( (tools & FOG) == FOG) {
			fogButton  =  new FogButton(ViewerToolsActionsFactory.getFogAction(viewer));
			add(fogButton);
		}
		if ( (tools & FIELD_OF_VIEW) == FIELD_OF_VIEW) {
			// The slider is built without a factory action or the viewer, unlike the other tools.
			fieldOfViewSlider  =  new FieldOfViewSlider(true);
			add(fieldOfViewSlider);
		}
	}

}
