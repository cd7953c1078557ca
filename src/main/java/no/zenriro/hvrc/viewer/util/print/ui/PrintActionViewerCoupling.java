/*
 * Couples a PrintAction to a viewer. The constructor stores both and registers one anonymous
 * listener, so each trigger of the action calls the viewer's print3DView with the action's dialog
 * flag.
 */
package no.zenriro.hvrc.viewer.util.print.ui;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.print.PrintListener;

public class PrintActionViewerCoupling {

  private PrintAction printAction;
  private GenericViewerInterface viewer;

  
  public PrintActionViewerCoupling(PrintAction printAction, GenericViewerInterface viewer) {
    this.printAction = printAction;
    this.viewer = viewer;
    init();
  }

  /**
   * Registers nothing when either argument is null, so the action never reaches this viewer.
   */
  private void init() {
    if (printAction != null && viewer != null) {
      
      printAction.addPrintListener(
          new PrintListener() {
            public void print(boolean showPrintDialog) {
              if (viewer != null)
                viewer.print3DView(showPrintDialog);
            }
          }
        );
    }
  } 

}
