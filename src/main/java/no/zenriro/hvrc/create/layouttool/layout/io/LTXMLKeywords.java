/*
 * Holds the string names used for layout XML elements and attributes. LAYOUT_VERSION_ATTR and
 * HISTORY_VERSION share the same value "version".
 */
package no.zenriro.hvrc.create.layouttool.layout.io;

public class LTXMLKeywords {
   public static final String LAYOUT = "layout";
   public static final String LAYOUT_VERSION_ATTR = "version";
   public static final String HISTORY = "history";
   public static final String HISTORY_PROJECT = "project";
   public static final String HISTORY_VERSION = "version";
   public static final String SCENE = "scene";
   public static final String NAME_ATTR = "name";
}
