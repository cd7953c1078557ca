package no.zenriro.hvrc.utils.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HtmlEntityTest {

    @Test
    void basicEscapesAreDecoded() {
        assertEquals("<b> & \"c\"", new HtmlEntity().convert(HtmlEntity.escapeString("<b> & \"c\"")));
    }
}
