/*
 * Builds a random string of the given length from ASCII letters and digits, drawing with
 * SecureRandom.
 */
package no.zenriro.hvrc.utils.crypto;

import java.security.SecureRandom;
import java.util.Random;

public final class PasswordGenerator {
    private static final int UPPERCASE = 0;
    private static final int LOWERCASE = 1;
    private static final int NUMERAL   = 2;

    public static String generatePassword(int length) {
        Random r = new SecureRandom();
        StringBuffer sb = new StringBuffer(length);

        for (int i = 0; i < length; i++){
            int ch;
            // The character class is picked first, each with chance 1/3, so a given digit comes up
            // with chance 1/30 and a given letter with 1/78.
            switch(r.nextInt(3)) {
                case UPPERCASE: ch = 65 + r.nextInt(26); break;
                case LOWERCASE: ch = 97 + r.nextInt(26); break;
                default       : ch = 48 + r.nextInt(10); break;
            }

            sb.append((char) ch);
        }

        return sb.toString();
    }
}
