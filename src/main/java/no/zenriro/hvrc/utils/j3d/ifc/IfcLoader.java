/*
 * Loads an IFC model as a Java 3D Scene by converting it to glTF and reading that with the glTF
 * loader. Each load entry point first turns its input into a local file. loadFile then converts it
 * into a fresh temp folder, loads the first output, and can rename named objects whose names
 * DefWriter rejects. It records the source file, the renaming and any JSON output in fields, which
 * zipResources packs into one archive whose location getResourceZip returns. The fields hold the
 * most recent load's state, so an instance carries results from one call to the next.
 */
package no.zenriro.hvrc.utils.j3d.ifc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.j3d.gltf.GlTFLoader;
import no.zenriro.hvrc.utils.j3d.vrmlexport.DefWriter;

import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

public class IfcLoader extends LoaderBase {

    private final IfcConvert ifcConvert;
    private final GlTFLoader gltfLoader;

    /**
     * Passed to the converter as its verbose flag; with false, the converter's output is drained
     * but not printed.
     */
    private final boolean debug = false;

    /**
     * These public switches are read on every loadFile call: one turns on renaming of illegal
     * object names, the other turns on writing the resource archive.
     */
    public boolean fixIllegalVrmlDefNames = true;
    public boolean zipResources = true;

    /**
     * Each load clears these before setting them from its own result. zipResources
     * writes whatever they hold.
     */
    private Properties idMappings;
    private File jsonFile, ifcFile, resourceZip;

    public IfcLoader() {
        this.ifcConvert = new IfcConvert();
        this.gltfLoader = new GlTFLoader();
    }

    @Override
    public Scene load(String string) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        Scene scene = loadFile(new File(string));

        return scene;
    }

    @Override
    public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        Scene scene = null;

        // A file URL is used in place. A URISyntaxException is logged and leaves the scene null
        // rather than throwing.
        if (url.getProtocol().equals("file")) {
            try {
                scene = loadFile(Paths.get(url.toURI()).toFile());
            } catch (URISyntaxException ex) {
                Logger.getLogger(IfcLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            try {
                // Other protocols are downloaded to a temp file first; the .ifc suffix gives the
                // converter's base-name step a dot to split on.
                File tmpFile = new File(System.getProperty("java.io.tmpdir"), System.currentTimeMillis() + ".ifc");

                try (ReadableByteChannel readableByteChannel = Channels.newChannel(url.openStream());
                        FileOutputStream fileOutputStream = new FileOutputStream(tmpFile)) {

                    FileChannel fileChannel = fileOutputStream.getChannel();
                    // Long.MAX_VALUE serves as an unbounded count, so the blocking stream is
                    // copied from position 0 to its end.
                    fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
                }

                scene = loadFile(tmpFile);
            } catch (IOException ex) {
                Logger.getLogger(IfcLoader.class.getName()).log(Level.SEVERE, null, ex);
                // parsingError either throws the FileNotFoundException itself or returns the
                // wrapper, which is thrown here so this branch ends.
                throw parsingError(ex);
            }
        }

        return scene;
    }

    @Override
    public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        Scene scene = null;
        try {
            File tmpFile = new File(System.getProperty("java.io.tmpdir"), System.currentTimeMillis() + ".ifc");

            // Written back in the default charset, the one callers' readers decode with, so
            // characters beyond one byte are kept whole.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tmpFile))) {
                reader.transferTo(writer);
            }

            scene = loadFile(tmpFile);
        } catch (IOException ex) {
            Logger.getLogger(IfcLoader.class.getName()).log(Level.SEVERE, null, ex);
            throw parsingError(ex);
        }

        return scene;
    }

    /**
     * Returns the archive from the last load that ran with zipResources on; a load with it off
     * leaves the earlier value in place.
     */
    public File getResourceZip() {
        return resourceZip;
    }

    /** A FileNotFoundException is thrown as it is; any other IOException is wrapped. */
    private static ParsingErrorException parsingError(IOException ex) throws FileNotFoundException {
        if (ex instanceof FileNotFoundException) {
            throw (FileNotFoundException) ex;
        }
        ParsingErrorException pe = new ParsingErrorException(ex.toString());
        pe.initCause(ex);
        return pe;
    }

    /**
     * Clears the per-load fields and converts into a temp folder named by the current millisecond
     * time. It returns null when no first output exists. The input file is remembered only when
     * that output exists, and the JSON is remembered whenever the converter names a second file.
     */
    @SuppressWarnings("unchecked")
    private Scene loadFile(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        Scene scene = null;
        idMappings = null;
        jsonFile = null;
        ifcFile = null;
File tmpFolder = new File(System.getProperty("java.io.tmpdir") + File.separator + System.currentTimeMillis());
        tmpFolder.mkdirs();
        File[] result = ifcConvert.convert(file, tmpFolder, debug);
        if (result != null && result.length > 0) {
            if (result[0].exists()) {

                ifcFile = file;
                try {
                    scene = gltfLoader.load(result[0].toURI().toURL());

                    if (fixIllegalVrmlDefNames) {
                        idMappings = new Properties();

                        // Replacements are gathered here and merged after the loop, so the map
                        // being iterated is not changed while it is iterated. Each illegal name k
                        // gets a new id such as "_" plus a random UUID. The new id maps to the
                        // object, k is overwritten to hold the new id string, and idMappings
                        // records k to the new id.
                        Hashtable fixedNamedObjects = new Hashtable();
                        scene.getNamedObjects().forEach((k, v) -> {
                            if (!DefWriter.isLegalName(k.toString())) {
                                String newId = "_" + UUID.randomUUID().toString(); // TODO: Check for collisions...

                                fixedNamedObjects.put(newId, v);
                                fixedNamedObjects.put(k, newId); // Double entry

                                idMappings.setProperty(k.toString(), newId);
                            }
                        });
                        scene.getNamedObjects().putAll(fixedNamedObjects);
                    }
                } catch (MalformedURLException ex) {
                    Logger.getLogger(IfcLoader.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        if (result != null && result.length > 1) {
            jsonFile = result[1];
        }

        if (zipResources) {
            resourceZip = zipResources();
        }
        return scene;
    }

    private File zipResources() {
        // The archive always sits at the same temp path, so each call replaces the last one. The
        // old file is deleted so that the zip file system, opened with create=true, starts empty.
        File resourcesZip = new File(System.getProperty("java.io.tmpdir"), "resources.zip");
System.out.println("resourcesZip = " + resourcesZip);
        try {
            if(resourcesZip.exists()) {
                Files.delete(resourcesZip.toPath());
            }
        } catch (IOException ex) {
            Logger.getLogger(IfcLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // The jar: scheme over the file URI opens the zip as a file system, and closing it at the
        // end of the try writes the archive.
        URI uri = URI.create("jar:" + Paths.get(System.getProperty("java.io.tmpdir"), "resources.zip").toUri());

        Map<String, String> env = new HashMap<>();
        env.put("create", "true");
        try (FileSystem fs = FileSystems.newFileSystem(uri, env)) {

            // Each entry is written only if the last load set it: the mappings as UTF-8
            // properties, the source IFC under its own name, and the JSON as model.json. Failures
            // are logged and the path is still returned.
            if(idMappings != null) {
                Path nf = fs.getPath("idmappings.properties");
                OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(nf, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND), "UTF-8");
                idMappings.store(writer, null);
                writer.flush();
                writer.close();
            }
            if(ifcFile != null) {
                Path nf = fs.getPath(ifcFile.getName());
                Files.copy(Paths.get(ifcFile.toURI()), nf);
            }
            if(jsonFile != null) {
                Path nf = fs.getPath("model.json");
                Files.copy(Paths.get(jsonFile.toURI()), nf);
            }
        } catch (IOException ex) {
            Logger.getLogger(IfcLoader.class.getName()).log(Level.SEVERE, null, ex);
        }

        return resourcesZip;
    }

    public static void main(String[] args) {
        IfcLoader loader = new IfcLoader();

        String myUrl = "file://" + "/var/tmp/SampleHouse.ifc";

        try {
            loader.load(new URI(myUrl).toURL());
            File resourceZip = loader.getResourceZip();
            System.out.println("RESOURCES ZIP: " + resourceZip);
        } catch (MalformedURLException | FileNotFoundException | IncorrectFormatException | ParsingErrorException ex) {
            Logger.getLogger(IfcLoader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException e) {
            System.getLogger(IfcLoader.class.getName()).log(System.Logger.Level.ERROR, (String) null, e);
        }

    }
}
