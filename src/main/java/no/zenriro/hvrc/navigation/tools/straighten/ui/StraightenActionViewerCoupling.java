/*
 * Connects a StraightenAction to a viewer. When both are non-null at construction, a listener is
 * registered that calls viewer.straightenView() each time the action fires. If either is null,
 * nothing is registered and the coupling stays inert.
 */
package no.zenriro.hvrc.navigation.tools.straighten.ui;

import no.zenriro.hvrc.navigation.tools.straighten.StraightenListener;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class StraightenActionViewerCoupling {

  private StraightenAction straightenAction;
  private GenericViewerInterface viewer;

  public StraightenActionViewerCoupling(StraightenAction straightenAction,
				     GenericViewerInterface viewer) {
    this.straightenAction = straightenAction;
    this.viewer = viewer;
    init();
  }
	
  private void init() {
    if (straightenAction != null && viewer != null) {
      // Anonymous listener reads the viewer field at call time rather than capturing a copy.
      StraightenListener straightenListener = new StraightenListener() {
	  public void straighten() {
	    if (viewer != null) {
	      viewer.straightenView();
	    }
	  }
	};
      straightenAction.addStraightenListener(straightenListener);
    }
  }
}
