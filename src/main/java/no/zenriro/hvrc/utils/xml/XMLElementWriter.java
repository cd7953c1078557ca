package no.zenriro.hvrc.utils.xml;

import java.io.PrintWriter;
import java.util.regex.Pattern;

/**
 * Writes an XMLElement tree as XML text that new XMLElement(String) reads back.
 * <p/>
 * Text is written through XMLUtils.escape. Attribute values may already hold character or entity
 * references (Property writes its name through HtmlEntity.escapeString), so a reference is written
 * as it stands and read back decoded; any other '&amp;', '&lt;', '"', tab or line break is escaped.
 * An element without a name (the document returned by new XMLElement(String)) writes only its
 * children.
 */
public class XMLElementWriter {

    private static final Pattern REFERENCE = Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|amp|lt|gt|quot|apos);");

    /**
     * Writes the element indented by two spaces a level, one element a line.
     */
    public static void write(PrintWriter out, XMLElement e) {
        write(out, e, 0, 2);
    }

    /**
     * @param indent spaces before the element's start tag
     * @param indentStep extra spaces a level; 0 writes everything on one line without any added
     *            whitespace
     */
    public static void write(PrintWriter out, XMLElement e, int indent, int indentStep) {
        if (e.name == null || e.name.isEmpty()) {
            for (XMLElement child : e.children) {
                write(out, child, indent, indentStep);
            }
            return;
        }
        boolean pretty = indentStep > 0;
        String pad = " ".repeat(indent);
        out.print(pad);
        out.print('<');
        out.print(e.name);
        for (XMLAttribute a : e.attributes()) {
            out.print(' ');
            out.print(a.name);
            out.print("=\"");
            out.print(escapeAttribute(a.value == null ? "" : a.value));
            out.print('"');
        }
        String text = e.text == null ? "" : e.text;
        if (text.isEmpty() && e.children.isEmpty()) {
            out.print("/>");
        } else {
            out.print('>');
            out.print(XMLUtils.escape(text));
            if (!e.children.isEmpty()) {
                if (pretty) {
                    out.print('\n');
                }
                for (XMLElement child : e.children) {
                    write(out, child, indent + indentStep, indentStep);
                }
                out.print(pad);
            }
            out.print("</");
            out.print(e.name);
            out.print('>');
        }
        if (pretty) {
            out.print('\n');
        }
    }

    static String escapeAttribute(String v) {
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\t':
            case '\n':
            case '\r':
                sb.append("&#").append((int) c).append(';');
                break;
            case '&':
                int end = v.indexOf(';', i);
                boolean reference = end > 0 && REFERENCE.matcher(v.substring(i, end + 1)).matches();
                sb.append(reference ? "&" : "&amp;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
