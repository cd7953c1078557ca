package org.netbeans.spi.wizard;

/**
 * Stand-in for the Swing wizard library (not served by a registry): lets a deferred result report
 * its progress and its outcome to the wizard showing it.
 */
public interface ResultProgressHandle {

    void setProgress(String description, int currentStep, int totalSteps);

    /** The work is done; result (a Summary or any object) becomes the wizard's result. */
    void finished(Object result);

    /** The work failed; the message is shown, and the user may go back when canGoBack. */
    void failed(String message, boolean canGoBack);
}
