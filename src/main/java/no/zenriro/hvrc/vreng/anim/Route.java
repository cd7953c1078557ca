/*
 * Plain record of one field-to-field connection, printed as "Route from.fromField TO to.toField".
 */
package no.zenriro.hvrc.vreng.anim;

public class Route {

	String from;
	String fromField;
	String to;
	String toField;

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + from + "." + fromField + " TO " + to + "." + toField;
	}

}
