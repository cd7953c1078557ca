package no.zenriro.hvrc.utils.xml;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import no.zenriro.hvrc.utils.collection.CollectionUtils;
import no.zenriro.hvrc.utils.text.HtmlEntity;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods, mainly for reading values from an XMLElement or supplying
 * values to XMLOut.
 * 
 */
public class XMLUtils {

    /**
     * Escapes the given string. If it only contains legal characters it is
     * returned unchanged. Otherwise a CDATA structure is used:
     * <p/>
     * &lt;![CDATA[Salt&Peber]]&gt;
     * <p/>
     * unless the string contains "]]&gt;", in which case escape sequences are used.
     * 
     * @param s
     * @return the escaped string.
     */
    public static String escape(final String s) {
        // A null s fails here with a NullPointerException; an empty string has no illegal
        // characters and comes back unchanged.
        boolean hasIllegalCharacters = false;
        for (int i = 0; i < s.length(); i++) {
            if (!isLegal(s.charAt(i))) {
                hasIllegalCharacters = true;
                break;
            }
        }
        if (!hasIllegalCharacters)
            return s;

        // A CDATA section ends at the first "]]>", so text containing that sequence cannot be
        // wrapped and falls back to entity escaping.
        if (!s.contains("]]>")) {
            return "<![CDATA[" + s + "]]>";
        }
        return HtmlEntity.escapeString(s);
    }

    /**
     * Returns true if @param c can be written to an XML string without
     * escaping: printable ASCII other than '&lt;' and '&amp;'.
     * 
     * @param c
     * @return true if legal XML encoding.
     */
    private static boolean isLegal(final char c) {
        // Only 0x20 to 126 counts as legal, so tabs, newlines and any non-ASCII character also
        // force CDATA or entity escaping.
        return c >= 0x20 && c < 127 && c != 0x3c && c != 0x26;
    }

    /**
     * Values are joined by single spaces with no trailing separator, e.g. {1.0, 2.5} gives "1.0
     * 2.5"; an empty array gives "". The capacity of 8 per value is only a sizing hint.
     */
    public static String fromDoubles(final double[] vals) {
        final StringBuilder out = new StringBuilder(vals.length * 8);
        for (int i = 0; i < vals.length; i++) {
            out.append(vals[i]);
            if (i < vals.length - 1)
                out.append(" ");
        }
        return out.toString();
    }

    public static double[] toDoubles(String data) {
        // Trimming first keeps leading whitespace from producing an empty first token. A blank
        // string still splits to [""], which parseDouble rejects with NumberFormatException.
        return toDoubles(data.trim().split("[\\s]+"));
    }

    /**
     * @throws NumberFormatException
     *             If the strings' values can't be parsed into doubles.
     */
    public static double[] toDoubles(final String[] in) throws NumberFormatException {
        final double[] out = new double[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = Double.parseDouble(in[i]);
        }
        return out;
    }

    public static String fromFloats(final float[] vals) {
        final StringBuilder out = new StringBuilder(vals.length * 8);
        for (int i = 0; i < vals.length; i++) {
            out.append(vals[i]);
            if (i < vals.length - 1)
                out.append(" ");
        }
        return out.toString();
    }

    public static float[] toFloats(String tab) {
        return toFloats(tab.trim().split("[\\s]+"));
    }

    public static float[] toFloats(final String[] in) throws NumberFormatException {
        final float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = Float.parseFloat(in[i]);
        }
        return out;
    }

    public static String fromInts(final int[] vals) {
        final StringBuilder out = new StringBuilder(vals.length * 8);
        for (int i = 0; i < vals.length; i++) {
            out.append(vals[i]);
            if (i < vals.length - 1)
                out.append(" ");
        }
        return out.toString();
    }

    public static int[] toInts(String tab) {
        return toInts(tab.trim().split("[\\s]+"));
    }

    public static int[] toInts(final String[] in) {
        final int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = Integer.parseInt(in[i]);
        }
        return out;
    }

    public static int[] hexToInts(final String input) {
        // Splits on each single whitespace character without trimming, so doubled or leading
        // spaces give an empty token, which BigInteger rejects.
        return hexToInts(input.split("\\s"));
    }

    public static int[] hexToInts(final String[] in) {
        final int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            // intValue keeps only the low 32 bits, so "ffffffff" becomes -1 and longer values are
            // truncated.
            out[i] = new BigInteger(in[i], 16).intValue();
        }
        return out;
    }

    /**
     * Returns the XPath to the given Node.
     * 
     * @param node
     * @return an XPath to a given Node in a Document.
     */
    public static String getXPathTo(Node node) {
        // The result starts with "//" and joins names with "/", e.g. "//root/item[2]/name". A
        // position is added only when the parent has more than one child of that name.
        StringBuilder b = new StringBuilder("//");
        List<Node> ancestorsIncluding = getAncestorsIncluding(node);
        for (int i = 0; i < ancestorsIncluding.size(); i++) {
            Node n = ancestorsIncluding.get(i);
            b.append(n.getNodeName());
            if (i > 0) {
                Node parent = ancestorsIncluding.get(i - 1);
                int childIndex = getIndexOfChild(parent, n);
                if (childIndex >= 0 && getChildrenWithNodeName(parent, n.getNodeName()).size() > 1) {
                    // The index counts only same-named siblings, and XPath positions start at 1,
                    // hence the + 1.
                    b.append("[" + (childIndex + 1) + "]");
                }
            }
            if (i < ancestorsIncluding.size() - 1) {
                b.append("/");
            }
        }
        return b.toString();
    }

    /**
     * Returns all node's ancestors, including itself.
     * 
     * @param node
     */
    public static List<Node> getAncestorsIncluding(Node node) {
        List<Node> ancestors = new ArrayList<>();
        Node n = node;
        while (n != null) {
            ancestors.add(n);
            n = n.getParentNode();
        }
        // DOCUMENT parent is added to the list, remove it
        if (ancestors.size() > 0) {
            if ("#document".equalsIgnoreCase(ancestors.get(ancestors.size() - 1).getNodeName())) {
                ancestors.remove(ancestors.size() - 1);
            }
        }
        // The walk collects leaf first; reversing puts the root first, as getXPathTo expects.
        CollectionUtils.reverse(ancestors);
        return ancestors;
    }

    /**
     * Returns -1 when child is null or is not among parent's children with its name.
     */
    public static int getIndexOfChild(Node parent, Node child) {
        if (child == null) {
            return -1;
        }
        return getChildrenWithNodeName(parent, child.getNodeName()).indexOf(child);
    }

    public static List<Node> getChildrenWithNodeName(Node node, String name) {
        List<Node> childrenWithName = new ArrayList<>();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Names are compared ignoring case.
            if (children.item(i).getNodeName().equalsIgnoreCase(name)) {
                childrenWithName.add(children.item(i));
            }
        }
        return childrenWithName;
    }

    /**
     * Adds line breaks to s so that no more than ca characters appear between
     * each break.
     * 
     * @param s
     * @param ca
     * @return the text with line breaks.
     */
    public static String addLineBreaks(String s, int ca) {
        // The capacity allows about 2 extra characters per 80, e.g. 800 characters reserve 820; it
        // is only a sizing hint.
        StringBuilder sb = new StringBuilder((int) (s.length() * (80f + 2) / 80f));
        // Runs of spaces, tabs and newlines collapse to one space, and existing line breaks are
        // dropped.
        StringTokenizer st = new StringTokenizer(s, " \t\n");

        int n = 0;
        while (st.hasMoreElements()) {
            String s1 = (String) st.nextElement();
            // n counts the trailing space too. With ca = 10, "aaaa bbbb cccc" gives "aaaa bbbb
            // \ncccc". The n > 0 check puts a word longer than ca alone on its line, unbroken,
            // instead of emitting an empty line.
            if (n + s1.length() > ca && n > 0) {
                sb.append("\n");
                n = 0;
            }
            sb.append(s1);
            n += s1.length();
            if (st.hasMoreElements()) {
                sb.append(" ");
                n++;
            }
        }
        return sb.toString();
    }

    public static boolean toBoolean(XMLElement e, boolean def) {
        try {
            // Boolean.valueOf gives false for null or any text other than "true" in any case. def
            // is returned only when reading e.text throws, i.e. when e is null.
            return Boolean.valueOf(e.text);
        } catch (Exception ex) {
            return def;
        }
    }
}
