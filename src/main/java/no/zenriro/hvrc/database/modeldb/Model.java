/*
 * Holds one model database entry: ids, display name, model and icon URLs, metadata links, a
 * Properties set and a type code. The type is one of three codes, and static helpers translate it
 * between ints, one-letter chars and lowercase words. setName also renames an attached ModelIcon.
 */
package no.zenriro.hvrc.database.modeldb;

import java.util.Properties;

import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;

public class Model {

  /* The category containing the model */
  protected String categoryId;

  /* Model ID (or name) */
  protected String modelId;

  /* Descriptive model name */
  protected String modelName;

  /* 3D Model URL */
  protected String modelURL;

  /* Icon URL */
  protected String iconURL;

  //The Model Icon
  protected ModelIcon modelIcon;

  /* Model properties */
  private int type;

    /**
     * Starts as an empty set rather than null, so callers can use getProperties before any
     * setProperties; setProperties replaces the object.
     */
    private Properties properties = new Properties();


  /* Meta data */
  private String metaDescription;
  private String metaDataURL;
  private String metaCharDataURL;

  /* Model types */
  public static final int NORMAL  = 1;
  /**
   * The converters below match exact values, so a combined value such as 3 counts as unknown.
   */
  public static final int MANIKIN = 2;
  public static final int ROOM    = 4;
  public static final char NORMAL_CHAR  = 'N';
  public static final char MANIKIN_CHAR = 'M';
  public static final char ROOM_CHAR    = 'R';
  public static final String NORMAL_STR  = "normal";
  public static final String MANIKIN_STR = "manikin";
  public static final String ROOM_STR    = "room";

    /**
     * Attribute key names; nothing in this class reads them.
     */
    public static final String[] MODEL_ATTRIBUTES
      = {"version","filesize","dateadded","datemodified","polygon","dimension","owner"};

    public Model() {
    }

    /**
     * The icon starts as null; attach one later with setIcon.
     */
    public Model(String name, String id, String category, String iconURL,
                 String modelPath) {

    modelName  = name;
    this.iconURL   = iconURL;
    modelURL = modelPath;
    categoryId = category;
    modelId = id;
    modelIcon = null;
  }

  public String getModelURL() { return modelURL; }

  public void setModelURL(String url) { modelURL = url; }

  public String getIconURL() { return iconURL; }

  public void setIconURL(String url) { iconURL = url; }

  public String getCategoryId() { return categoryId; }

  public void setCategoryId(String category) { categoryId = category; }

  public String getId() { return modelId; }

  public void setId(String id) { modelId = id; }

  public String getName() { return modelName; }

  /**
   * Only an icon that is already attached gets the new label; an icon attached later keeps
   * whatever label it had.
   */
  public void setName(String name) {
    modelName = name;
    if( modelIcon != null ) modelIcon.setModelName(name);
  }

  /**
   * Joins category and id, so "furniture/chairs" and "c12" give "furniture/chairs/c12"; a null
   * part appears as "null".
   */
  public String getPath() { return categoryId + "/" + modelId; }

  public void setIcon(ModelIcon icon) { modelIcon = icon; }

  public ModelIcon getIcon() { return modelIcon; }

  public Properties getProperties() { return properties; }

  public void setProperties(Properties props) { properties = props; }

  @Override
  public String toString() { return "\"" + getName() + "\" (" + getPath() + ")"; }

  public String getMetaDescription() { return metaDescription; }

  public void setMetaDescription(String metaDescription) { this.metaDescription = metaDescription; }

  public String getMetaDataURL() { return metaDataURL; }

  public void setMetaDataURL(String metaDataURL) { this.metaDataURL = metaDataURL; }

  public String getMetaCharDataURL() { return metaCharDataURL; }

  public void setMetaCharDataURL(String metaCharDataURL) { this.metaCharDataURL = metaCharDataURL; }

  public int getType() { return type; }

  /**
   * Stores the value without checking it against the three codes.
   */
  public void setType(int propertyBits) { type = propertyBits; }

  public String getTypeString() { return getTypeString(type); }


  /**
   * Prints a warning and returns null for an unknown code, for example 3.
   */
  public static String getTypeString(int type) {
    String typeStr = null;
    switch(type) {
    case NORMAL:
      typeStr = NORMAL_STR;
      break;
    case MANIKIN:
      typeStr = MANIKIN_STR;
      break;
    case ROOM:
      typeStr = ROOM_STR;
      break;
    default:
      System.err.println("Model: Unknown type passed to getTypeString");
    }
    return typeStr;
  }

  /**
   * Falls back to 'N' for any unknown code, with no warning, unlike the string form.
   */
  public static char getTypeChar(int type) {
    char c = NORMAL_CHAR;
    switch(type) {
    case NORMAL:
      c = NORMAL_CHAR;
      break;
    case MANIKIN:
      c = MANIKIN_CHAR;
      break;
    case ROOM:
      c = ROOM_CHAR;
      break;
    default:
      c = NORMAL_CHAR;
    }
    return c;
  }

  /**
   * Returns -1 for an unknown word. Matching is case-sensitive, so "Room" fails, and a null
   * argument throws NullPointerException in the string switch.
   */
  public static int getTypeInt(String typeStr) {
    int type = -1;
    switch(typeStr) {
      case NORMAL_STR:
          type = NORMAL;
          break;
      case MANIKIN_STR:
          type = MANIKIN;
          break;
      case ROOM_STR:
          type = ROOM;
          break;
      default:
          System.err.println("Model: Unknown type passed to getType(String)");
        }
    return type;
  }

}
