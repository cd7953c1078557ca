package no.zenriro.hvrc.create.core.preferences.wizard;

import java.util.Map;

import org.netbeans.spi.wizard.WizardPage;

/**
 * The first-run wizard's result is its settings map, which UserPreferences applies.
 */
public class ResultProducer implements WizardPage.WizardResultProducer {

    @Override
    public Object finish(Map wizardData) {
        return wizardData;
    }

    @Override
    public boolean cancel(Map settings) {
        return true;
    }
}
