/*
 * Checks the XMLElement print-and-parse round trip, lookups of children and attributes that are
 * missing, parsing of attribute strings, and the object ids that XMLOut hands out and XMLIn
 * resolves. sample builds a tree whose text and attribute values need escaping. reparse prints an
 * element and parses the text back, and assertSameTree compares name, text, attributes and
 * children at every level.
 */
package no.zenriro.hvrc.utils.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.utils.text.HtmlEntity;
import no.zenriro.hvrc.vreng.io.OutTarget;

class XMLElementTest {

    private static XMLElement reparse(XMLElement e) throws ParseException {
        // Parsing returns an element that holds the printed one as its first child.
        return new XMLElement(e.toString()).child(0);
    }

    /**
     * Attributes are looked up by name after a count check, so their order is not compared.
     */
    private static void assertSameTree(XMLElement expected, XMLElement actual) {
        assertEquals(expected.name, actual.name);
        assertEquals(expected.text, actual.text, "text of " + expected.name);
        assertEquals(expected.attributes().size(), actual.attributes().size());
        for (XMLAttribute a : expected.attributes()) {
            assertEquals(a.value, actual.attributeValue(a.name), "attribute " + a.name);
        }
        assertEquals(expected.children.size(), actual.children.size());
        for (int i = 0; i < expected.children.size(); i++) {
            assertSameTree(expected.child(i), actual.child(i));
        }
    }

    private static XMLElement sample() {
        XMLElement root = XMLElement.create("world", "");
        // The title mixes &, quotes, <, a tab, a newline and non-ASCII letters. Each of these must
        // come back unchanged.
        root.addAttribute("title", "Tom & \"Jerry\" <3>\tline1\nline2 \u00e6\u00f8\u00e5");
        XMLElement object = root.createChild("simulationObject");
        object.addAttribute(new XMLAttribute("id", "7"));
        // The text holds "]]" here and "]]>" two lines down, the sequence that closes a CDATA
        // section.
        object.createChild("primitive", "a < b && c > d ]] \u00f8");
        // Leading and trailing spaces, a tab and a newline in text must all survive the round
        // trip.
        object.createChild("primitive", "  two spaces, tab\tand\nnewline  ");
        object.createChild("primitive", "contains ]]> and <tags>");
        object.createChild("empty");
        root.createChild("project").createChild("folder", "/tmp/x");
        return root;
    }

    @Test
    void roundTripKeepsNestingAttributesAndText() throws Exception {
        XMLElement root = sample();
        assertSameTree(root, reparse(root));

        // the compact form and a stream read back the same tree
        StringWriter sw = new StringWriter();
        XMLElementWriter.write(new PrintWriter(sw), root, 0, 0);
        // No newline comes before any tag in this form.
        assertFalse(sw.toString().contains("\n<"), sw.toString());
        // The declaration tells the stream parser that the bytes are UTF-8.
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sw).getBytes(StandardCharsets.UTF_8);
        assertSameTree(root, new XMLElement(new ByteArrayInputStream(bytes)).child(0));
    }

    @Test
    void referencesInAttributesAreReadBackDecoded() throws Exception {
        // Property writes its name attribute through HtmlEntity.escapeString
        XMLElement prop = XMLElement.create("primitive", "1");
        // The attribute holds text that is already escaped. Reading it back yields the original
        // string, not the escaped form.
        prop.addAttribute(new XMLAttribute("name", HtmlEntity.escapeString("my_prop & more")));
        assertEquals("my_prop & more", reparse(prop).attributeValue("name"));
    }

    @Test
    void missingChildOrAttributeIsNull() throws Exception {
        XMLElement e = reparse(sample()).getFirstChildWithName("simulationObject");
        assertNull(e.getFirstChildWithName("nothing"));
        assertNull(e.getTextFromFirstChildWithName("nothing"));
        assertNull(e.attribute("nothing"));
        assertNull(e.attributeValue("nothing"));
        assertTrue(e.getChildrenWithName("nothing").isEmpty());
        assertEquals(3, e.getChildrenWithName("primitive").size());
        // A child with no text reads as an empty string, not null.
        assertEquals("", e.getFirstChildWithName("empty").text);
        // A closing tag that does not match the open one throws ParseException.
        assertThrows(ParseException.class, () -> new XMLElement("<a><b></a>"));
    }

    @Test
    void attributeStringGivesOneAttributePerPair() {
        // Pairs are split on spaces. As "name=my box" shows, a value can still hold a space and
        // comes back as "my box".
        XMLElement e = XMLElement.create("node", "", "r=0.2 g=0.5 name=my box");
        assertEquals("0.2", e.attributeValue("r"));
        assertEquals("0.5", e.attributeValue("g"));
        assertEquals("my box", e.attributeValue("name"));
        // Adding a name that already exists replaces its value, so the count stays at 3.
        e.addAttribute("r", "1.0");
        assertEquals(3, e.attributes().size());
        assertEquals("1.0", e.attributeValue("r"));
        assertTrue(XMLElement.create("node", "", "").attributes().isEmpty());
    }

    @Test
    void referencesResolveAcrossOutAndIn() throws Exception {
        Object a = "object a", b = "object b";
        // XMLOut starts with object a known as id 5, and ids come back as strings.
        XMLOut out = new XMLOut(OutTarget.CLONE, Map.of(a, 5));
        assertEquals("5", out.getId(a));
        assertNull(out.getId(b));
        String idB = out.addObject(b);
        // addObject gives an object its id once and returns that same id on every later call,
        // never 5.
        assertEquals(idB, out.addObject(b));
        assertNotEquals("5", idB);

        XMLIn in = new XMLIn(Map.of(5, a));
        List<Object> got = new ArrayList<>();
        // Objects XMLIn already knows are handed to the callback straight away.
        in.get("5", got::add); // known: handed over at once
        assertEquals(List.of(a), got);

        in.get(idB, got::add); // not read yet: waits
        int[] tries = { 0 };
        // The task returns false on its first run and true on its second. doPostProcess therefore
        // runs it twice, as the final check on tries shows.
        in.addPostProcessing(() -> ++tries[0] >= 2); // asks to be run again once
        assertEquals(1, got.size());
        // Once b is registered, doPostProcess hands it to the callback that was waiting on idB.
        in.addReference(idB, b);
        in.doPostProcess();
        assertEquals(List.of(a, b), got);
        assertEquals(2, tries[0]);
        // The map goes from object back to id, so b maps to idB.
        assertEquals(idB, in.createObjectIdMap().get(b));
    }
}
