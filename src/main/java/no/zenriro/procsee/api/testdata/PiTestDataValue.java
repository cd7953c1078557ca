/*
 * Supplies one test value per call, drawn with the caller's Random.
 */
package no.zenriro.procsee.api.testdata;

import java.util.Random;

public interface PiTestDataValue {
    Object value(Random random);
}
