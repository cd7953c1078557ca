/*
 * Stand-in for the VRML97 loader for Java 3D (org.jdesktop.j3d.loaders.vrml97), which no registry
 * serves: a compact reader of VRML97 text (plain or gzip) into a Java 3D 1.7 scene graph, written
 * for what this suite's files and callers use.
 */
package org.jdesktop.j3d.loaders.vrml97;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.stream.Collectors;

import org.jdesktop.j3d.loaders.vrml97.impl.SceneBuilder;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

/**
 * Loads VRML97 worlds. Its settings are system properties, read when the loader is made:
 * org.jdesktop.j3d.loaders.vrml97.debug (report what is skipped), .mipmap (make mipmaps),
 * .modulate (textures modulate the lit colour instead of replacing it), .nonpowtwo (keep texture
 * sizes that are not powers of two), .limitTexDim (shrink textures above 2048 pixels) and
 * .inline.relativebase (URLs in an inlined file are relative to that file, not to the base URL).
 */
public class VrmlLoader extends LoaderBase {
    private static final String PREFIX = "org.jdesktop.j3d.loaders.vrml97.";
    private final SceneBuilder builder = new SceneBuilder(Boolean.getBoolean(PREFIX + "debug"),
            Boolean.getBoolean(PREFIX + "mipmap"), Boolean.getBoolean(PREFIX + "modulate"),
            Boolean.getBoolean(PREFIX + "nonpowtwo"), Boolean.getBoolean(PREFIX + "limitTexDim"),
            Boolean.getBoolean(PREFIX + "inline.relativebase"));

    /** Loads a file name, or a URL when the text has a scheme of more than one letter. */
    public Scene load(String fileName) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        try {
            if (fileName.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*"))
                return load(new URL(fileName));
        } catch (MalformedURLException e) {
            // not a URL: a file name
        }
        File file = new File(basePath == null || new File(fileName).isAbsolute() ? null : basePath, fileName);
        if (!file.isFile())
            throw new FileNotFoundException(file.getPath());
        try {
            return load(file.toURI().toURL());
        } catch (MalformedURLException e) {
            throw new FileNotFoundException(file.getPath());
        }
    }

    /** Loads the URL; relative URLs in it resolve against the base URL if one is set, else against the URL. */
    public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        VrmlScene scene = new VrmlScene();
        try {
            scene.numTris = builder.build(url, baseUrl != null ? baseUrl : url, scene, scene.defineTable);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new ParsingErrorException("Could not read " + url + ": " + e);
        }
        return scene;
    }

    /** Loads VRML97 text; relative URLs in it resolve against the base URL, else the base path. */
    public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        String text = new BufferedReader(reader).lines().collect(Collectors.joining("\n"));
        URL base = baseUrl;
        try {
            if (base == null)
                base = new File(basePath == null ? "." : basePath).getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            base = null;
        }
        VrmlScene scene = new VrmlScene();
        scene.numTris = builder.build(text, null, base, scene, scene.defineTable);
        return scene;
    }
}
