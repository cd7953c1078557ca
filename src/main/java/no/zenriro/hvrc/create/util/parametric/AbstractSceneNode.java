/*
 * Java 3D branch group base for parametric scene objects that carries per-class metadata from a
 * resource bundle and a UserData record describing the node. The constructor picks the bundle and
 * builds the record. The metadata getters then read keys from that bundle, and setObjectName keeps
 * the record's object name in step with the name field.
 */
package no.zenriro.hvrc.create.util.parametric;

import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.layouttool.layout.userdata.UserData;

import org.jogamp.java3d.BranchGroup;

@Deprecated
public abstract class AbstractSceneNode extends BranchGroup implements Serializable {
	protected String name = "";
	private boolean editable = false;
	protected String parametricVRML = "";
	private String category = "";
	
	protected UserData ud;
	protected ResourceBundle prop = null;
	private static String defaultPropertyFile = "no/zenriro/hvrc/create/layouttool/parametric/ParametricObject";

	
	public AbstractSceneNode() {
		// A class a.b.Widget looks for bundle a/b/Widget. If that bundle does not exist, the
		// shared default bundle is used instead.
		String className = this.getClass().getName().replace('.', '/');
		try {
			prop = ResourceBundle.getBundle(className);
		} catch (MissingResourceException e) {
			prop = ResourceBundle.getBundle(defaultPropertyFile);
		}
		
		// Java 3D capabilities must be granted before the node becomes live or compiled, so they
		// are set here.
		this.setCapability(BranchGroup.ALLOW_DETACH);
		this.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
		this.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		
		ud = new UserData();
		// 102 marks the user data as belonging to a parametric object
		ud.setType(UserData.PARAMETRIC_TYPE);
		ud.setSaveable(true);
		ud.setBG(this);
		// name is still empty at this point, so the record's object name stays empty until
		// setObjectName is called.
		ud.set3DObjectName(name);
		ud.setLocation("parametric"); 
		this.setUserData(ud);
	}

	public void setObjectName(String objectname) {
		ud.set3DObjectName(objectname);
		name = objectname;
	}
	
	
	@Override
	public Object getUserData() {
		return ud;
	} 

	public String getVRML() {
		return parametricVRML;
	}

	public void setEditable(boolean setValue) {
		editable = setValue;
	}
	
	public boolean getEditable() {
		return editable;
	}

	/**
	 * The bundle's name key wins over the name field; the field is used only when the key is
	 * missing.
	 */
	public String getName() {
		String value = null;
		try {
			value = prop.getString("name");
		} catch (MissingResourceException e) {
			value = name;
		}
		return value;
	}
	
	/**
	 * Unlike getName, this getter and the ones below have no fallback and throw
	 * MissingResourceException when the key is absent.
	 */
	public String getIconPath() {
		return prop.getString("icon");
	}
	public String getVersion() {
		return prop.getString("version");
	}
		
	public String getAuthor() {
		return prop.getString("author");
	}
		
	public String getDate() {
		return prop.getString("date");
	}
		
	public String getDescription() {
		return prop.getString("description");
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
  	public boolean isEditable() {
    	return editable;
    }
  	
  	public boolean hasPositioningDependencies(){
		return false;
	} 
	
  	public Class getEditor() {
		return Object.class;
	} 
	
	public Class getCreator() {
		return Object.class;
	} 
	public void update() {}
}
