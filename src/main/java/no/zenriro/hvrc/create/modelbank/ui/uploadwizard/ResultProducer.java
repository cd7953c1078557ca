package no.zenriro.hvrc.create.modelbank.ui.uploadwizard;

import java.util.Map;

import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

/**
 * The wizard's result is the raw data map, keyed by the names the pages store under.
 */
public class ResultProducer implements WizardPage.WizardResultProducer {

  /** Returns the collected wizard data map itself as the result. */
  public Object finish(Map data) throws WizardException {
    return data;
  }

  /** Always allows cancelling. */
  public boolean cancel(Map m) {
    return true;
  }
}
