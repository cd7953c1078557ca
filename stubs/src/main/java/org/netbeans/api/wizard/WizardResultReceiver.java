package org.netbeans.api.wizard;

import java.util.Map;

/**
 * Stand-in for the Swing wizard library (not served by a registry): told how a wizard shown in a
 * container ended.
 */
public interface WizardResultReceiver {

    void finished(Object result);

    void cancelled(Map settings);
}
