package no.zenriro.hvrc.create.util.viewer.snapshot;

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

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.util.ColorUtils;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GraphicsConfigTemplate3D;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.View;

/**
 * A class for capturing images of the current contents of a j3d View object (even the 3D graphics part). Images are
 * returned as BufferedImages.
 * 
 * Usage: After the view has been attached to a canvas, call configure, which sets the view to use for the capture, and
 * optionally sets auto scaling if larger images than the desktop image size are needed. A capture is performed by
 * calling captureImage(width, height)
 *
 */
public final class OffscreenImageCapture {

    /**
     * One shared instance, so the view, auto-scale and watermark settings, and the last image
     * persist across all callers and captures.
     */
    private static final OffscreenImageCapture instance = new OffscreenImageCapture();

    private View offscreenView = null;
    private BufferedImage bufferedImage = null;
    private boolean autoScale = true;
    private boolean showWatermark = false;
    private String watermark = null;

    public static final int MIN_WIDTH_FOR_WATERMARKING = 400;

    /**
     * Metres per inch, used to give Screen3D its physical size in metres.
     */
    private static final double INCH = 0.0254;

    private OffscreenImageCapture() {
    }

    public static OffscreenImageCapture getInstance() {
        return instance;
    }

    public void configure(View offscreenView, boolean autoScale) {
        this.offscreenView = offscreenView;
        this.autoScale = autoScale;
    }

    /**
     * Saves as JPEG when fileName is non-null. Returns null if saving fails, although
     * getBufferedImage still holds the captured image.
     */
    public BufferedImage createSnapshot(String fileName, int imageWidth, int imageHeight) {
        BufferedImage image = captureImage(imageWidth, imageHeight);
        if (fileName != null) {
            // Save to file
            try {
                ImageUtil.saveImage(image, fileName, "jpg");
            } catch (IOException e) {
                System.err.println("Saving image failed.");
                image = null;
            }
        }
        return image;
    }

    public BufferedImage captureImage(int imageWidth, int imageHeight) {

        // Without a view, or with capture disabled in preferences, an all-black image of the
        // requested size is returned, watermarked if applicable.
        if (offscreenView == null || UserPreferences.getPrefs().getBooleanProperty("create.noPbufferSupport")) {
            if (offscreenView == null)
                System.err.println("OffscreenImageCapture: No view accessible for capture");
            else
                System.err.println("OffscreenImageCapture: Capture disabled in user preferences");

            bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

            applyWatermark(imageWidth, imageHeight, bufferedImage);
            return bufferedImage;
        }

        // Shrinks proportionally to fit the desktop, so the result may be smaller than requested.
        // For example, 3000x1000 on a 1920x1080 desktop gives scales of 0.64 and 1.08; the smaller
        // one yields 1920x640.
        if (autoScale) {
            // Get desktop dimensions
            Dimension desktopDim = Toolkit.getDefaultToolkit().getScreenSize();
            int desktopWidth = desktopDim.width;
            int desktopHeight = desktopDim.height;

            // Scale and fit proportionally to desktop
            if (imageWidth > desktopWidth || imageHeight > desktopHeight) {
                double scaleWidth = ((double) desktopWidth) / imageWidth;
                double scaleHeight = ((double) desktopHeight) / imageHeight;
                if (scaleWidth <= scaleHeight) {
                    imageWidth *= scaleWidth;
                    imageHeight *= scaleWidth;
                } else {
                    imageWidth *= scaleHeight;
                    imageHeight *= scaleHeight;
                }
            }
        }

        // A new canvas is created for each capture and removed again afterwards.
        Canvas3D offScreenCanvas = getOffScreenCanvas();
        // Add the canvas to the view before setting the off-screen buffer
        offscreenView.addCanvas3D(offScreenCanvas);

        // Offscreen image capture functionality
        ImageComponent2D offscreenBuffer = createImage(imageWidth, imageHeight);
        offScreenCanvas.setOffScreenBuffer(offscreenBuffer);

        if (CREATEVersion.DEBUG)
            System.out.println("OffscreenImageCapture: Using create.util.viewer.snapshot");

        // Render a single frame with the view stopped
        offscreenView.stopView();
        offscreenView.renderOnce();
        offscreenView.startView();

        // Render to the buffer
        offScreenCanvas.renderOffScreenBuffer();

        // Waits until the buffer has been rendered
        offScreenCanvas.waitForOffScreenRendering();

        if (CREATEVersion.DEBUG)
            System.out.print("OffscreenImageCapture: Garbage collecting... ");
        System.gc();
        if (CREATEVersion.DEBUG)
            System.out.println("[done]");

        // Read buffer as BufferedImage
        bufferedImage = offScreenCanvas.getOffScreenBuffer().getImage();

        // The watermark is drawn into the image after it is read back, so it never appears in the
        // rendered scene.
        applyWatermark(imageWidth, imageHeight, bufferedImage);

        // Clean up j3d capture components
        offScreenCanvas.setOffScreenBuffer(null);
        offscreenView.removeCanvas3D(offScreenCanvas);

        if (CREATEVersion.DEBUG)
            System.out.println("OffscreenImageCapture: Image ready.");

        return bufferedImage;
    }

    /**
     * Draws only when the width exceeds 400, so exactly 400 gets none, and only if watermarking is
     * on or the session is a demo. Text is placed at (12,24), and the licensee at (12,48) when
     * logged in.
     */
    void applyWatermark(int imageWidth, int imageHeight, BufferedImage bufferedImage) {
        boolean isDemoSession = Server.isDemoSession();

        // Superimpose logotype if active and large enough
        if (imageWidth > MIN_WIDTH_FOR_WATERMARKING && (isWatermarked() || isDemoSession)) {
            Graphics2D g = bufferedImage.createGraphics();

            g.setFont(new Font("SansSerif", Font.PLAIN, 22));
            // Black when no background is shown, otherwise a grey that contrasts with the
            // background colour.
            if (!UserPreferences.getPrefs().getBooleanProperty("create.showBackground"))
                g.setColor(Color.BLACK);
            else
                g.setColor(ColorUtils
                        .getContrastingGreyscaleColor(UserPreferences.getPrefs().getColourProperty("create.background")));

            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            String logotype;
            // Demo sessions always use the standard text, ignoring any watermark that has been
            // set.
            if (isDemoSession || watermark == null) {
                logotype = "HVRC CREATE 4.2.2 @ " + Server.getHost();

            } else
                logotype = watermark;
            g.drawString(logotype, 12, 24);

            g.setFont(new Font("SansSerif", Font.PLAIN, 18));
            if (Server.isLoggedIn())
                g.drawString(Server.getLicense().getLicensee(), 12, 48);
        }
    }

    private Canvas3D getOffScreenCanvas() {
        // Creates the off-screen canvas object that we can render to
        GraphicsConfigTemplate3D gct = new GraphicsConfigTemplate3D();

        // Set configuration options for high resolution rendering
        gct.setDoubleBuffer(GraphicsConfigTemplate3D.PREFERRED);
        // 24-bit depth buffer
        gct.setDepthSize(24);
        // 8-bit stencil buffer
        gct.setStencilSize(8);

        boolean jogl = false;
        String renderer = null;

        // Check renderer for workaround.
        try {
            // If j3d.rend is unset, equalsIgnoreCase throws and is caught. The renderer stays
            // null, and jogl stays false.
            renderer = System.getProperty("j3d.rend");
            jogl = renderer.equalsIgnoreCase("jogl");
        } catch (Exception e) {
            System.err.println("OffscreenImageCapture: No J3D renderer set.");
        }

        // On Windows with JOGL or no renderer set, scene antialiasing is not requested at all.
        if (HostPlatform.isWindows() && (jogl || renderer == null)) {
            System.err.println("Applied antialiasing workaround for JOGL on Windows");
        } else {
            gct.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
        }

        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getBestConfiguration(gct);
        // Make the new canvas3D off screen
        Canvas3D offScreenCanvas = new Canvas3D(gc, true);
        // Enable double buffer rendering
        offScreenCanvas.setDoubleBufferEnable(true);

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // Set off-screen dimensions
        Dimension screenSize = toolkit.getScreenSize();
        // Pixels divided by DPI gives inches, which are converted to metres. For example, 1920 px
        // at 96 DPI is 20 in, or 0.508 m.
        double width = (((double) screenSize.width) / toolkit.getScreenResolution()) * INCH;
        double height = (((double) screenSize.height) / toolkit.getScreenResolution()) * INCH;
        Screen3D s3d = offScreenCanvas.getScreen3D();
        s3d.setSize(screenSize);
        s3d.setPhysicalScreenWidth(width);
        s3d.setPhysicalScreenHeight(height);

        return offScreenCanvas;
    }

    /**
     * Built at the possibly scaled size, so the captured image matches the scaled dimensions
     * rather than the requested ones.
     */
    private ImageComponent2D createImage(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ImageComponent2D offscreenBuffer = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, image, true, false);
        // Allow reading the image from the scene graph
        offscreenBuffer.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
        return offscreenBuffer;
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

    /**
     * Has no effect on images 400 pixels wide or narrower.
     */
    public void setWatermarked(boolean showLogotype) {
        this.showWatermark = showLogotype;
    }

    public boolean isWatermarked() {
        return showWatermark;
    }

    /**
     * Setting the text drawn for watermarking. In demo mode the standard text
     * is drawn instead.
     *
     * @param watermark
     */
    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    /**
     * Getting the watermark text drawn instead of the standard text outside demo mode.
     *
     * @return The currently set watermark text or null.
     */
    public String getWatermark() {
        return watermark;
    }

}
