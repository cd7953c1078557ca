/*
 * A Swing action that flips an examine on/off flag each time it fires and pushes the new flag to
 * every registered listener in registration order. Its label and tooltip come from the Examine key
 * of the tools resource bundle, and its icon is loaded from the classpath.
 */
package no.zenriro.hvrc.navigation.tools.examine.ui;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import no.zenriro.hvrc.navigation.tools.examine.ExamineListener;

public class ExamineAction extends AbstractAction {
    private static final String EXAMINE_ICON =
            "no/zenriro/hvrc/navigation/tools/examine/ui/images/ButtonExamine.gif";

    /**
     * Starts false, so the first firing turns examining on.
     */
    private boolean examineState;
    private Vector examineListeners;

    public ExamineAction() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        ImageIcon icon = new ImageIcon((cl.getResource(EXAMINE_ICON)));
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools");
        String text = bundle.getString("Examine");

        putValue(NAME, text);
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, text);

        examineListeners = new Vector();
    }

    public void actionPerformed(ActionEvent e) {
        examineState = !examineState;
        notifyExamineListeners();
    }

    public void addExamineListener(ExamineListener l) {
        // Duplicates are kept and are notified once per registration.
        examineListeners.add(l);
    }

    public void removeExamineListener(ExamineListener l) {
        for (int i = 0; i < examineListeners.size(); i++) {
            if ((ExamineListener) examineListeners.elementAt(i) == l) {
                examineListeners.removeElementAt(i);
                // Removes every entry identical to l. The index steps back after each removal so
                // that the element shifted into that slot is checked too.
                i--;
            }
        }
    }

    private void notifyExamineListeners() {
        for (int i = 0; i < examineListeners.size(); i++) {
            ((ExamineListener) examineListeners.elementAt(i)).setExamineState(examineState);
        }
    }
}
