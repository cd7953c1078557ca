/*
 * Shows one checkbox, ticked at first, so automatic update checks stay on unless the user clears
 * it.
 */
package no.zenriro.hvrc.create.core.preferences.wizard;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

import org.netbeans.spi.wizard.WizardPage;

/**
 * First-run wizard page: whether to look for new versions automatically. Stores autoUpdateCheck.
 */
public class UpdatesPage extends WizardPage {

    public UpdatesPage() {
        setLayout(new MigLayout("wrap 1", "[grow]", ""));
        JCheckBox check = new JCheckBox(HostPage.BUNDLE.get("Wizard_Check_For_Updates"), true);
        check.setName("autoUpdateCheck");
        add(check);
    }

    /**
     * Reads the bundle held by HostPage, like the other pages.
     */
    public static String getDescription() {
        return HostPage.BUNDLE.get("Wizard_Updates");
    }
}
