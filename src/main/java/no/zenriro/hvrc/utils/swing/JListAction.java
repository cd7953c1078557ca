package no.zenriro.hvrc.utils.swing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.KeyStroke;

/**
 * Runs an action on a list item when it is double-clicked or Enter is pressed on the list.
 * The action reads the item from the list's selection.
 */
public class JListAction extends MouseAdapter {

    private static final String ACTION_KEY = "JListAction";

    private final JList<?> list;
    private final Action action;

    public JListAction(JList<?> list, Action action) {
        this.list = list;
        this.action = action;
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ACTION_KEY);
        list.getActionMap().put(ACTION_KEY, action);
        list.addMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && list.locationToIndex(e.getPoint()) >= 0) {
            action.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, ACTION_KEY));
        }
    }
}
