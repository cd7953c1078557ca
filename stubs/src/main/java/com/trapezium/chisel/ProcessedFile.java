/*
 * Stand-in for the Chisel VRML reducers' file processor (com.trapezium.chisel), which no registry
 * serves: reads a VRML97 file, runs its IndexedFaceSets through the chisels and writes the result
 * as VRML97 text.
 */
package com.trapezium.chisel;

import com.trapezium.factory.FactoryData;
import com.trapezium.factory.FactoryResponseAdapter;
import com.trapezium.util.ProgressIndicator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A VRML97 file (plain or gzipped) being processed. load reads it and applies the chisels added to
 * each IndexedFaceSet on a thread of its own; everything outside the face sets is kept as written.
 * asciiSave then writes the text to the file set by setFile.
 */
public class ProcessedFile extends FactoryData {
    /** Fields of a face set that are written anew */
    private static final List<String> REWRITTEN_FIELDS = Arrays.asList("coord", "coordIndex", "normalIndex",
            "colorIndex", "texCoordIndex");

    private final File source;
    private File file;
    private FactoryResponseAdapter doneListener;
    private final List<Optimizer> optimizers = new ArrayList<Optimizer>();
    /** The file's text, reduced once processing is done; null if it could not be read */
    private volatile String text;
    private Thread saver;

    /** Token bounds of the text being processed: start, end */
    private int[] starts, ends;
    private int count;

    public ProcessedFile(String name) {
        source = new File(name);
        file = source;
    }

    public void setDoneListener(FactoryResponseAdapter listener) {
        doneListener = listener;
    }

    public void addOptimizer(Optimizer optimizer) {
        optimizers.add(optimizer);
    }

    /** Reads and processes the file on a new thread, which then calls the done listener. */
    public void load() {
        new Thread("Processing " + source.getName()) {
            public void run() {
                process();
                if (doneListener != null)
                    doneListener.done(ProcessedFile.this);
            }
        }.start();
    }

    public void setFile(File file) {
        this.file = file;
    }

    /** Starts writing the processed text to the file; waitForSave waits for the end. */
    public void asciiSave() {
        final String out = text;
        final File target = file;
        saver = new Thread("Saving " + target.getName()) {
            public void run() {
                if (out == null) {
                    addError("Nothing to save to " + target);
                    return;
                }
                try {
                    Files.write(target.toPath(), out.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    addError("Cannot write " + target + ": " + e.getMessage());
                }
            }
        };
        saver.start();
    }

    public void waitForSave() {
        try {
            if (saver != null)
                saver.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void process() {
        ProgressIndicator progress = optimizers.isEmpty() ? null : ChiselSet.getProgressIndicator(optimizers.get(0).set);
        if (progress != null)
            progress.reset();
        try {
            byte[] bytes = Files.readAllBytes(source.toPath());
            if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
                bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
            String in = new String(bytes, StandardCharsets.UTF_8);
            if (!in.startsWith("#VRML V2.0 utf8"))
                addNonconformance(source.getName() + " does not start with #VRML V2.0 utf8");
            text = reduce(in);
        } catch (IOException | RuntimeException e) {
            abort(e);
            text = null;
        }
    }

    /** Returns the text with each IndexedFaceSet run through the chisels. */
    private String reduce(String in) {
        tokenize(in);
        List<Integer> sets = new ArrayList<Integer>();
        for (int i = 0; i + 1 < count; i++)
            if (token(in, i).equals("IndexedFaceSet") && token(in, i + 1).equals("{"))
                sets.add(i + 1);
        StringBuilder out = new StringBuilder();
        int copied = 0;
        for (int s = 0; s < sets.size(); s++) {
            int open = sets.get(s), close = match(in, open);
            String body = null;
            try {
                body = faceSet(in, open, close, s, sets.size());
            } catch (RuntimeException e) {
                addWarning("IndexedFaceSet " + (s + 1) + " left as it was: " + e.getMessage());
            }
            if (body != null) {
                out.append(in, copied, ends[open]).append('\n').append(body);
                copied = starts[close];
            }
        }
        return out.append(in, copied, in.length()).toString();
    }

    /**
     * Reduces the IndexedFaceSet whose body lies between the given brace tokens.
     *
     * @return the new body text, or null if the face set is to be left as it is
     */
    private String faceSet(String in, int open, int close, int number, int sets) {
        Map<String, int[]> fields = fields(in, open + 1, close);
        int[] coord = fields.get("coord");
        if (coord == null || !token(in, coord[0]).equals("DEF") && !token(in, coord[0] + 1).equals("{"))
            throw new IllegalArgumentException("no Coordinate node of its own");
        String def = token(in, coord[0]).equals("DEF") ? token(in, coord[0] + 1) : null;
        for (int i = 0; def != null && i + 1 < count; i++)
            if (token(in, i).equals("USE") && token(in, i + 1).equals(def))
                throw new IllegalArgumentException("its Coordinate node " + def + " is shared");
        int coordOpen = coord[0] + (def == null ? 1 : 3);
        int[] point = fields(in, coordOpen + 1, match(in, coordOpen)).get("point");
        double[] xyz = point == null ? new double[0] : numbers(in, point);
        double[][] pts = new double[xyz.length / 3][];
        for (int i = 0; i < pts.length; i++)
            pts[i] = Arrays.copyOfRange(xyz, 3 * i, 3 * i + 3);

        List<String> cornerFields = new ArrayList<String>(), faceFields = new ArrayList<String>();
        List<int[]> cornerIndex = new ArrayList<int[]>(), faceIndex = new ArrayList<int[]>();
        String[][] attributes = { { "normal", "normalIndex", "normalPerVertex" },
                { "color", "colorIndex", "colorPerVertex" }, { "texCoord", "texCoordIndex", null } };
        for (String[] a : attributes) {
            int[] node = fields.get(a[0]);
            if (node == null || token(in, node[0]).equals("NULL"))
                continue;
            int[] index = fields.containsKey(a[1]) ? ints(in, fields.get(a[1])) : null;
            boolean perVertex = a[2] == null || !fields.containsKey(a[2])
                    || token(in, fields.get(a[2])[0]).equals("TRUE");
            (perVertex ? cornerFields : faceFields).add(a[1]);
            (perVertex ? cornerIndex : faceIndex).add(index == null || index.length == 0 ? null : index);
        }
        int[] coordIndex = fields.containsKey("coordIndex") ? ints(in, fields.get("coordIndex")) : new int[0];
        FaceSet faces = new FaceSet(pts, coordIndex, cornerFields.toArray(new String[0]),
                cornerIndex.toArray(new int[0][]), faceFields.toArray(new String[0]), faceIndex.toArray(new int[0][]));

        for (int o = 0; o < optimizers.size(); o++) {
            Optimizer optimizer = optimizers.get(o);
            optimizer.optimize(faces);
            ProgressIndicator progress = ChiselSet.getProgressIndicator(optimizer.set);
            if (progress != null) {
                progress.setTitle(optimizer.getName() + ": " + optimizer.getNumberChanges() + " changes");
                progress.setPercent(100 * (number * optimizers.size() + o + 1) / (sets * optimizers.size()));
            }
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, int[]> field : fields.entrySet())
            if (!REWRITTEN_FIELDS.contains(field.getKey()))
                body.append('\t').append(in, starts[field.getValue()[0] - 1], ends[field.getValue()[1] - 1])
                        .append('\n');
        return body.append(faces.toVrml(def)).toString();
    }

    /** Splits the text into tokens: braces, brackets, strings and words; commas and comments part them. */
    private void tokenize(String in) {
        starts = new int[16];
        ends = new int[16];
        count = 0;
        for (int i = 0, n = in.length(); i < n;) {
            char c = in.charAt(i);
            if (c <= ' ' || c == ',') {
                i++;
                continue;
            }
            if (c == '#') {
                while (i < n && in.charAt(i) != '\n' && in.charAt(i) != '\r')
                    i++;
                continue;
            }
            int start = i++;
            if (c == '"') {
                while (i < n && in.charAt(i) != '"')
                    i += in.charAt(i) == '\\' ? 2 : 1;
                i = Math.min(i + 1, n);
            } else if ("{}[]".indexOf(c) < 0) {
                while (i < n && in.charAt(i) > ' ' && ",#\"{}[]".indexOf(in.charAt(i)) < 0)
                    i++;
            }
            if (count == starts.length) {
                starts = Arrays.copyOf(starts, 2 * count);
                ends = Arrays.copyOf(ends, 2 * count);
            }
            starts[count] = start;
            ends[count++] = i;
        }
    }

    private String token(String in, int i) {
        return i < count ? in.substring(starts[i], ends[i]) : "";
    }

    /** Returns the token closing the brace or bracket at open. */
    private int match(String in, int open) {
        int depth = 0;
        for (int i = open; i < count; i++) {
            char c = in.charAt(starts[i]);
            if (c == '{' || c == '[')
                depth++;
            else if ((c == '}' || c == ']') && --depth == 0)
                return i;
        }
        throw new IllegalArgumentException("unbalanced " + token(in, open) + " in " + source.getName());
    }

    /** Reads the fields of a node body: name to the token bounds of its value. */
    private Map<String, int[]> fields(String in, int from, int to) {
        Map<String, int[]> fields = new LinkedHashMap<String, int[]>();
        for (int i = from; i < to;) {
            String name = token(in, i), value = token(in, i + 1);
            if (name.equals("ROUTE") || name.contains("PROTO") || value.equals("IS"))
                throw new IllegalArgumentException(name + " in its body");
            int end = value.equals("[") ? match(in, i + 1) + 1
                    : value.equals("DEF") ? match(in, i + 4) + 1
                    : value.equals("USE") ? i + 3
                    : token(in, i + 2).equals("{") ? match(in, i + 2) + 1 : i + 2;
            fields.put(name, new int[] { i + 1, end });
            i = end;
        }
        return fields;
    }

    private double[] numbers(String in, int[] value) {
        double[] numbers = new double[value[1] - value[0]];
        int n = 0;
        for (int i = value[0]; i < value[1]; i++)
            if (!token(in, i).equals("[") && !token(in, i).equals("]"))
                numbers[n++] = Double.parseDouble(token(in, i));
        return Arrays.copyOf(numbers, n);
    }

    private int[] ints(String in, int[] value) {
        double[] numbers = numbers(in, value);
        int[] ints = new int[numbers.length];
        for (int i = 0; i < ints.length; i++)
            ints[i] = (int) numbers[i];
        return ints;
    }
}
