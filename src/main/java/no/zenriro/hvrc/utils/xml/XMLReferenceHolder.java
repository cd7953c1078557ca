package no.zenriro.hvrc.utils.xml;

/**
 * A marker interface which indicates that the reading of an object may need
 * access to the XMLNode Tree to resolve IDREFs after the object is first
 * instantiated. The XMLIn reader will then make the object hold onto its
 * element after it has been consumed, so it can later deliver the objects of
 * another element to the object if necessary. The object should also sign up
 * with the IDResolver component
 */

@Deprecated
public interface XMLReferenceHolder {

}
