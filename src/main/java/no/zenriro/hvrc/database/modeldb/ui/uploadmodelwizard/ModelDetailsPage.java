package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.awt.BorderLayout;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.text.UnitConverter;

import org.jdesktop.swingx.JXDatePicker;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * The WizardPage responsible for model details of the UploadModelWizard
 * 
 */
class ModelDetailsPage extends org.netbeans.spi.wizard.WizardPage {

	private javax.swing.JLabel descriptionLabel;
	private javax.swing.JPanel detailsPanel;
	/**
	 * This array contains the ID's (attribute keys) of the database's details
	 * fields.
	 */
	private String[] detailsIDs;
	/**
	 * This string array holds each field's name
	 */
	private String[] detailsLabelsStrings;
	private JLabel[] detailsLabels;
	private JTextField[] detailsTextFields;
	private JTextArea commentsTextArea;
	private JLabel roomDateTagLabel;
	private JXDatePicker roomDateTagDatePicker;

	// i18n
	/** The path to the resources bundle */
	private static final String I18N = "no/zenriro/hvrc/database/modeldb/ui/uploadmodelwizard/uploadmodelwizard"; //$NON-NLS-1$
	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle(ModelDetailsPage.I18N);

	// Descriptive name of the page.
	private static final String description = ModelDetailsPage.BUNDLE
			.getString("Model_Details");
	private Model currentModel;

	public ModelDetailsPage(ModelDatabase database) {
		super(description, false);

		this.setLayout(new BorderLayout());

		// Create the description label
		this.descriptionLabel = new JLabel();
		this.descriptionLabel.setText(BUNDLE
				.getString("PLEASE ENTER MODEL DETAILS:"));
		this.add(this.descriptionLabel, BorderLayout.NORTH);

		// Create the panel holding the details fields
		this.detailsPanel = new JPanel();
		// One component per row, so each label sits above its field. Hidemode 3 lets hidden fields
		// take no space when they are toggled per model type.
		this.detailsPanel
				.setLayout(new MigLayout("wrap 1, fillx, hidemode 3", "fill"));
		this.add(this.detailsPanel, BorderLayout.CENTER);

		if (database != null) {
			Vector detailsTemplate = database.getDetailsTemplate();
			// Entry 0 of the template holds the attribute IDs and entry 1 the display labels. Both
			// must line up by index and hold at least two entries, since field 1 is treated
			// specially. Otherwise no fields are built.
			if (detailsTemplate != null && detailsTemplate.size() >= 2
					&& detailsTemplate.get(1) instanceof String[]) {
				detailsIDs = (String[]) detailsTemplate.get(0);
				detailsLabelsStrings = (String[]) detailsTemplate.get(1);
				// One extra label slot holds the comments label at the end. This keeps label i
				// matched with text field i.
				detailsLabels = new JLabel[detailsLabelsStrings.length + 1];
				detailsTextFields = new JTextField[detailsLabelsStrings.length];
				int i = 0;
				for (String s : detailsLabelsStrings) {
					// Label
					detailsLabels[i] = new JLabel(s + ":");
					detailsPanel.add(detailsLabels[i]);
					// TextField
					detailsTextFields[i] = new JTextField();
					detailsPanel.add(detailsTextFields[i]);

					i++;
				}
				// Add room and date tag
				roomDateTagLabel = new JLabel("Room Date:");
				detailsPanel.add(roomDateTagLabel);
				roomDateTagDatePicker = new JXDatePicker();
				// The room date starts as the current date.
				roomDateTagDatePicker.setDate(new Date());
				detailsPanel.add(roomDateTagDatePicker);
				// Add the comments
				detailsLabels[detailsLabels.length - 1] = new JLabel(BUNDLE
						.getString("COMMENTS")
						+ ":");
				detailsPanel.add(detailsLabels[detailsLabels.length - 1]);
				commentsTextArea = new JTextArea(3, 15);
				JScrollPane commentsScrollPane = new JScrollPane(
						commentsTextArea);
				detailsPanel.add(commentsScrollPane);
				// The second field is filled from the dimension and is not
				// editable.
				detailsTextFields[1].setEnabled(false);
			}
		}
	}

	public static final String getDescription() {
		return description;
	}

	/**
	 * Edits are saved on both Next and Back, so returning to this page does not lose them.
	 */
	public WizardPanelNavResult allowNext(String stepName, Map settings,
			Wizard wizard) {
		updateModelAttributes();
		return WizardPanelNavResult.PROCEED;
	}

	public WizardPanelNavResult allowBack(String stepName, Map settings,
			Wizard wizard) {
		updateModelAttributes();
		return WizardPanelNavResult.PROCEED;
	}

	protected void renderingPage() {
		// Get the model and set the name etc.
		Object model = getWizardData("MODEL");
		if (model != null && model instanceof Model) {
			Model m = (Model) model;
			int t = m.getType();
			// Fields are reset only when a different Model instance arrives. Re-entering with the
			// same model keeps the user's edits. Field 1 is not cleared here because it is
			// refreshed from the dimension below.
			if (currentModel != m && m.getName() != null) {
				detailsTextFields[0].setText(m.getName()); // Set the name
				// Clear all other information fields
				for (int i = 2; i < detailsTextFields.length; i++) {
					detailsTextFields[i].setText("");
				}
				commentsTextArea.setText("");
			}
			boolean marineModel = false;
			// Type 1 counts as marine. The fields from index 2 on are shown only for marine
			// models, and the room date only for the others.
			if (t == Model.NORMAL) {
				marineModel = true;
			}
			// hide the all information fields for non-marine model
			for (int i = 2; i < detailsTextFields.length; i++) {
				detailsLabels[i].setVisible(marineModel);
				detailsTextFields[i].setVisible(marineModel);
			}
			// hide the room date tag for marine model
			roomDateTagLabel.setVisible(!marineModel);
			roomDateTagDatePicker.setVisible(!marineModel);
			currentModel = m;
		}
		// Check the model attributes passed from the previous page
		Object attributes = getWizardData("MODEL_ATTRIBUTES");
		if (attributes != null && attributes instanceof Map) {
			Map attrs = (Map) attributes;
			// Set the dimensions
			if (attrs.get("dimension") != null) {
				detailsTextFields[1].setText(UnitConverter
						.formatDimensionString((String) attrs
								.get("dimension")));
			}
		}
	}

	/**
	 * Updates the attribute map so the model can be created by
	 * UploadModelWizard.
	 */
	private void updateModelAttributes() {
		// Extract the attributes map from wizard data
		Object attrs = this.getWizardData("MODEL_ATTRIBUTES");
		if (attrs == null || !(attrs instanceof Map)) { // Not a map...
			return;
		}

		Map attributes = (Map) attrs;
		// Update the attributes
		int i = 0;
		// Walks the IDs in step with the text fields, so there must be no more IDs than fields.
		// Index 1 is skipped so the formatted dimension text does not overwrite the dimension
		// attribute. Hidden fields are still written.
		for (String s : detailsIDs) {
			if (i == 1) { // Skip the dimension field.
				i++;
				continue;
			}
			attributes.put(s, detailsTextFields[i].getText()); // Set attrib.
			i++;
		}
		attributes.put("comments", commentsTextArea.getText());
		String dateTag = null;
		if (roomDateTagDatePicker.isVisible()
				&& roomDateTagDatePicker.getDate() != null) {
			// Stored as the decimal count of milliseconds since the epoch. The tag stays null when
			// the picker is hidden or empty, and that null overwrites any earlier tag.
			dateTag = "" + roomDateTagDatePicker.getDate().getTime();
		}
		attributes.put("dateTag", dateTag);
	}
}
