/*
 * Draws a filled rectangle in the 2D overlay as a four-vertex quad whose corners follow the width
 * and height properties. Colour is bound directly to the appearance and sort value to the sortable
 * shape, so only width and height changes rebuild the geometry. The root group holding the shape
 * is built once, in the constructor.
 */
package no.zenriro.hvrc.vreng.hud;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.vreng.j3d.App;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.TransparencyAttributes;

/**
 * Filled rectangle shown in the 2D overlay.
 * 
 */
@I18N
public class HUDRectangle extends HUDImage {
  private final App app = new App();
  private final QuadArray quad = new QuadArray(4, QuadArray.COORDINATES);
  public final SortableShape shape = new SortableShape(quad, app);

  public Property<Integer> width = addObjectProperty("Width", 10);
  public Property<Integer> height = addObjectProperty("Height", 10);

  public Property<Color> colour = addMethod("Color", app);

  public Property<Integer> sortValue = addMethod("SortValue", shape);

  private final BranchGroup rootBG = SGUtils.createBranchGroup();

  public HUDRectangle() {
    // Blended transparency and no face culling, so the quad is drawn whichever way it faces.
    app.getTransparencyAttributes().setTransparencyMode(
        TransparencyAttributes.BLENDED);
    app.setCullFace(PolygonAttributes.CULL_NONE);
    shape.setCapability(SortableShape.ALLOW_APPEARANCE_WRITE);
    // Coordinate write capability lets update move the corners after the quad is live.
    quad.setCapability(QuadArray.ALLOW_COORDINATE_WRITE);
    update();
    rootBG.addChild(shape);
  }

  @Override
  protected void propertyChange(PropertyChangeEvent event) {
    if (event.getSource() == width || event.getSource() == height)
      update();
  }

  /** {@inheritDoc} */
  @Override
  public int getWidth() {
    return width.get();
  }

  /** {@inheritDoc} */
  @Override
  public int getHeight() {
    return height.get();
  }

  /** {@inheritDoc} */
  @Override
  public BranchGroup getRootBG() {
    return rootBG;
  }

  @Override
  protected void willBeDetachedFromWorld() {
    rootBG.detach();
  }

  private void update() {
    float w = width.get();
    float h = height.get();
    Rectangle2D rect = new Rectangle2D.Float(0, 0, w, h);

    // Corners run (0,0), (w,0), (w,h), (0,h) at z 0; for example, width 10 and height 10 give
    // (0,0), (10,0), (10,10), (0,10).
    double[] coords = { rect.getX(), rect.getY(), 0, rect.getX() + rect.getWidth(),
        rect.getY(), 0, rect.getX() + rect.getWidth(),
        rect.getY() + rect.getHeight(), 0, rect.getX(),
        rect.getY() + rect.getHeight(), 0 };

    quad.setCoordinates(0, coords);
    // Listeners learn of the scenegraph change after each geometry update, including the first
    // call from the constructor.
    notifyPropertyChanged(new PropertyChangeEvent(this,
        "ScenegraphContentChanged", "", ""));
  }

}
