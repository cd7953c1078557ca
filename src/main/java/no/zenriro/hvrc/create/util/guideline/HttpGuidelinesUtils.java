package no.zenriro.hvrc.create.util.guideline;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.progress.ProgressListener;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * Static helpers that read review data from the project database scripts.
 */
public final class HttpGuidelinesUtils {


	/**
	 * HttpGuidelinesUtils is a utility class so the constructor is intentionally private
	 * since it should never be instantiated.
	 */
	private HttpGuidelinesUtils(){}
	
	/**
	 * Reads the notes, status and attachments of every guideline in the set
	 * from the server project database scripts.
	 * @param monitor receives the progress per guideline
	 * @param gSet the annotated guideline set to fill in
	 * @param project
	 * @param set
	 * @param creator
	 */
	public static void readAnnotatedGuidelineSetData(ProgressListener monitor, GuidelineSet gSet, String project,
			String set, String creator) {		
		if (CREATEVersion.DEBUG) System.out.println("Migrating " + gSet.getFullName() + " review of " + set + " by " + creator 
				+ " from CREATE 3 Server format");

		// Every guideline in the set must be an AnnotatedGuideline, or the cast below throws
		// ClassCastException.
		int noGdls = gSet.getGuidelines().size();
		String str;
		int stat;
		ArrayList<Attachment> vec;
		Attachment a;

		// Loop through all guidelines in set:
		for (int i = 0; i < noGdls; i++) {
			AnnotatedGuideline gAnno = (AnnotatedGuideline)gSet.getGuidelines().get(i);
			// Progress is reported before each guideline is processed. For 5 guidelines it shows
			// "0/5" through "4/5".
			monitor.setProgress(i, i + "/" + noGdls);
			String content = null;
			try {
				// get review notes:
				content = TextUtils.getTextContentFromURL(
						getScriptURL("getReview.pl", project, set, creator, gAnno.getId()).openConnection(), 
						TextUtils.getDefaultCharset());
			} catch (IOException ex) { 
				// Failed notes become an empty string, so setNotes always runs.
				content = "";
				System.err.println("Failed to get guideline text for " + gAnno.getId());
				ex.printStackTrace(); 
			}
			gAnno.setNotes(content);
			try {
				// get status:
				str = TextUtils.getTextContentFromURL(
						getScriptURL("getGdlStatus.pl", project, set, creator, gAnno.getId()).openConnection());
				// Any failure, including a null or non-numeric reply, gives status 0.
				stat = Integer.parseInt(str);
			} catch (Exception ex) { 
				stat = 0;
				System.err.println("Failed to get guideline status " + gAnno.getId());
				ex.printStackTrace(); 
			}
			gAnno.setStatus(stat);
			vec = gAnno.getAttachments();
			// Existing attachments are dropped even if the snapshot fetch then fails, which leaves
			// the guideline with none.
			if (!vec.isEmpty())
				vec.clear();
			str = null;
			try {
				// add snapshots:
				str = TextUtils.getTextContentFromURL(
						getScriptURL("getSnapshots.pl", project, set, creator, gAnno.getId()).openConnection(), 
						TextUtils.getDefaultCharset());
			} catch (Exception ex) {
				System.err.println("Failed to get guideline attachments for " + gAnno.getId());
				ex.printStackTrace();
			}
			if (str != null) {
				StringTokenizer tok = new StringTokenizer(str, "\n");
				String title;
				// Snapshots come as line pairs: a path, whose file name part becomes the title,
				// then a second value. For example, 5 lines give 2 attachments and the odd line is
				// ignored.
				int noSnaps = tok.countTokens() / 2;
				for (int j = 0; j < noSnaps; j++) {
					title = FileUtils.getName(tok.nextToken().trim());
					str = tok.nextToken().trim();
					if (str.length() <= 0)
						str = "";
					a = new Attachment(title, str, "");
					vec.add(a);
					if (CREATEVersion.DEBUG) System.out.println("Adding " + a + " to " + gAnno);
				}
				gAnno.setAttachments(vec);
			}
		}
	} // end readAnnotatedGuidelineSetData()

	/**
	 * Builds the URL of a project database script with its query arguments.
	 * @param scriptName
	 * @param project
	 * @param set
	 * @param creator
	 * @param include
	 * @return the script URL, or null if it could not be created
	 */
	private static URL getScriptURL(String scriptName, String project, String set, String creator, String include)
	{
		URL url = null;
		
		try
		{
			// Arguments are percent-encoded and joined with '+'.
			url = URLUtils.createURL(
				Server.getHost() + "CREATEscripts/projectdb/" + scriptName +
					"?" + encodeArg(project) + "+" + encodeArg(set) + "+" + encodeArg(creator) + "+" + encodeArg(include));
		} 
		catch (Exception ex) 
		{ 
			// Any failure leaves the result null.
			ex.printStackTrace(); 
		}
		return url;
		
	} // end getScriptURL()

	/**
	 * Percent-encodes one query argument so it stays a single field.
	 * @param arg
	 * @return the encoded argument
	 * @throws UnsupportedEncodingException
	 */
	private static String encodeArg(String arg) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(String.valueOf(arg), "UTF-8").replace("+", "%20");
	}
	
}
