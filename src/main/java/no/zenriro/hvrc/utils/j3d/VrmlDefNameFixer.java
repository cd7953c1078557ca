package no.zenriro.hvrc.utils.j3d;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.vrmlexport.DefWriter;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;

/**
 * ATTENTION: verify that the geometry still looks the same after this fix has been performed!
 */
public class VrmlDefNameFixer {
    /**
     * Sample with an illegal DEF name. getNextDefName takes "Box} []001" as the name: the text
     * between DEF and the last word before the first "{".
     */
    private static final String TEST_VRML = """
                        #VRML V2.0 utf8
                        DEF    Box} []001   Transform {
                        children [
                        Shape {
                        geometry DEF boxgeom Box {
                        size 20.31 21 21
                        }
                        }
                        ]
                        }
                        """;

    /**
     * Prints the illegal names and the text before and after fixing, then parses the fixed text
     * with the VRML97 loader to check that it loads.
     */
    public static void main(String[] args) {
        try {
            System.out.println(getIllegalNames(TEST_VRML));

            VrmlLoader loader = new VrmlLoader();
            String fixed = fix(TEST_VRML);

            System.out.println("original:\n" + TEST_VRML);
            System.out.println("fixed:\n" + fixed);
            loader.load(new InputStreamReader(new ByteArrayInputStream(fixed.getBytes("ASCII"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a list of illegal names within DEF statements
     */
    public static List<String> getIllegalNames(String vrml) {
        // Names are scanned in order, and each search starts where the previous name ended.
        // Scanning stops at the first DEF with no "{" after it.
        List<String> illegalNames = new ArrayList<>();
        Offsets offsets = getNextDefName(vrml, 0);
        while (offsets != null) {
            String name = vrml.substring(offsets.start, offsets.end);
            if (!DefWriter.isLegalName(name))
                illegalNames.add(name);
            offsets = getNextDefName(vrml, offsets.end);
        }
        return illegalNames;
    }


    /**
     * ATTENTION: verify that the geometry still looks the same after this fix!
     * @return fixed vrml
     */
    public static String fix(String vrml) {
        // Text between names is copied unchanged and each name goes through fixName. Since names
        // keep their length, the output is as long as the input.
        StringBuilder sb = new StringBuilder(vrml.length());
        boolean changed = false;

        Offsets offsets = getNextDefName(vrml, 0);
        Offsets lastOffsets = new Offsets(0, 0);
        while (offsets != null) {
            // first add until name occurs
            sb.append(vrml.substring(lastOffsets.end, offsets.start));

            // then add potentially modified name
            String name = vrml.substring(offsets.start, offsets.end);
            String fixedName = fixName(name);
            changed |= !name.equals(fixedName);
            sb.append(fixedName);

            lastOffsets = offsets;
            offsets = getNextDefName(vrml, offsets.end);
        }
        sb.append(vrml.substring(lastOffsets.end));     // the rest

        // Returns the same instance when no name changed, so identity shows whether anything was
        // rewritten.
        return changed ? sb.toString() : vrml;
    }

    /**
     * Each rejected character becomes '_', and only the first character is checked with the
     * first-position flag set. If '}', ' ', '[' and ']' are rejected, "Box} []001" becomes
     * "Box____001".
     */
    private static String fixName(String name) {
        char[] fixedName = new char[name.length()];
        for (int si = 0; si < name.length(); ++si) {
            if (DefWriter.isLegalCharacter(name.charAt(si), si == 0))
                fixedName[si] = name.charAt(si);
            else
                fixedName[si] = '_';
        }
        return new String(fixedName);
    }

    /**
     * Finds the next DEF Name in the specified string.
     * @return Null if none found, otherwise offsets to name.
     */
    private static Offsets getNextDefName(String vrml, int startPos) {
        // The name runs from the first non-blank after DEF to the end of the second-to-last word
        // before the next "{", which skips the node type word. "DEF  a b T {" gives "a b", and
        // "DEF {" gives an empty name.
        int defPos = findDefKeyword(vrml, startPos);
        if (defPos < 0)
            return null;

        defPos += "DEF".length();
        int nameStart = defPos;
        int nameEnd = vrml.indexOf("{", nameStart);
        if (nameEnd < 0)
            return null;

        while (nameStart < nameEnd && isWhiteSpace(vrml.charAt(nameStart)))
            ++nameStart;

        --nameEnd;      // go one back
        // keep going backwards beyond white space
        while (nameEnd > nameStart && isWhiteSpace(vrml.charAt(nameEnd)))
            --nameEnd;
        // keep going backwards until white space
        while (nameEnd > nameStart && !isWhiteSpace(vrml.charAt(nameEnd)))
            --nameEnd;
        // keep going backwards beyond white space
        while (nameEnd > nameStart && isWhiteSpace(vrml.charAt(nameEnd)))
            --nameEnd;
        return new Offsets(nameStart, nameEnd+1);
    }

    /**
     * Half-open range as used with substring: start is inclusive, end is exclusive.
     */
    static class Offsets {
        int start, end;
        public Offsets(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Only space, tab and newline separate words here. Any other character, including carriage
     * return, counts as part of a name.
     */
    private static boolean isWhiteSpace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\n';
    }

    /**
     * Finds the next DEF keyword that stands alone, outside comments and strings.
     * @return position of the keyword, or -1 if none found.
     */
    private static int findDefKeyword(String vrml, int pos) {
        while (pos < vrml.length()) {
            char ch = vrml.charAt(pos);
            if (ch == '#') {
                int eol = vrml.indexOf('\n', pos);
                if (eol < 0)
                    return -1;
                pos = eol + 1;
            } else if (ch == '"') {
                ++pos;
                while (pos < vrml.length() && vrml.charAt(pos) != '"') {
                    if (vrml.charAt(pos) == '\\')
                        ++pos;
                    ++pos;
                }
                ++pos;
            } else if (vrml.startsWith("DEF", pos)
                    && (pos == 0 || isWhiteSpace(vrml.charAt(pos - 1))
                        || "\r,[]{}".indexOf(vrml.charAt(pos - 1)) >= 0)
                    && pos + 3 < vrml.length()
                    && (isWhiteSpace(vrml.charAt(pos + 3)) || vrml.charAt(pos + 3) == '\r')) {
                return pos;
            } else {
                ++pos;
            }
        }
        return -1;
    }
}
