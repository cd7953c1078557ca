/*
 * Shows an image from a URL, scaled to fit with its aspect ratio kept and centred on a dark
 * background. The constructor reads the image on its own thread and repaints when done. Until then
 * painting shows a failure message, or a loading message once more than 200 ms have passed.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import no.zenriro.hvrc.vred.VREditorI18N;

public final class ImagePreview extends JComponent
{

	private final URL file;
	private BufferedImage image;
	private boolean failed = false;
	/**
	 * Time of construction, used to hold back the loading text for the first 200 ms.
	 */
	private long startTime;

	public ImagePreview(URL file)
	{
		startTime = System.currentTimeMillis();
		this.file = file;
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					image = ImageIO.read(file);
					// failed is set on an IOException or when no reader can decode the file.
					failed = image == null;
				}
				catch (IOException e)
				{
					failed = true;
				}
				// Asks for a repaint so the image or the failure text replaces the placeholder.
				repaint();
			}
		}.start();
	}

	@Override
	public void paintComponent(Graphics g1)
	{

		int width = getWidth();
		int height = getHeight();

		Graphics2D g = (Graphics2D) g1;
		if (image == null)
		{
			g.setColor(Color.DARK_GRAY);
			g.fillRect(0, 0, width, height);
			g.setColor(Color.WHITE);
			if (failed)
			{
				g.drawString(
						VREditorI18N.get("failed_to_load_image_preview"), 20,
						20);
			}
			else
			{
				// show loading only if we have not yet loaded the preview
				// after 200 ms
				if (System.currentTimeMillis() - startTime > 200)
				{
					g.drawString(VREditorI18N.get("loading..."), 20, 20);
				}
			}
			return;
		}

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		int x = 0;
		int y = 0;
		int w = width;
		int h = height;

		// scale image to fit, keeping its aspect ratio, and center it
		if (width * imageHeight > imageWidth * height)
		{
			h = height;
			w = height * imageWidth / imageHeight;
			x = (width - w) / 2;
		}
		else
		{
			w = width;
			// Example: panel 200×400, image 100×100: width limits, h=200 and y=100.
			h = width * imageHeight / imageWidth;
			y = (height - h) / 2;
		}

		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, width, height);

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(image, x, y, w, h, null);
	}
}
