/*
 * Checks that escaping and then converting gives back the original text, and that bare ampersands
 * stay as they are.
 */
package no.zenriro.hvrc.utils.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HtmlEntityTest {

    @Test
    void basicEscapesAreDecoded() {
        // Markup, ampersand and quotes survive a round trip through escapeString and convert.
        assertEquals("<b> & \"c\"", new HtmlEntity().convert(HtmlEntity.escapeString("<b> & \"c\"")));
    }

    @Test
    void numericReferencesAndBareAmpersandsAreKept() {
        HtmlEntity entities = new HtmlEntity();
        assertEquals("It's \u00e9\n", entities.convert(HtmlEntity.escapeString("It's \u00e9\n")));
        // A bare ampersand, and "&x" with no semicolon, are left as they are.
        assertEquals("a & b; c &x", entities.convert("a & b; c &x"));
    }
}
