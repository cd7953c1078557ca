package no.zenriro.hvrc.utils.plugin;

import java.io.File;

/**
 * Records one outcome of finding, loading or instantiating a plugin class.
 */
public class LogEntry {
    public static enum Type {
	/** For class files that were loaded and implemented the interface */
	LOADED_CLASS,
	/** For objects created from class files */
	INSTANTIATED_OBJECT,
	/** For class names that could not be found */
	CLASS_NOT_FOUND,
	/** For objects that could not be created */
	INSTANTIATION_FAILED,
	/**
	 * The two failure types below are logged with a null className, because no class name was
	 * involved.
	 */
	FAILED_TO_CREATE_CLASS_LOADER,
	FAILED_TO_PARSE_PLUGIN_XML;
	
	/**
	 * Every type except the two success types counts as an error, so any constant added later is
	 * treated as an error by default.
	 */
	public boolean isError() {
	    return !(this == LOADED_CLASS || this == INSTANTIATED_OBJECT);
	}
    }
    
    /** The type of entry */
    public final Type type;
    
    /** The plugin folder containing the class file */
    public final File folder;    

    /** Fully qualified class name attempted to be loaded or created, possibly null */ 
    public final String className;

    /** The exception caused for errors, possibly null */
    public final Throwable exception;

    public LogEntry(Type type, File folder, String className, Throwable exception) {
	this.type = type;
	this.folder = folder;
	this.className = className;
	this.exception = exception;
    }
}
