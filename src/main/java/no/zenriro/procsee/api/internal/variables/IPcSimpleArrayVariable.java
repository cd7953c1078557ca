/*
 * Abstract base for array variables that passes both constructor forms straight to PcArrayVariable
 * and makes each concrete subclass return a Class from __base().
 */
package no.zenriro.procsee.api.internal.variables;

import no.zenriro.procsee.api.variables.PcArrayVariable;
import no.zenriro.procsee.api.variables.PcData;

abstract public class IPcSimpleArrayVariable extends PcArrayVariable {

	protected IPcSimpleArrayVariable(String name, int length, PcData data, int clsid) {
		super(name, length, data, clsid);
	}

	protected IPcSimpleArrayVariable(String name, int length, int elementSize) {
		super(name, length, elementSize);
	}

	@SuppressWarnings("rawtypes")
	public abstract Class __base();

}
