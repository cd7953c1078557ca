package no.zenriro.hvrc.database.modeldb.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;

/**
 * Panel for displaying information details for a model in the model database.
 * 
 * The description fields are taken from the details template of the
 * database. Details are shown as label/value pairs next to the model icon,
 * and comments are displayed in a text area below them.
 * 
 * @see DescriptionPanel
 */
public class ModelDetailsPanel extends DescriptionPanel {
	/** Type of model - (1) normal (2) manikin (4) room. */
	private int modelType;

	/**
	 * These are parallel arrays with one entry per labelFields item. They exist only when isOK()
	 * held at construction, so every use is guarded by isOK().
	 */
	private JLabel descriptionLabels[], valueLabels[];

	/** Text area for model comments/notes. */
	private JTextArea commentsTextArea;

	/** Scroll pane for description text area. */
	private JScrollPane scrollPane;

	/** Panels that show the description of a model. */
	private JPanel detailsPanel, labelsPanel, valuesPanel;

	/** Panel that shows the notes/comments of a model. */
	private JPanel commentsPanel = null;

	/** Image icon of a model. */
	private ImageIcon icon;

	/** Label for displaying icon. */
	private JLabel iconLabel;

	/** Used to get model data from the database. */
	private ModelDatabase db = null;

	/** Reference to the dialog that owns this panel. */
	private ModelDetailsDialog ownerDialog = null;

	private String modelPath = "";

	private Model model = null;

	private boolean enablePreview = false;

	private boolean previewListenerAdded = false;

	/**
	 * Constructor that initializes the panel's components and sets up a
	 * reference to the model database.
	 * 
	 * @param db
	 *            ModelDatabase that holds this model.
	 */
	public ModelDetailsPanel(ModelDatabase db) {
		this.db = db;
		setTemplate(this.db.getDetailsTemplate());
		initComponents();
	}

	/** Clears description fields. */
	@Override
	public void clear() {
		if (isOK()) {
			for (int i = 0; i < valueLabels.length; i++)
				valueLabels[i].setText("");
			commentsTextArea.setText("");
		}
		icon = null;
		iconLabel.setIcon(icon);
		modelPath = "";
		model = null;
		// The tooltip is reset to the empty path along with the icon.
		iconLabel.setToolTipText(modelPath);
	}

	/**
	 * Update panel with details of a model from the database (such as type
	 * of model, description fields, notes/comments etc.)
	 */
	public void update(String path, Date date, String modelIconURL) {
		// Details go first because they set modelPath, which the icon step uses as its tooltip.
		updateDetails(path, date);
		updateModelIcon(modelIconURL);
	}

	/**
	 * The model is kept for the preview click; update(String, Date, String) leaves it unchanged. A
	 * null model throws here.
	 */
	public void update(Model model, Date date) {
		this.model = model;
		updateDetails(model.getPath(), date);
		updateModelIcon(model.getIconURL());
	}

	public void update(Model model) {
		update(model, null);
	}

	/**
	 * Sets the model type. Fields beyond the first two are only shown for
	 * normal models (type 1).
	 */
	@Override
	public void setType(int type) {
		modelType = type;
		if (isOK()) {
			// Manikin (2), room (4) and unrecognised types show only the first two rows.
			boolean visible = (modelType == Model.NORMAL ? true : false);
			for (int i = 2; i < valueLabels.length; i++) {
				descriptionLabels[i].setVisible(visible);
				valueLabels[i].setVisible(visible);
			}
		}
	}

	public void enablePreview(boolean enablePreview) {
		this.enablePreview = enablePreview;
	}

	/** Updates model icon, waiting up to ten seconds for the image to load. */
	private void updateModelIcon(String modelIconURL) {
		if (modelIconURL == null) {
			icon = null;
			iconLabel.setIcon(icon);
			return;
		}
		try {
			icon = new ImageIcon(new URL(modelIconURL));
			int status = -1;
			// This polls without sleeping, so the calling thread stays busy for up to 10000 ms
			// while the image loads.
			double t0 = System.currentTimeMillis();
			while (System.currentTimeMillis() < t0 + 10000.0) {
				status = icon.getImageLoadStatus();
				if (status == MediaTracker.COMPLETE
						|| status == MediaTracker.ERRORED
						|| status == MediaTracker.ABORTED)
					break;
			}
			// A timeout can leave the status at LOADING, and that drops the icon too.
			if (status != MediaTracker.COMPLETE)
				icon = null;
		} catch (MalformedURLException e) {
			System.err.println(e.toString());
			icon = null;
		}
		iconLabel.setIcon(icon);
		iconLabel.setToolTipText(modelPath);
	}

	/** Initialize components. */
	@Override
	protected final void initComponents() {
		// Panel for containing model details,
		// lower side will optionally contain notes.
		setLayout(new BorderLayout());
		JPanel modelDetailsPanel = new JPanel();
		modelDetailsPanel.setLayout(new BorderLayout());

		iconLabel = new JLabel();
		iconLabel.setPreferredSize(new Dimension(160, 160));
		iconLabel.setMaximumSize(new Dimension(160, 160));
		iconLabel.setBorder(new CompoundBorder(new EmptyBorder(15, 14, 14, 16),
				new LineBorder(Color.gray)));

		detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout());
		detailsPanel.setBorder(new EmptyBorder(15, 11, 11, 11));
		detailsPanel.setPreferredSize(new Dimension(340, 160));

		labelsPanel = new JPanel();
		labelsPanel.setLayout(new BoxLayout(labelsPanel, BoxLayout.Y_AXIS));
		valuesPanel = new JPanel();
		valuesPanel.setLayout(new BoxLayout(valuesPanel, BoxLayout.Y_AXIS));
		// With an unusable template no rows are built, and the panel shows only the icon and
		// comments.
		if (isOK()) {
			JLabel tmp = new JLabel();
			tmp.putClientProperty("JComponent.sizeVariant", "small");
			Font font = tmp.getFont();
			// Values use the plain font and field names use the bold one, both at the size of a
			// small-variant label.
			Font font1 = font.deriveFont(Font.PLAIN, font.getSize());
			Font font2 = font.deriveFont(Font.BOLD, font.getSize());

			descriptionLabels = new JLabel[labelFields.length];
			valueLabels = new JLabel[labelFields.length];

			for (int i = 0; i < labelFields.length; i++) {
				descriptionLabels[i] = new JLabel(String.format("  %s:  ",
						labelFields[i]));
				descriptionLabels[i].setFont(font2);
				labelsPanel.add(descriptionLabels[i]);
				valueLabels[i] = new JLabel();
				valueLabels[i].setFont(font1);
				valuesPanel.add(valueLabels[i]);
			}
		}

		commentsPanel = new JPanel();
		commentsPanel.setBorder(new EmptyBorder(0, 11, 11, 11));
		// The text area is 10 rows by 15 columns; the scroll pane's preferred size below sets the
		// space actually used.
		commentsTextArea = new JTextArea(10, 15);
		commentsTextArea.setLineWrap(true);
		commentsTextArea.setWrapStyleWord(true);
		commentsTextArea.setEditable(false);
		scrollPane = new JScrollPane(commentsTextArea);
		scrollPane.setPreferredSize(new Dimension(500, 172));
		scrollPane.setMinimumSize(new Dimension(500, 170));
		commentsPanel.add(scrollPane);

		detailsPanel.add(labelsPanel, BorderLayout.WEST);
		detailsPanel.add(valuesPanel, BorderLayout.CENTER);
		modelDetailsPanel.add(iconLabel, BorderLayout.WEST);
		modelDetailsPanel.add(detailsPanel, BorderLayout.CENTER);
		add(modelDetailsPanel, BorderLayout.CENTER);
		add(commentsPanel, BorderLayout.SOUTH);
	}

	protected void setOwnerDialog(ModelDetailsDialog ownerDialog) {
		this.ownerDialog = ownerDialog;
	}

	/**
	 * Get details and comments of a model from <code>ModelDatabase</code>.
	 */
	private void updateDetails(String newPath, Date date) {
		if (!isOK())
			return;
		// Check for empty fields from query.
		boolean emptyFields = false;
		String text = null;
		// idFields gets "type" added last. For example, 3 id fields give 4 names, with the type at
		// index 3.
		String fieldNames[] = new String[idFields.length + 1];
		String fieldValues[];
		System.arraycopy(idFields, 0, fieldNames, 0, idFields.length);
		fieldNames[fieldNames.length - 1] = "type";
		fieldValues = db.getModelAttributes(newPath, date, fieldNames);
		// A missing result, or one whose length differs from the names, counts as a failed read.
		if (fieldValues == null || fieldValues.length != fieldNames.length) {
			emptyFields = true;
		}
		if (!emptyFields) {
			text = db.getModelComments(newPath, date);
			// Null comments also count as a failure, even when the attributes were read.
			if (text == null) {
				emptyFields = true;
			} else {
				text = text.trim();
			}
		}
		if (!emptyFields) {
			for (int i = 0; i < fieldNames.length; i++) {
				// Only the first field named "dimension" is reformatted.
				if (fieldNames[i].equalsIgnoreCase("dimension")) {
					fieldValues[i] = formatDimensionString(fieldValues[i]);
					break;
				}
			}

			String typeStr = fieldValues[fieldValues.length - 1];
			// An unrecognised type string keeps the previous type and row visibility.
			if (typeStr.equalsIgnoreCase("normal"))
				setType(Model.NORMAL);
			else if (typeStr.equalsIgnoreCase("manikin"))
				setType(Model.MANIKIN);
			else if (typeStr.equalsIgnoreCase("room"))
				setType(Model.ROOM);

			// The last value is the type and gets no row. This assumes valueLabels has at least
			// idFields.length entries.
			for (int i = 0; i < fieldValues.length - 1; i++) {
				valueLabels[i].setText(fieldValues[i] + "\n");
				valueLabels[i].setToolTipText(fieldValues[i] + "\n");
			}
			commentsTextArea.setText(text);
			commentsTextArea.setCaretPosition(0);
			// Outside a dialog nothing is packed, and the comments area keeps its visibility.
			// Comments that are empty after trimming hide the area.
			if (ownerDialog != null) {
				commentsPanel.setVisible(!text.isEmpty());
				ownerDialog.pack();
			}
			modelPath = newPath;
			if (enablePreview && !previewListenerAdded) {
				previewListenerAdded = true;
				// The listener reads model only at click time, so it previews whatever model was
				// set most recently.
				iconLabel.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (model != null)
							showPreview(model.getModelURL());
						else
							System.err
									.println("ModelDetailsPanel: Requested preview of null model");
					}
				});
			}
		} else {
			// On any failed read, all fields are cleared before the error is shown.
			clear();
			JOptionPane.showMessageDialog(
					this,
					ResourceBundle
							.getBundle("no/zenriro/hvrc/database/util")
							.getString(
									"Error_in_reading_comments_on_server!"),
					ResourceBundle.getBundle("no/zenriro/hvrc/database/util")
							.getString("Comments_Error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void showPreview(String modelURL) {
		System.out.println("Preview " + modelURL + " (not implemented)");
	}
}
