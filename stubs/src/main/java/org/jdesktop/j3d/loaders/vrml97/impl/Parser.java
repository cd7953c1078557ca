/*
 * Stand-in for the VRML97 loader (no registry serves that loader): reads VRML97 text into nodes,
 * with DEF/USE, ROUTE, PROTO and EXTERNPROTO.
 */
package org.jdesktop.j3d.loaders.vrml97.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.jogamp.java3d.loaders.ParsingErrorException;

/**
 * Parses VRML97 text. Node fields are read by their declared types; a PROTO keeps its body as
 * text and each instance parses it again, its IS fields reading the values given to the instance.
 */
final class Parser {
    private static final List<String> KINDS = Arrays.asList("field", "eventIn", "eventOut", "exposedField");

    /** A name scope: a file, or one PROTO instance. */
    static final class Ctx {
        final Map<String, BaseNode> defs = new LinkedHashMap<String, BaseNode>();
        final Map<String, Proto> protos;
        /** PROTO field to the text of the value this instance was given, or null outside a PROTO. */
        final Map<String, Range> isValues;
        final Map<String, List<Field>> isLinks = new HashMap<String, List<Field>>();

        Ctx(Map<String, Proto> protos, Map<String, Range> isValues) {
            this.protos = protos;
            this.isValues = isValues;
        }
    }

    /** A stretch of some file's text, read in the scope it was written in. */
    static final class Range {
        final String text;
        final int start, end;
        final Ctx ctx;
        final URL url;

        Range(String text, int start, int end, Ctx ctx, URL url) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.ctx = ctx;
            this.url = url;
        }
    }

    static final class Proto {
        final Map<String, String> types = new LinkedHashMap<String, String>();
        final Map<String, Range> defaults = new HashMap<String, Range>();
        Range body;
        Map<String, Proto> scope;
    }

    private String text;
    private int pos, end;
    private Ctx ctx;
    private URL url;
    private final boolean debug;
    /** The top-level nodes, in file order. */
    final List<BaseNode> roots = new ArrayList<BaseNode>();
    /** The file's own scope; its defs are the define table. */
    final Ctx top = new Ctx(new HashMap<String, Proto>(), null);

    Parser(String text) {
        this(text, null, false);
    }

    Parser(String text, URL url, boolean debug) {
        this.text = text;
        this.end = text.length();
        this.url = url;
        this.debug = debug;
        this.ctx = top;
    }

    /** Reads a whole file as text, unpacking it when it is gzip-compressed. */
    static String readText(InputStream in) throws IOException {
        try (InputStream i = in) {
            byte[] b = i.readAllBytes();
            if (b.length > 2 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new GZIPInputStream(new java.io.ByteArrayInputStream(b)).transferTo(out);
                b = out.toByteArray();
            }
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /** Parses every statement of the text. */
    void parseScene() {
        while (!atEnd())
            statement(roots, null);
    }

    // ---- tokens

    private boolean atEnd() {
        skipSpace();
        return pos >= end;
    }

    private void skipSpace() {
        while (pos < end) {
            char c = text.charAt(pos);
            if (c == '#') {
                while (pos < end && text.charAt(pos) != '\n' && text.charAt(pos) != '\r')
                    pos++;
            } else if (c <= ' ' || c == ',')
                pos++;
            else
                break;
        }
    }

    /** True when the next token starts with c; nothing is consumed. */
    private boolean at(char c) {
        skipSpace();
        return pos < end && text.charAt(pos) == c;
    }

    private boolean atWord(String word) {
        skipSpace();
        return text.startsWith(word, pos) && (pos + word.length() == end || isBreak(text.charAt(pos + word.length())));
    }

    private static boolean isBreak(char c) {
        return c <= ' ' || "{}[],\"#'\\.".indexOf(c) >= 0;
    }

    /**
     * The next token, or null at the end. A string comes back unescaped with a leading quote
     * mark; a number keeps its dots.
     */
    String next() {
        if (atEnd())
            return null;
        int s = pos;
        char c = text.charAt(pos++);
        if (c == '"') {
            StringBuilder b = new StringBuilder("\"");
            while (pos < end && text.charAt(pos) != '"') {
                char d = text.charAt(pos++);
                if (d == '\\' && pos < end)
                    d = text.charAt(pos++);
                b.append(d);
            }
            if (pos >= end)
                throw error("unterminated string");
            pos++;
            return b.toString();
        }
        if ("{}[].".indexOf(c) >= 0 && !(c == '.' && pos < end && Character.isDigit(text.charAt(pos))))
            return String.valueOf(c);
        boolean number = Character.isDigit(c) || c == '-' || c == '+' || c == '.';
        while (pos < end && !(isBreak(text.charAt(pos)) && !(number && text.charAt(pos) == '.')))
            pos++;
        return text.substring(s, pos);
    }

    private void expect(String token) {
        String t = next();
        if (!token.equals(t))
            throw error("'" + token + "' expected, found " + describe(t));
    }

    private static String describe(String t) {
        return t == null ? "end of file" : "'" + t + "'";
    }

    ParsingErrorException error(String message) {
        int line = 1;
        for (int i = 0; i < Math.min(pos, end); i++)
            if (text.charAt(i) == '\n')
                line++;
        return new ParsingErrorException(message + " at line " + line + (url == null ? "" : " of " + url));
    }

    void warn(String message) {
        if (debug)
            System.err.println("VRML97 loader: " + message + (url == null ? "" : " in " + url));
    }

    // ---- values

    boolean readBool() {
        String t = next();
        if ("TRUE".equals(t))
            return true;
        if ("FALSE".equals(t))
            return false;
        throw error("TRUE or FALSE expected, found " + describe(t));
    }

    double readDouble() {
        String t = next();
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException | NullPointerException e) {
            throw error("number expected, found " + describe(t));
        }
    }

    float readFloat() {
        return (float) readDouble();
    }

    int readInt() {
        String t = next();
        try {
            boolean hex = t.startsWith("0x") || t.startsWith("0X");
            return (int) Long.parseLong(hex ? t.substring(2) : t, hex ? 16 : 10);
        } catch (NumberFormatException | NullPointerException e) {
            throw error("integer expected, found " + describe(t));
        }
    }

    String readString() {
        String t = next();
        if (t == null || !t.startsWith("\""))
            throw error("string expected, found " + describe(t));
        return t.substring(1);
    }

    /** One element of the given width, or a bracketed list of them. */
    float[] readFloats(int width) {
        float[] v = new float[width];
        int n = 0;
        boolean list = at('[');
        if (list)
            pos++;
        while (list ? !at(']') : n < width) {
            if (n == v.length)
                v = Arrays.copyOf(v, n * 2);
            v[n++] = readFloat();
        }
        if (list)
            pos++;
        return Arrays.copyOf(v, n - n % width);
    }

    int[] readInts() {
        if (!at('['))
            return new int[]{readInt()};
        pos++;
        int[] v = new int[16];
        int n = 0;
        while (!at(']')) {
            if (n == v.length)
                v = Arrays.copyOf(v, n * 2);
            v[n++] = readInt();
        }
        pos++;
        return Arrays.copyOf(v, n);
    }

    /** An SFImage: width, height, components and one integer per pixel. */
    int[] readImage() {
        int w = readInt(), h = readInt();
        int[] v = new int[3 + w * h];
        v[0] = w;
        v[1] = h;
        v[2] = readInt();
        for (int i = 3; i < v.length; i++)
            v[i] = readInt();
        return v;
    }

    String[] readStrings() {
        if (!at('['))
            return new String[]{readString()};
        pos++;
        List<String> v = new ArrayList<String>();
        while (!at(']'))
            v.add(readString());
        pos++;
        return v.toArray(new String[0]);
    }

    BaseNode readNode(BaseNode parent) {
        return node(next(), parent);
    }

    List<BaseNode> readNodes(BaseNode parent) {
        List<BaseNode> v = new ArrayList<BaseNode>();
        if (!at('[')) {
            BaseNode n = readNode(parent);
            if (n != null)
                v.add(n);
            return v;
        }
        pos++;
        while (!at(']')) {
            if (pos >= end)
                throw error("']' expected, found end of file");
            statement(v, parent);
        }
        pos++;
        return v;
    }

    // ---- statements and nodes

    private void statement(List<BaseNode> out, BaseNode parent) {
        String t = next();
        if ("PROTO".equals(t))
            proto();
        else if ("EXTERNPROTO".equals(t))
            externProto();
        else if ("ROUTE".equals(t))
            route();
        else {
            BaseNode n = node(t, parent);
            if (n != null)
                out.add(n);
        }
    }

    private BaseNode node(String t, BaseNode parent) {
        if (t == null)
            throw error("node expected, found end of file");
        if (t.equals("NULL"))
            return null;
        BaseNode n;
        if (t.equals("USE")) {
            String name = next();
            n = ctx.defs.get(name);
            if (n == null)
                throw error("USE of undefined name " + describe(name));
        } else {
            String def = null;
            if (t.equals("DEF")) {
                def = next();
                t = next();
            }
            if (t == null || t.startsWith("\"") || "{}[].".contains(t))
                throw error("node type expected, found " + describe(t));
            n = nodeBody(t, def);
        }
        if (n != null) {
            n.uses++;
            if (n.parent == null)
                n.parent = parent;
        }
        return n;
    }

    private void define(String def, BaseNode n) {
        if (def != null) {
            n.defName = def;
            ctx.defs.put(def, n);
        }
    }

    private BaseNode nodeBody(String type, String def) {
        expect("{");
        Proto proto = ctx.protos.get(type);
        if (proto != null)
            return instance(proto, def);
        Node n = NodeTypes.create(type);
        if (n == null) {
            warn("unknown node type " + type + " skipped");
            skipBlock();
            return null;
        }
        define(def, n);
        while (!at('}')) {
            String name = next();
            if (name == null)
                throw error("'}' expected, found end of file");
            if (name.equals("ROUTE")) {
                route();
                continue;
            }
            // Only PROTO is taken as a declaration inside a node body. VRML97 also lets
            // EXTERNPROTO stand there, but this stub reads it as an unknown field name and warns
            // about it.
            if (name.equals("PROTO")) {
                proto();
                continue;
            }
            Field f;
            if (type.equals("Script") && KINDS.contains(name)) {
                String fieldType = next();
                String fieldName = next();
                f = Field.create(fieldType);
                if (f == null)
                    throw error("unknown field type " + describe(fieldType));
                n.add(fieldName, KINDS.indexOf(name), f);
                if (f.fieldType == Field.EVENT_IN || f.fieldType == Field.EVENT_OUT) {
                    if (atWord("IS")) {
                        next();
                        bind(f, next());
                    }
                    continue;
                }
            } else
                f = n.FieldSpec.get(name);
            if (f == null) {
                warn("unknown field " + type + "." + name + " skipped");
                skipValue();
            } else if (atWord("IS")) {
                next();
                bind(f, next());
            } else
                f.read(this);
        }
        pos++;
        return n;
    }

    /** Binds a field of a node in a PROTO body to the PROTO field: "name IS protoField". */
    private void bind(Field f, String protoField) {
        if (ctx.isValues == null)
            throw error("IS outside a PROTO");
        ctx.isLinks.computeIfAbsent(protoField, k -> new ArrayList<Field>()).add(f);
        Range r = ctx.isValues.get(protoField);
        if (r == null)
            warn("IS names unknown PROTO field " + protoField);
        else if (r.start < r.end && f.fieldType != Field.EVENT_IN && f.fieldType != Field.EVENT_OUT)
            in(r, () -> f.read(this));
    }

    /** Runs the action with the parser reading the given range. */
    private void in(Range r, Runnable action) {
        String t = text;
        int p = pos, e = end;
        Ctx c = ctx;
        URL u = url;
        text = r.text;
        pos = r.start;
        end = r.end;
        ctx = r.ctx;
        url = r.url;
        try {
            action.run();
        } finally {
            text = t;
            pos = p;
            end = e;
            ctx = c;
            url = u;
        }
    }

    private BaseNode instance(Proto proto, String def) {
        Map<String, Range> values = new HashMap<String, Range>(proto.defaults);
        while (!at('}')) {
            String name = next();
            String type = proto.types.get(name);
            if (name == null)
                throw error("'}' expected, found end of file");
            if (type == null) {
                warn("unknown PROTO field " + name + " skipped");
                skipValue();
            } else if (atWord("IS")) {
                next();
                Range outer = ctx.isValues == null ? null : ctx.isValues.get(next());
                if (outer != null)
                    values.put(name, outer);
            } else {
                int s = pos;
                skipValue(type);
                values.put(name, new Range(text, s, pos, ctx, url));
            }
        }
        pos++;
        Ctx inner = new Ctx(new HashMap<String, Proto>(proto.scope), values);
        List<BaseNode> body = new ArrayList<BaseNode>();
        in(new Range(proto.body.text, proto.body.start, proto.body.end, inner, proto.body.url), () -> {
            while (!atEnd())
                statement(body, null);
        });
        if (body.isEmpty())
            return null;
        BaseNode first = body.get(0);
        first.uses--; // the instance's own place counts instead
        if (first instanceof Node)
            ((Node) first).isLinks = inner.isLinks;
        define(def, first);
        return first;
    }

    private void proto() {
        String name = next();
        Proto p = new Proto();
        expect("[");
        while (!at(']')) {
            String kind = next();
            String type = next();
            String field = next();
            if (field == null)
                throw error("']' expected, found end of file");
            int s = pos;
            if (kind.equals("field") || kind.equals("exposedField"))
                skipValue(type);
            p.types.put(field, type);
            p.defaults.put(field, new Range(text, s, pos, ctx, url));
        }
        pos++;
        expect("{");
        int s = pos;
        skipBlock();
        p.body = new Range(text, s, pos - 1, ctx, url);
        p.scope = ctx.protos;
        ctx.protos.put(name, p);
    }

    /** EXTERNPROTO: the PROTO is read from the first of its URLs that loads; "#Name" picks one of a file's PROTOs. */
    private void externProto() {
        String name = next();
        expect("[");
        while (!at(']'))
            if (next() == null)
                throw error("']' expected, found end of file");
        pos++;
        for (String u : readStrings()) {
            int hash = u.indexOf('#');
            try {
                URL file = url == null ? new URL(hash < 0 ? u : u.substring(0, hash))
                        : new URL(url, hash < 0 ? u : u.substring(0, hash));
                Parser p = new Parser(readText(file.openStream()), file, debug);
                p.parseScene();
                Proto proto = p.top.protos.get(hash < 0 ? name : u.substring(hash + 1));
                if (proto != null) {
                    ctx.protos.put(name, proto);
                    return;
                }
            } catch (IOException | RuntimeException e) {
                warn("EXTERNPROTO " + name + " not read from " + u + ": " + e.getMessage());
            }
        }
        warn("EXTERNPROTO " + name + " has no loadable URL");
    }

    private void route() {
        String from = next();
        expect(".");
        String out = next();
        expect("TO");
        String to = next();
        expect(".");
        String in = next();
        BaseNode a = ctx.defs.get(from), b = ctx.defs.get(to);
        Field f = a == null ? null : a.getField(out), g = b == null ? null : b.getField(in);
        if (f == null || g == null)
            warn("ROUTE " + from + "." + out + " TO " + to + "." + in + " names an unknown node or field");
        else
            f.connect(g);
    }

    // ---- skipping

    /** Skips to the '}' that closes the block whose '{' was just read. */
    private void skipBlock() {
        for (int depth = 1; depth > 0; ) {
            String t = next();
            if (t == null)
                throw error("'}' expected, found end of file");
            if (t.equals("{"))
                depth++;
            else if (t.equals("}"))
                depth--;
        }
    }

    /** Skips a value of unknown type: a list, a node or a run of numbers and words. */
    private void skipValue() {
        if (at('[')) {
            pos++;
            for (int depth = 1; depth > 0; ) {
                String t = next();
                if (t == null)
                    throw error("']' expected, found end of file");
                depth += t.equals("[") ? 1 : t.equals("]") ? -1 : 0;
            }
            return;
        }
        String t = next();
        if ("USE".equals(t))
            next();
        else if ("DEF".equals(t) || (t != null && !t.startsWith("\"") && at('{'))) {
            if ("DEF".equals(t)) {
                next();
                next();
            }
            expect("{");
            skipBlock();
        } else if (t != null && (t.startsWith("\"") || Character.isLetter(t.charAt(0))))
            return;
        else
            while (!atEnd() && "0123456789+-.".indexOf(text.charAt(pos)) >= 0)
                next();
    }

    /** Skips one value of the given VRML type. */
    private void skipValue(String type) {
        if (type.startsWith("MF")) {
            if (at('['))
                skipValue();
            else
                skipValue("SF" + type.substring(2));
        } else if (type.equals("SFNode")) {
            String t = next();
            if ("USE".equals(t))
                next();
            else if (!"NULL".equals(t)) {
                if ("DEF".equals(t)) {
                    next();
                    next();
                }
                expect("{");
                skipBlock();
            }
        } else if (type.equals("SFImage"))
            readImage();
        else {
            int n = type.equals("SFVec2f") ? 2 : type.equals("SFVec3f") || type.equals("SFColor") ? 3
                    : type.equals("SFRotation") ? 4 : 1;
            for (int i = 0; i < n; i++)
                next();
        }
    }
}
