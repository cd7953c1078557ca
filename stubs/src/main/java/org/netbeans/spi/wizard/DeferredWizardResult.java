package org.netbeans.spi.wizard;

import java.util.Map;

/**
 * Stand-in for the Swing wizard library (not served by a registry): a result whose work runs on a
 * background thread after Finish, reporting through a ResultProgressHandle.
 */
public abstract class DeferredWizardResult {

    final boolean canAbort;

    /**
     * @param canAbort whether the user may close the wizard while the work runs
     */
    protected DeferredWizardResult(boolean canAbort) {
        this.canAbort = canAbort;
    }

    /** Called on a background thread with the wizard's data. */
    public abstract void start(Map settings, ResultProgressHandle progress);
}
