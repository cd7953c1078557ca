package no.zenriro.hvrc.utils.lambda;

/**
 * Function interface for float suppliers.
 */
@FunctionalInterface
public interface FloatSupplier {

  /**
   * Primitive float supplier that avoids boxing.
   */
  float getAsFloat();

}
