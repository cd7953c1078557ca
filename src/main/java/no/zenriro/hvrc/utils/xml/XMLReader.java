package no.zenriro.hvrc.utils.xml;

import java.text.ParseException;

/**
 * An interface which allows user code to create application specific objects
 * based on what stands at the given XMLElement, using callback so construction
 * of objects can be synchronized with what goes on in the rest of the
 * application.
 */
public interface XMLReader {
  /**
   *
   * Reads an object from the XMLElement and consumes it.
   *
   * @param e
   *          The element we are constructing an object from.
   * @param in
   *          The XMLIn from which we read the element.
   * @param consumer
   *          The consumer of the object.
   * @throws ParseException
   *           if e is in the wrong format, i.e. we can not read objects of this type from the element.
   */
  void readObject(final XMLElement e, final XMLIn in, final XMLIn.ParsedObjectConsumer consumer) throws ParseException;

  /**
   * Reads an object from the XMLElement and returns it: what the consumer was handed, or null
   * if nothing was handed over yet.
   */
  default Object readObject(final XMLElement e, final XMLIn in) throws ParseException {
    final Object[] result = new Object[1];
    readObject(e, in, o -> result[0] = o);
    return result[0];
  }
}
