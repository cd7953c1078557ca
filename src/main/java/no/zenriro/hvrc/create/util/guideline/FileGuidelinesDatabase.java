package no.zenriro.hvrc.create.util.guideline;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.text.HtmlEntity;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * This class defines the database operations for guideline sets implemented in the local file system.
 */
public class FileGuidelinesDatabase extends GuidelinesDatabase {

	/** Local guideline sets directory. */
	String dataHome;
	
	/**
	 * Class constructor.
	 * 
	 * @param home store for studies and system data
	 */
	public FileGuidelinesDatabase(final String home) {
		// Sets live under home plus "/guidelines"; for example, home "/data" gives
		// "/data/guidelines".
		this.dataHome = home + "/guidelines";
		if (CREATEVersion.DEBUG) {
			System.out.println("FileGuidelineDatabase: Local guideline sets enabled");
		}
	}

    /**
     * This function creates a list of guideline sets by looking at the "info.txt" files
     * that we have at our disposal.
     * 
     * @return boolean true if action completed successfully, false otherwise
     * @throws IOException error occurred while updating guideline set list
     */
    @Override
    public final boolean readGuidelineSets() throws IOException {
    	File[] setDirectories = FileUtils.getDirectories(new File(this.dataHome));
    	// The list is cleared before the null check, so a missing directory leaves no sets and
    	// returns false.
    	this.guidelineSets.clear();
    	
    	if (setDirectories == null) {
    		return false;
    	}
    	
		FileInputStream stream = null;
		BufferedReader reader = null;
		boolean success = true;

		try {
	    	for (int i = 0; i < setDirectories.length; ++i) {
	    		
	    		// Each set directory may hold a design subdirectory (type 1) and a review
	    		// subdirectory (type 2), and each one with an info.txt becomes its own
	    		// GuidelineSet.
	    		File[] infoFiles = new File[2];
 	    		infoFiles[0] = new File(setDirectories[i], "design" + File.separator + "info.txt");
	    		infoFiles[1] = new File(setDirectories[i], "review" + File.separator + "info.txt");
	    		
	    		for (int j = 0; j < 2; ++j) {
			    	if (infoFiles[j].exists()) {
						stream = new FileInputStream(infoFiles[j]);
						
						reader = new BufferedReader(new InputStreamReader(stream, TextUtils.getDefaultCharset()));
						String line = reader.readLine();
						// An empty info.txt gives a set whose full name is null.
						if (line != null) {
							line = line.trim();
						}							
						if (j == 0) {
							this.guidelineSets.add(new GuidelineSet(line,
						    	    	setDirectories[i].getName(), 1));
						} else {					    	    	
							this.guidelineSets.add(new GuidelineSet(line,
										    	    	setDirectories[i].getName(), 2));
						}
						reader.close();
						reader = null;
						stream = null;
			    	}
	    		}
		    }
		} catch (IOException e) {
			// One read error drops every set collected so far, not only the one that failed.
			this.guidelineSets.clear();
			success = false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
	    		if (stream != null) {
	    			stream.close();
	    		}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return success;
    }
	
 	/**
 	 * Add a guideline set to the active guideline sets.
 	 * 
 	 * @param set set to add
 	 * @param zipSrcFile archive file containing guideline set(s) to add
 	 * @return result code of the action
 	 * @see GuidelineSet
 	 */
    @Override
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Local data storage.")
	public final int addGuidelineSet(final GuidelineSet set, final File zipSrcFile) {
		// Result codes are 1 for installed and 2 for failed.
		int error = 2;
		BufferedWriter writer = null;
  		// This is the type directory "<dataHome>/<name>/<typeName>/", and its parent is the set
  		// directory.
  		File dstDirectory = new File(URI.create(getLocation(set).toExternalForm()));
		boolean cleanup = false;

		try {
			// create guideline set directory if it does not exist
    		if (!dstDirectory.exists()) {
				if (!dstDirectory.mkdirs()) {
					System.err.println("Error: Failed to create " + dstDirectory);
				}
				// Cleanup is marked only when this call created the directory, so a set that
				// already existed is never deleted on failure.
				cleanup = true;
	  		} else if (!dstDirectory.isDirectory()) {
	  			throw new IOException("File exists with same name as requested set");
   			}

    		// The archive is copied only after buildIndex succeeds for it.
    		if (buildIndex(set, zipSrcFile)) {   		
    			FileUtils.copy(zipSrcFile, dstDirectory);

				// store name of guideline set in set file
	  			writer = null;

    			// set.txt goes in the set directory, one level above the type directory, and holds
    			// the set name.
    			File setFile = new File(URI.create(dstDirectory.getParentFile().toURI() + "set.txt"));
    			FileWriter file = new FileWriter(setFile);
    			writer = new BufferedWriter(file);
    			writer.write(set.getName());
    			writer.flush();
    			
    			error = 1;
	  		} else {
    			error = 2;
   			}
   		} catch (IOException e) {
   			if (CREATEVersion.DEBUG) {
   				e.printStackTrace();
   			}
    		error = 2;

   			// clean up failed guideline install attempt
    		if (cleanup) {   	
        		File temp = new File(this.dataHome + File.separator + set.getName());
        		if (temp.exists() && temp.isDirectory()) {
        			// This removes only the type directory created by this call, leaving any other
        			// type directory under the set directory.
        			FileUtils.deleteDir(dstDirectory);
        		}
    		}
			
   		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
   		}
		
		return error;
	}

     /**
 	 * Delete a guideline set from the active set collection.
 	 * 
	 * @param set guideline set to delete
	 * @return result code of the action
     * @see GuidelineSet
 	 */
	@Override
	public final int deleteGuidelineSet(final GuidelineSet set) {
		// Result codes are 0 when no such directory exists, 1 when deleted, and 2 when deletion
		// failed.
		int result = 1;
  		final File setDirectory = new File(URI.create(getLocation(set).toExternalForm()));
    	if (!setDirectory.exists() || !setDirectory.isDirectory()) {
    		result = 0;
    	} else {
    		if (!FileUtils.deleteDir(setDirectory)) {
    			result = 2;
    		}
    	}
		return result;
	}

	/**
	 * Export a guideline set from the database to the local file system.
	 * 
	 * @param set guideline set to export
	 * @param destination destination directory (absolute path)
	 * @return result code of the action
	 * @see GuidelineSet
	 */
	@Override
	public final int exportGuidelineSet(final GuidelineSet set, final File destination) {
		int result = 2;
  		final File setDirectory = new File(URI.create(getLocation(set).toExternalForm()));
    	
  		try {
    		if (!setDirectory.exists() || !setDirectory.isDirectory()) {
    			result = 2;
    		} else {
    			// The copy lands in "<destination>/<set name>"; a failed mkdirs is only logged
    			// before the copy is tried.
    			final File destinationDirectory = new File(destination, set.getName());
    			if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
    				System.err.println("Error: Failed to create " + destinationDirectory);
    			}
    			FileUtils.copy(setDirectory, destinationDirectory);
    			result = 1;
    		}
		} catch (IOException e) {
   			result = 2;
   		}
		return result;
	}

	/**
	 * Method to determine if the provided guideline set exists in the database.
	 * 
	 * @param set guideline set to check for
	 * @return true if the guideline set exists, false otherwise
	 * @see GuidelineSet
	 */
	@Override
	public final boolean guidelineSetExists(final GuidelineSet set) {
		URI uri = null;
		File file = null;
		boolean exists = false;

		try {
			// getLocation ends with "/", so info.txt is looked up inside the type directory.
			uri = new URI(getLocation(set) + "info.txt");

			file = new File(uri);
			if (file != null) {
				exists = file.exists();
			}
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return exists;
	}

	/**
	 * Set the procedure for the provided guideline.
	 * 
	 * @param set guideline set to which guideline is assigned
	 * @param guideline for which to set procedure
	 * @param procedure (must be text content)
	 * @return result code of the action
	 * @see GuidelineSet
	 */
	@Override
	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Local data storage.")
	public final int setProcedure(final GuidelineSet set, final Guideline guideline, final String procedure) {
		int error = 2;
		// The procedure file sits next to the guideline page with ".txt" in place of ".htm...",
		// and any existing file is overwritten.
		final URL url = guideline.getProcedureURL();
		FileWriter file = null;
		BufferedWriter writer = null;

		try {
			file = new FileWriter(new File(url.toURI()));
			writer = new BufferedWriter(file);
			writer.write(procedure);
			writer.flush();
	    		
			error = 1;
		} catch (final URISyntaxException e) {
			e.printStackTrace();
			error = 2;
		} catch (final IOException e) {
			e.printStackTrace();
			error = 2;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (file != null) {
					file.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		return error;
	}

	/**
	 * Get the guidelines for the provided guideline set. A file system path
	 * can be provided to retrieve guidelines stored locally.
	 * 
	 * @param set for which to retrieve guidelines
	 * @param filesystemPath absolute path to guideline index file on filesystem
	 * @return guidelines for the set
	 */
	@Override
	public final ArrayList<Guideline> getGuidelines(final GuidelineSet set, final String filesystemPath) {
		
		final ArrayList<Guideline> guidelines = new ArrayList<Guideline>();
		String location = null;
		String content = null;

		try {
			// Without a filesystem path, index.txt is read from the set location and the set is
			// marked unannotated. With a path, only review sets (type 2) are annotated, which
			// makes AnnotatedGuideline entries.
			if (filesystemPath == null) {
				set.setAnnotated(false);
				location = getLocation(set) + "index.txt";
			} else {
				if (set.getType() == GuidelineSet.REVIEW) {
					// annotated guidelines
					set.setAnnotated(true);
					location = filesystemPath;
				} else {
					// set info as unannotated
					set.setAnnotated(false);
					location = filesystemPath;
				}
			}

			final URL url = URLUtils.createURL(location);
			if (url != null) {
				content = TextUtils.getTextContentFromURL(url.openConnection());
			}
			final StringTokenizer tokens = new StringTokenizer(content, "\n");
			// Integer division drops incomplete records; for example, 12 lines give (12 - 2) / 5 =
			// 2 guidelines, and fewer than 7 lines give 0, so nothing is read.
			final int guidelineCount = (tokens.countTokens() - 2) / 5; // two leading lines, then 5 tokens per guideline
			if (guidelineCount != 0) {
				try {
					final String temp = tokens.nextToken().trim();
					// The first line replaces the set name, and the full name is filled in only if
					// it is missing.
					set.setName(temp);
					if (set.getFullName() == null) {
						set.setFullName(temp);
					}
					// The location is taken after setName, so guideline URLs use the name read
					// from the index.
					final String fileLocation = getLocation(set).toExternalForm();
					// second line is skipped
					tokens.nextToken();

				 	final HtmlEntity entities = new HtmlEntity();
					for (int i = 0; i < guidelineCount; ++i) {
						final int idx = Integer.parseInt(tokens.nextToken().trim());
						// Boolean.parseBoolean treats anything other than "true" (ignoring case)
						// as false.
						final boolean header = Boolean.parseBoolean(tokens.nextToken().trim());
						final boolean active = Boolean.parseBoolean(tokens.nextToken().trim());
						final String fullname = entities.convert(tokens.nextToken().trim());
						final String filename = tokens.nextToken().trim();
						final Guideline guideline;
						if (set.isAnnotated()) {
							guideline = new AnnotatedGuideline(idx, fullname, filename);
						} else {
							guideline = new Guideline(idx, fullname, filename);
						}
						guideline.setActive(active);
						guideline.setHeader(header);
						// A guideline's URL is the set location plus its filename, and it stays
						// unset if createURL returns null.
						final URL location2 = URLUtils.createURL(fileLocation + filename);
						if (location2 != null) {
							guideline.setURL(location2);
						}
						guidelines.add(guideline);
					}
				} catch (final MalformedURLException e) {
					e.printStackTrace();
					guidelines.clear();
				}
			}
		} catch (IOException e) {
			// A missing index file is expected and is not printed, even in debug mode.
			if (!(e instanceof FileNotFoundException)) {
				if (CREATEVersion.DEBUG) {
					e.printStackTrace();
				}
			}
			// Any I/O failure leaves an empty list, which is still stored on the set below.
			guidelines.clear();
		}

		set.setGuidelines(guidelines);

		return guidelines;
	}

	/**
	 * Retrieve the status labels for the provided guideline set.
	 * 
	 * @param set for which to retrieve status labels
	 * @return status labels for the set
	 */
	@Override
	@Deprecated
	public final String[] getStatusLabels(final GuidelineSet set) {
		String[] labels = null;
		String content = null;
		int tokenCount = 0;
		StringTokenizer tokens = null;
		
		try {
			final String location = getLocation(set) + "info.txt";
			final URL url = URLUtils.createURL(location);
			if (url != null) {
				content = TextUtils.getTextContentFromURL(url.openConnection());
			}
		} catch (IOException e) {
			// content is already null
			System.err.println("FileGuidelineDatabase: getStatusLabels(): Failed to retrieve data from host" + e);
			e.printStackTrace();
			content = null;	// redundant data
		}

		if (content != null) {
			tokens = new StringTokenizer(content, "\n");
			tokenCount = tokens.countTokens(); 
			if (tokenCount == 0) {
				System.err.println("FileGuidelineDatabase: Review set missing status labels (should not be possible)");
			}
		}
		
		// The first line is the full name and each remaining line is a status label; for example,
		// 4 lines give 3 labels.
		if (tokenCount > 0) {
			set.setFullName(tokens.nextToken().trim());
			labels = new String[tokenCount - 1];
			for (int i = 0; i < labels.length; ++i) {
				labels[i] = tokens.nextToken().trim();
			}
			set.setStatusLabels(labels);
		}

		return labels;
	}

	/**
	 * Retrieve the info for the provided guideline set.
	 * 
	 * @param set for which to retrieve info
	 */
	@Override
	public final void getInfo(final GuidelineSet set) {
		String content = null;
		int tokenCount = 0;
		StringTokenizer tokens = null;
		URL url = null;
		
		try {
			final String location = getLocation(set) + "info.txt";
			url = URLUtils.createURL(location);
			if (url != null) {
				content = TextUtils.getTextContentFromURL(url.openConnection());
			}
		} catch (FileNotFoundException e) {
			if (CREATEVersion.DEBUG) {
				System.out.println("No guideline set available for current context.");
			}
			// content is already null
			content = null;	// redundant data
		} catch (IOException e) {
			System.err.println("FileGuidelineDatabase: getInfo(): Failed to read data from " + url);
			System.err.println(e.toString());
			e.printStackTrace();
			// content is already null
			content = null;	// redundant data
		} 

		if (content != null) {
			tokens = new StringTokenizer(content, "\n");
			tokenCount = tokens.countTokens(); 
			if (tokenCount == 0) {
				System.err.println("FileGuidelineDatabase: Guideline set missing info (should not be possible)");
			}
		}
		
		if (tokenCount > 0) {
			set.setFullName(tokens.nextToken().trim());
			// Only review sets (type 2) carry status labels after the full name.
			if (set.getType() == GuidelineSet.REVIEW) {
				final String[] labels = new String[tokenCount - 1];
				for (int i = 0; i < labels.length; ++i) {
					labels[i] = tokens.nextToken().trim();
				}
				set.setStatusLabels(labels);
			}
		}

	}

	/**
	 * Get the location of the requested guideline set.
	 * 
	 * @param set for which to retrieve location
	 * @return location of set
	 */
	@Override
	public URL getLocation(final GuidelineSet set) {
		URL location = null;

		// A null set or type 0 gives a null location.
		if (set != null && set.getType() != GuidelineSet.NONE) {
			
			final StringBuffer buffer = new StringBuffer();
			buffer.append("file:");
			buffer.append(this.dataHome);
			// The trailing "/" lets callers append a file name directly.
			buffer.append("/");
			buffer.append(set.getName());
			buffer.append("/");
			buffer.append(set.getTypeName());
			buffer.append("/");
			try {
				location = URLUtils.createURL(buffer.toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				location = null;
			}
		}

		return location;
	}

	/**
	 * Check if there is an active login session. This is always true
	 * since there is no login deployed with a file-based database.
	 * 
	 * @return true since there is no login session for the file-based database
	 */
	@Override
	public boolean isLoggedIn() {
		return true;
	}
	
	/**
	 * Get user name. Always returns "user" since there is no name deployed
	 * for the file-based database.
	 * 
	 * @return name of current user
	 */
	@Override
	public String getUsername() {
		return "user";
	}
	
	/**
	 * Get host. Always returns "file:" since a file-based guideline database
	 * is used.
	 * 
	 * @return name of current host
	 */
	@Override
	public String getHost() {
		return "file:";
	}
}
