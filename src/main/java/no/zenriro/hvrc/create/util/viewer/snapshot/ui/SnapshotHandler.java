package no.zenriro.hvrc.create.util.viewer.snapshot.ui;

import java.util.ArrayList;

import org.jogamp.java3d.Canvas3D;

/**
 *  The SnapShotHandler class is interface class for performing a snapshot (taking a screen shot of the canvas and generating a displayable image buffer).
 */

public class SnapshotHandler implements SnapshotListener {
	/**
	 * The canvas, flag and path are kept both here and in snapshot. The setters update both so the
	 * two copies stay in step.
	 */
	Snapshot snapshot;
	Canvas3D canvas;
	boolean showSnapshot;
	String path;
	ArrayList snapshotListeners;
	/**
	 * -1 means the canvas size is used.
	 */
	int maxDim = -1;

	/**
	 *  Constructor for the SnapshotHandler object, with Canvas3D to be snap shotted, flag for showing the snap shot in a windows, and path for the snap shot
	 *  generation.
	 *
	 *@param  canvas        The canvas to snapshot
	 *@param  showSnapshot  True if the snapshot should be shown in a window
	 *@param  path          Path to store the snapshot image to, or null
	 */
	public SnapshotHandler(Canvas3D canvas, boolean showSnapshot, String path) {
		this.canvas = canvas;
		this.showSnapshot = showSnapshot;
		snapshotListeners = new ArrayList();
		this.path = path;
		// An empty path is treated like null. Snapshot also skips saving for an empty path set
		// later through setPath.
		if (path != null && !path.equals("")) {
			snapshot = new Snapshot(canvas, showSnapshot, path);
		} else {
			snapshot = new Snapshot(canvas, showSnapshot);
		}
	}


	/**
	 *  Constructor for the SnapshotHandler object, with Canvas3D and flag for showing the snap shot in a windows.
	 *
	 *@param  canvas        The canvas to snapshot
	 *@param  showSnapshot  True if the snapshot should be shown in a window
	 */
	public SnapshotHandler(Canvas3D canvas, boolean showSnapshot) {
		this(canvas, showSnapshot, null);
	}


	/**  Creates the snapshot and notifies the registered listeners. */
	public void createSnapshot() {
		// The own snapshot is taken first, so listeners run only after the image exists, and after
		// the viewer closes if it is shown.
		snapshot.createSnapshot(maxDim);
		notifySnapshotListeners();
	}


	/**  Notifies every registered listener. */
	public void notifySnapshotListeners() {
		for (int i = 0; i < snapshotListeners.size(); i++) {
			((SnapshotListener) snapshotListeners.get(i)).createSnapshot();
		}
	}


	/**
	 *  Adds a snapshot listener.
	 *
	 *@param  sl  The listener to add
	 */
	public void addSnapshotListener(SnapshotListener sl) {
		snapshotListeners.add(sl);
	}


	/**
	 *  Removes all registrations of a snapshot listener.
	 *
	 *@param  sl  The listener to remove
	 */
	public void removeSnapshotListener(SnapshotListener sl) {
		// Removes every registration of the listener, unlike SnapshotAction, which removes only
		// the first.
		for (int i = 0; i < snapshotListeners.size(); i++) {
			if (snapshotListeners.get(i) == sl) {
				snapshotListeners.remove(i);
				// Steps back so the element shifted into slot i is also checked. Without this,
				// adjacent duplicates would be skipped.
				i--;
			}
		}
	}


	/**
	 *  Sets the canvas3D, which the snapshot will be applied to
	 *
	 *@param  canvas3D  The new canvas3D
	 */
	public void setCanvas3D(Canvas3D canvas3D) {
		this.canvas = canvas3D;
		snapshot.setCanvas3D(canvas3D);
	}


	/**
	 *  Return the SnapshotHandler's associated Canvas3D
	 *
	 *@return    The canvas3D
	 */
	public Canvas3D getCanvas3D() {
		return canvas;
	}


	/**
	 *  Sets the flag (true/false) that the result should be popped up in a windows
	 *
	 *@param  showSnapshot  The new showSnapshot
	 */
	public void setShowSnapshot(boolean showSnapshot) {
		this.showSnapshot = showSnapshot;
		snapshot.setShowSnapshot(showSnapshot);
	}


	/**
	 *  Returns flag (true/false) whether result should be popped up in a windows
	 *
	 *@return    The showSnapshot
	 */
	public boolean getShowSnapshot() {
		return showSnapshot;
	}


	/**
	 *  Set maximum dimension when snapshot is computed, use -1 if no dimension limiation.
	 *
	 *@param  dimension  The maximum dimension, or -1
	 */
	public void setMaxDimension(int dimension) {
		if (dimension == -1) {
			this.maxDim = -1;
		} else {
			// Negative values other than -1 are stored as positive, so -300 becomes 300. 0 is kept
			// and makes Snapshot use the canvas size.
			this.maxDim = Math.abs(dimension);
		}
	}


	/**
	 *  Returns the maximum dimension.
	 *
	 *@return    The maxDimension value
	 */
	public int getMaxDimension() {
		return maxDim;
	}


	/**
	 *  Sets the path where the snapshot image should be stored (automatically)
	 *
	 *@param  path  The new path
	 */
	public void setPath(String path) {
		this.path = path;
		snapshot.setPath(path);
	}


	/**
	 *  Returns the path where the snapshot image is (automatically) stored
	 *
	 *@return    The path
	 */
	public String getPath() {
		return path;
	}

}
