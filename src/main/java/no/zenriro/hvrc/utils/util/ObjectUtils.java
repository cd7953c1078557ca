/*
 * Null-safe equality: two nulls are equal, one null is not, otherwise a.equals(b) decides.
 */
package no.zenriro.hvrc.utils.util;

public class ObjectUtils {
    public static boolean equals(Object a, Object b) {
        if ((a == null) ^ (b == null)) {
           return false;
        }
        else if (a == null) { // both are null
            return true;
        }
        return a.equals(b);
    }
}
