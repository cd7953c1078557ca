package no.zenriro.hvrc.utils.xml;

/**
 * A name and value pair of an XMLElement. The value is kept as given; see XMLElementWriter for how
 * it is written.
 */
public class XMLAttribute {

    public String name;
    public String value;

    public XMLAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=\"" + value + "\"";
    }
}
