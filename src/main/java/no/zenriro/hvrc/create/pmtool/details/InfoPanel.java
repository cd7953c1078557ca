/*
 * Shows and edits one project's details in a two-column grid, with labels on the left and fields
 * for name, reference, start date, due date and description on the right. The fields start empty
 * and disabled. newProject and loadProject clear and enable them on the event dispatch thread,
 * then fill them with today's date or with the details of the database's current project. save
 * trims every field, writes them back for the current project and turns the database's return code
 * into an error dialog. The hasUnsavedChanges flag from PMPanel is set by newProject and cleared
 * by clear and by a successful save; loadProject leaves it as it is.
 */
package no.zenriro.hvrc.create.pmtool.details;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.pmtool.PMPanel;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.ProjectDetails;

/**
 * InfoPanel shows and edits the details of the current project.
 *
 */
public class InfoPanel extends PMPanel {
    private JLabel descriptionLabel;
    private JScrollPane descriptionScrollPane;
    private JTextArea descriptionTextArea;
    private JTextField dueDateField;
    private JLabel dueDateLabel;
    private JOptionPane jOptionPane1;
    private JTextField nameField;
    private JLabel nameLabel;
    private JTextField referenceField;
    private JLabel referenceLabel;
    private JTextField startDateField;
    private JLabel startLabel;
    
    /**
     * Creates new form InfoPanel
     */
    public InfoPanel() {
        // The components must be built before clear() runs, because clear dereferences every field
        // and would throw a NullPointerException on an unbuilt form.
        initComponents();
        clear();
    }

	/* (non-Javadoc)
	 * @see no.zenriro.hvrc.create.pmtool.PMPanel#clear()
	 */
	public void clear() {
		// Resets the flag and leaves all fields disabled, so a cleared panel cannot be edited
		// until newProject or loadProject enables it again.
		hasUnsavedChanges = false;
		clear(false);
	}

	// clear all fields and set whether they are editable
	private void clear(boolean editable) {
		// Empties the five input components and sets whether they are enabled; the labels and the
		// scroll pane are not touched.
		nameField.setText("");
        referenceField.setText("");
        startDateField.setText("");
        dueDateField.setText("");
        descriptionTextArea.setText("");
		nameField.setEnabled(editable);
        referenceField.setEnabled(editable);
        startDateField.setEnabled(editable);
        dueDateField.setEnabled(editable);
        descriptionTextArea.setEnabled(editable);
	}

	/** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jOptionPane1 = new javax.swing.JOptionPane();
        nameLabel = new javax.swing.JLabel();
        nameField = new javax.swing.JTextField();
        referenceLabel = new javax.swing.JLabel();
        referenceField = new javax.swing.JTextField();
        descriptionLabel = new javax.swing.JLabel();
        descriptionScrollPane = new javax.swing.JScrollPane();
        descriptionTextArea = new javax.swing.JTextArea();
        dueDateLabel = new javax.swing.JLabel();
        dueDateField = new javax.swing.JTextField();
        startLabel = new javax.swing.JLabel();
        startDateField = new javax.swing.JTextField();

        // Not opaque, so the background of whatever contains this panel shows through.
        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        nameLabel.setLabelFor(nameField);
        nameLabel.setText(bundle.getString("Project_Name:"));
        // Both constraints keep the default RELATIVE gridx and gridy, so the name label goes to
        // row 0, column 0 and the name field is placed beside it in column 1.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 0, 2, 0);
        add(nameLabel, gridBagConstraints1);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints2.insets = new java.awt.Insets(2, 8, 2, 0);
        add(nameField, gridBagConstraints2);

        referenceLabel.setLabelFor(referenceField);
        referenceLabel.setText(bundle.getString("Reference:"));
        referenceLabel.setDoubleBuffered(true);
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        // The remaining rows use explicit cells: reference in row 1, start date in row 2, due date
        // in row 3 and description in row 4. The grid position comes from gridy, not from the
        // order of the add calls, so adding the due-date row before the start-date row does not
        // change the layout.
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints5.insets = new java.awt.Insets(2, 0, 2, 0);
        add(referenceLabel, gridBagConstraints5);

        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 1;
        gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints6.insets = new java.awt.Insets(2, 8, 2, 0);
        add(referenceField, gridBagConstraints6);

        descriptionLabel.setLabelFor(descriptionTextArea);
        descriptionLabel.setText(bundle.getString("Description:"));
        descriptionLabel.setFocusCycleRoot(true);
        java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 4;
        // NORTHEAST keeps the label level with the top of the tall description area instead of
        // centring it vertically.
        gridBagConstraints13.anchor = java.awt.GridBagConstraints.NORTHEAST;
        add(descriptionLabel, gridBagConstraints13);

        descriptionScrollPane.setOpaque(false);
        // Long descriptions wrap at word boundaries instead of scrolling sideways.
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setPreferredSize(new java.awt.Dimension(450, 240));
        descriptionScrollPane.setViewportView(descriptionTextArea);

        java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
        gridBagConstraints14.gridx = 1;
        gridBagConstraints14.gridy = 4;
        // The scroll pane has no fill, so GridBagLayout gives it its preferred size instead of
        // stretching it like the single-line fields.
        gridBagConstraints14.insets = new java.awt.Insets(0, 8, 0, 0);
        add(descriptionScrollPane, gridBagConstraints14);

        dueDateLabel.setLabelFor(dueDateField);
        dueDateLabel.setText(bundle.getString("Due_Date:"));
        java.awt.GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 3;
        gridBagConstraints15.anchor = java.awt.GridBagConstraints.EAST;
        // The extra 8-pixel bottom inset on the due-date row leaves a gap above the description
        // row.
        gridBagConstraints15.insets = new java.awt.Insets(2, 0, 8, 0);
        add(dueDateLabel, gridBagConstraints15);

        java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
        gridBagConstraints16.gridx = 1;
        gridBagConstraints16.gridy = 3;
        gridBagConstraints16.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints16.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints16.insets = new java.awt.Insets(2, 8, 8, 0);
        add(dueDateField, gridBagConstraints16);

        startLabel.setLabelFor(startDateField);
        startLabel.setText(bundle.getString("Start_Date:"));
        java.awt.GridBagConstraints gridBagConstraints17 = new java.awt.GridBagConstraints();
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 2;
        gridBagConstraints17.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints17.insets = new java.awt.Insets(2, 0, 2, 0);
        add(startLabel, gridBagConstraints17);

        java.awt.GridBagConstraints gridBagConstraints18 = new java.awt.GridBagConstraints();
        gridBagConstraints18.gridx = 1;
        gridBagConstraints18.gridy = 2;
        gridBagConstraints18.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints18.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints18.insets = new java.awt.Insets(2, 8, 2, 0);
        add(startDateField, gridBagConstraints18);
    }

	/* (non-Javadoc)
	 * @see no.zenriro.hvrc.create.pmtool.PMPanel#newProject()
	 */
	public void newProject() {
		// do this later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The fields are emptied and enabled first, so only the start date is prefilled,
				// with today's date.
				clear(true);
				startDateField.setText(getCurrentDate());
			}
		});

		// Set at once, before the queued Runnable runs, so needsSave() already reports true when
		// newProject returns.
		hasUnsavedChanges = true;
	}

	/* (non-Javadoc)
	 * @see no.zenriro.hvrc.create.pmtool.PMPanel#loadProject(boolean)
	 */
	public void loadProject(final boolean silent) {
		// do this later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Fields are cleared and enabled before the lookup, so values from a previously
				// shown project never remain if the lookup fails.
				clear(true);
				
				// get project details from database and update fields
				ProjectDetails projectDetails = ProjectDatabase.getInstance().getProjectDetails(ProjectDatabase.getInstance().getCurrentProject());
				
				// A null result shows a warning but leaves the fields empty and editable, so
				// details can still be entered and saved for the current project.
				if (projectDetails == null) {
					// something went wrong!
					showWarning(
							bundle.getString("Failed_to_retrieve_project_details") + "\n" + 
							bundle.getString("Details_will_be_added"),
							bundle.getString("Warning"));					
					clear(true);
				}
				else {
					// stick this in the fields boxes
					nameField.setText(projectDetails.getFullname());
		    		referenceField.setText(projectDetails.getReference());
		    		startDateField.setText(projectDetails.getStartDate());
		    		dueDateField.setText(projectDetails.getDueDate());
		    		descriptionTextArea.setText(projectDetails.getDescription());
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread and reads the fields directly, unlike newProject and
	 * loadProject, which queue their work.
	 */
	@Override
	public void save() {
		// all fields are trimmed first
		ProjectDetails projectDetails = new ProjectDetails(nameField.getText().trim(), referenceField.getText().trim(),
				startDateField.getText().trim(), dueDateField.getText().trim(), descriptionTextArea.getText().trim());

		// The current project is looked up again at save time, so the details are written to
		// whichever project is current then, not necessarily the one that was loaded.
		int returnCode = ProjectDatabase.getInstance().setProjectDetails(ProjectDatabase.getInstance().getCurrentProject(), projectDetails);

		// Return code 1 means saved and 2 means the server-side update failed; any other value,
		// for example 0, is treated as a failure to reach the project database.
		switch (returnCode) {
		// saved
		case 1:
			break;

		// database update failed on the server
		case 2:
			showError(
					bundle.getString("Failed_to_save_project_details") + " " +	bundle.getString("(database_update_failed_on_server)"),
					bundle.getString("Project_Database_Update_Error"));
			break;	

		default:
			showError(
					bundle.getString("Failed_to_save_project_details") + " " + bundle.getString("(failed_to_locate_project_server_database)"),
					bundle.getString("Project_Server_Communications_Error"));
			break;
		}

		// Cleared only when the save succeeded. After a failed save the changes stay pending.
		if (returnCode == 1) {
			hasUnsavedChanges = false;
		}
	}

	/* (non-Javadoc)
	 * @see no.zenriro.hvrc.create.pmtool.PMPanel#closeWindows()
	 */
	public void closeWindows() {
		// nothing to do here
	}
	
	/**
	 * Get today's date
	 * 
	 * @return the current date as String
	 */
	private String getCurrentDate() {
		// Formatted with the default locale's default date style, so the text varies by locale;
		// this is the string save stores unless the user edits it.
		return DateFormat.getDateInstance().format(new Date());
	}
	
}
