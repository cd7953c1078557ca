package no.zenriro.hvrc.utils.j3d;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Raster;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Point3f;

/**
 * 2D image, shown in 3D through a Raster. Useful for HUDs and billboards.
 * 
 * Show an image by calling setImage(image). The raster is updated on the
 * next frame.
 */
public class ImageRaster extends BranchGroup {

    public final Appearance appearance = new Appearance();

    /**
     * The currently shown image.
     */
    private Image image = new Image(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB), 1, 1);
    
    private final Raster raster;

    private final Switch visibleSwitch = new Switch(Switch.CHILD_ALL);

    /**
     * The updater stays disabled until setImage enables it. It then runs on the next frame and
     * disables itself; the wakeup is re-armed first, so the next enable resumes it.
     */
    private Behavior updater = new Behavior() {
        {
            setSchedulingBounds(SGUtils.infiniteSphere);
            setEnable(false);
        }
        public void initialize() {
            wakeupOn(new WakeupOnElapsedFrames(0, false));
        }
        public void processStimulus(Iterator<WakeupCriterion> wakeupCriteria) {
            raster.setSize(image.width, image.height);
            raster.setImage(new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, image.bufferedImage, false, false));
            System.out.println("aaaaaaaaaaaaaaaa " + ImageRaster.this.image.width + " " + ImageRaster.this.image.height + " " + ImageRaster.this.image.bufferedImage);
            wakeupOn(new WakeupOnElapsedFrames(0, false));
            setEnable(false);
        }
    };

    /**
     * A pivot point, specifying the image's center. Normalized, lives
     * in the image and ranges from (0,0) to (1,1).
     */
    private final Point2D.Float center = new Point2D.Float(.5f, 1f);

    
    public ImageRaster() {
        // Integer.MAX_VALUE is the largest possible sort value.
        this(Integer.MAX_VALUE);
    }

    /**
     * @param sortValue See no.zenriro.hvrc.utils.j3d.sort
     */
    public ImageRaster(int sortValue) {

        ImageComponent2D imageComp = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, image.bufferedImage);
        raster = new Raster(new Point3f(0, 0, 0), Raster.RASTER_COLOR, 0, 0, image.width, image.height,
                imageComp, null);

        // CLIP_IMAGE clips the image to the view instead of dropping it when its position leaves
        // the view. The write capabilities let the updater and setDstOffset change a live raster.
        raster.setClipMode(Raster.CLIP_IMAGE);
        raster.setCapability(Raster.ALLOW_IMAGE_WRITE);
        raster.setCapability(Raster.ALLOW_SIZE_WRITE);
        raster.setCapability(Raster.ALLOW_OFFSET_WRITE);

        appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f));

        SortableShape shape = new SortableShape(raster, appearance, sortValue);
        
        visibleSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        visibleSwitch.addChild(shape);
        addChild(visibleSwitch);

        // ALLOW_DETACH lets this group be removed after it goes live.
        setCapability(BranchGroup.ALLOW_DETACH);
        addChild(updater);
    }

    /**
     * Turns on or off this display.
     */
    public void setVisible(boolean visible) {
        visibleSwitch.setWhichChild(visible?Switch.CHILD_ALL:Switch.CHILD_NONE);
    }

    /**
     * True iff the image is shown.
     */
    public boolean isVisible() {
        return visibleSwitch.getWhichChild() == Switch.CHILD_ALL;
    }

    /**
     * Sets the currently shown image. The raster is updated on the next frame.
     *
     * @param newImage
     *
     * @see #setCenter
     */
    public void setImage(Image newImage) {

        image = newImage;
        setDstOffset();
        updater.setEnable(true);
    }

    /**
     * A pivot point, specifying the image's center. Normalized, lives
     * in the image and ranges from (0,0) to (1,1).
     */
    public void setCenter(Point2D.Float center) {
        // The values are copied, so later changes to the passed point have no effect.
        this.center.setLocation(center);
        setDstOffset();
    }

    /**
     * A 100 by 40 image with the default center gets offset (-50, -40).
     */
    private void setDstOffset() {
        raster.setDstOffset(
                Math.round(image.width * -center.x),
                Math.round(image.height * -center.y));
    }
    
    
    
    
    public static class Image {
        public final BufferedImage bufferedImage;
        public final int width;
        public final int height;
        public Image(BufferedImage image, int width, int height) {
            this.bufferedImage = image;
            this.width = width;
            this.height = height;
        }
    }
    
}
