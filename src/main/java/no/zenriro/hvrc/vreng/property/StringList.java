/*
 * Holds space-separated names as an ordered set without duplicates; toString joins them back with
 * single spaces.
 */
package no.zenriro.hvrc.vreng.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StringList {

    private final Set<String> list = new LinkedHashSet<String>();

    /**
     * Splitting "a  b a" on single spaces gives "a", "", "b" and "a". The empty entry is skipped
     * and the duplicate is kept once, which gives "a b". A null string throws
     * NullPointerException.
     */
    public StringList(String str) {
        // skip empty entries
        for (String name : str.split(" ")) {
            if (!name.trim().isEmpty()) {
                list.add(name);
            }
        }
    }

    public StringList(Collection<String> list) {
        this.list.addAll(list);
    }

    public Set<String> toSet() {
        // Returns a copy, so callers cannot change this list through it.
        return new LinkedHashSet<String>(list);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (String name : list) {
            buf.append(name).append(" ");

        }
        return buf.toString().trim();
    }

    /**
     * Null objects are skipped, and the others are stored by their toString text.
     */
    public static StringList fromObjects(List<? extends Object> objects) {
        List<String> list = new ArrayList<String>();
        for (Object object : objects) {
            if (object == null) {
                continue;
            }
            list.add(object.toString());
        }
        return new StringList(list);
    }
}
