package no.zenriro.hvrc.property;

public interface Pollable {

  /**
   * markAsChanged records values from this counter; compare getLastChange with a stored value to
   * see whether anything changed.
   */
  ChangeCounter getChangeCounter();

  // you must set this manually if you modify property of an object pollable
  long markAsChanged();

  // check this before updating if you have the last version
  long getLastChange();
}
