package no.zenriro.hvrc.utils.preferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import no.zenriro.hvrc.utils.file.FileUtils;

/**
 * An object representing a property handler that stores a set of properties
 * in a file (e.g. user preferences). The handler operates on a hidden directory
 * in the user's home folder ($HOME/.appName for linux/windows and
 * $HOME/Library/Preferences/appName for Mac OS X).
 *
 */
public class PropertyHandler {

	private String propDir;

	private String propFile;

	private boolean isNewPropertyFile = false;

	private File propertyFile;

	private File propertyDirectory;

	private FileReader fileReader;

	private BufferedReader bufferedReader;

	private FileWriter fileWriter;

	private BufferedWriter bufferedWriter;

	private Hashtable propertiesHash;


	/**
	 * Creates a new PropertyHandler for the specified application with the given
	 * application name. A property file will be created in the user's home 
	 * directory ($HOME/.appName for linux/windows, or $HOME/Library/Preferences/appName 
	 * for Mac OS) if one does not already exist.
	 *
	 * @param applicationName The name of the application the property applies to; must
	 *      not be <code>null</code>
	 */
	public PropertyHandler(String applicationName) {
		propFile = applicationName + ".properties";
		propertiesHash = new Hashtable();

		try {
			// Mac OS X is detected by the prefix of the lower-cased os.name; any other system gets
			// a dot-directory, e.g. name "app" gives $HOME/.app/app.properties.
			if (System.getProperty("os.name").toLowerCase().startsWith("mac os x")) {
				// setup properties directory on Mac OS X
				propDir = "/Library/Preferences/" + applicationName + "/";
			} else {
				// setup properties directory on linux and windows
				propDir = "/." + applicationName + "/";
			}
			propertyDirectory = new File(System.getProperty("user.home") + propDir);
			// The mkdirs result is not checked; if the directory cannot be made, createNewFile
			// later throws and the handler starts with an empty table.
			if (!propertyDirectory.exists()) {
				propertyDirectory.mkdirs();
			}

			// get the actual property file
			propertyFile = new File(System.getProperty("user.home") + propDir + propFile);

			// read existing properties
			readPropertiesFile();

		} catch (NullPointerException e) {
			// A missing os.name or user.home property surfaces here as NullPointerException; the
			// handler then keeps an empty table.
			System.err.println("PropertyHandler: Failed to initialise.");
			e.printStackTrace();
		}
	}


	/**
	 * Gets a named property from the property file.
	 *
	 * @param propertyName The name of the property
	 * @return The value of the named property
	 */
	public String getProperty(String propertyName) {
		if (propertyName != null) {
			// Returns null both for a null name and for a name never set or read.
			return (String)propertiesHash.get(propertyName);
		}
		return null;
	}


	/**
	 * Sets a named property to it's specified value.
	 *
	 * @param propertyName The name of the property
	 * @param propertyValue The value of this property
	 */
	public void setProperty(String propertyName, String propertyValue) {
		if (propertyName != null) {
			// Hashtable rejects null values, so a null propertyValue throws NullPointerException
			// here.
			propertiesHash.put(propertyName, propertyValue);
		}
	}


	/**
	 * Saves the current property hashtable to file.
	 *
	 * @return <code>true</code> if the properties were successfully saved, 
	 *      <code>false</code> otherwise
	 */
	public boolean savePropertiesFile() {
		boolean result;
		result = writePropertiesFile();
		return result;
	}


	/**
	 * Reads the properties from file and adds them to the table of currently
	 * defined properties.
	 */
	private void readPropertiesFile() {
		// createNewFile returns true only when it has just created the file, which marks a first
		// run; an existing file leaves isNewPropertyFile false.
		try {
			// check if the property file exists
			if (propertyFile.createNewFile()) {
				// property file doesn't exist - will be created
				isNewPropertyFile = true;
			}
		} catch (IOException e) {
			System.err.println("PropertyHandler: readPropertiesFile(): Failed to initialise property file: " + e);
			e.printStackTrace();
			// Clearing the reference skips the read below, leaving the table empty.
			propertyFile = null;
		}
		if (propertyFile != null && propertyFile.canRead()) {
			try {
				fileReader = new FileReader(propertyFile);
				bufferedReader = new BufferedReader(fileReader);
				String line = null;
				// Each line is parsed on its own; a later line with the same name overwrites an
				// earlier one.
				while ((line = bufferedReader.readLine()) != null) {
					parseProperty(line);
				}
			} catch (IOException e) {
				System.err.println("PropertyHandler: readPropertiesFile(): Failed to read property file: " + e);
				e.printStackTrace();
			} finally {
				try {
					bufferedReader.close();
					fileReader.close();
				} catch (IOException e) {
					System.err.println("PropertyHandler: readPropertiesFile(): Failed to close property file: " + e);
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Attempts to create a new property file and write the current properties to it. 
	 * A backup of the original property file will be created if possible, and if the 
	 * operation fails, the property file will be reverted using the backup, or simply
	 * delete if no backup is available.
	 *
	 * @return <code>true</code> if the property file was successfully written, <code>
	 *      false</code> otherwise
	 */
	private boolean writePropertiesFile() {
		// Opening the FileWriter truncates the file, so a copy is taken first to restore from if
		// writing fails.
		boolean success = false;
		boolean backupMade = false;
		File backupFile = null;

		// The reference is null, or canWrite is false, when the file could not be created at
		// startup, so nothing is saved then.
		if (propertyFile == null || !propertyFile.canWrite()) {
			System.err.println("PropertyHandler: writePropertiesFile(): Properties not saved (write denied).");
			return false;
		}

		// if the property file exists, make a backup
		if (propertyFile.exists()) {
			try {
				backupFile = File.createTempFile("hvrc", ".properties");
				// The backup is a temp file deleted when the JVM exits; it only serves a restore
				// within this call.
				backupFile.deleteOnExit();
				FileUtils.copyFile(propertyFile, backupFile);
				backupMade = true;
			} catch (IOException e) {
				e.printStackTrace();
				backupMade = false;
			}
		}

		// property file has to be recreated
		boolean writeSuccess = false;
		try {
			fileWriter = new FileWriter(propertyFile);
			bufferedWriter = new BufferedWriter(fileWriter);
			// Set once the FileWriter has opened, and so truncated, the file; only then are delete
			// and restore needed after a failure.
			writeSuccess = true;
			List keys = Collections.list(propertiesHash.keys());
			// Keys are written sorted, so the file order stays stable between saves; names and
			// values are written as-is, with no escaping.
			Collections.sort(keys);
			for (int i=0; i<keys.size(); i++) {
				StringBuffer temp = new StringBuffer();
				Object key = keys.get(i);
				temp.append((String)key);
				temp.append("=");
				temp.append((String)propertiesHash.get(key));
				bufferedWriter.write(temp.toString());
				bufferedWriter.newLine();
			}
			bufferedWriter.flush();
			success = true;
		} catch (IOException e) {
			System.err.println("PropertyHandler: writePropertiesFile(): Failed to write property file: " + e);
			e.printStackTrace();
			if (writeSuccess) {
				if (propertyFile.delete()) {
					System.err.println("PropertyHandler: writePropertiesFile(): Potentially corrupt property file removed.");
				} else {
					System.err.println("PropertyHandler: writePropertiesFile(): Failed to remove potentially corrupt property file.");
				}
				// A restore needs a backup that was copied in full; without one, the file stays
				// deleted.
				if (backupMade && (backupFile != null) && (backupFile.exists())) {
					// revert to backup property file
					try {
						FileUtils.copyFile(backupFile, propertyFile);
					} catch (IOException e1) {
						System.err.println("PropertyHandler: writePropertiesFile(): Failed to revert property file.");
						e1.printStackTrace();
					}
				}
			}
		} finally {
			try {
				bufferedWriter.close();
				if (writeSuccess) {
					fileWriter.close();
				}
			} catch (IOException e) {
				System.err.println("PropertyHandler: writePropertiesFile(): Failed to close file writer: " + e);
				e.printStackTrace();
			}
		}
		return success;
	}


	/**
	 * Parses a string of the format propertyName=propertyValue to extract the name and 
	 * value of the property, and adds them to the hashtable of properties.
	 *
	 * @param propertyString The property string, must be formatted like: <code>
	 *      propertyName=propertyValue</code>
	 */
	private void parseProperty(String propertyString) {
		if (propertyString == null) {
			return;
		}
		// Splits at the first '=', so values may contain '=': "a=b=c" gives name "a" and value
		// "b=c". Nothing is trimmed, and lines with no '=' are skipped.
		int pos = propertyString.indexOf("=");
		if (pos != -1) {
			String propertyName = propertyString.substring(0, pos);
			String propertyValue = propertyString.substring(pos+1);
			propertiesHash.put(propertyName, propertyValue);
		}
	}


	/**
	 * Checks if the property file associated with this handler is new.
	 *
	 * @return <code>true</code> if the file is new, <code>false</code> otherwise
	 */
	public boolean isNewPropertyFile() {
		return isNewPropertyFile;
	}


	/**
	 * Gets the property file directory.
	 *
	 * @return A <code>File</code> describing the property file directory
	 */
	public File getDirectory() {
		return propertyDirectory;
	}


	/**
	 * Gets a string representation of the current properties.
	 *
	 * @return A string representation of the current properties
	 */
	@Override
	public String toString() {
		return propertiesHash.toString();
	}

}
