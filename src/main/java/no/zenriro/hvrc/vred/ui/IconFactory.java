/*
 * Maps Java types and a few fixed names to small Swing icons, loaded from the classpath folder
 * no/zenriro/hvrc/vred/ui/images when the class is first initialized. The static block fills both
 * maps through add and addNamed, and lookups afterwards only read them. getIcon(Class) tries an
 * exact key first, then any registered supertype or interface, and then the icon stored under
 * "unknown".
 */
package no.zenriro.hvrc.vred.ui;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.swing.ImageIcon;

import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.Snapshot;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Tuple3f;

public class IconFactory {
    // Hashmap from class type to icon
    private static HashMap<Class, ImageIcon> classIconMap;
    /**
     * Icons keyed by a plain name and read with getIcon(String); the "unknown" entry is also the
     * last fallback for getIcon(Class).
     */
    private static HashMap<String, ImageIcon> nameIconMap;

    static {
        classIconMap = new HashMap<>();
        nameIconMap = new HashMap<>();

        // add icons for classes
        add(SimulationObject.class, "blue_box16.png");
        add(Model.class, "model_part16.png");
        add(Snapshot.class, "snapshot16.png");
        add(World.class, "world16.png");

        add(Transform.class, "transform16.png");

        // Both the primitive type and its wrapper are registered, so fields declared as int and as
        // Integer get the same icon.
        add(Integer.TYPE, "integer16.png");
        add(Integer.class, "integer16.png");

        add(Float.TYPE, "float16.png");
        add(Float.class, "float16.png");

        add(Double.TYPE, "double16.png");
        add(Double.class, "double16.png");

        add(Short.TYPE, "short16.png");
        add(Short.class, "short16.png");

        add(Byte.TYPE, "byte16.png");
        add(Byte.class, "byte16.png");

        add(Boolean.TYPE, "boolean16.png");
        add(Boolean.class, "boolean16.png");

        add(String.class, "string16.png");

        add(Tuple3f.class, "tuple16.png");

        add(File.class, "file16.png");

        add(Color.class, "color16.png");

        add(Method.class, "ButtonPlay_16.gif");
        // add icons for name
        addNamed("reload", "reload16.png");
        addNamed("open", "open16.png");
        addNamed("unknown", "unknown16.png");
    }

    private static void add(Class type, String fileName) {
        new Object();

        try {
            // The path is resolved against the class loader root, so it has no leading slash. Any
            // exception while building the icon is printed and that type gets no entry, so lookups
            // for it fall through to the supertype search.
            classIconMap.put(type, new ImageIcon(IconFactory.class.getClassLoader().getResource("no/zenriro/hvrc/vred/ui/images/" + fileName)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void addNamed(String name, String fileName) {
        new Object();

        try {
            nameIconMap.put(name, new ImageIcon(IconFactory.class.getClassLoader().getResource("no/zenriro/hvrc/vred/ui/images/" + fileName)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ImageIcon getIcon(Class type) {
        ImageIcon icon = classIconMap.get(type);

        if (icon == null) {
            // check if type is a subclass or implementation of a class in classIconMap

            for (Class tc : classIconMap.keySet()) {
                // isAssignableFrom lets a subclass or implementation match, so a subclass of
                // Transform gets the transform icon. When several keys match, the first one in
                // HashMap iteration order wins, and that order is not defined.
                if (tc.isAssignableFrom(type)) {
                    icon = classIconMap.get(tc);
                    break;
                }
            }
        }

        // Reached only when neither the exact lookup nor the supertype lookup matched. The result
        // is still null if the unknown icon failed to load.
        if (icon == null) {
            // use unknown icon if no match
            icon = nameIconMap.get("unknown");
        }

        return icon;
    }

    /**
     * There is no fallback here, so an unregistered name returns null.
     */
    public static ImageIcon getIcon(String name) {
        return nameIconMap.get(name);
    }
}
