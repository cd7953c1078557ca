/*
 * Classifies project files by extension and gives each type a default folder, a localized label
 * and a Swing file filter. The extension table is filled once when the enum initialises, MODEL's
 * entries coming from the model loader, and fromFile, fromFileName and fromExtension look types up
 * in it.
 */
package no.zenriro.hvrc.vreng.project;

import java.io.File;
import java.util.EnumMap;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.vreng.VREngineI18N;

public enum FileType {
    UNKNOWN,
    MODEL,
    ANIMATION,
    IMAGE,
    SCRIPT,
    AUDIO,
    WORLD,
    COMPONENT,
	DIRECTORY,
	PROPERTY,
	WEB_PAGE;

	private static final EnumMap<FileType, String[]> extensions;
	static{
		extensions = new EnumMap<FileType, String[]>(FileType.class);
		extensions.put(UNKNOWN, new String[]{});
		extensions.put(MODEL, PluggableLoader.getSupportedExtensions().toArray(new String[0]));
		extensions.put(ANIMATION,new String[]{"wrl"});
		extensions.put(IMAGE, new String[]{"gif", "jpg", "jpeg", "png"});
		extensions.put(SCRIPT, new String[]{"txt"});
		extensions.put(AUDIO, new String[]{"wav", "ogg"});
		extensions.put(WORLD, new String[]{"world"});
		extensions.put(COMPONENT, new String[]{"cmp", "comp", "component"});
		// The single empty entry makes fromExtension("") return DIRECTORY, unless MODEL's loader
		// list also holds an empty string.
		extensions.put(DIRECTORY, new String[]{""});
		extensions.put(PROPERTY, new String[]{"prop", "property"});
		extensions.put(WEB_PAGE, new String[]{"html", "htm"});
	}
	
	public String getDefaultFolder(){
		switch(this){
			case UNKNOWN :{
				return "files";
			}
			case MODEL:{
				return "models";
			}
			case ANIMATION:{
				return "animations";
			}
			case IMAGE:{
				return "images";
			} 
			case SCRIPT:{
				return "scripts";
			} 
			case AUDIO:{
				return "sounds";
			}
			case WORLD:{
				return "";
			}
			case COMPONENT:{
				return "";
			}
			case DIRECTORY:{
				return "";
			}
			case PROPERTY:{
				return "props";
			}
			case WEB_PAGE:{
				return "html";
			}
		}
		// Reached only if a constant has no case above; the folder then falls back to "".
		System.err.println("Unhandled type in " + this.getClass().getSimpleName() + ".getDefaultFolder");
		return "";
	}
	
	public String[] getExtensions() {
		return extensions.get(this);
	}
	
	/**
	 * Label is the localized type name followed by its extensions, e.g. "<name> (gif, jpg, jpeg,
	 * png)". UNKNOWN has no extensions and gets null; DIRECTORY has no usable extension and gets null.
	 */
	public FileFilter getFileFilter() {
		// DIRECTORY is excluded because FileNameExtensionFilter rejects an empty extension; a
		// MODEL type whose loader reports no extensions also gets null through the length check.
		String[] extensions = getExtensions();
		
		// unknown
		if(extensions.length == 0 || this == DIRECTORY)return null;
		
		StringBuffer sb = new StringBuffer();
		sb.append(this.toString() + " (");
		for(int i = 0; i<extensions.length; ++i){
			sb.append(extensions[i] + (i<(extensions.length-1) ? ", " : ""));
		}
		sb.append(")");
		return new FileNameExtensionFilter(sb.toString(), getExtensions());
	}
	
	public static FileType fromFile(File file){
		// Checked on disk first, so a folder named "x.png" is DIRECTORY.
		if(file.isDirectory())return DIRECTORY;
		return fromFileName(file.getName());
	}
	
	public static FileType fromFileName(String fileName){
		return fromExtension(FileUtils.getExtensionKeepCase(fileName));
	}
	public static FileType fromExtension(String ext){
		// The first match in declaration order wins, ignoring case: "PNG" gives IMAGE, and "wrl"
		// gives ANIMATION only when the model loader does not list it; a null or unmatched
		// extension gives UNKNOWN.
		for(FileType ft : FileType.values()){
			String[] extArr = extensions.get(ft);
			for(String e : extArr){
				if(e.equalsIgnoreCase(ext)){
					return ft;
				}
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * Overridden to the localized label, so printing and string concatenation show translated
	 * text; name() still gives the constant name, which the fallback below returns.
	 */
	public String toString(){
		switch(this){
		case UNKNOWN :{
			return VREngineI18N.get("Unknown");
		}
		case MODEL:{
			return VREngineI18N.get("Model");
		}
		case ANIMATION:{
			return VREngineI18N.get("Animation");
		}
		case IMAGE:{
			return VREngineI18N.get("Image");
		} 
		case SCRIPT:{
			return VREngineI18N.get("Script");
		} 
		case AUDIO:{
			return VREngineI18N.get("Audio");
		}
		case WORLD:{
			return VREngineI18N.get("World");
		}
		case COMPONENT:{
			return VREngineI18N.get("Component");
		}
		case DIRECTORY:{
			return VREngineI18N.get("Directory");
		}
		case PROPERTY:{
			return VREngineI18N.get("Property");
		}
		case WEB_PAGE:{
			return VREngineI18N.get("Web_Page");
		}
	}
		System.err.println("Unhandled type in " + this.getClass().getSimpleName() + ".toString");
		return super.toString();
	}
}
