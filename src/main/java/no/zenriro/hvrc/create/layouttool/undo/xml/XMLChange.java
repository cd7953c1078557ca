package no.zenriro.hvrc.create.layouttool.undo.xml;

import no.zenriro.hvrc.utils.xml.XMLElement;

/**
 * An interface to save and get the latest XML state of a node
 */
public interface XMLChange {
    
    /**
     * @param xmlChange XMLElement
     */
    public void setLastXMLChange(XMLElement xmlChange);
    
    /**
     * @return the last set XMLElement
     */
    public XMLElement getLastXMLChange();
}
