package no.zenriro.hvrc.create.core.preferences.wizard;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.netbeans.spi.wizard.WizardPage;

/**
 * Last first-run wizard page: the choices can be changed later in the preferences.
 */
public class FinalPage extends WizardPage {

    public FinalPage() {
        setLayout(new MigLayout("wrap 1", "[grow]", ""));
        add(new JLabel(HostPage.BUNDLE.get("Wizard_Finished")));
    }

    public static String getDescription() {
        return HostPage.BUNDLE.get("Wizard_Finish");
    }
}
