/*
 * Contract for an iterable, pollable holder of named properties.
 */
package no.zenriro.hvrc.property;

import java.util.List;

public interface PropertyOwner extends Iterable<Property>, Pollable {
	List<Property> getProperties(); 

	Property getProperty(String propertyName);
}
