/*
 * Each check builds a fresh Crypto from a user name, so sealed text opens with nothing but the
 * same name, and every failed open is a SecurityException.
 */
package no.zenriro.hvrc.create.core.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The stored server password: what a user name encrypted only that user name decrypts.
 */
class CryptoTest {

    @Test
    void roundTripForTheSameUser() {
        String sealed = new Crypto("alice").encrypt("s3cret pässword");
        assertNotEquals("s3cret pässword", sealed);
        assertEquals("s3cret pässword", new Crypto("alice").decrypt(sealed));
    }

    @Test
    void anotherUserOrAlteredTextFails() {
        String sealed = new Crypto("alice").encrypt("s3cret");
        assertThrows(SecurityException.class, () -> new Crypto("bob").decrypt(sealed));
        char[] c = sealed.toCharArray();
        // Sets the middle character to 'A', or to 'B' when it already is 'A', so the text always
        // changes.
        c[c.length / 2] = c[c.length / 2] == 'A' ? 'B' : 'A';
        assertThrows(SecurityException.class, () -> new Crypto("alice").decrypt(new String(c)));
        // Text that was never sealed fails as well.
        assertThrows(SecurityException.class, () -> new Crypto("alice").decrypt("s3cret"));
    }
}
