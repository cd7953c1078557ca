/*
 * Evaluates a group of child rules as one rule and combines their statuses into a single status.
 * The children come from the "Rules" property; each child's result is added under a fresh result
 * node. Picks are offered to every child. Destroying or changing visualise passes through to the
 * children.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.j3d.Pick;

public class CompoundRule extends Rule {

	public final Property<CompoundRuleList> rules = addObjectProperty("Rules", new CompoundRuleList());

	@Override
	public Status evaluate(NeoWorld world) {
		status.forceSet(Status.UNKNOWN);
		ruleResultNode = new RuleResultNode(this, world);		
		
		boolean allGreen = true;
		boolean allUnknown = true;
		for (Rule rule : rules.get()){
			//Passes the visualise setting on to each child rule
			rule.visualise.set(visualise.get());
			// The visualise setting is copied to the child before it evaluates, so its own
			// visualisations follow the parent's setting.
			Status evalRule = rule.evaluate(world);
			allGreen = allGreen && (evalRule == Status.GREEN);
			ruleResultNode.addRuleResult(rule.getResult());
			allUnknown = allUnknown && (evalRule == Status.UNKNOWN);
		}
		// All children UNKNOWN (or no children at all) gives UNKNOWN, all GREEN gives GREEN, any
		// other mix gives RED; for example GREEN plus UNKNOWN gives RED.
		status.forceSet(allUnknown ? Status.UNKNOWN : allGreen ? Status.GREEN : Status.RED);
		return status.get();
	}

	@Override
	public boolean handlePick(Pick pick, MouseEvent e, NeoWorld world) {
		boolean handled = false;
		for (Rule rule : rules.get()){
			// The non-short-circuit |= makes every child get the pick, even after an earlier child
			// has handled it.
			handled |= rule.handlePick(pick, e, world);
		}
		return handled;
	}

	@Override
	public void destroy() {
		super.destroy();
		for (Rule rule : rules.get())
			rule.destroy();
	}

	protected void ownerPropertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == visualise) {
			//If the visualise property is being set then it also visualises the child rules
			for (Rule rule : rules.get())
				rule.visualise.forceSet(visualise.get());
		}
	}
}
