/*
 * Links an ExamineAction to a viewer: when the action's state turns on, the viewer is switched to
 * examine navigation. Turning the state off and center point updates have no effect here.
 */
package no.zenriro.hvrc.navigation.tools.examine.ui;

import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.navigation.tools.examine.ExamineListener;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class ExamineActionViewerCoupling {
    private ExamineAction examineAction;
    private GenericViewerInterface viewer;

    public ExamineActionViewerCoupling(ExamineAction examineAction,
                                       GenericViewerInterface viewer) {
        this.examineAction = examineAction;
        this.viewer = viewer;
        init();
    }

    private void init() {
        // If either argument is null, no listener is registered and the coupling does nothing.
        if (examineAction != null && viewer != null) {
            examineAction.addExamineListener(
                    new ExamineListener() {
                        public void setExamineState(boolean state) {
                            if (viewer != null) {
                                // Only the change to true alters the viewer; false is ignored.
                                if (state) {
                                    viewer.setNavigationMode(NavigationMode.EXAMINE_NAVIGATION);
                                }
                            }
                        }


                        public void setExamineCenterPoint(double[] position) {
                            // do nothing
                        }

                    }
            );
        }
    }
}
