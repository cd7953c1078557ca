/*
 * Lets the user move items between two lists with four buttons: move all or move the selection, in
 * each direction. Each list's model starts sorted by toString, and insertSorted puts moved items
 * into place, so the model order stays alphabetical. The getters return copies of the current
 * model contents.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that helps select items from one list to another list
 */
public class TwoListSelectionPanel<T> extends JPanel {

    private final ListWrapper left;
    private final ListWrapper right;

    public static void main(String[] args) {
        List<String> left = Arrays.asList("Lead", "Water");
        List<String> right = Arrays.asList("Concrete", "Steel");

        UIUtils.showComponentInJFrame(new TwoListSelectionPanel<String>(left, right, null, null));
    }

    public TwoListSelectionPanel(List<T> items1, List<T> items2, String label1, String label2) {
        left = new ListWrapper(items1);
        right = new ListWrapper(items2);

        // A column of buttons; "sizegroupx btn" gives them all the same width.
        JPanel movePanel = new JPanel(new MigLayout("ins 0"));

        // ">>" and ">" move from left to right, "<" and "<<" from right to left.
        movePanel.add(createMoveAllButton(left, right, ">>"), "wrap, sizegroupx btn");
        movePanel.add(createMoveSelectionButton(left, right, ">"), "wrap, sizegroupx btn");
        movePanel.add(createMoveSelectionButton(right, left, "<"), "wrap, sizegroupx btn");
        movePanel.add(createMoveAllButton(right, left, "<<"), "wrap, sizegroupx btn");

        setLayout(new MigLayout("ins 0, fill"));

        // The label row is added only if at least one label is given, and "skip 1" leaves the
        // button column's cell empty.
        if (label1 != null || label2 != null) {
            add(new JLabel(label1 != null ? label1 : ""));
            add(new JLabel(label2 != null ? label2 : ""), "skip 1, wrap");
        }
        // "sizegroupx list" keeps both lists the same width.
        add(left.scroll, "push, grow, sizegroupx list");
        add(movePanel);
        add(right.scroll, "push, grow, sizegroupx list");

        System.out.println(left.list.getModel().getSize());
    }

    private JButton createMoveSelectionButton(ListWrapper left, ListWrapper right, String text) {
        JButton button = new JButton(new AbstractAction(text) {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<Object> selected = Arrays.asList(left.list.getSelectedValues());
                move(left.list, right.list, selected);
            }
        });
        return button;
    }

    private JButton createMoveAllButton(ListWrapper left, ListWrapper right, String text) {
        JButton button = new JButton(new AbstractAction(text) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Copies every item first, so removing items during the move does not disturb the
                // iteration.
                List<Object> selected = Arrays.asList(left.model.toArray());
                move(left.list, right.list, selected);
            }
        });
        return button;
    }

    /**
     * Each item is inserted into the target before being removed from the source; removeElement
     * removes only the first equal element.
     */
    private void move(JList listFrom, JList listTo, List selected) {
        DefaultListModel fromModel = (DefaultListModel) listFrom.getModel();
        DefaultListModel toModel = (DefaultListModel) listTo.getModel();
        for (Object o : selected) {
            insertSorted(toModel, o);
            fromModel.removeElement(o);
        }
    }

    /**
     * Linear scan that inserts before the first item whose string is greater, so equal strings go
     * after existing ones; inserting "Lead" into [Concrete, Steel] puts it at index 1.
     */
    private void insertSorted(DefaultListModel model, Object item) {
        for (int index = 0; index < model.size(); index++) {
            if (model.get(index).toString().compareTo(item.toString()) > 0) {
                model.insertElementAt(item, index);
                return;
            }
        }
        model.insertElementAt(item, model.size());
    }

    /** Get items in left list */
    public List<T> getLeftItems() {
        // A new list, so later moves do not change what the caller holds.
        return new ArrayList(Arrays.asList(left.model.toArray()));
    }

    /** Get items in right list */
    public List<T> getRightItems() {
        return new ArrayList(Arrays.asList(right.model.toArray()));
    }

    /*------------------------------------------------------------------*|
    |*							Nested Classes							*|
    |*------------------------------------------------------------------*/

    class ListWrapper {
        /**
         * Holds one list's model, view and scroll pane; the scroll pane never shows a horizontal
         * bar.
         */
        final DefaultListModel model = new DefaultListModel();
        final JList list;
        final JScrollPane scroll;

        ListWrapper(List items) {
            // Sorts a copy, so the caller's list is left unchanged.
            List sortedItems = new ArrayList(items);
            Collections.sort(sortedItems, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return o1.toString().compareTo(o2.toString());
                }
            });
            for (Object item : sortedItems) model.addElement(item);
            list = new JList(model);
            scroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }
    }
}
