/*
 * Turns the settings gathered by the upload wizard into an uploaded model when the user presses
 * Finish. finish returns a deferred result whose start method runs off the event thread. It reads
 * the model, icon and attribute map from the wizard data, has organizeVRMLFiles copy the model's
 * files into a fresh temporary directory, saves the icon there, then adds the model to
 * modelDatabase, sets its attributes and commits it. Each stage reports progress as step n of 3
 * and lasts at least one second. Every failure is reported through progress.failed on the event
 * thread, after which start returns.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import no.zenriro.hvrc.database.modeldb.FileOrganizer;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.db.DBModelDatabase;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;

import org.netbeans.spi.wizard.DeferredWizardResult;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Summary;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

class ResultProducer implements WizardPage.WizardResultProducer {

    //The bundle
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
            "no/zenriro/hvrc/database/modeldb/ui/uploadmodelwizard/uploadmodelwizard");

    /**
     * Database the model is added to, given once in the constructor; its runtime type decides
     * which addModel overload is used.
     */
    ModelDatabase modelDatabase;

    public ResultProducer(ModelDatabase db) {
        modelDatabase = db;
    }

    /** Called by the wizard framework when the user hits "Finish"
     *  Should create the actual result implied by the settings in
     *  the wizard.
     *
     *  Returns a DeferredWizardResult that does its work
     *  on a background thread.
     *
     * @throws org.netbeans.spi.wizard.WizardException if something goes wrong
     */
    public Object finish(final Map data) throws WizardException {
        return new DeferredWizardResult(true) {
            public void start(Map data, ResultProgressHandle progress) {
                // Progress text is set directly from this worker thread, while the failed and
                // finished calls are passed to the event thread with invokeAndWait.
                assert !EventQueue.isDispatchThread();

                try {
                    long startTime = System.currentTimeMillis();

                    // Step 1: Preparing to upload model
                    progress.setProgress(BUNDLE.getString("PREPARING TO UPLOAD MODEL..."), 1, 3);

                    // Get model from previous wizard pages
                    Model model = null;
                    BufferedImage icon = null;
                    Map modelAttributes = null;

                    // Each of these three entries is taken only if it has the expected type;
                    // otherwise the variable stays null and the check below ends the job.
                    Object o = data.get("MODEL");
                    if (o != null && o instanceof Model) {
                        model = (Model) o;
                    }
                    o = data.get("MODEL_ICON");
                    if (o != null && o instanceof BufferedImage) {
                        icon = (BufferedImage) o;
                    }
                    o = data.get("MODEL_ATTRIBUTES");
                    if (o != null && o instanceof Map) {
                        modelAttributes = (Map) o;
                    }

                    File iconFile = null;
                    String metaDescription = null;
                    File metaDataFile = null;
                    File metaCharDataFile = null;
                    // These optional entries are cast without a type check, so a value of another
                    // type throws ClassCastException, which the outer catch reports with its
                    // message.
                    if (data.get("iconFile") != null) {
                        iconFile = (File) data.get("iconFile");
                    }
                    if (data.get("metaDescription") != null) {
                        metaDescription = (String) data.get("metaDescription");
                    }
                    if (data.get("metaDataFile") != null) {
                        metaDataFile = (File) data.get("metaDataFile");
                    }
                    if (data.get("metaCharDataFile") != null) {
                        metaCharDataFile = (File) data.get("metaCharDataFile");
                    }

                    // Model, icon and attributes are all required. invokeAndWait blocks this
                    // worker until the failure has been handed to the wizard, so the return
                    // happens after it is shown.
                    if (model == null || icon == null || modelAttributes == null) {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    progress.failed(BUNDLE.getString("AN UNEXPECTED ERROR OCCURED."), false);
                                }
                            });
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        } catch (InvocationTargetException ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }

                    String filename = model.getModelURL();
                    List<String> missingResources = new ArrayList<String>();
                    // organizeVRMLFiles fills missingResources only when organizing fails; a null
                    // directory means nothing can be uploaded.
                    File modelDir = ResultProducer.this.organizeVRMLFiles(filename, missingResources);
                    // The message is the base text and a newline, then a header line and one line
                    // per missing resource; with two missing textures, three lines follow the base
                    // text.
                    if (modelDir == null) {
                        StringBuilder msg = new StringBuilder(BUNDLE.getString("AN ERROR OCCURED DURING UPLOADING OF THE MODEL."));
                        msg.append("\n");
                        if (missingResources.size() > 0) {
                            msg.append(BUNDLE.getString("MISSING_RESOURCES:"));
                            msg.append("\n");
                            for (String s : missingResources) {
                                msg.append(s).append("\n");
                            }
                        }
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    progress.failed(msg.toString(), false);
                                }
                            });
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        } catch (InvocationTargetException ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }

                    //Add the model icon to the model files
                    ImageUtil.saveImage(icon, modelDir.getPath() + File.separator + model.getName() + ".jpg");

                    // Pads each step to at least one second so its progress text can be read; a
                    // step taking 300 ms sleeps 700 ms, and one taking 1500 ms does not sleep.
                    long diff = System.currentTimeMillis() - startTime;
                    if (diff < 1000) {
                        try {
                            Thread.sleep(1000 - diff);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    startTime = System.currentTimeMillis();

                    // Step 2: Upload model to the model database server
                    progress.setProgress(BUNDLE.getString("UPLOADING MODEL..."), 2, 3);
                    // Key that setModelAttributes and commitModel use for this model; category
                    // "Vehicles/Cars" and id "42" give "Vehicles/Cars/42".
                    String selectedPath = model.getCategoryId() + "/" + model.getId();
                    String formatted = null;
                    // The tag is read as milliseconds since the epoch; a missing or unparsable
                    // value leaves tagDate null, and null is then passed to the database calls.
                    String date_tag = (String) modelAttributes.get("dateTag");
                    Date tagDate = null;
                    if (date_tag != null) {
                        try {
                            tagDate = new Date(Long.parseLong(date_tag));
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                    // Only the database-backed implementation receives the icon file, description
                    // and metadata files; any other database gets just the directory, category and
                    // date.
                    if (modelDatabase instanceof DBModelDatabase) {
                        //not autocommit
                        formatted = ((DBModelDatabase) modelDatabase).addModel(modelDir, model.getCategoryId(), tagDate, iconFile, metaDescription, metaDataFile, metaCharDataFile, false);
                    } else {
                        formatted = modelDatabase.addModel(modelDir, model.getCategoryId(), tagDate);
                    }

                    boolean success = false;
                    // Success needs all three stages: an addModel reply starting with "OK",
                    // attributes that were set, and a commit returning ModelDatabase.OK. A null
                    // reply throws here and is reported by the outer catch.
                    if (formatted.startsWith("OK")) {
                        //set attributes
                        String[] attributeNames = new String[modelAttributes.size()];
                        String[] attributeValues = new String[modelAttributes.size()];
                        Iterator itAtt = modelAttributes.keySet().iterator();
                        int indexAtt = 0;
                        while (itAtt.hasNext()) {
                            String attName = (String) itAtt.next();
                            attributeNames[indexAtt] = attName;
                            attributeValues[indexAtt] = (String) modelAttributes.get(attName);
                            indexAtt++;
                        }
                        boolean done = modelDatabase.setModelAttributes(selectedPath, tagDate, attributeNames, attributeValues);
                        if (done) {
                            int commited = modelDatabase.commitModel(selectedPath, tagDate);
                            if (commited == ModelDatabase.OK) {
                                success = true;
                            }
                        }
                    }

                    // Any failed stage gives the same generic message, so the user is not told
                    // whether add, attribute setting or commit failed.
                    if (!success) {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    progress.failed(BUNDLE.getString("AN ERROR OCCURED DURING UPLOADING OF THE MODEL."), false);
                                }
                            });
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        } catch (InvocationTargetException ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }

                    diff = System.currentTimeMillis() - startTime;
                    if (diff < 1000) {
                        try {
                            Thread.sleep(1000 - diff);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    startTime = System.currentTimeMillis();

                    // Step 3: Clean up before finishing wizard
                    progress.setProgress(BUNDLE.getString("CLEANING UP..."), 3, 3);
                    // The cleanup step only asks the JVM to collect garbage, then pads to one
                    // second like the others.
                    System.gc();

                    diff = System.currentTimeMillis() - startTime;
                    if (diff < 1000) {
                        try {
                            Thread.sleep(1000 - diff);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Step 4: Finish wizard and create "summary page"
                    final String summaryText[] = {BUNDLE.getString("THE MODEL WAS SUCCESSFULLY UPLOADED.")};
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            public void run() {
                                // The summary is built and finished on the event thread, after all
                                // upload stages have succeeded.
                                Summary summary = Summary.create(summaryText, data);
                                progress.finished(summary);
                            }
                        });
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (InvocationTargetException ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    // Any exception from the steps above ends here and is shown with its message,
                    // which is null for exceptions such as NullPointerException.
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            public void run() {
                                progress.failed(e.getMessage(), false);
                            }
                        });
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (InvocationTargetException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
    }

    /* Move the VRML-files specified by the String "filename" to a new location.
     *
     * @return The directory that contains the organized files, or null on failure
     */
    private File organizeVRMLFiles(String filename, List<String> outMissing) {
        // A null URL gives a null directory, so the caller shows the error with no
        // missing-resources list.
        if (filename == null) {
            return null;
        }

        // Backslashes are turned into forward slashes so Windows-style paths are handled the same
        // way as the rest.
        filename = filename.replace('\\', '/');

        //1. Create a new, empty temporary directory to use
        //for organizing the new files.

        String tmpdir = System.getProperty("java.io.tmpdir");
        // Falls back to the user's home directory if no temporary directory is defined.
        if (tmpdir == null) {
            tmpdir = System.getProperty("user.home");
        }

        tmpdir = tmpdir.replace('\\', '/');
        // A trailing slash is added so the folder name becomes a child directory, e.g. "/tmp"
        // becomes "/tmp/modelbank_temp".
        if (!tmpdir.endsWith("/")) {
            tmpdir += "/";
        }

        tmpdir += "modelbank_temp";

        File f = new File(tmpdir);
        // Any earlier working directory is deleted first, so each upload starts from an empty
        // folder with a fixed name.
        if (f.exists()) {
            FileUtils.deleteDir(f);
        }
        if (!f.exists()) {
            try {
                // A failure to create the directory is only logged, and organizing is still
                // attempted.
                f.mkdir();
            } catch (Exception e) {
                System.err.println("MBT: MainFrame: organizeVRMLFiles(): Error making directory (ignored)");
            }
        }

        //2. Do the reorganization.

        FileOrganizer organizer = new FileOrganizer();
        // The organizer copies the model and the resources it refers to into tmpdir and reports
        // whether everything was found.
        boolean state = organizer.organizeVRMLFile(filename, tmpdir);

        File dir = null;

        // On success the organizer's own result directory is returned; on failure its
        // missing-resource names, if any, are copied for the caller's message.
        if (state == true) {
            dir = organizer.getOrganizedDirectory();
        } else {
            if (organizer.getMissingResourcesList() != null) {
                outMissing.addAll(organizer.getMissingResourcesList());
            }
        }

        return dir;
    }

    /** Called by the wizard framework when the user hits "Cancel".
     * @return true to make the wizard's window close, false to leave it open
     */
    public boolean cancel(Map data) {
        // Cancel always lets the wizard window close; nothing is uploaded or cleaned up.
        return true;
    }
}
