package org.netbeans.spi.wizard;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Swing wizard library (not served by a registry): an ordered list of pages
 * sharing one data map, and the producer that turns the data into the wizard's result. Pages given
 * as classes are made when first shown, so a page may rely on the choices of the pages before it.
 */
public final class Wizard {

    private final Object[] steps;
    private final WizardPage[] pages;
    private final WizardPage.WizardResultProducer producer;
    final Map<String, Object> data = new HashMap<>();

    Wizard(Object[] steps, WizardPage.WizardResultProducer producer) {
        this.steps = steps;
        this.pages = new WizardPage[steps.length];
        this.producer = producer;
    }

    public int getStepCount() {
        return steps.length;
    }

    public String getStepDescription(int index) {
        Object step = steps[index];
        if (step instanceof WizardPage && ((WizardPage) step).description != null) {
            return ((WizardPage) step).description;
        }
        Class<?> cls = step instanceof Class ? (Class<?>) step : step.getClass();
        try {
            // each page class names its step with a static getDescription()
            return String.valueOf(cls.getMethod("getDescription").invoke(null));
        } catch (ReflectiveOperationException e) {
            return cls.getSimpleName();
        }
    }

    /**
     * The page of the step, made from its class on first use.
     */
    public WizardPage getPage(int index) {
        if (pages[index] == null) {
            Object step = steps[index];
            try {
                pages[index] = step instanceof WizardPage ? (WizardPage) step
                        : (WizardPage) ((Class<?>) step).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create wizard page " + step, e);
            }
            pages[index].attach(this);
        }
        return pages[index];
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** The producer's result for the current data. */
    public Object finish() throws WizardException {
        return producer.finish(data);
    }

    /** Whether the producer lets the wizard close without a result. */
    public boolean cancel() {
        return producer.cancel(data);
    }
}
