/*
 * A ModelDatabase backed by a local directory in which almost nothing is implemented. Most query
 * methods return empty arrays, empty strings or null, and every write method leaves the files
 * untouched and returns a fixed value. Only isCategory and the two URL builders use the file
 * layout: isCategory checks for a directory under dataHome, and the URL builders compose file:
 * URLs to a model's .wrl scene and .jpg icon. Debug messages print only when CREATEVersion.DEBUG
 * is set.
 */
package no.zenriro.hvrc.create.util.modelbank;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ResourceInfo;

public class FileModelDatabase extends ModelDatabase {
	/**
	 * Root of the model tree: the given dataRoot followed by "/items".
	 */
	String dataHome;
	
	public FileModelDatabase(String dataRoot)	{
		dataHome = dataRoot + "/items";
		// dataHome comes from string concatenation and so is never null; the DEBUG flag alone
		// picks the branch, and without it the warning goes to stderr.
		if (CREATEVersion.DEBUG && dataHome != null) {
			System.out.println("FileGuidelineDatabase: Local file Model Bank enabled");
			System.out.println("FileModelDatabase: Local file support is read-only");
		} else {
			System.err.println("FileModelDatabase: LOCAL FILE ACCESS NOT AVAILABLE");
		}
	}
	
	public Model[] getModels(String category, boolean recursive)
	{
		ArrayList models = new ArrayList();
		
		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getModels(): NOT IMPLEMENTED");
		
		// models is never filled, so this returns an empty array.
		Model[] models_model = new Model[0];
		if (models.size() > 0)
		{
			models_model = ( Model[] )models.toArray( models_model );
		}
		return models_model;
	}
	
	public Model getModel(String guideline, Date guideline_version)
	{
		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getModel(modelPath, date): NOT IMPLEMENTED");
		
		return null;
	}
	
	public int addModelPackage(File mediapackageFile, String path)
	{
		// Returns 2 without reading the file; the other int-returning write methods below return
		// the same value.
		return 2;
	}
	
	public boolean setModelAttributes(String modelPath, Date modelVersion, String[] attributes, String[] values)
	{
		return false;
	}
	
	public ResourceInfo[] getResourceInfo(String guideline, Date version)
	{
		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getResourceInfo(): NOT IMPLEMENTED");
	
		ArrayList resources = new ArrayList();
		// resources stays empty, so the result is a zero-length array.
		ResourceInfo[] infos = new ResourceInfo[resources.size()];
		
		for (int i=0; i<resources.size(); i++)
		{
			infos[i] = (ResourceInfo)resources.get(i);
		}
		return infos;
	}
	
	public String[] getModelAttributes(String guideline, Date version, String[] attributes)
	{
		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getModelAttributes(): NOT IMPLEMENTED");
		
		// Returns one empty string per requested attribute, so three names give three empty
		// strings; a null attributes array throws NullPointerException.
		String[] retrievedValues = new String[attributes.length];
		for (int i=0; i<attributes.length; i++)
		{
			retrievedValues[i] = "";
		}
		return retrievedValues;
	}
	
	public String getModelAttribute(String guideline, Date version, String attribute) 
	{
		String value = "";

		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getModelAttribute(): NOT IMPLEMENTED");	
		
		return value;
	}
	
	public String getModelComments(String modelPath, Date modelVersion)
	{
		String value = "";
		
		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getModelComments(): NOT IMPLEMENTED");
		
		return value;
	}
	
	public boolean exportModel(String itemId, Date version, File exportFile, int type)
	{
		return false;
	}
	
	public Vector  getDetailsTemplate() 
	{
		Vector fields = new Vector();
		
		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getDetailsTemplate(): NOT IMPLEMENTED");
		
		// Shows a modal error dialog with no parent on every call, then returns the empty Vector.
		JOptionPane.showMessageDialog(null,
									ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Failed_to_retrieve_comments_template"),
									ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Error"),
									JOptionPane.ERROR_MESSAGE);
		return fields;
	}
	
	public String getModelIdList(String category, Hashtable searchCriteria)
	{
		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getModelIdList(): NOT IMPLEMENTED");
			
		return null;
	}
	
	public String addModel(File mediapackageFile, String path, Date version)
	{
		// Turns down every add with this fixed string instead of a model id.
		return "DENIED";
	}
	
	public int commitModel(String modelPath, Date modelVersion)
	{
		return 2;
	}
	
	public int addCategory(String path, int type)
	{
		return 2;
	}
	
	public int deleteCategory(String path)
	{
		return 2;
	}
	
	public int deleteModel(String modelPath, Date modelVersion)
	{
		return 2;
	}
	
	public int setCategoryId(String id, String path)
	{
		return 2;	
	}
	
	public int moveEntry(String from, String to)
	{
		return 2;
	}
	
	public boolean isCategory(String path)
	{
		// path is resolved relative to dataHome; with dataRoot "/data" and path "cars" this checks
		// "/data/items/cars", which is true only for an existing directory.
		StringBuffer buffer = new StringBuffer();
		buffer.append(dataHome);
		buffer.append("/");
		buffer.append(path);
		File file = new File(buffer.toString());
		if (file.exists() && file.isDirectory())
			return true;
		else
			return false;
	}
	
	/**
	 * No separator is put between category and modelId, so category must end in "/" or be empty.
	 * For example, dataHome "/data/items", category "cars/", modelId "m1" and version 3 give
	 * "file:/data/items/cars/m1/3/m1/m1.wrl". modelDate is not used.
	 */
	public String getModelURL(String modelId, int version, String category, Date modelDate)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("file:");
		buffer.append(dataHome);
		buffer.append("/");
		buffer.append(category);
		buffer.append(modelId);
		buffer.append("/");
		buffer.append(version);
		buffer.append("/");
		buffer.append(modelId);
		buffer.append("/");
		buffer.append(modelId);
		buffer.append(".wrl");
		return buffer.toString();
	}
	
	/**
	 * Uses the same layout as getModelURL but ends in .jpg, so the icon sits next to the scene
	 * file.
	 */
	public String getModelIconURL(String modelId, int version, String category, Date modelDate)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("file:");
		buffer.append(dataHome);
		buffer.append("/");
		buffer.append(category);
		buffer.append(modelId);
		buffer.append("/");
		buffer.append(version);
		buffer.append("/");
		buffer.append(modelId);
		buffer.append("/");
		buffer.append(modelId);
		buffer.append(".jpg");
		return buffer.toString();
	}
	
	public String getCategoryStructureURL()
	{
		return null;
	}
	
	public String getCategoryStructureURL(char separator)
	{
		return null;
	}
	
	public String getCategoryStructure()
	{
		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getCategoryStructure(): NOT IMPLEMENTED");
		
		return null;
	}
	
	public String getCategoryStructure(char separator)
	{
		if (CREATEVersion.DEBUG)
			System.out.println("FileModelDatabase: getCategoryStructure(): NOT IMPLEMENTED");
		
		return null;
	}
	
	/**
	 * Always reports a logged-in session; getUsername and getHost below return the fixed values
	 * "user" and "file:".
	 */
	public boolean isLoggedIn()
	{
		return true;
	}
	
	public String getUsername()
	{
		return "user";
	}

	public String getHost()
	{
		return "file:";
	}
	
	public boolean setModelProperty(String id, Date date, String property, String value)
	{
		return false;	
	}
	
	/**
	 * Returns null rather than an empty list, so callers must check for it.
	 */
	public List<Model> findModelWithProperty(String key, String value)
	{
		return null;
	}
	
	public void shutdown()
	{
	}
}
