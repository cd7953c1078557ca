/*
 * Wakes on every frame and counts its wakeups from 0. While the count is in [first, last) it reads
 * back the canvas and writes a PNG, and it stops asking to be woken once the count reaches last.
 */
package no.zenriro.hvrc.vreng.particlesystem.particles.examples;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GraphicsContext3D;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Raster;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Point3f;

/**
 * Saves the canvas as a PNG each frame from frame number first up to (not including) last, as
 * capture/frame00000.png and on, for making a film of an example.
 */
public class ImageCaptureBehavior extends Behavior {
  private final Canvas3D canvas;
  private final int first;
  private final int last;
  private final File folder = new File("capture");
  /**
   * Zero elapsed frames means waking at the next frame.
   */
  private final WakeupOnElapsedFrames everyFrame = new WakeupOnElapsedFrames(0);
  private int frame;

  public ImageCaptureBehavior(Canvas3D canvas, int first, int last) {
    this.canvas = canvas;
    this.first = first;
    this.last = last;
  }

  @Override
  public void initialize() {
    // The folder is relative to the working directory; if it cannot be made, each write fails and
    // is logged.
    folder.mkdirs();
    wakeupOn(everyFrame);
  }

  @Override
  public void processStimulus(Iterator<WakeupCriterion> criteria) {
    if (frame >= first && frame < last) {
      capture();
    }
    frame++;
    // Without a new wakeupOn the behavior is never called again.
    if (frame < last) {
      wakeupOn(everyFrame);
    }
  }

  private void capture() {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    // A canvas not yet sized is skipped, but the frame still counts.
    if (width <= 0 || height <= 0) {
      return;
    }
    GraphicsContext3D context = canvas.getGraphicsContext3D();
    Raster raster = new Raster(new Point3f(-1f, -1f, -1f), Raster.RASTER_COLOR, 0, 0, width, height,
        new ImageComponent2D(ImageComponent.FORMAT_RGB, new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)),
        null);
    context.readRaster(raster);
    BufferedImage image = raster.getImage().getImage();
    try {
      // Frame 42 is saved as frame00042.png.
      ImageIO.write(image, "png", new File(folder, String.format("frame%05d.png", frame)));
    } catch (IOException e) {
      System.err.println("ImageCaptureBehavior failed to save frame " + frame + ": " + e.getMessage());
    }
  }
}
