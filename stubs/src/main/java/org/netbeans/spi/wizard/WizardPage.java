package org.netbeans.spi.wizard;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Stand-in for the Swing wizard library (not served by a registry): one page of a wizard. A page
 * that listens automatically stores the value of each named component (text, selection or
 * selected item) in the wizard data under the component's name whenever it changes, and takes the
 * answer of validateContents as its problem. While a page has a problem the wizard cannot go on.
 */
public class WizardPage extends JPanel {

    /**
     * Turns the data of a finished or cancelled wizard into its result.
     */
    public interface WizardResultProducer {
        /** The result, or a DeferredWizardResult whose work runs after Finish. */
        Object finish(Map wizardData) throws WizardException;

        /** Whether the wizard may close. */
        boolean cancel(Map settings);
    }

    /** Property fired when the problem changes. */
    public static final String PROBLEM = "wizardProblem";

    /** Property fired when the page starts or ends work that the user must wait for. */
    public static final String BUSY = "wizardBusy";

    final String description;
    private final boolean autoListen;
    private Map<String, Object> data = new HashMap<>();
    private String problem;
    private boolean listening;
    private boolean busy;

    public WizardPage() {
        this(null, true);
    }

    public WizardPage(String stepDescription, boolean autoListen) {
        this.description = stepDescription;
        this.autoListen = autoListen;
    }

    public static Wizard createWizard(Class[] pageClasses, WizardResultProducer producer) {
        return new Wizard(pageClasses, producer);
    }

    public static Wizard createWizard(WizardPage[] pages, WizardResultProducer producer) {
        return new Wizard(pages, producer);
    }

    void attach(Wizard wizard) {
        wizard.data.putAll(data);
        data = wizard.data;
    }

    protected final void putWizardData(Object key, Object value) {
        data.put(String.valueOf(key), value);
    }

    protected final Object getWizardData(Object key) {
        return data.get(String.valueOf(key));
    }

    /**
     * Sets the text shown as the page's problem; null when the page is complete.
     */
    protected final void setProblem(String problem) {
        String old = this.problem;
        this.problem = problem;
        firePropertyChange(PROBLEM, old, problem);
    }

    public final String getProblem() {
        return problem;
    }

    /**
     * While busy, the wizard cannot be left and shows the wait cursor.
     */
    protected final void setBusy(boolean busy) {
        boolean old = this.busy;
        this.busy = busy;
        firePropertyChange(BUSY, old, busy);
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * Checks the page after user input; returns the problem, or null when the page is complete.
     */
    protected String validateContents(Component component, Object event) {
        return null;
    }

    /** Called each time the page is about to be shown. */
    protected void renderingPage() {
    }

    /** Asked when the user presses Finish on this page. */
    public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    /**
     * Prepares the page for showing: the hook, then for a listening page the values of its named
     * components and its validation.
     */
    public final void showing() {
        renderingPage();
        if (autoListen) {
            if (!listening) {
                listening = true;
                listen(this);
            }
            store(this);
            setProblem(validateContents(null, null));
        }
    }

    private void userInput(Component c, Object event) {
        storeValue(c);
        setProblem(validateContents(c, event));
    }

    private void listen(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTextComponent) {
                ((JTextComponent) c).getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) { userInput(c, e); }
                    public void removeUpdate(DocumentEvent e) { userInput(c, e); }
                    public void changedUpdate(DocumentEvent e) { userInput(c, e); }
                });
            } else if (c instanceof AbstractButton) {
                ((AbstractButton) c).addItemListener(e -> userInput(c, e));
            } else if (c instanceof JComboBox) {
                ((JComboBox<?>) c).addActionListener(e -> userInput(c, e));
            } else if (c instanceof JList) {
                ((JList<?>) c).addListSelectionListener(e -> userInput(c, e));
            }
            if (c instanceof Container) {
                listen((Container) c);
            }
        }
    }

    private void store(Container container) {
        for (Component c : container.getComponents()) {
            storeValue(c);
            if (c instanceof Container) {
                store((Container) c);
            }
        }
    }

    private void storeValue(Component c) {
        if (c.getName() == null) {
            return;
        }
        if (c instanceof JTextComponent) {
            data.put(c.getName(), ((JTextComponent) c).getText());
        } else if (c instanceof AbstractButton) {
            data.put(c.getName(), ((AbstractButton) c).isSelected());
        } else if (c instanceof JComboBox) {
            data.put(c.getName(), ((JComboBox<?>) c).getSelectedItem());
        } else if (c instanceof JList) {
            data.put(c.getName(), ((JList<?>) c).getSelectedValue());
        }
    }
}
