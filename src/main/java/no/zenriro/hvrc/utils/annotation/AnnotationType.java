/*
 * Defines annotation kinds as objects that each carry a key name, a display name from
 * AnnotationI18N, an icon, a short icon text and a color, along with a static registry keyed by
 * name. The registry is a LinkedHashMap, so values() lists types in registration order. setValues
 * replaces the whole registry, and the static block fills it with four of the five predefined
 * types when the class loads. Lookups by name use only this registry, so a type that exists but is
 * not registered cannot be found.
 */
package no.zenriro.hvrc.utils.annotation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AnnotationType {

    public static final AnnotationType QUESTION = new AnnotationType("QUESTION", AnnotationI18N.getString("QUESTION"), createIcon("/no/zenriro/hvrc/utils/annotation/ui/images/question.png"), "?", Color.ORANGE);
    public static final AnnotationType COMMENT = new AnnotationType("COMMENT", AnnotationI18N.getString("COMMENT"), createIcon("/no/zenriro/hvrc/utils/annotation/ui/images/info.png"), "i", Color.BLUE);
    public static final AnnotationType ATTENTION = new AnnotationType("ATTENTION", AnnotationI18N.getString("ATTENTION"), createIcon("/no/zenriro/hvrc/utils/annotation/ui/images/warning.png"), "!", Color.RED);
    public static final AnnotationType NONE = new AnnotationType("NONE", AnnotationI18N.getString("NONE"), createIcon("/no/zenriro/hvrc/utils/annotation/ui/images/comment.png"), "⌘", Color.GREEN);
    public static final AnnotationType HAZARD = new AnnotationType("HAZARD", AnnotationI18N.getString("HAZARD"), createIcon("/no/zenriro/hvrc/utils/annotation/ui/images/hazard.png"), "⌘", Color.YELLOW);
    
    public static final Map<String, AnnotationType> annotationTypes = new LinkedHashMap<String, AnnotationType>();

    /**
     * The leading slash makes the path absolute from the classpath root.
     */
    static Icon createIcon(String name){
        return new ImageIcon(AnnotationType.class.getResource(name));
    }
    
    /**
     * When two types share a name, the later one replaces the earlier value but keeps the position
     * where the name first appeared.
     */
    public static void setValues(Collection<AnnotationType> types) {
        annotationTypes.clear();
        for (AnnotationType type : types) {
            annotationTypes.put(type.name, type);
        }
    }

    public static List<AnnotationType> values() {
        return new ArrayList<AnnotationType>(annotationTypes.values());
    }

    /**
     * Exact, case-sensitive lookup; an unknown name returns null.
     */
    public static AnnotationType valueOf(String value) {
        return annotationTypes.get(value);
    }

    /**
     * The exact lookup is tried first, then the registered names are compared in lowercase. For
     * example, "comment" misses the exact lookup and then matches COMMENT; the first match in
     * registration order wins. value must not be null.
     */
    public static AnnotationType valueOfIgnoreCase(String value) {
        AnnotationType type = valueOf(value);
        if(type == null){
            String lcValue = value.toLowerCase();
            for (AnnotationType annotationType : values()) {
                if(annotationType.name().toLowerCase().equals(lcValue)){
                    type = annotationType;
                    break;
                }
            }
        }
        return type;
    }

    private final String name;
    private final String prettyName;
    private final Icon icon;
    private final String iconText;
    private final Color color;
    
    // HAZARD is deliberately not registered by default
    static {
        // Runs after annotationTypes is created, because static initializers run in source order;
        // placed above the map, setValues would hit a null map.
        setValues(Arrays.asList(AnnotationType.QUESTION, AnnotationType.COMMENT, AnnotationType.ATTENTION, AnnotationType.NONE));
    }

    /**
     * Every argument is required; any null throws IllegalArgumentException.
     */
    public AnnotationType(String name, String prettyName, Icon icon, String iconText, Color color) {
        if(name == null || prettyName == null || icon == null || iconText == null || color == null){
            throw new IllegalArgumentException("no argument can be null");
        }
        this.name = name;
        this.prettyName = prettyName;
        this.icon = icon;
        this.iconText = iconText;
        this.color = color;
    }


    public String name() {
        return name;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getIconText() {
        return iconText;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Returns the display name, so Swing lists and combo boxes that show these objects display the
     * label from AnnotationI18N.
     */
    @Override
    public String toString() {
        return prettyName;
    }
    
    

}
