package no.zenriro.hvrc.create.core.net;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import no.zenriro.hvrc.create.util.viewer.snapshot.OffscreenImageCapture;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;

import org.jogamp.java3d.View;

/**
 * Take a snapshot of the view.
 */
public class SnapshotHelper
{
	private OffscreenImageCapture offScreenImage;

	/**
	 * capture a specified view as an image to a file.
	 *
	 * @param view view to capture
	 * @param width image width
	 * @param height image height
	 * @param snapFile file to write the image to
	 */
	public void createSnapshot(View view, int width, int height, File snapFile) {
		this.offScreenImage =  OffscreenImageCapture.getInstance();
		this.offScreenImage.configure(view, false);
		try {
			ImageUtil.saveImage(this.offScreenImage.captureImage(width, height),  snapFile.getAbsolutePath());
		} catch (IOException e) {
			System.err.println("SnapshotHelper: Failed to create snapshot of view");
		}
	}

	/**
	 * capture a specified view in JPEG format and transfers the
	 * data to the server.
	 *
	 * @param view view to capture
	 * @param width image width
	 * @param height image height
	 * @param destURL URL where to upload the snapshot
	 * @return true if successful
	 */
	public boolean createSnapshot(View view, int width, int height, URL destURL) {
		boolean successful = false;
		try {
			File f = File.createTempFile("snap", ".jpg");
			createSnapshot(view, width, height, f);
			successful = transferFileToServer(destURL, f);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return successful;
	}

	private boolean transferFileToServer(URL destURL, File snapFile)
	throws IOException {
		boolean successful = (HttpUtils.transferBinary(destURL, snapFile) == 1);
		FileUtils.delete(snapFile);
		return successful;
	}
}
