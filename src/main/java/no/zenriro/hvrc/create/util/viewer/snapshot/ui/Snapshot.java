package no.zenriro.hvrc.create.util.viewer.snapshot.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;

import no.zenriro.hvrc.create.util.viewer.snapshot.OffscreenImageCapture;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;

import org.jogamp.java3d.Canvas3D;

/**
 *  The Snapshot class is used for creating an off-screen snap shot (image) of
 *  the 3D scene currently shown in the view. Once the snapshot has been taken
 *  it can be displayed in a window. The snap shotted image can also be
 *  automatically stored in a file (currently JPEG).
 */
public class Snapshot {
	/**  Handle to the canvas that is used for generating the Snapshot. */
	Canvas3D canvas;
	/**  Flag indicating if the image should be shown in a window. */
	boolean showSnapshot;
	/**  Path to store the snapshot image to. */
	String path;
	/**  Buffered image of the snapshot. */
	BufferedImage bufferedImage;


	/**
	 *  Constructor allowing a canvas object, a flag and an output path as input parameter.
	 *
	 *@param  canvas        Canvas to perform the snapshot on.
	 *@param  showSnapshot  Flag indicating if the snapshot image should be shown in a window.
	 *@param  path          Image output path to save the snapshot.
	 */
	public Snapshot(final Canvas3D canvas, final boolean showSnapshot, final String path) {
		// Once the snapshot is taken, a null or empty path means no file is written.
		this.canvas = canvas;
		this.showSnapshot = showSnapshot;
		this.path = path;
	}


	/**
	 *  Constructor allowing a canvas object and a flag as input parameters.
	 *
	 *@param  canvas        Canvas to perform the snapshot on.
	 *@param  showSnapshot  Flag indicating if the snapshot image should be shown in a window.
	 */
	public Snapshot(final Canvas3D canvas, final boolean showSnapshot) {
		this(canvas, showSnapshot, null);
	}


	/**  This method creates the snapshot of the canvas provided by the constructor. */
	public void createSnapshot() {
		this.createSnapshot(-1);
	}


	/**
	 *  Creates the snapshot of the canvas provided by the constructor. If the max dimension is
	 *  positive, the image size is derived from it instead of from the canvas size.
	 *
	 *@param  maxDimension  Dimension in pixels the image size is derived from, or -1 to use the canvas size.
	 */
	public void createSnapshot(final int maxDimension) {
		// A maxDimension of 0 or below keeps the canvas size, so 0 acts like -1.
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// Example: landscape with 400 gives 800 x 600. Otherwise height is 400 and width is 600.
		if (maxDimension > 0) {
			if (width > height) {
				width = maxDimension * 2;
				height = (int) ((double) maxDimension * 0.75 * 2);
			} else {
				height = maxDimension;
				width = (int) ((double) maxDimension * 0.75 * 2);
			}
		}
		// The shared capture instance is configured with this canvas's view on every call, so a
		// canvas changed through setCanvas3D is used next time.
		OffscreenImageCapture.getInstance().configure(canvas.getView(), true);
		bufferedImage = OffscreenImageCapture.getInstance().createSnapshot(path, width, height);

		// A failed save is only reported on stderr. The image is still kept for getSnapshot and
		// can still be shown.
		if (path != null && !path.equals("")) {
			try {
				ImageUtil.saveImage(bufferedImage, path, "jpg");
			} catch (IOException e) {
				System.err.println("Saving image failed.");
			}

		}
		// The single-argument viewer is modal, so this call blocks until the dialog is closed.
		if (this.showSnapshot) {
			new SnapshotViewer(bufferedImage);
		}
	}


	/**
	 *  Returns the snapshot image buffer. As an alternative to write the image to an output directory by using the constructor, this method provides the image buffer.
	 *
	 * @return    Image buffered.
	 */
	public BufferedImage getSnapshot() {
		// Null until createSnapshot has run at least once.
		return bufferedImage;
	}


	/**
	 *  Sets the canvas handle.
	 *
	 * @param  canvas  Canvas3D object handle.
	 */
	public void setCanvas3D(Canvas3D canvas) {
		this.canvas = canvas;
	}


	/**
	 * Returns the Canvas3D handle.
	 *
	 * @return    Canvas3D object handle.
	 */
	public Canvas3D getCanvas3D() {
		return canvas;
	}


	/**
	 * Sets the flag for indicating if the snapshot image should be shown in a window.
	 *
	 * @param  showSnapshot  True if the snapshot image should be shown in a window.
	 */
	public void setShowSnapshot(boolean showSnapshot) {
		this.showSnapshot = showSnapshot;
	}


	/**
	 *  Returns a flag indicating if the snapshot image should be shown in a window.
	 *
	 * @return    True if the snapshot image should be shown in a window.
	 */
	public boolean getShowSnapshot() {
		return showSnapshot;
	}


	/**
	 * Sets the output image path, useful if the snapshot image should be written to file.
	 *
	 * @param  path  Path for image output.
	 */
	public void setPath(String path) {
		this.path = path;
	}


	/**
	 *  Returns the output image path.
	 *
	 * @return    Path for image output.
	 */
	public String getPath() {
		return path;
	}

}
