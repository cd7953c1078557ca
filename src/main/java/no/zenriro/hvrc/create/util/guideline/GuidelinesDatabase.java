package no.zenriro.hvrc.create.util.guideline;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.utils.db.Database;
import no.zenriro.hvrc.utils.file.HtmlFileFilter;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;

/**
 * The guideline database contains all the guidelines in CREATE
 */
public abstract class GuidelinesDatabase implements Database {

	/**
	 * Guideline sets in the database
	 */
	protected ArrayList<GuidelineSet> guidelineSets = new ArrayList<GuidelineSet>();

	/**
	 * Reads all guideline sets into the system
	 * 
	 * @return If the action was performed successfully
	 */
	public abstract boolean readGuidelineSets() throws IOException;

	/**
	 * Returns all guideline sets contained in the guidelinesDatabase
	 * 
	 * @return ArrayList of guideline sets
	 */
	public final ArrayList<GuidelineSet> getGuidelineSets() {
		// This returns the live list, so changes made by callers alter the database's own
		// contents.
		return guidelineSets;
	}

	/**
	 * Return guideline sets of the specified type
	 * 
	 * @param The type of guideline sets to return
	 * @return ArrayList of guideline sets of specified type
	 */
	public ArrayList<GuidelineSet> getGuidelineSets(int _type) {
		// The result is a new list in database order, and it is empty when no set has the given
		// type.
		ArrayList<GuidelineSet> temp = new ArrayList<GuidelineSet>();
		GuidelineSet currentGuidelineSet = null;
		for (int i = 0; i < guidelineSets.size(); i++) {
			currentGuidelineSet = guidelineSets.get(i);
			if (currentGuidelineSet.getType() == _type) {
				temp.add(currentGuidelineSet);
			}
		}
		return temp;
	}

	/**
	 * Adds a guideline set to the database
	 * 
	 * @param guidelineSet The guidelineSet to be added
	 * @param srcLocation The Guideline folder location
	 * @return Success or failure code
	 */
	public abstract int addGuidelineSet(GuidelineSet guidelineSet, File srcLocation) throws MalformedURLException;

	/**
	 * Remove guideline from the system
	 * 
	 * @param guidelineSet The guidelineSet that is to be deleted
	 * @return Success or failure code
	 */
	public abstract int deleteGuidelineSet(GuidelineSet guidelineSet) throws MalformedURLException;

	/**
	 * Exports a guideline from the system
	 * 
	 * @param guidelineSet The guidelineSet that is to be exported
	 * @param dstLocation The Guideline folder destination location
	 * @return Success or failure code
	 */
	public abstract int exportGuidelineSet(GuidelineSet guidelineSet, File dstLocation) throws MalformedURLException;

	/**
	 * Checks whether the guideline set exists in the database
	 */
	public abstract boolean guidelineSetExists(GuidelineSet guidelineSet);

	/**
	 * Build the index or table of content for the guidelinesSet
	 * 
	 */
	protected boolean buildIndex(final GuidelineSet guidelineSet, File dir) {
		boolean success = false;
		// When there are no HTML files, or listFiles returns null, the result is false and the set
		// is not touched.
		final File[] files = dir.listFiles(new HtmlFileFilter());
		if (files != null && files.length != 0) {
			final ArrayList<Guideline> guidelines = guidelineSet.getGuidelines();
			Frame mainFrame = null;
			// The first open frame owns the progress dialog; the owner is null when no frame
			// exists.
			Frame[] frames = Frame.getFrames();
			if (frames != null && frames.length > 0) {
				mainFrame = frames[0];
			}
			final ProgressMonitor progressUI = new ProgressMonitor(mainFrame, ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Indexing") + "...");
			progressUI.setMaximum(files.length);
			final SwingWorker worker = new SwingWorker() {
				public Object construct() {
					Pattern titlePattern = Pattern.compile("<(?i)H1>?(.*?)</(?i)H1>", Pattern.MULTILINE);
					Pattern charsetPattern = Pattern.compile("content=\"text/html;(.*?)charset=?(.*?)\"", Pattern.MULTILINE);
					Pattern headerPattern = Pattern.compile("<!--CREATECATEGORY-->", Pattern.MULTILINE);
					Matcher tmpRes;
					for (int i = 0; i < files.length; i++) {
						// index.html is skipped without regard to case, because this method writes
						// that file into the same directory.
						if (!files[i].isDirectory() && files[i].getName().compareToIgnoreCase("index.html") != 0) {
							final int count = i;
							// The progress display is updated on the event thread. count is a
							// final copy of i for use in the Runnable.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									progressUI.setProgress(count, files[count].getName());
								}
							});
							String title = null;
							tmpRes = null;
							FileInputStream fis = null;
							try {
								CharBuffer fileData;
								String charset;
								CharsetDecoder cd = null;
								if (CREATEVersion.DEBUG) System.out.println("GuideLinesDatabase: buildIndex(): Analysing " + files[i].getName());
								File fl = files[i];
								fis = new FileInputStream(fl);
								FileChannel fc = fis.getChannel();
								// The size is cast to int, so a file must be under 2 GB for the
								// whole file to be mapped.
								ByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, (int) fc.size());
								// ISO8859_1 maps every byte to a character, so this first decoding
								// cannot fail on content and is only used to find the declared
								// charset.
								fileData = Charset.forName("ISO8859_1").newDecoder().decode(mbb);
								tmpRes = charsetPattern.matcher(fileData);
								if (tmpRes != null && tmpRes.find()) {
									charset = tmpRes.group();
									// For a match such as content="text/html; charset=UTF-8" the
									// text between "charset=" and the last quote is kept, giving
									// UTF-8.
									charset = charset.substring(charset.indexOf("charset=") + 8, charset.lastIndexOf('"')).trim();
									if (CREATEVersion.DEBUG) System.out.println("GuidelineDatabase: buildIndex():Charset " + charset + " declared in file " + fl.getName());
									// Re-decode the file with the declared charset
									if (!charset.equalsIgnoreCase("ISO8859_1")) {
										cd = Charset.forName(charset).newDecoder();
										mbb.rewind();
										fileData = cd.decode(mbb);
									}
								}
								// The pattern has no DOTALL flag, so the opening and closing
								// heading tags must be on the same line.
								Matcher titleRes = titlePattern.matcher(fileData);
								// A file containing the category marker is treated as a header
								tmpRes = headerPattern.matcher(fileData);
								if (titleRes != null && titleRes.find()) {
									title = titleRes.group();
								} else {
									title = "?";
								}
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							} catch (CharacterCodingException e2) {
								e2.printStackTrace();
							} catch (IOException e3) {
								e3.printStackTrace();
							} catch (IllegalArgumentException e4) {
								e4.printStackTrace();
							} finally {
								if (fis != null) {
									try {
										fis.close();
									} catch (IOException e5) {
										e5.printStackTrace();
									}
								}
							}
							// The title is still null only when reading or decoding failed, and
							// such files are skipped. A file with no heading is kept under "?".
							if (title == null || title.trim().length() == 0) {
								if (CREATEVersion.DEBUG) System.out.println("GuideLinesDatabase: buildIndex(): Skipping " + files[i].getName());
								continue;
							}
							// This strips the heading tags kept by group(). For example,
							// "<h1>Lifting</h1>" becomes "Lifting".
							if (title.indexOf('>') >= 0 && title.lastIndexOf('<') >= 0) title = title.substring(title.indexOf('>') + 1, title.lastIndexOf('<'));
							Guideline guideline = null;
							try {
								URL url = files[i].toURI().toURL();
								String urlPath = url.getPath();
								// Only the last path segment of the URL is kept, in its encoded
								// form. For example, ".../guides/lift%20a.html" gives
								// "lift%20a.html".
								String path = urlPath.substring(urlPath.lastIndexOf('/') + 1);
								// Here i is the position in the file listing, not the final index;
								// indexes are renumbered after sorting.
								guideline = new Guideline(i, title, path);
								guideline.setURL(files[i].toURI().toURL());
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
								continue;
							}
							// A header is any file whose content contains the category marker.
							if (tmpRes != null && tmpRes.find()) {
								guideline.setHeader(true);
								if (CREATEVersion.DEBUG) System.out.println("GuideLinesDatabase: buildIndex(): " + files[i].getName() + " is a header");
							}
							guidelines.add(guideline);
						} else {
							if (CREATEVersion.DEBUG) System.out.println("GuideLinesDatabase: buildIndex(): Skipping " + files[i].getName());
						}
					}
					return this;
				}

				public void finished() {
					progressUI.setVisible(false);
				}
			};
			worker.start();
			progressUI.setVisible(true);
			if (guidelines.size() > 0) {
				List<Guideline> list = guidelines.subList(0, guidelines.size());
				// The guidelines are sorted by Guideline's natural order. They are then renumbered
				// from 0, so each index equals the guideline's position in the saved list.
				Collections.sort(list);
				ArrayList<Guideline> sortedGuidelines = new ArrayList<Guideline>();
				// Persist the new list
				Guideline guideline;
				Iterator<Guideline> iterator = list.iterator();
				int ii = 0;
				while (iterator.hasNext()) {
					guideline = iterator.next();
					guideline.setIndex(ii);
					sortedGuidelines.add(guideline);
					ii++;
				}
				guidelineSet.setGuidelines(sortedGuidelines);
				// index.html is written only after index.txt has been saved.
				success = guidelineSet.saveIndex(dir);
				if (success) success = guidelineSet.saveHtmlIndex(dir);
			} else {
				success = false;
				if (CREATEVersion.DEBUG) System.out.println("GuidelinesDatabase: No HTML files found.");
			}
			// On failure the list gathered from the files is emptied.
			if (!success) guidelines.clear();

		} else {
			if (CREATEVersion.DEBUG) System.out.println("GuidelinesDatabase: No HTML files found.");
		}
		return success;
	}

	/**
	 * Sets the location of the guideline location to the given name.
	 * 
	 * @param guidelineSet
	 * @param guideline
	 * @param name
	 * @return Success or failure code
	 */
	public abstract int setProcedure(GuidelineSet guidelineSet, Guideline guideline, String name);

	/**
	 * Returns the resource location of a specified guideline set.
	 * 
	 * @param set the guideline set for which the location is asked
	 * @return url the location of the guideline set
	 */
	public abstract URL getLocation(GuidelineSet set);

	/**
	 * Returns all guidelines of the specified guideline set
	 * 
	 * @param guidelineSet Guideline set
	 * @return An ArrayList of guidelines in the guideline set
	 */
	public final ArrayList<Guideline> getGuidelines(GuidelineSet guidelineSet) {
		return getGuidelines(guidelineSet, null);
	}

	/**
	 * Return the guidelines for the given guidelines set
	 * 
	 * @param guidelineSet Guideline set
	 * @param guidelineName Guideline name
	 * @return An ArrayList of guidelines in the guideline set
	 */
	public abstract ArrayList<Guideline> getGuidelines(GuidelineSet guidelineSet, String guidelineName);

	/**
	 * Retrieve status labels from guideline set
	 * 
	 * @param guidelineSet Guideline set
	 * @return Informative text on each of the possible states
	 */
	@Deprecated
	public abstract String[] getStatusLabels(GuidelineSet guidelineSet);

	/**
	 * Provides information on the guideline set
	 */
	public abstract void getInfo(GuidelineSet guidelineSet);

}
