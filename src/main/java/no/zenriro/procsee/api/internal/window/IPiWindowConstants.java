/*
 * Integer codes that distinguish move, size and bounds window operations.
 */
package no.zenriro.procsee.api.internal.window;

public interface IPiWindowConstants {
	static final int WINDOWOP_MOVE=0;
	static final int WINDOWOP_SIZE=1;
	static final int WINDOWOP_BOUNDS=2;
}
