/*
 * A toggle button driven by an ExamineAction that registers itself as a listener, so its selected
 * look follows the action's state even when the action fires from elsewhere.
 */
package no.zenriro.hvrc.navigation.tools.examine.ui;

import java.awt.Insets;

import javax.swing.JToggleButton;

import no.zenriro.hvrc.navigation.tools.examine.ExamineListener;

public class ExamineButton extends JToggleButton implements ExamineListener {

    private ExamineAction examineAction;

    public ExamineButton(ExamineAction examineAction) {
        this.examineAction = examineAction;
        examineAction.addExamineListener(this);

        setAction(examineAction);
        // Clearing the text leaves only the action's icon, and zero margins keep the button tight
        // around it.
        setText("");
        setSelected(false);
        setMargin(new Insets(0, 0, 0, 0));
    }

    public void setExamineState(boolean examineState) {
        setSelected(examineState);
    }

    public void setExamineCenterPoint(double[] position) {
        // do nothing
    }
}
