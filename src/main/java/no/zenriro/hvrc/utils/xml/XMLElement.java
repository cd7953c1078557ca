package no.zenriro.hvrc.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A node of an XML tree: a name, attributes in the order added, text and child elements.
 * <p/>
 * Parsing XML text gives a document element without a name whose children are the top level
 * elements, so the root is child(0). toString() gives the XML text (see XMLElementWriter).
 * A missing child or attribute is answered with null.
 */
public class XMLElement implements Iterable<XMLElement> {

    public String name;
    /** Never null for elements made here; "" when there is no text. */
    public String text = "";
    public final List<XMLElement> children = new ArrayList<>();
    private final List<XMLAttribute> attributes = new ArrayList<>();

    /**
     * An element without name, text, attributes or children.
     */
    public XMLElement() {
    }

    /**
     * Parses XML text into a document element; the root element is child(0).
     */
    public XMLElement(String xml) throws ParseException {
        try {
            parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw new ParseException(e.toString(), 0); // not thrown by a StringReader
        }
    }

    /**
     * Parses the stream, in the encoding its XML declaration names, into a document element and
     * closes it.
     */
    public XMLElement(InputStream in) throws IOException, ParseException {
        try {
            parse(new InputSource(in));
        } finally {
            in.close();
        }
    }

    public static XMLElement create(String name) {
        return create(name, "");
    }

    public static XMLElement create(String name, String text) {
        XMLElement e = new XMLElement();
        e.name = name;
        e.text = text;
        return e;
    }

    /**
     * @param attributes attributes as "name=value" pairs separated by spaces, e.g. "r=0.2 g=0.5";
     *            a part without '=' continues the value before it, so "name=my box" gives one
     *            attribute
     */
    public static XMLElement create(String name, String text, String attributes) {
        XMLElement e = create(name, text);
        XMLAttribute last = null;
        for (String part : attributes.trim().split("\\s+")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                last = new XMLAttribute(part.substring(0, eq), part.substring(eq + 1));
                e.addAttribute(last);
            } else if (last != null) {
                last.value += " " + part;
            }
        }
        return e;
    }

    public static XMLElement createFromName(String name) {
        return create(name);
    }

    /**
     * An element holding the given text, as a property type reads it back from the text form that
     * editors show.
     */
    public static XMLElement createFromContent(String content) {
        return create("content", content);
    }

    public XMLElement createChild(String name) {
        return addChild(create(name));
    }

    public XMLElement createChild(String name, String text) {
        return addChild(create(name, text));
    }

    public XMLElement createChild(String name, String text, String attributes) {
        return addChild(create(name, text, attributes));
    }

    private XMLElement addChild(XMLElement child) {
        children.add(child);
        return child;
    }

    /**
     * Adds the attribute, replacing one of the same name.
     */
    public void addAttribute(XMLAttribute attribute) {
        XMLAttribute old = attribute(attribute.name);
        if (old != null) {
            attributes.set(attributes.indexOf(old), attribute);
        } else {
            attributes.add(attribute);
        }
    }

    public void addAttribute(String name, String value) {
        addAttribute(new XMLAttribute(name, value));
    }

    /**
     * @return the attributes, in order; changes to the list change the element.
     */
    public List<XMLAttribute> attributes() {
        return attributes;
    }

    /**
     * @return the attribute, or null if the element has none of that name.
     */
    public XMLAttribute attribute(String name) {
        for (XMLAttribute a : attributes) {
            if (a.name.equals(name)) {
                return a;
            }
        }
        return null;
    }

    /**
     * @return the attribute's value, or null if the element has none of that name.
     */
    public String attributeValue(String name) {
        XMLAttribute a = attribute(name);
        return a == null ? null : a.value;
    }

    public XMLElement child(int index) {
        return children.get(index);
    }

    /**
     * @return the first child of that name, or null.
     */
    public XMLElement getFirstChildWithName(String name) {
        for (XMLElement child : children) {
            if (name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the text of the first child of that name, or null if there is no such child.
     */
    public String getTextFromFirstChildWithName(String name) {
        XMLElement child = getFirstChildWithName(name);
        return child == null ? null : child.text;
    }

    /**
     * @return the children of that name in order; an empty list if none.
     */
    public List<XMLElement> getChildrenWithName(String name) {
        List<XMLElement> result = new ArrayList<>();
        for (XMLElement child : children) {
            if (name.equals(child.name)) {
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public Iterator<XMLElement> iterator() {
        return children.iterator();
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        XMLElementWriter.write(pw, this);
        pw.flush();
        return sw.toString();
    }

    /**
     * Reads the document into this element's children. Text is kept as it stands in an element
     * without children; in an element with children it is trimmed, so indentation is dropped.
     * External DTDs are not loaded.
     */
    private void parse(InputSource source) throws IOException, ParseException {
        final Deque<XMLElement> open = new ArrayDeque<>();
        final Deque<StringBuilder> texts = new ArrayDeque<>();
        open.push(this);
        texts.push(new StringBuilder());
        DefaultHandler handler = new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                XMLElement e = open.peek().addChild(create(qName));
                for (int i = 0; i < atts.getLength(); i++) {
                    e.attributes.add(new XMLAttribute(atts.getQName(i), atts.getValue(i)));
                }
                open.push(e);
                texts.push(new StringBuilder());
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                texts.peek().append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                XMLElement e = open.pop();
                String s = texts.pop().toString();
                e.text = e.children.isEmpty() ? s : s.trim();
            }
        };
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, handler);
        } catch (SAXParseException e) {
            throw (ParseException) new ParseException(e.getMessage() + " at line " + e.getLineNumber(), 0).initCause(e);
        } catch (SAXException | ParserConfigurationException e) {
            throw (ParseException) new ParseException(e.getMessage(), 0).initCause(e);
        }
    }
}
