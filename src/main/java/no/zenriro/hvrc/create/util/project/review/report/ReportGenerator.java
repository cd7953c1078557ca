package no.zenriro.hvrc.create.util.project.review.report;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.ProjectUser;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.report.EnhancedReportWindow;
import no.zenriro.hvrc.create.util.project.report.ReportWindow;
import no.zenriro.hvrc.create.util.project.review.Review;
import no.zenriro.hvrc.create.util.project.ui.SelectReviewContext;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.utils.util.UrlUtils;

/**
 * 
 * This class processes the content of a Review object and generates a review report for that
 * Review.
 */
public class ReportGenerator {
    private ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util");

    private ReportOptionsPanel reportOptionPanel;

    /**
     * The button order fixes the index that prepareReport checks, so Save must stay first and View
     * Report second.
     */
    private Object[] saveAndCancelButtons = {bundle.getString("Save"), bundle.getString("Cancel")};
    private Object[] saveViewAndCancelButtons = {bundle.getString("Save"),
            bundle.getString("View_Report"), bundle.getString("Cancel")};

    private JFrame owner = null;

    private ProgressMonitor dialog = null;

    private boolean showViewReportButton = false;

    /* Temporary storage area information used by the Cleaner thread */
    private String tmpDirString = null;
    private File tmpDir = null;

    File theReport = null;

    public ReportGenerator(JFrame parent, Project project, Layout theLayout) {
        owner = parent;
        // This is null when no reviews exist or the selection was cancelled, and then nothing is
        // shown.
        String context = getReviewId();
        if (context != null) {
            try {
                /*
                 * Build a project user to check if we have a new style review available. Do this
                 * check by constructing the review URL in the database in order to try and
                 * retrieve a review. If it fails, the old-style report is built by the
                 * LegacyReportGenerator
                 */
                URL reviewURL =
                        ProjectDatabase.getInstance().getReviewDataURL(project, theLayout,
                                new ProjectUser(context, context));
                /* Now try to instantiate the review */
                Review review = ProjectDatabase.getInstance().loadReview(reviewURL);
                // A null review means no new-style review exists for this context, so the legacy
                // generator builds the report instead.
                if (review != null) {
                    prepareReport(review);
                }
                /* Didn't load a new-style review so build old-style report */
                else {
                    new LegacyReportGenerator(parent, project, theLayout, context);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(parent, e.getMessage(), ResourceBundle.getBundle(
                        "no/zenriro/hvrc/utils/utils").getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * This reports directly on a review already loaded, skipping the review selection.
     */
    public ReportGenerator(JFrame parent, Review review) {
        owner = parent;
        prepareReport(review);
    }

    private void prepareReport(Review review) {
        /*
         * Preliminary platform check. The View Report option is offered on host platforms 1 and 2,
         * or when running on Java 1.8.
         */
        int currentPlatform = HostPlatform.getHostOS();
        // "java.version" starts with "1.8" only on 1.8.x releases. Later releases report "9", "11"
        // and so on, so they get the button only on platforms 1 and 2.
        if (currentPlatform != 1 && currentPlatform != 2
                && !System.getProperty("java.version").startsWith("1.8")) {
            if (CREATEVersion.DEBUG) {
                System.out
                        .println("ReportGenerator: View Report button not offered on this platform");
            }

        } else {
            showViewReportButton = true;
        }

        /* Get report from user and snapshot options */
        int choice = showDialog(false, review);

        /* We have an answer, so now do something */
        if (!showViewReportButton) {
            // With only Save and Cancel offered, index 0 is Save. Cancel (1) and closing the
            // window (-1) fall to the default branch.
            switch (choice) {
                /* Save button chosen, so be sure to save only a report */
                case JOptionPane.YES_OPTION:
                    // getReportStyleSheet returns null for the raw XML choice, and then only
                    // report.xml is written.
                    saveReport(review, reportOptionPanel.getReportStyleSheet());
                    break;
                /* Default is clicking the X button to close or the Cancel button */
                default:
                    break;
            }
        } else {
            // showOptionDialog returns the index of the chosen button. 0 (Save) equals YES_OPTION,
            // 1 (View Report) equals NO_OPTION, 2 is Cancel, and CLOSED_OPTION (-1) means the
            // window was closed.
            switch (choice) {
                /* Save button chosen, so be sure to save only a report */
                case JOptionPane.YES_OPTION:
                    saveReport(review, reportOptionPanel.getReportStyleSheet());
                    break;
                /* View Report button chosen */
                case JOptionPane.NO_OPTION:
                    showReport(review, reportOptionPanel.getReportStyleSheet());
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Builds and shows the dialog that fetches the report style from the user.
     */
    private int showDialog(boolean forceManager, Review review) {
        /* Manager options are given when forced or when the user is a project manager */
        boolean isManager = false;
        // prepareReport, the only caller, passes false, so manager options depend on
        // Server.isPrjManager() alone.
        if (forceManager || Server.isPrjManager()) {
            isManager = true;
        }

        /* NOW build the panel here */
        reportOptionPanel = new ReportOptionsPanel(review, isManager);

        if (!showViewReportButton) {
            return JOptionPane.showOptionDialog(owner, reportOptionPanel, bundle.getString(
                    "Report_Specification"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, saveAndCancelButtons, saveAndCancelButtons[0]);
        } else {
            return JOptionPane.showOptionDialog(owner, reportOptionPanel, bundle.getString(
                    "Report_Specification"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, saveViewAndCancelButtons, saveViewAndCancelButtons[0]);
        }
    }

    private void showReport(Review review, InputStream cssStream) {
        try {
            /*
             * Save the report to the temporary storage area for viewing
             */
            File theReport = saveReport(review, cssStream, true);
            if (theReport != null) {
                URL reportURL = theReport.toURI().toURL();
                /*
                 * Check with prefs whether to show in browser or use new window
                 */
                boolean debugEnabled = UserPreferences.getPrefs().getBooleanProperty(
                        "create.debug.report.enhancedReportWindow");

                // The in-application window is used when the debug preference is set, or on
                // platforms other than Windows and macOS. Windows and macOS open the system
                // browser instead.
                if (debugEnabled
                        || (!HostPlatform.isWindows() && !HostPlatform.isMacOSX())) {
                    try {
                        if (debugEnabled) {
                            final EnhancedReportWindow reportWin =
                                    new EnhancedReportWindow(owner, reportURL);
                            /* Initialise the window */
                            reportWin.initComponents();
                            reportWin.setTitle(bundle.getString("Reviewer_Report"));
                            reportWin.setLocationRelativeTo(owner);
                            reportWin.setVisible(true);
                        } else {
                            final ReportWindow reportWin = new ReportWindow(owner, reportURL);
                            /* Initialise the window */
                            reportWin.initComponents();
                            reportWin.setTitle(bundle.getString("Reviewer_Report"));
                            reportWin.setLocationRelativeTo(owner);
                            reportWin.setVisible(true);
                        }

                    } catch (final Exception e) {
                        System.err
                                .println("ReportGenerator: showReport() Failed to initialise report window");
                        System.err.println(e.getLocalizedMessage());
                    }
                } else {
                    /*
                     * Open report in default web browser
                     */
                    showReportInBrowser(reportURL);
                }
            }
        } catch (MalformedURLException e) {
            System.err
                    .println("ReportGenerator: showReport() Failed to create valid URL to display");
            e.printStackTrace();
        }
    }

    /*
     * Opens the given report in an external web browser and waits for the browser process to
     * finish.
     */
    private void showReportInBrowser(URL reportURL) {
        Process process;
        try {
            if (reportURL != null) {
                process = UrlUtils.openInExternalBrowser(reportURL);
                if (process != null) {
                    // This blocks the calling thread until the browser process exits. When no
                    // process is returned, there is nothing to wait for.
                    process.waitFor();
                }
            }

        } catch (InterruptedException e) {
            System.err
                    .println("ReportGenerator: showReportInBrowser() Failed to open in external browser");
            e.printStackTrace();
        } catch (IOException e) {
            System.err
                    .println("ReportGenerator: showReportInBrowser() Failed to prepare report");
            e.printStackTrace();
        }

    }

    private File saveReport(Review review, InputStream cssStream) {
        return saveReport(review, cssStream, false);
    }

    /**
     * With willView the report goes to the temporary area with no prompt; otherwise the user picks
     * a directory. Returns null when the chooser is cancelled or replacement is declined.
     * Otherwise it returns report.html if a stylesheet was given, else report.xml.
     */
    private File saveReport(Review review, final InputStream cssStream, final boolean willView) {
        Object exportFileObj = null;
        final Project currentProject =
                ProjectDatabase.getInstance().getCurrentProject();
        /* Get directory name */
        final File targetFile;
        /*
         * If viewing and saving to a temporary area, set up the file to save to
         */
        if (willView) {
            initTemporaryDirectory();
            // tmpDir is null when setting up the temporary area failed. new File(null,
            // "report.xml") then resolves against the working directory.
            targetFile = tmpDir;
        }
        /*
         * Only ask for save location if viewing isn't current option.
         */
        else {
            final JFileChooser exportChooser = new JFileChooser();
            exportChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            final int returnVal = exportChooser.showSaveDialog(owner);
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return null;
            }

            targetFile = exportChooser.getSelectedFile();
            if (!targetFile.exists()) {
                // A failed mkdirs is only logged, and the export still runs against the missing
                // directory.
                if (!targetFile.mkdirs()) {
                    System.err.println("saveReport: Failed to created directory structure");
                }
            }
        }

        /* Report data file inside the target directory */
        final File fileName = new File(targetFile, "report.xml");
        // Only report.xml is checked, so an existing report.html in the same directory is
        // overwritten without asking. When viewing, the temporary report is always replaced.
        if (fileName.exists() && !willView) {
            int writeAnswer =
                    JOptionPane.showConfirmDialog(owner, bundle.getString(
                            "The_selected_directory_already_contains_a_report.")
                            + '\n'
                            + bundle.getString("Would_you_like_to_replace_the_existing_report?"),
                            bundle.getString("Report_Exists"), JOptionPane.YES_NO_OPTION);
            // Only an explicit No stops here. Closing the confirmation dialog returns
            // CLOSED_OPTION, and the existing report is replaced.
            if (writeAnswer == JOptionPane.NO_OPTION) {
                return null;
            }
        }

        /*
         * Create dialog to use in seeing progress
         */
        dialog = new ProgressMonitor(owner, ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/util/util").getString("Saving_Report")
                + "...");
        dialog.setProgress(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString(
                "Saving_Report"));

        /* Build a separate thread to process the report, and deal with output */
        new SwingWorker() {
            File transformedFile = null;

            public Object construct() {
                try {
                    /* Overall sentinel that can be tested to see if all went well */
                    boolean allOK = true;

                    /*
                     * Export the ReviewData document from the ProjectDatabase.
                     */
                    File reportData =
                            ProjectDatabase.getInstance().exportReportData(owner, currentProject,
                                    currentProject.getCurrentLayout(), review, fileName);

                    /*
                     * Now if provided with a style-sheet, transform the report document with it
                     */
                    if (fileName != null && cssStream != null) {
                        /* We have a stylesheet so redirect the output to HTML */
                        FileOutputStream out = null;
                        // This is set before the transform is attempted, so finished() picks this
                        // file even when the transform or the write failed.
                        transformedFile = new File(fileName.getParentFile(), "report.html");

                        /*
                         * Transform the Source into a Result
                         */
                        StringWriter outWriter = new StringWriter();
                        try {
                            /*
                             * Create a transformer for the stylesheet
                             */
                            final Transformer transformer =
                                    TransformerFactory.newInstance().newTransformer(
                                            new StreamSource(cssStream));

                            try {
                                transformer
                                        .transform(new StreamSource(reportData),
                                                new StreamResult(outWriter));
                            } catch (TransformerException e) {
                                e.printStackTrace();
                                JOptionPane.showMessageDialog(owner, e.getMessage(),
                                        ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                                                .getString("Error"), JOptionPane.ERROR_MESSAGE);
                                allOK = false;
                            }

                            /* Now write output to the new file */
                            out = new FileOutputStream(transformedFile);
                            // Execution still reaches this point after a TransformerException, so
                            // report.html is written with whatever output reached outWriter. The
                            // bytes use TextUtils.getDefaultCharset(), whatever encoding the
                            // stylesheet declares.
                            out.write(outWriter.toString().getBytes(TextUtils.getDefaultCharset()));
                            out.flush();
                        } catch (TransformerConfigurationException e) {
                            e.printStackTrace();
                            JOptionPane.showMessageDialog(owner, e.getMessage(), ResourceBundle
                                    .getBundle("no/zenriro/hvrc/utils/utils").getString("Error"),
                                    JOptionPane.ERROR_MESSAGE);
                            allOK = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            allOK = false;
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    /* Report an error if the report was not completed correctly */
                    if (!allOK || fileName == null) {
                        // fileName is always non-null because it is built with new File, so only
                        // allOK decides whether this error is shown.
                        JOptionPane
                                .showMessageDialog(
                                        null,
                                        bundle.getString("An_error_occured_when_attempting_to_save_the_report"),
                                        bundle.getString("Save_Report_Error"),
                                        JOptionPane.ERROR_MESSAGE);
                    }

                } catch (final HeadlessException e) {
                    // This is thrown when no display is available for the dialogs, and the message
                    // then goes to stderr only.
                    System.err.println(bundle
                            .getString("An_error_occured_when_attempting_to_save_the_report")
                            + "(" + e.getMessage() + ")");
                }
                return null;
            }

            public void finished() {
                // Hiding the progress dialog ends the wait at the end of saveReport.
                if (dialog != null) {
                    dialog.setVisible(false);
                }
                /* Set the location of the file if was saved and HTML was transformed */
                if (transformedFile != null) {
                    setReportLoc(transformedFile);
                } else {
                    setReportLoc(fileName);
                }
            }
        }.start();
        dialog.setVisible(true);
        // The file returned is whatever finished() stored in theReport. This relies on setVisible
        // blocking until the worker has hidden the dialog; if it returns earlier, the value is
        // null or the location from an earlier save by this generator.
        return getReportLoc();
    }

    /**
     * This is called from the worker's finished(); the stored file is what saveReport returns.
     */
    protected void setReportLoc(File location) {
        theReport = location;
    }

    private File getReportLoc() {
        return theReport;
    }

    private String getReviewId() {
        /* Selecting the Review ID of the review to report on */
        SelectReviewContext reviewContextDialog = new SelectReviewContext(owner, true);

        // When no reviews exist, the dialog is never shown and null is returned.
        if (reviewContextDialog.reviewsExist()) {
            reviewContextDialog.setVisible(true);

            /* A return status of 0 means the selection was cancelled */
            if (reviewContextDialog.getReturnStatus() == 0) {
                return null;
            } else {
                /* Get the name of the review context selected */
                return reviewContextDialog.getReviewContext();
            }
        }

        return null;
    }

    /**
     * Sets up the temporary storage area. Called from saveReport if viewing the report, so the
     * view saves the report into the temporary location instead of a user-chosen directory. A
     * shutdown hook removes the area when the application exits.
     */
    private File initTemporaryDirectory() {
        /* Only build area if haven't done so already */
        if (tmpDirString == null || tmpDir == null) {
            // The area is made once per generator, as a new directory with a random suffix, open
            // to its owner alone on POSIX file systems. Example: java.io.tmpdir "/tmp" and
            // user.name "user" give "/tmp/user_create_temp" followed by digits.
            tmpDirString = System.getProperty("java.io.tmpdir");
            if (tmpDirString == null) {
                tmpDirString = System.getProperty("user.home");
            }
            /*
             * Any exception while setting up the area leaves no temporary directory
             */
            try {
                tmpDir = Files.createTempDirectory(Paths.get(tmpDirString),
                        System.getProperty("user.name") + "_create_temp").toFile();
                tmpDirString = tmpDir.getPath();

                /* Add the Cleaner to remove the temporary storage area */
                Runtime.getRuntime().addShutdownHook(new Thread(new Cleaner()));
            } catch (Exception thef) {
                thef.printStackTrace();
                // A null tmpDir makes the next call try again.
                tmpDir = null;
            }
        }
        return tmpDir;
    }

    /**
     * Shutdown task that deletes the temporary storage area.
     */
    private class Cleaner implements Runnable {
        @Override
        public void run() {
            // This reads the generator's tmpDir when the JVM shuts down, so a tmpDir set to null
            // by then skips the deletion.
            if (tmpDir != null && tmpDir.exists()) {
                FileUtils.deleteDir(tmpDir);
            }
        }
    }
}
