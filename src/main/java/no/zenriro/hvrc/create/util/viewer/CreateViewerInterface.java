/*
 * Declares what the rest of the application expects from a 3D viewer: loading models from a host
 * and archives, clearing scene content, toggling overlays, moving the camera relative to the
 * selection, and reaching the underlying Java 3D canvas, view, world and input objects. Because it
 * extends PropertyEditorListener, every implementation also receives property editor events.
 */
package no.zenriro.hvrc.create.util.viewer;

import java.awt.Canvas;
import java.awt.Cursor;

import javax.swing.JPanel;

import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.input.CreateInputManager;
import no.zenriro.hvrc.create.util.viewer.loader.ModelLoaderListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.OrbitCameraUpdater;
import no.zenriro.hvrc.create.util.viewer.snapshot.ui.SnapshotHandler;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.grid.ui.GridAction;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.vreng.project.Archive;

import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Color3f;

/**
 * Implementations must provide both the viewer operations below and the PropertyEditorListener
 * callbacks.
 */
public interface CreateViewerInterface extends PropertyEditorListener {

	public void setHost(String host);

	public void setModel(String model);

	// set archives to be used in this viewer
	public void setArchives(Archive... archives);

	// set structure for handling listeners when loading new objects
	public void addModelLoaderListener(ModelLoaderListener listener);

	// destroys the viewer
	public void destroy();

	/**
	 * Clears scene content, while clearUserManikins and clearUserMeasurements below each target
	 * one kind of user-added content.
	 */
	public void clearScene();

	public void setBackgroundColor(Color3f backgroundColor);

	public SnapshotHandler getSnapShotHandler();

	public void setManikinConfigString(String configString);

	public Grid getGrid();

	public GridAction getGridAction();

	public void resetCursor();
	
	public void setCursor(Cursor type);

	/**
	 * Returns a plain AWT Canvas, so callers that need Java 3D calls must work through getView or
	 * getNeoWorld.
	 */
	public Canvas getCanvas();

	public NeoWorld getNeoWorld();

	public TransformGroup getViewTransformGroup();

	public CameraHandler getCameraHandler();

	public void setCompassVisible(boolean visible);

	public void setAnnotationVisualisationVisible(boolean visible);

	public void setSceneExplorerVisible(boolean visible);

	public void setInfoBannersVisible(boolean visible);

	public void clearUserManikins();
	
	public void clearUserMeasurements();

	public void straighten();

	public void seek();

	public View getView();

	public ViewTracker getViewTracker();

	/**
	 * Methods from here on have no modifier but are still public, because interface methods are
	 * implicitly public.
	 */
	OrbitCameraUpdater getOrbitCameraUpdater();

	/**
	 * These three take their target from the current selection rather than from an argument.
	 */
	void panToSelection();
	
	void zoomToSelection();
	
	void alignWithSelection();

	void setPerspectiveOn(boolean on);

	void setTravelSpeed(float speed);

	float getTravelSpeed();

	void resetViewpoint();

	/**
	 * Paired with getFieldOfView, which reads back the value set here; the same holds for the
	 * travel speed pair above.
	 */
	void setFieldOfView(double fieldOfView);

	double getFieldOfView();

	JPanel getViewerPanel();

	CreateInputManager getCreateInputManager();
	
}
