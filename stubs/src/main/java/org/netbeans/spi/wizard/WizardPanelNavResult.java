package org.netbeans.spi.wizard;

/**
 * Stand-in for the Swing wizard library (not served by a registry): a page's answer when the user
 * asks to leave it.
 */
public final class WizardPanelNavResult {

    /** The wizard goes on. */
    public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult();

    /** The wizard stays on the current page. */
    public static final WizardPanelNavResult REMAIN_ON_PAGE = new WizardPanelNavResult();

    private WizardPanelNavResult() {
    }
}
