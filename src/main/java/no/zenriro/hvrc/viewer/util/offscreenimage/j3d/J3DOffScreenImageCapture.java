/*
 * Renders a Java 3D View once into an off-screen canvas and returns the frame as a BufferedImage,
 * optionally saved as a JPEG and stamped with a text watermark. One shared instance holds the
 * view, the auto-scale flag, the watermark settings and the last captured image, so settings made
 * through the setters apply to every later capture. configure must supply a view first; without
 * one, or when capture is disabled by a system property, a black image of the requested size is
 * returned instead. captureImage builds a canvas with getOffScreenCanvas, gives it a buffer from
 * createImage, renders, watermarks with applyWatermark, then detaches the canvas again.
 */
package no.zenriro.hvrc.viewer.util.offscreenimage.j3d;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;

import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.preferences.HostPlatform;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GraphicsConfigTemplate3D;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.View;

public class J3DOffScreenImageCapture {

	/**
	 * Created eagerly when the class loads; getInstance always returns this same object.
	 */
	private static final J3DOffScreenImageCapture instance = new J3DOffScreenImageCapture();

	private View view = null;
	/**
	 * Overwritten by every captureImage call and exposed through getBufferedImage.
	 */
	private BufferedImage bufferedImage = null;
	private boolean autoScale = true;
	private boolean showWatermark = false;
	private String watermark = null;
	/**
	 * The watermark is drawn only when the image width is strictly greater than this.
	 */
	private static int MIN_WIDTH_FOR_WATERMARKING = 300;
	/**
	 * Metres per inch, used to turn pixel counts and screen resolution into physical screen size.
	 */
	private static double INCH = .0254;

	private J3DOffScreenImageCapture() {
	}

	public static J3DOffScreenImageCapture getInstance() {
		return instance;
	}

	public void configure(View view, boolean autoScale) {
		this.view = view;
		this.autoScale = autoScale;
	}

	public BufferedImage createSnapshot(String fileName, int imageWidth, int imageHeight) {
		BufferedImage image = captureImage(imageWidth, imageHeight);
		if (fileName != null) {
			try {
				ImageUtil.saveImage(image, fileName, "jpg");
			}
			catch (IOException e) {
				System.err.println("Saving image failed.");
				// A failed save yields null rather than the rendered image, so callers cannot tell
				// a render failure from a save failure.
				image = null;
			}
		}
		return image;
	}

	public BufferedImage captureImage(int imageWidth, int imageHeight) {
		// Capture runs only with a view and unless create.noPbufferSupport parses as true; an
		// absent or any other value allows it.
		if (view != null &&
				(System.getProperty("create.noPbufferSupport") == null ||
				!Boolean.parseBoolean(System.getProperty("create.noPbufferSupport")))) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int screenWidth = screenSize.width;
			int screenHeight = screenSize.height;
			int scaledWidth = imageWidth;
			int scaledHeight = imageHeight;
			// Shrinks oversized requests to fit the screen while keeping the aspect ratio, using
			// the smaller ratio: on a 1920x1080 screen, 3840x1000 gives scaleX 0.5 and scaleY
			// 1.08, so the buffer becomes 1920x500.
			if (autoScale && (imageWidth > screenWidth || imageHeight > screenHeight)) {
				double scaleX = (double)screenWidth / imageWidth;
				double scaleY = (double)screenHeight / imageHeight;
				if (scaleX <= scaleY) {
					scaledWidth = (int)(imageWidth * scaleX);
					scaledHeight = (int)(imageHeight * scaleX);
				}
				else {
					scaledWidth = (int)(imageWidth * scaleY);
					scaledHeight = (int)(imageHeight * scaleY);
				}
			}
			Canvas3D offScreenCanvas = getOffScreenCanvas();
			view.addCanvas3D(offScreenCanvas);
			// set off-screen buffer dimensions (and size of bufferedImage)
			offScreenCanvas.setOffScreenBuffer(createImage(scaledWidth, scaledHeight));
			// renderOnce is meant for a stopped view, so the view is stopped around it and
			// restarted so normal rendering resumes.
			view.stopView();
			view.renderOnce();
			view.startView();
			offScreenCanvas.renderOffScreenBuffer();
			// Blocks until the off-screen render finishes, so the image read below holds the
			// finished frame.
			offScreenCanvas.waitForOffScreenRendering();
			
			// Force the native buffer of the off-screen rendering to be released
			System.gc();
			
			bufferedImage = offScreenCanvas.getOffScreenBuffer().getImage();		

			// The threshold check uses the scaled width, so auto-scaling can drop a large request
			// below the watermark limit.
			applyWatermark(scaledWidth, scaledHeight, bufferedImage);
			// set off-screen buffer to null and remove the off-screen
			// canvas from the view
			offScreenCanvas.setOffScreenBuffer(null);
			view.removeCanvas3D(offScreenCanvas);
		}
		else {
			if (view == null)
				System.err.println("J3DOffscreenImageCapture: No view accessible for capture");
			else
				System.err.println("J3DOffscreenImageCapture: Capture disabled in user preferences");
			// If capture is not possible, just return a black image
			bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
			applyWatermark(imageWidth, imageHeight, bufferedImage);
		}
		return bufferedImage;
	}

	private Canvas3D getOffScreenCanvas() {
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();

		template.setDoubleBuffer(GraphicsConfigTemplate3D.PREFERRED);
		template.setDepthSize(24);
		template.setStencilSize(8);

		boolean isJogl = false;
		String rendererName = null;
		try {
			rendererName = System.getProperty("j3d.rend");
			// If j3d.rend is unset, this throws NullPointerException and is caught.
			isJogl = rendererName.equalsIgnoreCase("jogl");
		}
		catch (Exception e) {
			System.err.println("OffscreenImageCapture: No J3D renderer set.");
		}
		// Scene antialiasing is requested only when not on Windows with the JOGL renderer or with
		// no renderer property set.
		if (HostPlatform.isWindows() && (isJogl || rendererName == null)) {
			// Antialiasing must not be enabled for 3D when doing off-screen capture using JOGL on Windows
			System.err.println("Applied antialiasing workaround for JOGL on Windows");
		}
		else {
			template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
		}

		GraphicsConfiguration bestConfiguration =
			GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);

		Canvas3D canvas = new Canvas3D(bestConfiguration, true);
		canvas.setDoubleBufferEnable(true);

		// Set the Screen3D physical size from the screen size and resolution
		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = defaultToolkit.getScreenSize();
		// For example, a 1920-pixel-wide screen at 96 dpi is 20 inches, times 0.0254 gives 0.508
		// metres.
		double physicalWidth = ((double)screenSize.width / (double)defaultToolkit.getScreenResolution()) * INCH;
		double physicalHeight = ((double)screenSize.height / (double)defaultToolkit.getScreenResolution()) * INCH;
		Screen3D screen3D =  canvas.getScreen3D();
		screen3D.setSize(screenSize);
		screen3D.setPhysicalScreenWidth(physicalWidth);
		screen3D.setPhysicalScreenHeight(physicalHeight);

		return canvas;
	}

	private ImageComponent2D createImage(int imageWidth, int imageHeight) {

		BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
		// The read capability is what lets captureImage call getImage on this buffer after
		// rendering.
		ImageComponent2D imageComponent = new ImageComponent2D(ImageComponent.FORMAT_RGBA, image, true, false);
		imageComponent.setCapability(ImageComponent.ALLOW_IMAGE_READ);

		return imageComponent;
	}

	public void setAutoScaleEnabled(boolean autoScale) {
		this.autoScale = autoScale;
	}

	public boolean getAutoScaleEnabled() {
		return autoScale;
	}

	public BufferedImage getBufferedImage() {
		return bufferedImage;
	}

	public void setWatermarked(boolean showWatermark) {
		this.showWatermark = showWatermark;
	}

	public boolean isWatermarked() {
		return showWatermark;
	}

	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

	public void applyWatermark(int imageWidth, int imageHeight, BufferedImage image) {
		// Text is drawn in yellow 22-point SansSerif with its baseline 24 pixels from the top-left
		// corner, onto the given image in place.
		if (imageWidth > MIN_WIDTH_FOR_WATERMARKING && isWatermarked() && watermark != null) { // only put watermark if image is not too small
			//Put simple watermark on image
			Graphics2D graphics = image.createGraphics();
			graphics.setFont(new Font("SansSerif", Font.PLAIN, 22));
			graphics.setColor(Color.YELLOW);
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.drawString(watermark, 12, 24);
			graphics.setFont(new Font("SansSerif", Font.PLAIN, 18));
			graphics.dispose();
		}
	}

}
