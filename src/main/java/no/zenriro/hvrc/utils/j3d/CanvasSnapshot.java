package no.zenriro.hvrc.utils.j3d;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GraphicsContext3D;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Raster;

public class CanvasSnapshot {

	/**
	 * The canvas is read at its current on-screen size and then scaled to w x h, so it must
	 * already be shown with a non-zero size.
	 */
	public static BufferedImage getCanvasSnapshot(Canvas3D canvas, int w, int h, boolean keepAspect) {

		GraphicsContext3D ctx = canvas.getGraphicsContext3D();
		java.awt.Dimension dim = canvas.getSize();

		// create an empty image component object
		ImageComponent2D image = new ImageComponent2D(ImageComponent.FORMAT_RGB, dim.width, dim.height);

		// create a Raster object
		Raster ras = new Raster();
		ras.setType(Raster.RASTER_COLOR);
		ras.setCapability(Raster.ALLOW_IMAGE_READ);
		ras.setCapability(Raster.ALLOW_IMAGE_WRITE);

		// assign the empty image component to raster
		ras.setSize(dim);
		ras.setImage(image);

		// read the raster object into the ctx
		ctx.readRaster(ras);

		// transfer image component from ras to the bufferedImage
		BufferedImage bImage = ras.getImage().getImage();

		int offsetX = 0;
		int offsetY = 0;
		int scaledWidth = w;
		int scaledHeight = h;

		// Keeps the canvas proportions and centres the picture, leaving unpainted bars. Example:
		// w=200, h=100 and a 400x400 canvas give a 100x100 picture at offsetX=50.
		if (keepAspect) {
			double wantedAspectRatio = (double) w / (double) h;
			double canvasAspectRatio = (double) dim.width / (double) dim.height;

			if (canvasAspectRatio > wantedAspectRatio) { // reduce height
				scaledHeight = (int) ((double) scaledWidth / canvasAspectRatio);
				offsetY = (h - scaledHeight) / 2;
			} else { // reduce width
				scaledWidth = (int) ((double) scaledHeight * canvasAspectRatio);
				offsetX = (w - scaledWidth) / 2;
			}
		}

		// scale the captured image into a w x h image
		BufferedImage scaledImage = new BufferedImage(w, h, bImage.getType());
		Graphics2D g = scaledImage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(bImage, offsetX, offsetY, scaledWidth + offsetX, scaledHeight+offsetY, 0, 0, bImage.getWidth(), bImage.getHeight(), null);
		g.dispose();
		return scaledImage;
	}

}
