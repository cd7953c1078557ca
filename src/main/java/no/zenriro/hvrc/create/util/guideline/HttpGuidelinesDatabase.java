/*
 * Implements the guideline database against a web server. Guideline sets, their indexes and their
 * info files are read as newline-separated text from paths under the host. Install, delete, export
 * and procedure updates go through server scripts, and the integer each script returns is passed
 * back to the caller. readGuidelineSets fills the inherited guidelineSets list, and add and delete
 * change that list only when the script reports 1. getLocation gives the per-set folder URL that
 * the reading methods extend with a file name, and getGuidelines writes the parsed name,
 * annotation flag and guideline list back into the set it is given.
 */
package no.zenriro.hvrc.create.util.guideline;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.StringTokenizer;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.utils.text.HtmlEntity;
import no.zenriro.hvrc.utils.util.TextUtils;

public class HttpGuidelinesDatabase extends GuidelinesDatabase {

	public HttpGuidelinesDatabase () {
		super();
	}

	/**
	 * This implements the superclass method and retrieves a list of available guideline sets
	 * from the CREATEscripts/guidelinedb/getGuidelineSetList.pl server script. Each entry
	 * consists of six lines; entries that are neither standard nor review sets are ignored.
	 */
	@Override
	public final boolean readGuidelineSets() throws IOException {
		URL scriptURL = null;
		String content = null;
		scriptURL = URLUtils.createURL(Server.getHost() + "CREATEscripts/guidelinedb/getGuidelineSetList.pl");
		URLConnection conn = scriptURL.openConnection();
		content = TextUtils.getTextContentFromURL(conn);
		if (content == null)
			return false;
		// The reply is read as records of six lines: set name, an ignored line, standard flag,
		// standard full name, review flag and review full name. StringTokenizer skips empty lines,
		// so blank lines do not shift the records.
		StringTokenizer tok = new StringTokenizer(content, "\n");
		// The list is emptied before parsing, so the result never mixes old and new sets.
		guidelineSets.clear();
		// Integer division drops a trailing partial record; for example 14 lines give 2 sets, and
		// the last 2 lines are never read.
		int sqlRows = tok.countTokens()/6;
		String setName, setFullName1, setFullName2;
		boolean isStandard, isReview;
		try {
			for (int i = 0; i < sqlRows; i++) {
				setName = tok.nextToken().trim();
				tok.nextToken();
				isStandard = Boolean.parseBoolean(tok.nextToken().trim());
				setFullName1 = tok.nextToken().trim();
				isReview = Boolean.parseBoolean(tok.nextToken().trim());
				setFullName2 = tok.nextToken().trim();
				// A set flagged as both standard and review is added only once, as a design set
				// with the first full name.
				if (isStandard)
					guidelineSets.add(new GuidelineSet(setFullName1, setName, GuidelineSet.DESIGN));
				else if (isReview)
					guidelineSets.add(new GuidelineSet(setFullName2, setName, GuidelineSet.REVIEW));
				else
					System.err.println("GuidelineDatabase: Found incomplete guideline set (ignored " + setName + ").");
			}
			return true;
		} catch (Exception ex) {
			// Any token or parse error clears whatever was added so far and reports false.
			guidelineSets.clear();
			return false;
		}	
	}
		
	
	@Override
	public final int addGuidelineSet(GuidelineSet guidelineSet, File path) throws MalformedURLException {
		URL scriptURL = URLUtils.createURL(Server.getHost() +
				"CREATEscripts/guidelinedb/installGuidelineSet.pl?" +
				guidelineSet.getName() + "+" + guidelineSet.getTypeName());
		// The index is built locally first; if buildIndex returns false, nothing is uploaded and 2
		// is returned.
		if (buildIndex(guidelineSet, path)) {
			int success = HttpUtils.zipAndUploadFolder(scriptURL, path);
			// The set is added to the local list only when the upload returns 1; any other code is
			// passed back unchanged.
			if (success == 1)
				guidelineSets.add(guidelineSet);
			return success;
		} else
			return 2;		
	}


	@Override
	public final int deleteGuidelineSet(GuidelineSet guidelineSet) throws MalformedURLException {
		URL scriptURL = URLUtils.createURL(Server.getHost() +
				"CREATEscripts/guidelinedb/deleteGuidelineSet.pl?" + 
				guidelineSet.getName() + "+" + guidelineSet.getTypeName());	
		int retVal = HttpUtils.callScript(scriptURL);
		// The local list changes only when the script returns 1, so a refused or failed delete
		// leaves it as it was.
		if (retVal == 1)
			guidelineSets.remove(guidelineSet);
		return retVal;
	}

	
	@Override
	public final int exportGuidelineSet(GuidelineSet guidelineSet, File path) throws MalformedURLException {
		URL scriptURL = URLUtils.createURL(Server.getHost() + "CREATEscripts/guidelinedb/zipGuideline.pl?" +
				guidelineSet.getName() + "+" + guidelineSet.getTypeName());
		URL zipURL = URLUtils.createURL(Server.getHost() + 
				"CREATE/guidelines/" + guidelineSet.getName() + "/" + guidelineSet.getTypeName() +
				"/" + guidelineSet.getName() + ".zip");
		// The server is first asked to pack the set into a zip inside the set's own folder. Only
		// if that call returns 1 is the zip fetched from that folder and extracted into path;
		// otherwise the script's code is returned.
		int retVal = HttpUtils.callScript(scriptURL);
		if (retVal == 1) 
			retVal = HttpUtils.downloadAndExtractZip(zipURL, path);
		return retVal;
	}
	
	
	@Override
	public final boolean guidelineSetExists(GuidelineSet guidelineSet) {
		// The set counts as existing when its info.txt can be fetched; any IOException leaves the
		// result false.
		String scriptURLString = getLocation(guidelineSet).toExternalForm() + "info.txt";
		URLConnection conn = null;
		boolean exists = false;
		try {
			URL indexURL = URLUtils.createURL(scriptURLString);
			if (indexURL != null) {
				conn = indexURL.openConnection();
				// Caching is off so each check makes a fresh request to the server.
				conn.setUseCaches(false);
				Object content = conn.getContent();
				exists = true;
				// The fetched content itself is not used; it is closed when it is Closeable so its
				// stream is released.
				if (content instanceof Closeable)
					((Closeable) content).close();
			}
		} catch (IOException ex) { ex.printStackTrace(); }
		return exists;
	}
	
	@Override
	public final int setProcedure(GuidelineSet set, Guideline gdl, String procedure) {
		try {
			URL scriptURL = URLUtils.createURL(Server.getHost() +
					"CREATEscripts/guidelinedb/setProcedure.pl?" +
					set.getName() + "+" + set.getTypeName() + "+" + gdl.getId());
			// Returns the transfer result; 0 comes back only when the URL cannot be built.
			return HttpUtils.transferText(scriptURL, procedure);
		} catch (MalformedURLException ex) { ex.printStackTrace(); }
		return 0;
	}
	

	@Override
	public final ArrayList<Guideline> getGuidelines(GuidelineSet gSet, String indexURLString) {
		ArrayList<Guideline> guidelines = new ArrayList<Guideline>();
		URLConnection conn = null;
		URL indexURL = null;
		try {
			// With no index given, the set's own index.txt is read and the guidelines are plain.
			// An explicit index makes review sets annotated and design sets plain.
			if (indexURLString == null) {
				gSet.setAnnotated(false);
				indexURLString = getLocation(gSet).toExternalForm() + "index.txt";
			} else {
				if (gSet.getType() == GuidelineSet.REVIEW) {
					gSet.setAnnotated(true);
				} else
					gSet.setAnnotated(false);
			}
			indexURL = URLUtils.createURL(indexURLString);
			conn = indexURL.openConnection();
			String content = TextUtils.getTextContentFromURL(conn);
			StringTokenizer tok = new StringTokenizer(content, "\n");
			// The index holds the set name, one ignored line, then five lines per guideline: id,
			// header flag, active flag, statement and relative procedure file. Two header lines
			// are subtracted before dividing, so 12 lines give 2 guidelines, while 1 or 0 lines
			// give 0.
			int sqlRows = (tok.countTokens() - 2)/5;
			if (sqlRows != 0) {
				if (CREATEVersion.DEBUG) System.out.println("HttpGuidelinesDatabase: getGuidelines() Guideline set contains " + sqlRows + " guidelines");
				try {
					String setName = tok.nextToken().trim();
					// The name read from the index replaces the set's name, and also becomes its
					// full name when none is set.
					gSet.setName(setName);
					if (gSet.getFullName() == null)
						gSet.setFullName(setName);
					// The location is taken after the rename, so procedure URLs point at the
					// folder of the name just read.
					String setLocationString = getLocation(gSet).toExternalForm();
					tok.nextToken();
					int id;
					boolean isHeader, isActive;
					String statement, relFileName;
					HtmlEntity entChars = new HtmlEntity();
					for (int i = 0; i < sqlRows; i++) {
						id = Integer.parseInt(tok.nextToken().trim());
						isHeader = Boolean.parseBoolean(tok.nextToken().trim());
						isActive = Boolean.parseBoolean(tok.nextToken().trim());
						statement = entChars.convert(tok.nextToken().trim());
						relFileName = tok.nextToken().trim();
						Guideline g;

						if (gSet.isAnnotated())
							g = new AnnotatedGuideline(id, statement, relFileName);
						else
							g = new Guideline(id, statement, relFileName); 

						g.setActive(isActive);
						g.setHeader(isHeader);		
						// Each procedure file is resolved against the set folder; a null URL
						// leaves the guideline without one.
						URL procedureURL = URLUtils.createURL(setLocationString + relFileName);
						if (procedureURL != null)
							g.setURL(procedureURL);
						guidelines.add(g);
					}
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
					// A bad procedure URL discards every guideline parsed so far.
					guidelines.clear();
				}
			} else
				System.err.println("HttpGuidelinesDatabase: getGuidelines() Guideline set has insufficient data");
		} catch (IOException ex) { 
			// A missing index, or any I/O error outside debug mode, is reported only as a debug
			// message; other errors in debug mode print a stack trace. In every case the list is
			// emptied.
			if (ex instanceof FileNotFoundException || !CREATEVersion.DEBUG)
			{ if (CREATEVersion.DEBUG) System.out.println("HttpGuidelinesDatabase: getGuidelines(): File not found: " + indexURLString); }
			else
				ex.printStackTrace();
			guidelines.clear();
		}
		// The set always receives the list, even when it is empty, so a failed read replaces any
		// guidelines it held before.
		gSet.setGuidelines(guidelines);
		return guidelines;
	}

	@Override
	@Deprecated
	public final String[] getStatusLabels(GuidelineSet gSet) {
		String[] statusLabels = null;
		URLConnection conn = null;
		int counter = 0;
		StringTokenizer tok = null;
		String content = null;
				
		try {
			conn = URLUtils.createURL(getLocation(gSet) + "info.txt").openConnection();
			content = TextUtils.getTextContentFromURL(conn);
		} catch (IOException ex) { 
			System.err.println("FileGuidelineDatabase: getStatusLabels(): Failed to retrieve data from host" + ex);
			ex.printStackTrace(); 
		}
		if (content != null) {
			// info.txt holds the full name on its first line and one status label on each further
			// line, so 4 lines give the full name and 3 labels.
			tok = new StringTokenizer(content, "\n");
			counter = tok.countTokens();
			if (counter == 0)
				System.err.println("FileGuidelineDatabase: Review set missing status labels (should not be possible)");
		}
		if (counter > 0) {
			gSet.setFullName(tok.nextToken().trim());
			statusLabels = new String[counter - 1];
			for (int i = 0; i < statusLabels.length; i++) {
				statusLabels[i] = tok.nextToken().trim();
			}
			gSet.setStatusLabels(statusLabels);
		}
		// null is returned when the file could not be read or was empty.
		return statusLabels;
	}

	
	@Override
	public final void getInfo(GuidelineSet gSet) {
		URLConnection conn = null;
		int counter = 0;
		StringTokenizer tok = null;
		String content = null;
		URL url = null;

		try {
			url = URLUtils.createURL(getLocation(gSet) + "info.txt");
			conn = url.openConnection();
			content = TextUtils.getTextContentFromURL(conn);
		} catch (FileNotFoundException ex) { 
			// A missing info.txt is treated as no set for the current context and is only logged
			// in debug mode.
			if (CREATEVersion.DEBUG) System.out.println("No guideline set available for current context.");
		} catch (IOException ex) { 
			System.err.println("FileGuidelineDatabase: getInfo(): Failed to read data from " + url);
			System.err.println(ex.toString());
			ex.printStackTrace(); 
		}
		if (content != null) {
			tok = new StringTokenizer(content, "\n");
			counter = tok.countTokens();
			if (counter == 0)
				System.err.println("FileGuidelineDatabase: Guideline set found but missing info (should not be possible)");
		}
		if (counter > 0) {
			// The first line always updates the full name. The remaining lines become status
			// labels only for review sets, and a design set ignores them.
			gSet.setFullName(tok.nextToken().trim());
			if (gSet.getType() == GuidelineSet.REVIEW) {
				String[] statusLabels = new String[counter - 1];
				for (int i = 0; i < statusLabels.length; i++) {
					statusLabels[i] = tok.nextToken().trim();
				}
				gSet.setStatusLabels(statusLabels);
			}
		}		
	}

	
	@Override
	public URL getLocation(GuidelineSet set) {
		URL retVal = null;
		// No URL is built for a null set or one of type NONE, and a malformed URL also gives null.
		// Otherwise the result is the host followed by CREATE/guidelines/<name>/<type name>/.
		if (set != null && set.getType() != GuidelineSet.NONE) {
			StringBuffer scriptURLString = new StringBuffer();
			scriptURLString.append(Server.getHost());
			scriptURLString.append("CREATE");
			scriptURLString.append("/guidelines/");
			scriptURLString.append(set.getName());
			scriptURLString.append("/");
			scriptURLString.append(set.getTypeName());
			scriptURLString.append("/");
			try {
				retVal = URLUtils.createURL(scriptURLString.toString());
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
				retVal = null;
			}
		}
		return retVal;
	}
	
	@Override
	public boolean isLoggedIn() {
		return Server.isLoggedIn();
	}
	
	@Override
	public String getUsername() {
		return Server.getUsername();
	}
	
	@Override
	public String getHost() {
		return Server.getHost();
	}
	

} // end class HttpGuidelinesDatabase
