/*
 * Builds the panel in which the user picks a report style from five fixed entries, each an
 * Attachment holding a stylesheet resource path, a display name and a description, all read from
 * the report resource bundle. The combo box lists the names in the same order as stylesheetList,
 * so its selected index addresses that list directly, and a listener keeps the read-only text area
 * showing the chosen entry's description. After the dialog closes, ReportGenerator calls
 * getReportStyleSheet to open the chosen stylesheet; the raw XML entry yields null, so saveReport
 * skips the HTML transform and keeps only report.xml.
 */
package no.zenriro.hvrc.create.util.project.review.report;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import no.zenriro.hvrc.create.util.guideline.Attachment;
import no.zenriro.hvrc.create.util.project.review.Review;

public class ReportOptionsPanel extends JPanel {

    private ButtonGroup reviewerGroup = new ButtonGroup();
    private JRadioButton currentReviewer, allReviewers;

    /**
     * Entries are held in display order; position n here is item n in stylesheetComboBox, which
     * both the listener and getReportStyleSheet rely on.
     */
    private ArrayList<Attachment> stylesheetList = new ArrayList<>();
    private Attachment selectedStylesheet = null;
    private JTextArea stylesheetDescriptionArea = new JTextArea();
    private JComboBox stylesheetComboBox = new JComboBox();

    private ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/project/review/report/report");

    /**
     * Classpath prefix joined to each stylesheet file name from the bundle, giving the resource
     * path stored as the Attachment id.
     */
    public final static String STYLESHEETS = "no/zenriro/hvrc/create/util/project/review/report/style/";

    public ReportOptionsPanel(Review review, boolean isManager) {
        // The 5-pixel horizontal and vertical gaps only matter if more regions than CENTER are
        // filled.
        setLayout(new BorderLayout(5, 5));

        /* Build the combo-box for the stylesheets and select the first one */
        buildStylesheetComboBox(isManager);

        /* Set some dimensions for text area */
        stylesheetDescriptionArea.setSize(new Dimension(360, 160));
        stylesheetDescriptionArea.setLineWrap(true);
        stylesheetDescriptionArea.setWrapStyleWord(true);
        stylesheetDescriptionArea.setEditable(false);
        // The text area sits in a scroll pane of fixed preferred size, so a long description
        // scrolls instead of resizing the dialog.
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVisible(true);
        scrollPane.setPreferredSize(new Dimension(360, 160));
        scrollPane.getViewport().add(stylesheetDescriptionArea);

        JPanel reportColPanel = new JPanel();
        reportColPanel.setLayout(new FlowLayout());
        // The FlowLayout row is 400 wide, so the label and combo box share one line and the 360 by
        // 160 scroll pane wraps onto the next.
        reportColPanel.setPreferredSize(new Dimension(400, 240));
        reportColPanel
                .add(new JLabel(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util")
                        .getString("Report_style:")));
        reportColPanel.add(stylesheetComboBox);
        reportColPanel.add(scrollPane);

        add(reportColPanel, BorderLayout.CENTER);

        this.validate();
    }

    /**
     * Must run before the constructor lays out the panel, since it fills the combo box and the
     * initial description text.
     */
    private void buildStylesheetComboBox(boolean isManagerReport) {
        /* Build list of stylesheets */
        stylesheetList
                .add(new Attachment(
                        STYLESHEETS + bundle.getString("STYLESHEET_CLASSIC.XSL"),
                        bundle.getString("Classic_Guideline_Review_Report"),
                        bundle.getString("A CLASSIC HVRC CREATE REPORT WITH SUMMARY OVERVIEW AND GUIDELINE DETAILS.")));
        stylesheetList
                .add(new Attachment(
                        STYLESHEETS + bundle.getString("STYLESHEET_SUMMARY.XSL"),
                        bundle.getString("Summary_Overview_Report"),
                        bundle.getString("AN OVERVIEW SUMMARY OF GUIDELINE AND REVIEWER'S OPINION.")));
        stylesheetList
                .add(new Attachment(
                        STYLESHEETS + bundle.getString("STYLESHEET_DETAILED.XSL"),
                        bundle.getString("Guideline_Details_Report"),
                        bundle.getString("REVIEWER'S OPINION, COMMENTS, AND SNAPSHOTS PER GUIDELINE WITH HEADER FOR EACH GUIDELINE.")));
        stylesheetList
                .add(new Attachment(
                        STYLESHEETS
                                + bundle.getString("STYLESHEET_DETAILED_TABLE.XSL"),
                        bundle.getString("Guideline_Details_Tablular_Report"),
                        bundle.getString("REPORT ORGANISED AS A TABLE, WITH SNAPSHOTS REFERENCED FROM THE TABLE INCLUDED UNDER THE TABLE.")));

        /* Raw XML export has no stylesheet */
        stylesheetList
                .add(new Attachment(
                        null,
                        bundle.getString("Raw_XML_Document"),
                        bundle.getString("EXPORT RAW XML REVIEW REPORT DATA INCLUDING IMAGE DATA. USE THIS OPTION IF YOU WANT TO GENERATE REPORT DOCUMENTS USING THIRD-PARTY SOFTWARE.")));

        /* Set up the stylesheet Combo-box with the first stylesheet selected */
        selectedStylesheet = stylesheetList.get(0);
        // Items are added in list order, which keeps combo index and list index equal; the first
        // item added becomes the combo box's selection, matching selectedStylesheet.
        for (int a = 0; a < stylesheetList.size(); a++) {
            /* Set up the combo-box with this list */
            stylesheetComboBox.addItem(stylesheetList.get(a).getName());
        }
        // Set directly because the listener is only attached afterwards and so does not fire for
        // the initial selection.
        stylesheetDescriptionArea.setText(selectedStylesheet.getDescription());

        /* Listen for changes to the Combo-box values */
        stylesheetComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                /* Show the description of the selected stylesheet */
                selectedStylesheet = stylesheetList.get(stylesheetComboBox
                        .getSelectedIndex());
                // Swapping the text changes only the shown description; the stream is opened
                // later, on request.
                stylesheetDescriptionArea
                        .setText(selectedStylesheet.getDescription());
            }
        });
    }

    /**
     * Reads the selection afresh rather than trusting the listener, then opens the stylesheet
     * resource; the caller gets a new stream on each call.
     */
    public InputStream getReportStyleSheet() {
        InputStream cssStyle = null;
        /* Set selectedStylesheet to the current combo-box selection. */
        selectedStylesheet = stylesheetList.get(stylesheetComboBox
                .getSelectedIndex());
        // The raw XML entry was built with a null id, so choosing it returns null and no transform
        // takes place.
        if (selectedStylesheet != null && selectedStylesheet.getId() != null) {
            // Looks up the path on the system class path; a missing resource also gives null,
            // which the caller handles the same way as raw XML.
            cssStyle = ClassLoader.getSystemResourceAsStream(selectedStylesheet
                    .getId());
        }
        return cssStyle;
    }
}
