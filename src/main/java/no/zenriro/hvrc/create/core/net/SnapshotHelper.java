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
		try {
			saveSnapshot(view, width, height, snapFile);
		} catch (IOException e) {
			System.err.println("SnapshotHelper: Failed to create snapshot of view");
		}
	}

	private void saveSnapshot(View view, int width, int height, File snapFile) throws IOException {
		this.offScreenImage =  OffscreenImageCapture.getInstance();
		this.offScreenImage.configure(view, false);
		ImageUtil.saveImage(this.offScreenImage.captureImage(width, height),  snapFile.getAbsolutePath());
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
			try {
				saveSnapshot(view, width, height, f);
			} catch (IOException e) {
				FileUtils.delete(f);
				throw e;
			}
			successful = transferFileToServer(destURL, f);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return successful;
	}

	private boolean transferFileToServer(URL destURL, File snapFile)
	throws IOException {
		try {
			return (HttpUtils.transferBinary(destURL, snapFile) == 1);
		} finally {
			FileUtils.delete(snapFile);
		}
	}
}
