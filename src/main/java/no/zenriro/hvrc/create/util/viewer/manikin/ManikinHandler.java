/*
 * Gives the manikin manager the viewer's camera, canvas, toolbar and selection, and
 * ManikinSelection gives the world transform of a selected manikin. Creation goes through a
 * callback pushed to the handler, which can abort it. Manikins are kept in two collections,
 * editable and read-only, and read-only ones are tied to a scene object when added.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import java.util.Collection;

import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.manikin.ui.ManikinToolbar;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.GoToVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vreng.core.SimulationObject;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.TransformGroup;

public interface ManikinHandler {
	
	public interface ManikinSelection {
		Mat4 getWorldTransform();
		void setWorldTransform(Mat4 transform);
		Manikin getManikin();
	}

	public interface AsynchronousManikinCreator {
		Manikin get();
	}
	
	GoToVisualisation getGoTo();
	void goToManikin(Manikin manikin);
	ManikinSystem getManikinSystem();
	TransformGroup getViewTG();
	Canvas3D getCanvas3D();
	ManikinToolbar getManikinToolbar();
	Manikin createManikin(ManikinInfo manikinInfo);
	void removeManikin(Manikin manikin);
	void pushAsyncManikinCreator(AsynchronousManikinCreator asynchManikinCreator);
	void abortManikinCreation();
	void select(SimulationObject object);
	void select(Manikin manikin);
	void clearSelection(); 
	void abortManikinActivities();
	Collection<Manikin> getManikins();
	void notifyManikinLocked(Manikin manikin, boolean active);
	ManikinSelection getManikinSelection(Manikin manikin);
	void addReadOnlyManikin(Manikin manikin, NeoObject object);
	void removeReadOnlyManikin(Manikin manikin);
	void clearReadOnlyManikins();
	Collection<Manikin> getReadOnlyManikins();
}
