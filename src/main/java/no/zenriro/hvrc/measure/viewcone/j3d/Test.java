/*
 * Prints a fixed confirmation message when constructed and holds no state.
 */
package no.zenriro.hvrc.measure.viewcone.j3d;

public class Test {

	public Test() {
		System.out.println("Test OK!");
	}
}
