package org.netbeans.spi.wizard;

import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Stand-in for the Swing wizard library (not served by a registry): the lines shown when a wizard
 * has finished, with the object the wizard returns.
 */
public final class Summary {

    private final String[] items;
    private final Object result;

    private Summary(String[] items, Object result) {
        this.items = items;
        this.result = result;
    }

    public static Summary create(String[] items, Object result) {
        return new Summary(items, result);
    }

    public Object getResult() {
        return result;
    }

    public JComponent getSummaryComponent() {
        return new JList<>(items);
    }
}
