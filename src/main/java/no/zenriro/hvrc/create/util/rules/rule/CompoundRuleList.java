/*
 * Ordered, mutable list of rules used as the value of a compound rule's "Rules" property.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;

public class CompoundRuleList implements Iterable<Rule> {
	
	public final List<Rule> rules = new ArrayList<>();
	
	public CompoundRuleList() {
	}
	
	/*
	 * Copy constructor
	 */
	public CompoundRuleList(CompoundRuleList compoundRuleList) {
		// The new list holds the same Rule objects, not copies of them.
		rules.addAll(compoundRuleList.getAll());
	}

	public void add(Rule rule) {
		rules.add(rule);
	}
	
	public void remove(Rule rule) {
		rules.remove(rule);
	}
	
	public Collection<Rule> getAll() {
		// Returns a snapshot, so changing the returned collection leaves this list unchanged.
		return new ArrayList<>(rules);
	}

	@Override
	public Iterator<Rule> iterator() {
		return rules.iterator();
	}
}
