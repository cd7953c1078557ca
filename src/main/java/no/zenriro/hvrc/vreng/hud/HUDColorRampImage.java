/*
 * Shows the radiation system's colour ramp as an image in the 2D overlay. While attached, it
 * listens to the system's unit, colour ramp and factory component properties and re-renders the
 * ramp on any change. Each render swaps a fresh image quad into a fixed root group that callers
 * attach to the scene.
 */
package no.zenriro.hvrc.vreng.hud;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.ui.ColorRampImage;
import no.zenriro.hvrc.utils.j3d.ImageQuad;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;

import org.jogamp.java3d.BranchGroup;

/**
 * Displays the color ramp of the radiation system in the 2D overlay.
 * 
 */
@I18N
public class HUDColorRampImage extends HUDImage {
  public final Property<Integer> sortValue = addObjectProperty("SortValue",
      10);

  private BufferedImage img = new BufferedImage(1, 1,
      BufferedImage.TYPE_INT_ARGB);
  private ImageQuad imageQuad = null;
  private final BranchGroup rootBG = SGUtils.createBranchGroup();

  public HUDColorRampImage() {
  }

  @Override
  protected void propertyChange(PropertyChangeEvent event) {
    // Before the first reload there is no quad, so an earlier sort value is only applied by the
    // first reload.
    if (event.getSource() == sortValue && imageQuad != null)
      imageQuad.setSortValue(sortValue.get());
  };

  private PropertyChangeListener colorRampListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      reloadImage();
    }
  };

  @Override
  protected void attachedToWorld() {
    getSystem(RadiationSystem.class).unit.addWeakListener(colorRampListener);
    getSystem(RadiationSystem.class).colorRamp
        .addWeakListener(colorRampListener);
    getSystem(RadiationSystem.class).factoryComponent
        .addWeakListener(colorRampListener);
    reloadImage();
  }

  @Override
  protected void willBeDetachedFromWorld() {
    // Detaching removes the same three listeners that attaching added, then detaches the root
    // group from its parent.
    getSystem(RadiationSystem.class).unit.removeListener(colorRampListener);
    getSystem(RadiationSystem.class).factoryComponent.removeListener(colorRampListener);
    getSystem(RadiationSystem.class).colorRamp.removeListener(colorRampListener);
    rootBG.detach();
  }

  /**
   * Rebuilds the color ramp image.
   */
  private void reloadImage() {
    RadiationSystem s = getSystem(RadiationSystem.class);
    // Without a radiation system, a default ramp labelled mSv/h is drawn, so an image always
    // exists after a reload.
    if (s != null)
      img = ColorRampImage.create(s.colorRamp.get(), s.unit.get().getUnitRateString());
    else
      img = ColorRampImage.create(new ColorRamp(), "mSv/h");

    // A new quad is built on every reload and replaces the previous child, so getWidth and
    // getHeight match what is shown.
    imageQuad = new ImageQuad(img);
    imageQuad.setSortValue(sortValue.get());
    imageQuad.setHUD(true);
    imageQuad.setCapability(BranchGroup.ALLOW_DETACH);

    rootBG.removeAllChildren();
    rootBG.addChild(imageQuad);
  }

  /** {@inheritDoc} */
  @Override
  public int getWidth() {
    return img.getWidth();
  }

  /** {@inheritDoc} */
  @Override
  public int getHeight() {
    return img.getHeight();
  }

  /** {@inheritDoc} */
  @Override
  public BranchGroup getRootBG() {
    return rootBG;
  }

}
