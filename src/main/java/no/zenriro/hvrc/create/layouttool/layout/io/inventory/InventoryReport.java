/*
 * Builds an HTML inventory of the models placed below a scene root and shows it in a report
 * window. The constructor drives everything in order: it writes the head and title, groups every
 * model-bearing object that may show model info by its model url, sets the progress maximum, then
 * writes one table whose rows come from the model database attributes of each url. It then closes
 * the document, writes it to a temporary file and opens that file in a ReportWindow. All parts
 * append to one shared report buffer, so the order of calls fixes the order of the markup, and
 * each row's cells must follow the same column order as the header built from the selected report
 * elements.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.inventory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.layouttool.application.TransformObjectEditPolicy;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.io.inventory.ui.ReportElements;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.report.ReportWindow;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.text.HtmlEntity;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Generates a HTML version of a model inventory report.
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "It's ok")
public class InventoryReport {

    private static final Logger log = Logger.getLogger(InventoryReport.class.getName());

    /**
     * Inline attribute strings for the table, header cell and data cell tags; each is appended
     * verbatim after the tag name and before the closing bracket.
     */
    private static final String tableAttributes = "align=\"left\" style=\"background-color: rgb(180, 180, 180); border: 1px solid #222; width: 100%; text-align: center;\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\"";
    private static final String thAttributes = "valign=\"top\" style=\"font-style: bold; font-weight: bold; background-color: rgb(222, 222, 222);\"";
    private static final String tdAttributes = "align=\"center\" style=\"background-color: rgb(245, 245, 245);\"";

    /**
     * Keyed by the model url string as stored in the model component; each value holds every
     * permitted instance of that url. As a HashMap it gives the rows no fixed order, neither scene
     * order nor alphabetical.
     */
    private final HashMap<String, LoadedModelWrapper> loadedModels = new HashMap<>();
    private final StringBuffer report = new StringBuffer();
    private final ReportElements reportElements;
    private final ProgressMonitor progressUI;
    private String title = "";
    /**
     * Parallel arrays of model database attribute ids and their column labels; both must be
     * non-null for any table to be written, and the header only shows labels when their lengths
     * match.
     */
    private final String[] detailsIDs;
    private final String[] detailsLabels;
    private StringBuilder roomTable;
    /**
     * Offset in the report buffer just after the closing h1 tag, recorded by createHTMLHeader and
     * used by showReport to insert the room table there; it stays -1 until the header is written.
     */
    private int headerIndex = -1;
    private final Frame owner;
    private final HtmlEntity htmlEntity = new HtmlEntity();
    private final ModelDatabase modelDatabase;
    /**
     * Instances counted so far, passed to the progress monitor before each url's rows are written.
     */
    private int progressCounter = 0;

    public InventoryReport(Frame frame, TransformObject root, ReportElements reportElements,
                           ProgressMonitor progressUI, String[] detailsIDs, String[] detailsLabels,
                           ModelDatabase modelDatabase) {
        this.reportElements = reportElements;
        this.progressUI = progressUI;
        this.detailsIDs = detailsIDs;
        this.detailsLabels = detailsLabels;
        this.owner = frame;
        this.modelDatabase = modelDatabase;

        // The header must come first so headerIndex points at the end of the title rather than
        // into the table.
        createHTMLHeader();
        getCurrentlyLoadedModels(root, loadedModels);
        // The maximum is the number of instances, as progressCounter grows by the number of
        // instances of each url.
        this.progressUI.setMaximum(loadedModels.values().stream().mapToInt(LoadedModelWrapper::getNumberOfModels).sum());
        // When either details array is null nothing more is written, and neither the window nor an
        // error dialog appears.
        if (generateReport()) {
            createHTMLFooter();
            showReport();
        }
    }

    private void createHTMLHeader() {
        boolean showId = true;
        String layoutId = ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().getId();
        // A layout id starting with '<' is left out, so the title is just the localized report
        // name.
        if (layoutId.startsWith("<")) {
            showId = false;
        }
        title = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Inventory_Report");
        if (showId) // append layout id
        {
            title = title + " " + ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("for")
                + " " + layoutId;
        }

        report.append("<html>\n");
        report.append("<head>\n");
        report.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=");
        report.append(TextUtils.getDefaultCharset());
        report.append("\">\n");
        report.append("<title>");
        report.append(HtmlEntity.escapeString(title));
        report.append("</title>\n");
        report.append("</head>\n");
        report.append("<body>\n");
        report.append("<h1>");
        report.append(HtmlEntity.escapeString(title));
        report.append("</h1>");
        headerIndex = report.length();
    }

    private void createHTMLFooter() {
        report.append("</body>\n");
        report.append("</html>\n");
    }

    private boolean generateReport() {
        // An empty map still gets an opening and closing table tag, but no section heading and no
        // header row.
        final boolean contentAvailable = !loadedModels.isEmpty();

        if (detailsIDs != null && detailsLabels != null) {
            final String header = createTableHeader();

            if (contentAvailable) {
                report.append("<p>&nbsp;</p><h2>");
                report.append(HtmlEntity.escapeString(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool")
                    .getString("Items")));
                report.append("</h2>\n");
            }

            report.append("<table width=\"100%\" ");
            report.append(tableAttributes);
            report.append(">");

            if (contentAvailable) report.append(header);

            // Each map entry becomes one or more rows through add, in the map's iteration order.
            loadedModels.forEach(this::add);

            report.append("</table>\n");

            return true;
        }
        return false;
    }

    private void add(String url, LoadedModelWrapper modelWrapper) {
        final TransformObject object = modelWrapper.getTransformObject();
        ModelComponent model = object.getComponent(ModelComponent.class);
        // The stored url is resolved against the registered archives; a null result means no
        // archive holds the model, and the url is logged and skipped without advancing
        // progressCounter.
        URL vrmlUrl = AddToSceneFactory.archiveLoader.toURL(new RelativePath(model.url.get(), FileType.MODEL));
        if (vrmlUrl != null) {
            String vrmlPath = vrmlUrl.toExternalForm();

            // The database id is the scheme-less url cut before its third slash from the end; if
            // no cut is found, the url is skipped without a log entry and progress is not
            // advanced.
            String modelDbId = getModelPath(AddToSceneFactory.archiveLoader.removeScheme(model.url.get()));
            if (modelDbId != null) {

                final String name = object.getName();
                // addModel reads the returned values by the same index as detailsIDs, so value j
                // belongs to column j of the header.
                final String[] attributes = modelDatabase.getModelAttributes(modelDbId, null, detailsIDs);

                // Progress shows the count reached before this url, labelled with the first
                // instance's name.
                progressUI.setProgress(progressCounter, name);

                // room objects are not listed as models
                if (!object.getType().equals(TransformObject.ObjectType.ROOM)) {
                    addModel(detailsIDs, attributes, vrmlPath, modelWrapper.getTransformObjects());
                }
                // Rooms are still counted here even though they get no row.
                progressCounter += modelWrapper.getNumberOfModels();
            }
        } else {
            log.log(Level.WARNING, "Could not add {0} because model path could not be located in the registered archives ({1})",
                new Object[]{object, model.url.get()});
        }
    }

    /**
     * Scans from the last character down to index 1 and returns everything before the third slash
     * found; for "a/b/c/d/e.wrl" the slashes at 7, 5 and 3 are counted and "a/b" is returned. With
     * fewer than three slashes past index 0 it returns null.
     */
    static String getModelPath(String location) {
        String modelPath = null;
        int index = -1;
        int counter = 0;
        for (int i = location.length() - 1; i > 0; i--) {
            if (location.charAt(i) == '/') {
                if (++counter == 3) {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1) {
            modelPath = location.substring(0, index);
        }
        return modelPath;
    }

    /**
     * Writes the rows for one url into a local buffer and appends it to the report once. Without
     * "position" a single row starts with a bold count cell, for example "3 x " for three
     * instances, and modelNumber drops to 1; with "position" the count column is omitted and each
     * instance gets its own row.
     */
    private void addModel(String[] detailsIDs, String[] detailsValues, String vrmlPath, List<TransformObject> objects) {
        // The picture is looked up beside the model file, with the same name and a jpg extension.
        String pictureLocation = getImagePath(vrmlPath);
        int modelNumber = objects.size();

        final StringBuilder buffer = new StringBuilder();
        buffer.append("<tr>\n");

        if (!reportElements.getElements().contains("position")) {
            buffer.append("<td ");
            buffer.append(tdAttributes);
            buffer.append("><b>");
            buffer.append(modelNumber);
            buffer.append(" x ");
            buffer.append("</b></td>\n");
            modelNumber = 1;
        }

        // With "position" selected, one row is written per instance, each with the translation of
        // its own object. The first row was opened above.
        for (int i = 0; i < modelNumber; i++) {
            if (i > 0) buffer.append("<tr>\n");
            if (reportElements.getElements().contains("picture")) {
                buffer.append("<td width=\"128\" ");
                buffer.append(tdAttributes);
                buffer.append(">");
                buffer.append("<img src=\"");
                buffer.append(pictureLocation);
                buffer.append("\"");
                buffer.append(">");
                buffer.append("</td>\n");
            }

            for (int j = 0; j < detailsIDs.length; j++) {
                if (reportElements.getElements().contains(detailsIDs[j])) {
                    // show a dash for empty values
                    if (detailsValues[j].trim().equals("")) detailsValues[j] = "-";

                    String value = detailsValues[j];
                    // Values wrapped in an html document are reduced to the text between the body
                    // tags and converted by HtmlEntity before being escaped again for the report.
                    if (value.startsWith("<html>")) {
                        final String bodyTag = "<body>";
                        int start = value.indexOf(bodyTag) + bodyTag.length();
                        int end = value.indexOf("</body>");
                        String text = value.substring(start, end);
                        value = htmlEntity.convert(text);
                    }

                    // Only the second detail column is passed through the dimension formatter,
                    // whatever its id.
                    if (j == 1) {
                        value = UnitConverter.formatDimensionString(value);
                    }

                    String escapedValue = HtmlEntity.escapeString(value);

                    buffer.append("<td ");
                    buffer.append(tdAttributes);
                    buffer.append(">");
                    buffer.append(escapedValue);
                    buffer.append("</td>\n");
                }
            }

            if (reportElements.getElements().contains("position")) {
                // Uses the translation of the object's world transform rather than a local one.
                final Vec3 v3Position = objects.get(i).getTransform().getWorldTransform().getTranslation();
                buffer.append("<td ");
                buffer.append(tdAttributes);
                buffer.append(">");
                // Each axis is converted to the current distance unit and followed by its unit
                // label, with the three axes separated by spaces.
                buffer.append(HtmlEntity.escapeString(UnitConverter.convertDistance(v3Position.x)));
                buffer.append(HtmlEntity.escapeString(UnitConverter.getDistanceUnitLabel()));
                buffer.append(" ");
                buffer.append(HtmlEntity.escapeString(UnitConverter.convertDistance(v3Position.y)));
                buffer.append(HtmlEntity.escapeString(UnitConverter.getDistanceUnitLabel()));
                buffer.append(" ");
                buffer.append(HtmlEntity.escapeString(UnitConverter.convertDistance(v3Position.z)));
                buffer.append(HtmlEntity.escapeString(UnitConverter.getDistanceUnitLabel()));
                buffer.append("</td>");
            }

            buffer.append("</tr>");
            buffer.append("\n");
        }
        report.append(buffer);
    }

    /**
     * Replaces everything after the last dot with jpg, so "file:/m/chair.wrl" becomes
     * "file:/m/chair.jpg"; a string without a dot is returned unchanged.
     */
    static String getImagePath(String p) {
        String imagePath = p;
        int index = p.lastIndexOf('.');
        if (index >= 0 && index < p.length()) {
            imagePath = p.substring(0, index + 1) + "jpg";
        }
        return imagePath;
    }

    /**
     * Builds the header row in the same column order as addModel writes cells: count when position
     * is off, image, each selected detail in detailsIDs order, then position.
     */
    private String createTableHeader() {
        if (reportElements == null) {
            return null;
        }

        final StringBuilder builder = new StringBuilder(512);
        builder.append("<thead>");
        builder.append("\n");
        builder.append("<tr>");
        builder.append("\n");

        final boolean isPositionSelected = reportElements.getElements().contains("position");

        if (!isPositionSelected) {
            builder.append("<th ");
            builder.append(thAttributes);
            builder.append(">");
            builder.append(HtmlEntity.escapeString(
                ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("No_of_Elements")));
            builder.append("</th>");
        }

        if (reportElements.getElements().contains("picture")) {
            builder.append("<th ");
            builder.append(thAttributes);
            builder.append(">");
            builder.append(HtmlEntity.escapeString(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool")
                .getString("Image")));
            builder.append("</th>");
        }

        if (detailsIDs != null && detailsLabels != null && detailsIDs.length == detailsLabels.length) {
            for (int i = 0; i < detailsIDs.length; i++) {
                if (reportElements.getElements().contains(detailsIDs[i])) {
                    builder.append("<th ");
                    builder.append(thAttributes);
                    builder.append(">");
                    builder.append(HtmlEntity.escapeString(detailsLabels[i]));
                    builder.append("</th>");
                }
            }
        }

        if (isPositionSelected) {
            builder.append("<th ");
            builder.append(thAttributes);
            builder.append(">");
            builder.append("Position");
            builder.append("</th>");
        }

        builder.append("</thead>\n");
        return builder.toString();
    }

    /**
     * Fills the map with the unique model urls below root as keys, keeping the instances of each model.
     */
    static void getCurrentlyLoadedModels(TransformObject root, HashMap<String, LoadedModelWrapper> loadedModels) {
        // Every object in the breadth-first list is considered, and only those carrying a
        // ModelComponent that the edit policy allows to show model info are grouped.
        List<TransformObject> list = AddToSceneFactory.getTransformObjectsBreadthSearch(root);
        final TransformObjectEditPolicy transformObjectEditPolicy = new TransformObjectEditPolicy();
        list.stream().filter(tobj -> tobj.hasComponent(ModelComponent.class)).forEach(tobj -> {
            ModelComponent transModel = tobj.getComponent(ModelComponent.class);
            if (transformObjectEditPolicy.isShowModelInfoAllowed(tobj)) {
                // Instances sharing a url are appended to the existing wrapper in the list's
                // order, so the first one found stays the wrapper's representative.
                if (loadedModels.containsKey(transModel.url.get())) {
                    loadedModels.get(transModel.url.get()).addTransformObject(tobj);
                } else {
                    loadedModels.put(transModel.url.get(), new LoadedModelWrapper(tobj));
                }
            }
        });
    }

    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Local file write.")
    private void showReport() {
        boolean showedReport = false;
        String errMsg = null;
        PrintWriter writer = null;
        File f = null;
        try {
            // the room table is inserted right after the header
            if(roomTable != null)
            {
                // Inserting at headerIndex after all appends works because nothing was inserted
                // earlier to shift that offset.
                report.insert(headerIndex, roomTable.toString());
            }
            // The temp file is removed when the JVM exits, so it stays available for the window
            // for the rest of the session.
            f = File.createTempFile("report", ".html");
            f.deleteOnExit();
            // The buffer is sized to the whole report so the text is written in one pass.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(f), report.length()));
            writer.print(report.toString());
            writer.flush();
            showedReport = true;
        } catch (IOException e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        // An exception while opening the window also leads to the failure message.
        boolean showFailureMessage = !showedReport;
        if (showedReport) {
            try {
                ReportWindow rf = new ReportWindow(this.owner, f.toURI().toURL());
                rf.initComponents();
                rf.setTitle(title);
                rf.setLocationRelativeTo(owner);
                rf.setVisible(true);
            } catch (Exception e) {
                errMsg = e.getMessage();
                showFailureMessage = true;
            }
        }
        if (showFailureMessage) {
            // The exception message is appended to the dialog text when one was captured.
            JOptionPane.showMessageDialog(owner, "Failed to display report.\n"
                + (errMsg == null ? "" : errMsg),
                "Inventory Report Error", JOptionPane.WARNING_MESSAGE);

        }
    }

    /**
     * Groups the instances found for one model url; the first instance supplies the name, type and
     * url used for the whole group.
     */
    private static class LoadedModelWrapper {

        /**
         * Every instance found for the url, in the order found; the first is the one the wrapper was
         * created for.
         */
        private final List<TransformObject> transformObjects = new ArrayList<>();

        LoadedModelWrapper(TransformObject tobj) {
            transformObjects.add(tobj);
        }

        void addTransformObject(TransformObject tobj) {
            transformObjects.add(tobj);
        }

        TransformObject getTransformObject() {
            return transformObjects.get(0);
        }

        List<TransformObject> getTransformObjects() {
            return transformObjects;
        }

        /**
         * Serves both as the number of rows or the count cell for the url and as its share of the
         * progress total.
         */
        int getNumberOfModels() {
            return transformObjects.size();
        }
    }
}
