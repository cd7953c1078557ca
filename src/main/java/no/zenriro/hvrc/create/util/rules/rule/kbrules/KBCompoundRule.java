/*
 * Combines the rules held in the Rules property. evaluate runs every sub-rule in list order,
 * passing on the visualise flag first, and returns GREEN only when each sub-rule returns GREEN; an
 * empty list gives GREEN. The compound keeps its own VisualisationList, which is emptied on each
 * evaluation and replaced with an empty list when the rule list changes.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleList;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;

@Deprecated
public class KBCompoundRule extends Rule {

    public final Property<CompoundRuleList> rules
        = addObjectProperty("Rules", new CompoundRuleList());

    private final VisualisationList visualisations = new VisualisationList();

    protected void ownerPropertyChange(final PropertyChangeEvent evt) {
        if ( evt.getSource() == super.visualise ) {
            visualisations.setVisible(visualise.get());
            // Sub-rules follow the compound's visibility flag as well as its own list.
            for ( final Rule r : rules.get() ) r.visualise.set(visualise.get());
        } else if ( evt.getSource() == rules ) {
            final List<NeoVisualisation> allVisualisations = new ArrayList<>();
            for ( final Rule rule : rules.get() ) {
                // no visualisations are collected from the sub rules
            }
            // allVisualisations is still empty here, so the compound's list ends up holding
            // nothing.
            visualisations.replace(allVisualisations);
        }
    }

    @Override
    public void destroy() {
        visualisations.destroy();
    }

    @Override
    public Status evaluate(final NeoWorld neoWorld) {
        visualisations.destroy();
        status.forceSet(Status.UNKNOWN);

        boolean allOk = true;

        // There is no early exit: every later sub-rule is still evaluated after one fails, so each
        // one updates its own status.
        for ( final Rule rule : rules.get() ) {
            rule.visualise.set(visualise.get());
            final Status ruleStatus = rule.evaluate(neoWorld);
            final boolean ok = ruleStatus == Status.GREEN;
            allOk &= ok;
        }

        status.forceSet(allOk ? Status.GREEN : Status.RED);
        return status.get();
    }

    @Override
    public String toString() {
        // For example, sub-rules A and B give "Compound rule: A and B", and an empty list gives
        // just "Compound rule: ".
        final StringBuilder sb = new StringBuilder("Compound rule: ");
        String prefix = "";

        for ( final Rule rule : rules.get() ) {
            sb.append(prefix + rule.toString());
            prefix = " and ";
        }

        return sb.toString();
    }

}
