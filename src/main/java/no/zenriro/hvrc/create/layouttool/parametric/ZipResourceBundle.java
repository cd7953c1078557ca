/*
 * Scans a jar or zip file for entries whose names contain "BeanInfo", loads the class each one
 * points to through the system class path, and keeps the ones that are AbstractSceneNode
 * instances. The constructor runs init, which fills htSizes and allObjects, and then
 * parseLoadedObjects, which builds a no-argument instance of each loaded class and stores it in
 * parametricObjects under its getName. Errors are printed and swallowed, so a bad file leaves the
 * tables partly filled or empty rather than throwing.
 */
package no.zenriro.hvrc.create.layouttool.parametric;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.parametric.AbstractSceneNode;

public final class ZipResourceBundle {

    /**
     * Maps each entry name to its uncompressed size from the central directory, for streamed
     * entries that report -1.
     */
    private Hashtable htSizes = new Hashtable();
    private Hashtable parametricObjects = new Hashtable();
    private Hashtable allObjects = new Hashtable();
    private String jarFileName;


    public ZipResourceBundle(String jarFileName) {
        this.jarFileName = jarFileName;
        init();
        parseLoadedObjects();
    }

    private void parseLoadedObjects() {
        // Any class that fails to instantiate is printed and skipped. Two objects with the same
        // getName leave only the one stored last.
        for (Object o : allObjects.keySet()) {
            String name = o.toString();
            if (allObjects.containsKey(name)) {
                Class clazz = (Class) allObjects.get(name);
                try {
                    Object obj = (clazz.getDeclaredConstructor().newInstance());
                    if (obj instanceof AbstractSceneNode) {
                        parametricObjects.put(((AbstractSceneNode) obj).getName(), obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the live table, not a copy, so changes by callers are visible here.
     */
    public Hashtable getParamericObjects() {
        return parametricObjects;
    }

    private void init() {
        try {
            ZipFile zipFile = new ZipFile(jarFileName);
            Enumeration enumFiles;
            ZipEntry zipEntry;

            // we need to build directory of the jar/zip file
            enumFiles = zipFile.entries();
            while (enumFiles.hasMoreElements()) {
                zipEntry = (ZipEntry) enumFiles.nextElement();
                // ZipFile reads sizes from the central directory, where they are known, whereas
                // ZipInputStream entries can report -1 until their data has been read.
                htSizes.put(zipEntry.getName(), (int) zipEntry.getSize());
            }
            zipFile.close();

            FileInputStream fis = new FileInputStream(jarFileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(bis);
            ZipEntry ze = null;

            try {
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) continue;

                int size = (int) ze.getSize();
                // -1 means unknown size.
                if (size == -1) {
                    size = (Integer) htSizes.get(ze.getName());
                }
                byte[] b = new byte[size];
                int rb = 0;
                int chunk = 0;
                // Reads until the entry's bytes are used up or the stream ends early, whichever
                // comes first.
                while ((size - rb) > 0) {
                    chunk = zis.read(b, rb, size - rb);
                    if (chunk == -1) {
                        break;
                    }
                    rb += chunk;
                }

                // only BeanInfo entries lead to a class being loaded
                int beanInfoIndex = ze.getName().indexOf("BeanInfo");
                // "x/POBoxBeanInfo.class" gives "x/POBox.class" and then the class name "x.POBox".
                if (beanInfoIndex != -1) {

                    String classpath = ze.getName().substring(0, beanInfoIndex) + ".class";

                    try {
                        URL url = ClassLoader.getSystemResource(classpath);
                        URL[] urlarr = {url};
                        ClassLoader cl = new URLClassLoader(urlarr);
                        String classname = classpath.replace('/', '.');
                        int clz = classname.indexOf(".class");
                        if (clz != -1) {
                            classname = classname.substring(0, clz);
                            Class loadedClass = cl.loadClass(classname);
                            allObjects.put(classname, loadedClass);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            } finally {
                fis.close();
                zis.close();
                bis.close();
            }

        } catch (java.lang.NullPointerException e) {
            if (CREATEVersion.DEBUG)
                System.out.println("done");
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
