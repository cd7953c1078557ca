package no.zenriro.hvrc.database.modeldb;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import no.zenriro.hvrc.utils.db.Database;
import no.zenriro.hvrc.viewer.util.offscreenimage.j3d.J3DOffScreenImageCapture;

import org.jogamp.java3d.View;

/**
 * The abstract class used to represent a model database
 */
public abstract class ModelDatabase implements Database {

    //The directory name that the models will be placed into
    public static final String MODELBANK_DIRECTORY_NAME = "items";

    /** The Scheme name to use e.g. scheme://server:port/path */

  public static final String SCHEME_NAME = "mbt";

  /** Returns the Structure of the database */
  public abstract String getCategoryStructure();

  public abstract String getCategoryStructure(char type);

  /** Returns the URL of the Structure of the database
   * @return The root URL. Can be null or "" */
  public abstract String getCategoryStructureURL();

  public abstract String getCategoryStructureURL(char type);

  /** Returns the URL where the model (wrl, zip etc) can be downloaded */
  public abstract String getModelURL(String path, int type, String name, Date version);

  /** Returns the URL where the model's meta data can be downloaded */
  public String getModelMetaDataURL(String path, int type, String name, Date version) {
    // By default there is no metadata URL. Subclasses may override this.
    return null;
  }

  /** Returns the URL where the model's icon can be downloaded */
  public abstract String getModelIconURL(String path, int type, String name, Date version);

  /** Returns the list of Models in a category.
   * @param category a "virtual" path string as used in file systems
   * @param recursive goes into nested categories */
  public abstract Model[] getModels(String category, boolean recursive);

  /** Returns a model
   * @param modelName the name of the model
   * @param version the model version */
  public abstract Model getModel(String modelName, Date version);

  public abstract int addModelPackage(File modelPackageFile, String category);

  public abstract boolean setModelAttributes(String modelName, Date version, String[] attributes, String[] values);

  public abstract String[] getModelAttributes(String modelName, Date version, String[] attributes);

  public abstract String getModelAttribute(String modelName, Date version, String attribute);

  public abstract String getModelComments(String modelName, Date version);

  public abstract ResourceInfo[] getResourceInfo(String modelName, Date version);
  
  public boolean exportModel(String modelName, Date version, File exportPath){
      // -1 is passed as the format when the caller gives none.
      return exportModel(modelName, version, exportPath, -1);
  }

  public abstract boolean exportModel(String modelName, Date version, File exportPath, int format);

  public abstract Vector getDetailsTemplate();

  public abstract String getModelIdList(String category, Hashtable filter);

  /**
   * Groups the newline-separated entries by the category key taken from the part after "/items/".
   * Only entries that follow one another are grouped. A key that comes back later replaces its
   * earlier group, because put overwrites it.
   */
  public static final Hashtable updateFiltersHashtable(String filters){
    if(filters == null || filters.equals("")){
      return new Hashtable();
    }
    Hashtable table = new Hashtable();
    String entry;
    Vector childrenEntry = new Vector();
    String key = null;
    String prevKey = null;
    String baseURL = "/items/";
    StringTokenizer tokenizer = new StringTokenizer(filters, "\n");
    while(tokenizer.hasMoreTokens()){
        entry = tokenizer.nextToken().trim();
        if(key != null){
            prevKey = key;
        }
        // If "/items/" is absent, indexOf gives -1 and the key starts at index 6 of the entry.
        key = entry.substring(entry.indexOf(baseURL)+baseURL.length());
        // Strip the last four path segments to get the category key
        for(int i = 0; i < 4; i++){
            key = key.substring(0, key.lastIndexOf('/'));
        }
        if(!key.endsWith("/")){
            key += "/";
        }
        if(prevKey != null && !key.equals(prevKey)){
            table.put(prevKey, childrenEntry);
            childrenEntry = new Vector();
        }
        childrenEntry.add(entry);
    }
    if(key != null){
        table.put(key, childrenEntry);
    }
    
    return table;
  }

  public abstract String addModel(File modelPackageFile, String category, Date version);

  /**
   * The thumbnail is written before the upload, inside packageFile treated as a folder, e.g.
   * "/p/pump" gives "/p/pump/pump.jpg".
   */
  public String addModel(View view, File packageFile, String category, Date version){
      String message = null;
      if(view != null){
          createIcon(view, packageFile.getPath()+File.separator+packageFile.getName()+".jpg");
      }else{
          System.err.println("ModelDB: Upload: Warning: View not set so no thumbnail created");
      }
      message = addModel(packageFile, category, version);
     
      // Any result other than "OK" or "OK NEW" (case ignored), including null, is replaced by the
      // localized error message.
      if(message == null || 
          (!message.equalsIgnoreCase("OK") && !message.equalsIgnoreCase("OK NEW"))){
          message = ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString("An_error_occured_during_the_uploading_of_the_model.");
      }
      
      return message;
  }

  public abstract int commitModel(String modelName, Date version);

  public abstract int deleteModel(String modelName, Date version);

  /** Adds a category (a folder) */
  public abstract int addCategory(String path, int flags);

  /** Deletes a category (a folder) */
  public abstract int deleteCategory(String path);

  /** Moves a category (a folder) or a model */
  public abstract int setCategoryId(String oldPath, String newPath);

  /** Moves a category (a folder) or a model */
  public abstract int moveEntry(String fromPath, String toPath);

  /** Checks whether the path is a category (a folder) */
  public abstract boolean isCategory(String path);

  /**
   * Captures a 128x128 snapshot of the view.
   */
  public void createIcon(View v, String outputFile){
      J3DOffScreenImageCapture improvedCapture = J3DOffScreenImageCapture.getInstance();
      improvedCapture.configure(v, true);
      improvedCapture.createSnapshot(outputFile, 128, 128);
  }

  public abstract boolean setModelProperty(String target, Date version, String name, String value);

  public abstract List<Model> findModelWithProperty(String name, String value);

  public abstract void shutdown();

  /**
   * Each parameter produces three lines: an opening tag, the value and a closing tag. For example,
   * {"owner"} with {"a<b>"} gives "<owner>\n", "a(b)\n", "</owner>\n". Returns null if the arrays
   * differ in length.
   */
  public String[] createXML(String[] parameters, String[] value){
      if(parameters.length != value.length){
          return null;
      }
      // Since both arrays have the same length n, this is 3n.
      String[] xml = new String[parameters.length*2 + value.length];
      for(int i = 0; i < parameters.length; i++){
          xml[3*i] = "<"+parameters[i]+">\n";
          // This writes back into the caller's array.
          value[i] = value[i].replace('<', '(').replace('>', ')');
          xml[3*i + 1] = value[i] + '\n';
          xml[3*i + 2] = "</"+parameters[i]+">\n";
      }
      return xml;
  }
}
