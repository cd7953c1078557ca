package no.zenriro.hvrc.create.util.rules.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import no.zenriro.hvrc.create.util.rules.Rule;

/**
 * Class for showing all rules and their status.
 */
public class RuleResultVisualisationList implements Iterable<RuleResult> {

	/**
	 * ruleResults holds every result. errors is a cache of the non-GREEN ones that
	 * recalculateComponents rebuilds, and it is valid only while dirtyData is false.
	 */
	private final ArrayList<RuleResult> ruleResults = new ArrayList<>();
	private final ArrayList<RuleResult> errors = new ArrayList<>();
	
	private int numberOfOkComponents = 0;
	private int numberOfErrorComponents = 0;
	
	private boolean dirtyData = false;
	private boolean showOnlyErrors = false; 
	
	public RuleResultVisualisationList() {}
	
	/**
	 * Sets the showOnlyErrors variable, then iterates through the list of results and sets the same variable to them
	 * @param showOnlyErrors
	 */
	public void showOnlyErrors(boolean showOnlyErrors) {
		this.showOnlyErrors = showOnlyErrors;
		for(RuleResult rr : ruleResults) {
			rr.showOnlyErrors(showOnlyErrors);
		}
	}

	/**
	 * Sets the setGoToVisEnabled for the RuleResultNodes
	 * 
	 * @param vis
	 */
	public void setGoToVisEnabled(boolean vis) {
		for(RuleResult res : ruleResults) {
			if (res instanceof RuleResultNode)
				((RuleResultNode)res).setGoToVisEnabled(vis);
		}
	}
	
	/**
	 * Adds a new result to the list of results
	 * @param ruleResult - the result that should be added
	 */
	public void add(RuleResult ruleResult) {
		//Lägger till ett nytt objekt
		ruleResults.add(ruleResult);
		
		//Beräkna om värdena
		dirtyData = true;
	}
	
	/**
	 * Calculates the number of errors and number of results
	 */
	private void recalculateComponents() {
		// The work is lazy: sorting and rebuilding errors happen only after add. Every reader
		// calls this first, so indexes and iterators always see sorted, up-to-date lists.
		if (dirtyData) {
			//Om man behöver updatera datan
			Collections.sort(ruleResults);
			
			//Tillämpa settings: Endast errors eller alla?
			errors.clear();
			numberOfErrorComponents = 0;
			//Gå genom samtliga ruleResults och ta de som inte har GREEN status
			//så att man kan stämma av det sedan (om show only errors)
			ruleResults.stream().filter(rr -> rr.getStatus() != Rule.Status.GREEN).forEach(rr -> {numberOfErrorComponents++; errors.add(rr);});
			
			// This counts all results, GREEN or not. It is the size used when showOnlyErrors is
			// off.
			numberOfOkComponents = ruleResults.size();
			dirtyData = false;
		}
	}
	
	public int size() {
		recalculateComponents();
		// Size follows the same flag as get and iterator, so valid indexes run from 0 to size() -
		// 1 of the list being shown.
		return showOnlyErrors ? numberOfErrorComponents : numberOfOkComponents;
	}
	
	/**
	 * Returnerar den RuleResult objektet på den plats som skickas med.
	 * @param index - Ett index, rätt använt kommer detta ge ett bra värde
	 */
	public RuleResult get(int index) {
		recalculateComponents();
		return showOnlyErrors ? errors.get(index) : ruleResults.get(index);
	}
	
	/**
	 * Kollar om det finns något i listan
	 */
	public boolean isEmpty() {
		recalculateComponents();
		return showOnlyErrors ? errors.isEmpty() : ruleResults.isEmpty();
	}
	
	@Override
	public Iterator<RuleResult> iterator() {
		recalculateComponents();
		//Detta kan vi göra eftersom vi är en list. Skulle vi vara ett set eller vad det nu kan vara, så
		//behölver vi skriva en lite mer avancerad whatnot
		return showOnlyErrors ? errors.iterator() : ruleResults.iterator();
	}
	
	/**
	 * Clears the list
	 */
	public void clear() {
		ruleResults.clear();
		errors.clear();
		numberOfOkComponents = 0;
		numberOfErrorComponents = 0;
		
		// Both lists are now empty and the counters are zero, so there is nothing left to
		// recalculate.
		dirtyData = false;
	}
}
