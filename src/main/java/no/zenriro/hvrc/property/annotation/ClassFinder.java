package no.zenriro.hvrc.property.annotation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import no.zenriro.hvrc.property.PropertyOwner;

/**
 * Scans the context class loader's classpath entries, both directories and jars, for classes by
 * name.
 */
public class ClassFinder {

    public static void main(String[] args) {
        for (Class c : ClassFinder.getClasses(PropertyOwner.class, "no")) {
            System.out.println(c);
        }
    }

    /**
     * Returns all classes that extends the given baseClass, starts with the
     * given packagePrefix and do not contain '$' (no inner classes).
     * 
     * @param baseClass
     * @param packagePrefix
     * @return java.util.Set<Class>
     */
    public static <T> Set<Class<T>> getClasses(Class<T> baseClass, String packagePrefix) {
        // Keeps classpath order and drops a class found in more than one entry.
        Set<Class<T>> retval = new LinkedHashSet<>();
        ClassLoader cld = getClassLoader();

        List<String> classList = listClasses();
        for (String entry : classList) {
            try {
                String className = entry;
                // Names are dotted and still end in ".class", e.g. "no.zenriro.Foo.class". The '$'
                // test matters for jar entries, since only the directory scan filters them
                // already.
                if (!className.startsWith(packagePrefix) || className.contains("$"))
                    continue;

                // Strips the suffix: "no.zenriro.Foo.class" becomes "no.zenriro.Foo".
                className = className.substring(0, className.length() - ".class".length());
                Class clazz = cld.loadClass(className);
                if (baseClass.isAssignableFrom(clazz)) {
                    retval.add(clazz);
                }
            } catch (Throwable ex) {
                System.err.println("Failed to load class: " + entry + ". " + ex.getMessage());
            }
        }
        return retval;
    }

    /**
     * Returns the class loader for the current thread.
     * 
     * @return java.lang.ClassLoader
     * @see java.lang.Thread
     */
    public static ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Returns all classes in the current classpath.
     * 
     * @return A list containing the names of the class files on the classpath,
     *         including the .class part
     */
    private static List<String> listClasses() {
        Vector<String> classes = new Vector<>(10, 10);

        try {
            // Needs the context loader to be a URLClassLoader. If it is not, the cast fails, the
            // error is printed and an empty list is returned.
            URL[] urls = ((URLClassLoader) getClassLoader()).getURLs();

            for (URL url : urls) {
                URI uri = url.toURI();

                // Only file: URLs are scanned; any other scheme is ignored.
                if (uri.getScheme().equals("file")) {
                    File f = new File(uri);

                    if (f.isDirectory()) {
                        loadClassesFromDir(f, "", classes);
                    } else {
                        loadClassesFromJar(f, classes);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return classes;
    }

    private static void loadClassesFromJar(File file, List<String> classes) {
        try {
            // Classpath files that are not jars are skipped.
            if (file.getName().endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    Enumeration entries = jar.entries();
                    JarEntry e = null;
                    while (entries.hasMoreElements()) {
                        e = (JarEntry) entries.nextElement();
                        if (e.getName().endsWith(".class")) {
                            classes.add(e.getName().replace("/", "."));
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * s is the dotted package prefix built while descending, e.g. "no.zenriro." for directory no/zenriro.
     */
    private static void loadClassesFromDir(File dir, String s, List<String> classes) throws IOException {
        File[] files = dir.listFiles();
        for (File file : files) {
            String name = file.getName();

            if (file.isDirectory()) {
                loadClassesFromDir(file, s + name + ".", classes);
            } else if (name.endsWith(".class") && name.indexOf("$") == -1) {
                classes.add(s + file.getName());
            }
        }
    }
}
