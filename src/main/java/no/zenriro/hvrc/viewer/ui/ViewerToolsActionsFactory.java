/*
 * Hands out one tool action per type for each viewer through static getters, so callers asking for
 * the same tool on the same viewer share one action object. Each getter follows the same steps. It
 * looks up the viewer's list in a shared static map and scans that list for an element of the
 * wanted type, returning it if found. Otherwise it creates the action, builds its viewer coupling,
 * appends the action to the list and returns it. ViewerToolsPanel calls these getters once for
 * each flag that is set, to back its buttons. The map is the only shared state, and nothing in
 * this class removes entries from it.
 */
package no.zenriro.hvrc.viewer.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.ambientlight.ui.AmbientLightAction;
import no.zenriro.hvrc.viewer.util.ambientlight.ui.AmbientLightActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.backgroundcolor.ui.BackgroundColorAction;
import no.zenriro.hvrc.viewer.util.backgroundcolor.ui.BackgroundColorActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.ui.BackgroundGeometryAction;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.ui.BackgroundGeometryActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.ui.RemoveBackgroundGeometryAction;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.ui.RemoveBackgroundGeometryActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.backgroundimage.ui.BackgroundImageAction;
import no.zenriro.hvrc.viewer.util.backgroundimage.ui.BackgroundImageActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.backgroundimage.ui.RemoveBackgroundImageAction;
import no.zenriro.hvrc.viewer.util.backgroundimage.ui.RemoveBackgroundImageActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.fieldofview.ui.FieldOfViewAction;
import no.zenriro.hvrc.viewer.util.fieldofview.ui.FieldOfViewActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.fog.ui.FogAction;
import no.zenriro.hvrc.viewer.util.fog.ui.FogActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.headlight.ui.HeadlightAction;
import no.zenriro.hvrc.viewer.util.headlight.ui.HeadlightActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.hudcompass.ui.HUDCompassAction;
import no.zenriro.hvrc.viewer.util.hudcompass.ui.HUDCompassActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.print.ui.PrintAction;
import no.zenriro.hvrc.viewer.util.print.ui.PrintActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.snapshot.ui.SnapshotAction;
import no.zenriro.hvrc.viewer.util.snapshot.ui.SnapshotActionViewerCoupling;

/**
 * A factory class to return viewer tools actions. Also coupling between the actions and their related viewers 
 * are created and maintained.
 */
public final class ViewerToolsActionsFactory {

	/**
	 * Maps each viewer to a raw list of the actions created for it, and each getter adds at most
	 * one action per viewer. Lookups rely on the viewer's equals and hashCode, and because
	 * Hashtable rejects null keys, every getter tests the viewer for null before using the map.
	 */
	private static Hashtable<GenericViewerInterface, List> viewerActionsHash = new Hashtable<GenericViewerInterface, List>();

	/**
	 * Returns an headlight action linked to the specified viewer.
	 */
	public static HeadlightAction getHeadlightAction(GenericViewerInterface gvi) {
		// A null viewer gives back null instead of an action, so a button built from this result
		// receives null. Without this test, Hashtable.get would throw a NullPointerException.
		if (gvi == null) return null;
		// A null list means no getter has been called for this viewer yet.
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				// Because instanceof also matches subclasses, the first element of this type or
				// any subtype is returned. A linear scan is enough, since the list never holds
				// more entries than there are getters.
				if (actionsList.get(i) instanceof HeadlightAction) {
					return (HeadlightAction)actionsList.get(i);
				}
			}
		} else {
			// The new list goes into the map before the action is added, so the add below lands in
			// the list the map holds and the next call finds it.
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// This line is reached in two cases: the viewer had no list yet, or its list held no
		// headlight action.
		HeadlightAction headlightAction = new HeadlightAction();
		// The coupling is built from the action and the viewer before the action is cached. The
		// factory keeps no reference to the coupling object itself.
		new HeadlightActionViewerCoupling(headlightAction, gvi);
		// Caching the action makes a second call with the same viewer return this same instance.
		// For example, two panels built for one viewer share a single headlight action.
		actionsList.add(headlightAction);
		return headlightAction;
	}

	/**
	 * Returns an action for displaying HUD Compass.
	 */
	public static HUDCompassAction getHUDCompassAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		// This is the same lookup as in the headlight getter; only the type tested in the scan
		// differs.
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof HUDCompassAction) {
					return (HUDCompassAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// The HUD compass action is reached only through this getter, so each viewer has at most
		// one compass action shared by all its compass buttons.
		HUDCompassAction hudCompassAction = new HUDCompassAction();
		new HUDCompassActionViewerCoupling(hudCompassAction, gvi);
		actionsList.add(hudCompassAction);
		return hudCompassAction;
	}

	/**
	 * Returns an action for changing the ambient light in the viewer.
	 */
	public static AmbientLightAction getAmbientLightAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof AmbientLightAction) {
					return (AmbientLightAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// Ambient light follows the same create, couple, cache order; the coupling is made before
		// the action becomes visible to other callers through the list.
		AmbientLightAction ambientLightAction = new AmbientLightAction();
		new AmbientLightActionViewerCoupling(ambientLightAction, gvi);
		actionsList.add(ambientLightAction);
		return ambientLightAction;
	}

	/**
	 * Returns an action for taking snapshot from the viewer.
	 */
	public static SnapshotAction getSnapshotAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof SnapshotAction) {
					return (SnapshotAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// Snapshot actions are cached per viewer like the rest, so every snapshot button on one
		// viewer triggers the same action instance.
		SnapshotAction snapshotAction = new SnapshotAction();
		new SnapshotActionViewerCoupling(snapshotAction, gvi);
		actionsList.add(snapshotAction);
		return snapshotAction;
	}

	/**
	 * Returns an action for printing what is shown in the viewer.
	 */
	public static PrintAction getPrintAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof PrintAction) {
					return (PrintAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// The print action gets its viewer only through the coupling below; its constructor takes
		// no arguments.
		PrintAction printAction = new PrintAction();
		new PrintActionViewerCoupling(printAction, gvi);
		actionsList.add(printAction);
		return printAction;
	}

	/**
	 * Returns an action for changing the viewer background color.
	 */
	public static BackgroundColorAction getBackgroundColorAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof BackgroundColorAction) {
					return (BackgroundColorAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// A new background color action always starts from Color.BLACK, whatever the viewer. Later
		// calls return the cached instance rather than a fresh black one, so any color set on it
		// in the meantime persists.
		BackgroundColorAction backgroundColorAction = new BackgroundColorAction(Color.BLACK);
		new BackgroundColorActionViewerCoupling(backgroundColorAction, gvi);
		actionsList.add(backgroundColorAction);
		return backgroundColorAction;
	}

	/**
	 * Returns an action for adding a background image to the viewer.
	 */
	public static BackgroundImageAction getBackgroundImageAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof BackgroundImageAction) {
					return (BackgroundImageAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// Adding and removing a background image are separate action types. Each gets its own list
		// entry and is found by its own instanceof scan.
		BackgroundImageAction backgroundImageAction = new BackgroundImageAction();
		new BackgroundImageActionViewerCoupling(backgroundImageAction, gvi);
		actionsList.add(backgroundImageAction);
		return backgroundImageAction;
	}

	/**
	 * Returns an action for removing background image of the viewer.
	 */
	public static RemoveBackgroundImageAction getRemoveBackgroundImageAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof RemoveBackgroundImageAction) {
					return (RemoveBackgroundImageAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// If this type is a subtype of the image action, an earlier image-action scan could return
		// it. instanceof checks only against the named type.
		RemoveBackgroundImageAction removeBackgroundImageAction = new RemoveBackgroundImageAction();
		new RemoveBackgroundImageActionViewerCoupling(removeBackgroundImageAction, gvi);
		actionsList.add(removeBackgroundImageAction);
		return removeBackgroundImageAction;
	}

	/**
	 * Returns an action for adding a background geometry to the viewer.
	 */
	public static BackgroundGeometryAction getBackgroundGeometryAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof BackgroundGeometryAction) {
					return (BackgroundGeometryAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// Background geometry mirrors the background image pair: one getter creates the adding
		// action and the next creates the removing one.
		BackgroundGeometryAction backgroundGeometryAction = new BackgroundGeometryAction();
		new BackgroundGeometryActionViewerCoupling(backgroundGeometryAction, gvi);
		actionsList.add(backgroundGeometryAction);
		return backgroundGeometryAction;
	}

	/**
	 * Returns an action for removing background geometry of the viewer.
	 */
	public static RemoveBackgroundGeometryAction getRemoveBackgroundGeometryAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof RemoveBackgroundGeometryAction) {
					return (RemoveBackgroundGeometryAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// Like the other removal action, this one is created with no arguments and tied to the
		// viewer only by its coupling.
		RemoveBackgroundGeometryAction removeBackgroundGeometryAction = new RemoveBackgroundGeometryAction();
		new RemoveBackgroundGeometryActionViewerCoupling(removeBackgroundGeometryAction, gvi);
		actionsList.add(removeBackgroundGeometryAction);
		return removeBackgroundGeometryAction;
	}

	/**
	 * Returns an action for changing the fog properties of the viewer.
	 */
	public static FogAction getFogAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof FogAction) {
					return (FogAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// The fog action is shared per viewer, so every fog button on the same viewer changes the
		// fog through one object.
		FogAction fogAction = new FogAction();
		new FogActionViewerCoupling(fogAction, gvi);
		actionsList.add(fogAction);
		return fogAction;
	}

	/**
	 * Returns an action for changing the current field of view of the viewer.
	 */
	public static FieldOfViewAction getFieldOfViewAction(GenericViewerInterface gvi) {
		if (gvi == null) return null;
		List actionsList = viewerActionsHash.get(gvi);
		if (actionsList != null) {
			for (int i=0; i<actionsList.size(); i++) {
				if (actionsList.get(i) instanceof FieldOfViewAction) {
					return (FieldOfViewAction)actionsList.get(i);
				}
			}
		} else {
			actionsList = new ArrayList();
			viewerActionsHash.put(gvi, actionsList);
		}
		// This is the only action that receives the viewer in its constructor as well as through
		// its coupling. The coupling is still created afterwards, as in every other getter.
		FieldOfViewAction fieldOfViewAction = new FieldOfViewAction(gvi);
		// The coupling is built before the action is added to the list, matching the order used in
		// every getter above.
		new FieldOfViewActionViewerCoupling(fieldOfViewAction, gvi);
		actionsList.add(fieldOfViewAction);
		return fieldOfViewAction;
	}

}
