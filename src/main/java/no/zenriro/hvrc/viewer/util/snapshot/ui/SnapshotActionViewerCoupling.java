/*
 * Couples a SnapshotAction to a viewer by registering one listener. On each trigger, it renders
 * the viewer's 3D view at the canvas's current width and height and opens the image in a new
 * SnapshotViewer.
 */
package no.zenriro.hvrc.viewer.util.snapshot.ui;

import java.awt.image.BufferedImage;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.snapshot.SnapshotListener;

public class SnapshotActionViewerCoupling {

  private SnapshotAction snapshotAction;
  private GenericViewerInterface viewer;


  public SnapshotActionViewerCoupling(SnapshotAction snapshotAction, GenericViewerInterface viewer) {
    this.snapshotAction = snapshotAction;
    this.viewer = viewer;
    init();
  }


  /**
   * Skips registration when either argument is null.
   */
  private void init() {
    if (snapshotAction != null && viewer != null) {

      snapshotAction.addSnapshotListener(
          new SnapshotListener() {
            public void createSnapshot() {
              if (viewer != null) {
                BufferedImage bufferedImage = viewer.create3DViewSnapshot(viewer.getCanvas().getWidth(), viewer.getCanvas().getHeight());
                new SnapshotViewer(bufferedImage);
              }
            }
          }
        );
    }
  }

}
