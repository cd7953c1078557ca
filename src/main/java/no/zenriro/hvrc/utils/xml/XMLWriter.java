package no.zenriro.hvrc.utils.xml;

/**
 * Turns one kind of object into XML and registers its references with XMLOut.
 */
public interface XMLWriter {

	/**
	 * Converts Object to XMLElement.
	 */
	public XMLElement writeObject(Object object, XMLOut visitor);

	/**
	 * Registers the object's references with the given XMLOut.
	 */
	public void addReferences(Object object, XMLOut visitor);

}
