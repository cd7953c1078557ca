/*
 * Discovers plugin classes under a root folder, where each subfolder is one plugin. For every
 * subfolder, a URLClassLoader is built over the folder itself plus the .jar files directly inside
 * it. The class names listed as class children of the plugin element in its plugin.xml are loaded,
 * and those assignable to the requested type are kept. getPluginInstances also calls each kept
 * class's public no-argument constructor. Successes and failures go into the caller's PluginLog
 * instead of being thrown, so one bad plugin does not stop the others.
 */
package no.zenriro.hvrc.utils.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;

public class PluginLoader {
    
    public static <T> List<T> getPluginInstances(File pluginsFolder, Class<T> type, PluginLog log) {
	List<T> list = new ArrayList();
	// A missing, non-directory or unreadable root yields an empty list and adds nothing to the
	// log.
	if (pluginsFolder.exists() && pluginsFolder.isDirectory() && pluginsFolder.canRead()) {
	    for (File folder : pluginsFolder.listFiles()) {
		for (Class<? extends T> cls : getPluginClassesFromFolder(folder, type, log)) {
		    try {
			list.add(cls.getConstructor().newInstance());
			log.add(new LogEntry(LogEntry.Type.INSTANTIATED_OBJECT, folder, cls.getName(), null));
		    } catch (Exception ex) {
			log.add(new LogEntry(LogEntry.Type.INSTANTIATION_FAILED, folder, cls.getName(), ex));
		    }		
		}
	    }
	}
	return list;
    }
    
    public static <T> List<Class<T>> getPluginClasses(File pluginsFolder, Class<T> type, PluginLog log) {		
	List<Class<T>> list = new ArrayList();
	if (pluginsFolder.exists() && pluginsFolder.isDirectory() && pluginsFolder.canRead()) {
	    for (File folder : pluginsFolder.listFiles()) {
		list.addAll(getPluginClassesFromFolder(folder, type, log));
	    }
	}
	return list;
    }
    
    private static <T> List<Class<T>> getPluginClassesFromFolder(File folder, Class<T> type, PluginLog log) {
	List<Class<T>> list = new ArrayList();
	if (folder.isDirectory()) {
	    // Create class loader for folder
	    try {
		URLClassLoader loader = createClassLoader(folder);
		try {
		    // Read class names from the folder's plugin.xml
		    for (String className : getClassNames(new File(folder, "plugin.xml"))) {				    
			try {
			    Class<?> cls = loader.loadClass(className);
			    // Classes that load but are not subtypes of the requested type are dropped without
			    // any log entry.
			    if (type.isAssignableFrom(cls)) {
				list.add((Class<T>)cls);
				log.add(new LogEntry(LogEntry.Type.LOADED_CLASS, folder, className, null));
			    }
			} catch (ClassNotFoundException ex) {
			    log.add(new LogEntry(LogEntry.Type.CLASS_NOT_FOUND, folder, className, ex));
			}
		    }
		} catch (Exception ex) {
		    // Any other exception, including one from reading plugin.xml, abandons the remaining
		    // names of this folder; classes already added stay in the list.
		    log.add(new LogEntry(LogEntry.Type.FAILED_TO_PARSE_PLUGIN_XML, folder, null, ex));
		}
	    } catch (MalformedURLException ex) {
		log.add(new LogEntry(LogEntry.Type.FAILED_TO_CREATE_CLASS_LOADER, folder, null, ex));
	    }				
	}
	return list;
    }
    
    private static List<String> getClassNames(File pluginFile) throws Exception {
	List<String> classes = new ArrayList();
	// A missing or unreadable plugin.xml yields no names, so the folder contributes nothing and
	// logs nothing.
	if (pluginFile.exists() && pluginFile.canRead()) {
	    XMLElement root = new XMLElement(new FileInputStream(pluginFile));
	    XMLElement elm = root.getFirstChildWithName("plugin");
	    if (elm != null) {
		for (XMLElement classElm : elm.getChildrenWithName("class")) {
		    classes.add(classElm.text.trim());
		}
	    }
	}			
	return classes;
    }

    private static URLClassLoader createClassLoader(File folder) throws MalformedURLException {
	List<URL> urls = new ArrayList();
	urls.add(folder.toURI().toURL());
	for (File file : folder.listFiles()) {
	    if (file.isFile() && "jar".equalsIgnoreCase(FileUtils.getExtension(file))) {
		urls.add(file.toURI().toURL());
	    }
	}
	return new URLClassLoader(urls.toArray(new URL[0]));
    }
}
