/*
 * Runs the LOD tool as a separate Java process against a generated sphere and checks the files it
 * writes. A first run without a level count must fail. A second run makes two reduced levels, an
 * LOD file and a saved project. A third run rebuilds the deleted outputs from that project alone
 * and must reproduce them. writeModel and faces are public so the GUI test can reuse the same
 * model and face count.
 */
package no.zenriro.hvrc.lodtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line LOD tool, run as its own process on a small model. */
public class CLLODToolTest {

    /** Writes model.wrl: a sphere of 8 rings by 16 segments as one IndexedFaceSet. */
    public static File writeModel(File dir) throws Exception {
        StringBuilder points = new StringBuilder(), faces = new StringBuilder();
        // With n = 8 there are 9 rings of 16 points, 144 in all; the first and last rings sit at
        // the poles, so the 16 points of each coincide.
        int n = 8;
        for (int j = 0; j <= n; j++)
            for (int i = 0; i < 2 * n; i++) {
                // th runs from 0 to π down the sphere and ph from 0 to just under 2π around it,
                // giving a unit sphere that spans −1 to 1 on each axis.
                double th = Math.PI * j / n, ph = Math.PI * i / n;
                points.append(Math.sin(th) * Math.cos(ph)).append(' ').append(Math.cos(th)).append(' ')
                        .append(-Math.sin(th) * Math.sin(ph)).append(",\n");
            }
        for (int j = 0; j < n; j++)
            for (int i = 0; i < 2 * n; i++) {
                // a and b are neighbours on ring j, with the modulo joining the last segment to
                // the first; c and d are the points below them on ring j + 1.
                int a = j * 2 * n + i, b = j * 2 * n + (i + 1) % (2 * n), c = a + 2 * n, d = b + 2 * n;
                // Each quad becomes two triangles, so there are 8 × 16 × 2 = 256 faces.
                faces.append(a + " " + c + " " + d + " -1 " + a + " " + d + " " + b + " -1\n");
            }
        File model = new File(dir, "model.wrl");
        Files.writeString(model.toPath(), "#VRML V2.0 utf8\nShape {\n appearance Appearance { material Material { } }\n"
                + " geometry IndexedFaceSet { creaseAngle 1\n  coord Coordinate { point [\n" + points + "] }\n"
                + "  coordIndex [\n" + faces + "] }\n}\n");
        return model;
    }

    /** Counts the faces of a model: the -1 ends in its coordIndex. */
    public static long faces(Path model) throws Exception {
        // Coordinates come from Double.toString and always carry a decimal point, so a coordinate
        // prints as -1.0 and is never counted; only the coordIndex ends match.
        return Arrays.stream(Files.readString(model).split("[\\s,\\[\\]]+")).filter("-1"::equals).count();
    }

    private static int run(Path dir, String... args) throws Exception {
        // the class path's entries may be relative to this process's folder
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(e -> new File(e).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
        // The child uses the running JVM and the absolute class path, and starts in the temporary
        // folder so that its outputs land next to the model.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dj3d.rend=noop", "-Djava.awt.headless=true", "-cp", classPath,
                CLLODTool.class.getName()));
        command.addAll(List.of(args));
        // Output and errors both go to out.txt, which is replaced on each run, so a read shows
        // only the latest run.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
        // A hung child fails the test after two minutes instead of blocking it.
        assertTrue(p.waitFor(2, TimeUnit.MINUTES), "CLLODTool did not end");
        return p.exitValue();
    }

    @Test
    void generatesLevelsFromAModelThenAgainFromItsSavedProject(@TempDir Path dir) throws Exception {
        File model = writeModel(dir.toFile());
        assertEquals(1, run(dir, model.getPath()), "without -levels and without a project it refuses");
        String out = Files.readString(dir.resolve("out.txt"));
        assertTrue(out.contains("Please specify the number of levels!"), out);

        assertEquals(0, run(dir, model.getPath(), "-levels", "2", "-savecfg"), Files.readString(dir.resolve("out.txt")));
        Path level1 = dir.resolve("model_1.wrl"), level2 = dir.resolve("model_2.wrl"), lod = dir.resolve("model_lod.wrl");
        long faces1 = faces(level1);
        // Face counts must fall strictly from the original through level 1 to level 2, and level 2
        // must keep some faces.
        assertTrue(faces(model.toPath()) > faces1 && faces1 > faces(level2) && faces(level2) > 0);
        String text = Files.readString(lod);
        // The box is 2 on each side because the unit sphere spans −1 to 1 on every axis; the empty
        // Group is the farthest level.
        assertTrue(text.contains("url \"model.wrl\"") && text.contains("url \"model_1.wrl\"") && text.contains("url \"model_2.wrl\"")
                && text.contains("geometry Box {size 2.0 2.0 2.0}") && text.contains("Group { children [ ] }"), text);
        assertTrue(Files.exists(dir.resolve("model.xml")));
        // the project's root element is in no namespace
        assertFalse(Files.readString(dir.resolve("model.xml")).contains("xmlns"));

        // the project names each level, its source and its reduction: the levels are made again from it
        Files.delete(level1);
        Files.delete(level2);
        Files.delete(lod);
        // Given only the project file, the tool rebuilds the levels; equal face counts and an
        // identical LOD text show that the result depends only on what the project stores.
        assertEquals(0, run(dir, dir.resolve("model.xml").toString()), Files.readString(dir.resolve("out.txt")));
        assertEquals(faces1, faces(level1));
        assertTrue(Files.exists(level2));
        assertEquals(text, Files.readString(lod));
    }
}
