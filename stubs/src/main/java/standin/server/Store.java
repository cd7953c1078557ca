package standin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.google.common.html.HtmlEscapers;

/**
 * Stand-in for the suite's server: the file helpers its script handlers share. Text is kept in
 * the server's text encoding (ISO8859_1, the one getEncoding.pl names and the clients start with).
 */
final class Store {

    static final Charset TEXT = StandardCharsets.ISO_8859_1;

    private static final Pattern BLOCK = Pattern.compile("<([^/<>\\s]+)>\\r?\\n(.*?)\\r?\\n?</\\1>", Pattern.DOTALL);

    private Store() {
    }

    /** The text of a file, or null when it is missing. */
    static String read(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), TEXT) : null;
    }

    static void write(File f, String text) throws IOException {
        write(f, text.getBytes(TEXT));
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static void append(File f, String text) throws IOException {
        String old = read(f);
        write(f, old == null ? text : old + text);
    }

    /** The lines of a file, none when it is missing; empty lines are dropped. */
    static List<String> lines(File f) throws IOException {
        List<String> lines = new ArrayList<>();
        String text = read(f);
        if (text != null) {
            for (String line : text.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    /** The sub-folders of a folder, sorted by name. */
    static File[] dirs(File dir) {
        File[] dirs = dir.listFiles(File::isDirectory);
        if (dirs == null) {
            return new File[0];
        }
        Arrays.sort(dirs, Comparator.comparing(File::getName));
        return dirs;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    static long size(File f) {
        File[] children = f.listFiles();
        if (children == null) {
            return f.length();
        }
        long size = 0;
        for (File c : children) {
            size += size(c);
        }
        return size;
    }

    /**
     * Checks a name or relative path taken from a request: no empty, "." or ".." parts.
     *
     * @return the path without leading and trailing slashes
     */
    static String path(String p) throws IOException {
        String s = p.replace('\\', '/');
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        for (String part : s.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IOException("Bad path " + p);
            }
        }
        return s;
    }

    /**
     * Unpacks a zip archive into a folder.
     *
     * @param strip true to drop the first folder of every entry ("set/index.txt" gives
     *            "index.txt")
     * @return the names written, in archive order
     */
    static List<String> unzip(byte[] zip, File dest, boolean strip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                String name = e.getName().replace('\\', '/');
                if (strip) {
                    name = name.substring(name.indexOf('/') + 1);
                }
                if (e.isDirectory() || name.isEmpty()) {
                    continue;
                }
                name = path(name);
                write(new File(dest, name), in.readAllBytes());
                names.add(name);
            }
        }
        if (names.isEmpty()) {
            throw new IOException("Empty or unreadable archive");
        }
        return names;
    }

    /** Zips the files under a folder, named relative to it, leaving out the given file. */
    static byte[] zip(File dir, File leaveOut) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            addToZip(out, dir, "", leaveOut);
        }
        return bytes.toByteArray();
    }

    static void addToZip(ZipOutputStream out, File f, String name, File leaveOut) throws IOException {
        if (f.isDirectory()) {
            for (File c : dirsAndFiles(f)) {
                addToZip(out, c, name.isEmpty() ? c.getName() : name + "/" + c.getName(), leaveOut);
            }
        } else if (f.isFile() && !f.equals(leaveOut)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(Files.readAllBytes(f.toPath()));
            out.closeEntry();
        }
    }

    private static File[] dirsAndFiles(File dir) {
        File[] all = dir.listFiles();
        Arrays.sort(all, Comparator.comparing(File::getName));
        return all;
    }

    /**
     * Reads the attribute blocks the clients send and the model bank keeps: "&lt;name&gt;", the
     * value lines, "&lt;/name&gt;".
     */
    static Map<String, String> blocks(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null) {
            Matcher m = BLOCK.matcher(text);
            while (m.find()) {
                map.put(m.group(1), m.group(2));
            }
        }
        return map;
    }

    static String blocks(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append('<').append(e.getKey()).append(">\n").append(e.getValue()).append("\n</").append(e.getKey()).append(">\n");
        }
        return sb.toString();
    }

    /** Escapes text for the HTML pages the server writes. */
    static String html(String s) {
        return HtmlEscapers.htmlEscaper().escape(s);
    }
}
