/*
 * Builds a project review report and either saves it to a chosen directory or unpacks it into a
 * temporary directory and opens it in an external browser. All the work starts in the constructor.
 * It fetches the status labels, shows an options dialog built on LegacyReportOptionsPanel, and
 * routes the pressed button index to the save path or the save-and-show path. Both paths ask the
 * project database for a report URL and read a text reply naming a zip URL. They then download and
 * extract that zip on a SwingWorker while a progress monitor is shown. The fields reportLoc,
 * report and dialog are written by both the dialog code and the worker threads.
 */
package no.zenriro.hvrc.create.util.project.review.report;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.utils.util.UrlUtils;

public class LegacyReportGenerator {

	/**
	 * The button arrays below read this bundle in their initialisers, and Java runs field
	 * initialisers in textual order, so this field must stay declared above them.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util");
	
	private LegacyReportOptionsPanel reportOptionPanel;
	private Object[] saveAndCancelButtons = { bundle.getString("Save"), bundle.getString("Cancel") }; 
	private Object[] saveViewAndCancelButtons = { bundle.getString("Save"),
			bundle.getString("View_Report"), bundle.getString("Cancel") };
	
	private JFrame owner = null;
	private String author = null;
	private String[] options;
	private URL reportLoc = null;
	private ProgressMonitor dialog = null;
	private String report;
	/**
	 * When true, the dialog gets a third View Report button, which shifts the cancel index from 1
	 * to 2.
	 */
	private boolean showViewReportButton = false;
	
	/**
	 * These are filled lazily by initTemporaryDirectory and kept for the life of this object, so
	 * repeated views reuse one directory.
	 */
	private String tmpDirString = null;
	private File tmpDir = null;
	private File reportDir = null;
	
	private Project project = null;
	private Layout layout = null;
	
	public LegacyReportGenerator(JFrame frame, Project project, Layout layout, String author) {
		this.owner = frame;
		this.author = author;
		this.project = project;
		this.layout = layout;
		
		// setup view report button flag
		int os = HostPlatform.getHostOS();
		if ((os == 1) || (os == 2)) {
			this.showViewReportButton = true;
		}
		
		// abort if no one to show report to
		if (this.author == null) {
			// A null author returns before any dialog, leaving options and reportOptionPanel null.
			return;
		}
		
		// get report options
		options = ProjectDatabase.getInstance().getReviewStatusLabels(project, frame);
		// showOptionDialog returns the index of the pressed button within the array passed, or -1
		// when the window is closed; -1 matches no case, so closing acts like cancel. With three
		// buttons, View Report returns 1 and reaches doSaveAndShowReport.
		int command = showDialog(true);
		
		if (!showViewReportButton) {
			switch (command) {
			case 0 : doSaveReport(reportOptionPanel.getReportOptions());
				break;
			case 1 : // cancel
				break;
			}
		} else {
			switch (command) {
			case 0 : doSaveReport(reportOptionPanel.getReportOptions());
				break;
			case 1 : doSaveAndShowReport(reportOptionPanel.getReportOptions());
				break;
			case 2 : // cancel
				break;
			}
		}
	}

	private int showDialog(boolean showAllReviewers) {
		boolean showOption = false;
		// The || short-circuits, so with showAllReviewers true Server.isPrjManager is not called;
		// the constructor always passes true.
		if (showAllReviewers || Server.isPrjManager()) {
			showOption = true;
		}
		// The panel is rebuilt on each call, and the constructor reads the options from this
		// newest instance.
		reportOptionPanel = new LegacyReportOptionsPanel(options, this.author, showOption);
		if (!showViewReportButton) {
			return JOptionPane.showOptionDialog(this.owner, reportOptionPanel, 
					bundle.getString("Report_Specification"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, saveAndCancelButtons, saveAndCancelButtons[0]);
		} else {
			return JOptionPane.showOptionDialog(this.owner, reportOptionPanel, 
					bundle.getString("Report_Specification"),
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, saveViewAndCancelButtons, saveViewAndCancelButtons[0]);
		}
	}

	private void doSaveReport(String reportOptions) {
		saveReport(reportOptions);
	}

	private void doSaveAndShowReport(String reportOptions) {
		saveAndShowReport(reportOptions);
	}

	private void saveAndShowReport(final String options) {
		// reportLoc first holds the database URL that answers with text; inside the worker it is
		// replaced by the zip URL parsed from that text.
		reportLoc = ProjectDatabase.getInstance().getReviewReportURL(project, layout, options);
		File tmp = initTemporaryDirectory();
		// On null no worker or monitor is started, and nothing is shown to the user.
		if (tmp == null) return; // TODO display error
		
		dialog = new ProgressMonitor(owner,			
				ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Opening_Report") + "...");
		dialog.setProgress(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Opening_Report"));
		final SwingWorker worker = new SwingWorker() {
			private File file = null;
			private String error = null;

			public Object construct() {
				try {
	                // The report subdirectory is emptied and recreated on each view, so files from
	                // an earlier report are not mixed in; a failed mkdir is only logged.
	                reportDir = new File(tmpDir, "report");
	                if(reportDir.exists()) {
	                    FileUtils.deleteDir(reportDir);
	                }
	                if(!reportDir.mkdir()) {
	                    System.err.println("Error: Failed to create " + reportDir);
	                }

					report = TextUtils.getTextContentFromURL(reportLoc.openConnection());
					// A leading "OK" is stripped and the rest is taken as the zip URL, so a reply
					// "OKabc" becomes "abc".
					if (report.startsWith("OK")) {
						report = report.substring(2);
					}
					reportLoc = URLUtils.createURL(report);
					
					// This return leaves error null, so finished only hides the monitor and shows
					// no message.
					if (reportLoc == null) return null;
										
                                        file = new File(tmpDirString + "/report/");

					// A return of 1 means the zip was downloaded and extracted. Any other value
					// skips opening the browser and reports the error.
					if (HttpUtils.downloadAndExtractZip(reportLoc, file) == 1) {
						// This path lies inside the directory just given to downloadAndExtractZip,
						// so the zip must hold Report.html at its top level.
						URL htmlFile = URLUtils.createURL("file:" + tmpDirString + "/report/Report.html"); //$NON-NLS-1$
						if (htmlFile != null)  {
							Process p = UrlUtils.openInExternalBrowser(htmlFile);

							// waitFor keeps the worker busy until the browser process exits, so
							// finished, and the hiding of the monitor, waits until then.
							if (p != null)
								p.waitFor();
						}
					} else {
						error = bundle.getString("An_error_occured_when_attempting_to_save_the_report");
					}
				} catch (InterruptedException ex1) {
		        	// An interrupted wait is only logged; error stays null, so no message dialog
		        	// follows.
		        	System.err.println("ReviewerReportGenerator: saveAndShowReport() Failed to open in external browser");
		        	ex1.printStackTrace();
		        }
		        catch (IOException ex2) {
		        	System.err.println("ReviewerReportGenerator: saveAndShowReport() Failed to prepare report");
		        	ex2.printStackTrace();
		        	// The exception text is appended in parentheses to the localised message shown
		        	// by finished.
		        	error = bundle.getString("An_error_occured_when_attempting_to_save_the_report") + "(" + ex2.getMessage() + ")";
		        }
		
		        return null;
		    }

		    //Runs on the event-dispatching thread.
		    public void finished() {
		        if (dialog != null) {
		    	    dialog.setVisible(false);
		        }
		        // The error is shown only after the monitor is hidden, so the two dialogs never
		        // overlap.
		        if (error != null) {
		        	JOptionPane.showMessageDialog(null, error, bundle.getString("Save_Report_Error"), JOptionPane.ERROR_MESSAGE);
		        }
		    }
		};
		worker.start();
		dialog.setVisible(true);
	}
	
	private void saveReport(String options) {
		reportLoc = ProjectDatabase.getInstance().getReviewReportURL(project, layout, options);
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int option = fc.showSaveDialog(owner);

		if (option == JFileChooser.APPROVE_OPTION) {
			final File dirFile = fc.getSelectedFile();
			// A report.html already in the chosen directory triggers a replace confirmation before
			// anything is downloaded.
			if (new File(dirFile, "report.html").exists()) { //$NON-NLS-1$
				int optionOverWrite = JOptionPane.showConfirmDialog(owner, bundle.getString("The_selected_directory_already_contains_a_report.") + "\n" +
						bundle.getString("Would_you_like_to_replace_the_existing_report?"), 
						bundle.getString("Report_Exists"), JOptionPane.YES_NO_OPTION);
				// In a YES_NO dialog, 1 is NO_OPTION; closing the dialog returns -1, so the save
				// goes ahead.
				if (optionOverWrite == 1) { // No has been pressed
					return;
				}
			}

			dialog = new ProgressMonitor(owner,			
					ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Saving_Report") + "...");
			dialog.setProgress(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Saving_Report"));
			final SwingWorker worker = new SwingWorker() {
	      	    public Object construct() {
	      	    	try {
						report = TextUtils.getTextContentFromURL(reportLoc.openConnection());
						if (report.startsWith("OK")) {
							report = report.substring(2);
						}
						reportLoc = URLUtils.createURL(report);
						
						// Unlike the view path, failures here are reported from inside construct
						// itself rather than through finished.
						if (reportLoc == null) {
                            JOptionPane.showMessageDialog(null, bundle.getString("An_error_occured_when_attempting_to_save_the_report"), bundle.getString("Save_Report_Error"), JOptionPane.ERROR_MESSAGE);
                            return null;
						}
						
						// The zip is extracted straight into the chosen directory; any result
						// other than 1 is shown as a save error.
						if(HttpUtils.downloadAndExtractZip(reportLoc, dirFile) != 1) {
                            JOptionPane.showMessageDialog(null, bundle.getString("An_error_occured_when_attempting_to_save_the_report"), bundle.getString("Save_Report_Error"), JOptionPane.ERROR_MESSAGE);
	      	    	    } 
	      	    	} catch (Exception e) {
                        JOptionPane.showMessageDialog(null, bundle.getString("An_error_occured_when_attempting_to_save_the_report") + "(" + e.getMessage() + ")", bundle.getString("Save_Report_Error"), JOptionPane.ERROR_MESSAGE);
	      	    	    // finished also hides the monitor, so this call only hides it sooner.
	      	    	    dialog.setVisible(false);
	      	    	}
	      	        return null;
	      	   }

      	   // Runs on the event-dispatching thread.
	      	   public void finished() {
	      	    	if (dialog != null) {
	      	    		dialog.setVisible(false);
	      	    	}
	      	   }
	      	};
	      	worker.start();
			dialog.setVisible(true);
		}
	}

	/**
	 * Makes one temporary directory per generator, falling back to user.home when java.io.tmpdir
	 * is unset. On failure tmpDir is reset to null, so the method returns null and the next call
	 * tries again.
	 */
	private File initTemporaryDirectory() {
		if (tmpDirString == null || tmpDir == null) {
			tmpDirString = System.getProperty("java.io.tmpdir");
			if (tmpDirString == null) {
				tmpDirString = System.getProperty("user.home");
			}
            // A new directory with a random suffix, open to its owner alone on POSIX file systems.
            // For example, java.io.tmpdir "C:\Temp" and user "u" give "C:/Temp/u_create_temp"
            // followed by digits, after the replace below.
			try {
				tmpDir = Files.createTempDirectory(Paths.get(tmpDirString),
						System.getProperty("user.name") + "_create_temp").toFile();
				// Backslashes become slashes so the "/report/" paths and the "file:" URL built in
				// saveAndShowReport use one separator.
				tmpDirString = tmpDir.getPath().replace('\\', '/');
                // The cleanup hook deletes the whole directory at JVM exit.
                Runtime.getRuntime().addShutdownHook(new Thread(new Cleaner()));
			} catch (Exception e) {
				e.printStackTrace();
				tmpDir = null;
			}
		}
		return tmpDir;
	}
	
    /**
     * The hook reads the outer tmpDir at JVM exit, so it deletes whichever directory the field
     * holds then.
     */
    private class Cleaner implements Runnable {

        @Override
        public void run() {
            if (tmpDir != null && tmpDir.exists()) {
                FileUtils.deleteDir(tmpDir);
            }
        }
        
    }

}
