/*
 * Builds and manages a form of labelled text fields plus a free-text comments area, driven by the
 * inherited labelFields and idFields arrays and the templateOK flag. initComponents must run
 * first, because the setters and getters index commentsFields, commentsLabels and commentsArea,
 * which it creates. Values travel as parallel arrays: getElements yields the field ids plus
 * "comments", and getComments and setComments use the same order, with the last slot for the area.
 * A field whose id is "tags" becomes a JTagField whose edits are forwarded to registered
 * TagChangeListeners while notifications are enabled.
 */
package no.zenriro.hvrc.create.modelbank.ui.comments;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import no.zenriro.hvrc.create.core.tags.JTagField;
import no.zenriro.hvrc.create.core.tags.ModelTags;
import no.zenriro.hvrc.database.modeldb.ui.DescriptionPanel;

/**
 * CommentsPanel is used to view and edit additional information about the
 * various objects in the tree (models, body parts, etc).
 * 
 */
public class CommentsPanel extends DescriptionPanel {

    /**
     * Handed to the JTagField as its frame when initComponents builds it, so setOwner has to be
     * called before initComponents to take effect.
     */
    private Frame owner;

    public CommentsPanel() {
        this.owner = null;
    }

    public void setOwner(Frame owner) {
        this.owner = owner;
    }

    /**
     * This method is responsible to init all components of the CommentsPanel
     * class
     */
    public final void initComponents() {

        int i;
        Dimension textFieldSize;
        JLabel fakeLabel;
        // The font is read from a throwaway label and applied to every label, field and the
        // comments area, so they all share one font.
        Font fonta = null;

        setLayout(new BorderLayout());
        fakeLabel = new JLabel();
        fakeLabel.putClientProperty("JComponent.sizeVariant", "small");
        fonta = fakeLabel.getFont();
        mainCommentsPanel = new JPanel();
        mainCommentsPanel.setLayout(new BorderLayout());
        mainCommentsPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        GridLayout gridLayout = new GridLayout(0, 1);
        commentsPanel = new JPanel();
        commentsPanel.setLayout(gridLayout);

        if (templateOK) {
            // Labels get one extra slot, at index labelFields.length, for the "Comments" label;
            // fields match labelFields index for index, and idFields is read with the same index,
            // so it must be at least as long.
            commentsLabels = new JLabel[labelFields.length + 1];
            commentsFields = new JTextField[labelFields.length];

            textFieldSize = new Dimension(175, 25);
            for (i = 0; i < labelFields.length; i++) {
                commentsLabels[i] = new JLabel("  " + labelFields[i] + ":");
                commentsLabels[i].setPreferredSize(textFieldSize);
                commentsLabels[i].setMinimumSize(textFieldSize);
                commentsLabels[i].setMaximumSize(textFieldSize);
                commentsLabels[i].setFont(fonta);
                commentsPanel.add(commentsLabels[i]);
                // The id match ignores case; if more than one id is "tags", tagField ends up
                // holding the last one built.
                if (idFields[i].equalsIgnoreCase("tags")) {
                    // If the field id is “tags”, a JTagField is placed here
                    tagField = new JTagField(owner, ModelTags.getTags());
                    commentsFields[i] = tagField;
                    commentsFields[i].setEditable(true);
                    // Insert, remove and attribute changes all lead to the same notification, so
                    // listeners hear about every edit of the tag text.
                    tagField.getDocument().addDocumentListener(new DocumentListener() {

                        @Override
                        public void insertUpdate(DocumentEvent documentEvent) {
                            notifyTagChange();
                        }

                        @Override
                        public void removeUpdate(DocumentEvent documentEvent) {
                            notifyTagChange();
                        }

                        @Override
                        public void changedUpdate(DocumentEvent documentEvent) {
                            notifyTagChange();
                        }

                        private void notifyTagChange() {
                            // The flag starts false, so no listener is called until
                            // setTagChangeNotificationsEnabled(true) has been called.
                            if (tagChangeNotificationsEnabled) {
                                fireTagsChanged();
                            }
                        }
                    });
                } else {
                    commentsFields[i] = new JTextField();
                }
                commentsFields[i].setPreferredSize(textFieldSize);
                commentsFields[i].setMinimumSize(textFieldSize);
                commentsFields[i].setMaximumSize(textFieldSize);
                commentsFields[i].setFont(fonta);
                commentsPanel.add(commentsFields[i]);
                // Every field starts disabled; setComments and setType are what enable them.
                commentsFields[i].setEnabled(false);
            }
            commentsLabels[labelFields.length] = new JLabel(
                    "  "
                            + ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Comments")
                            + ":");

            commentsLabels[labelFields.length].setFont(fonta);
            commentsPanel.add(commentsLabels[labelFields.length]);

            commentsPanel.setSize(256, 300);

            commentsArea = new JTextArea(4, 15);
            commentsArea.setLineWrap(true);
            commentsArea.setWrapStyleWord(true);
            commentsArea.setFont(fonta);
            commentsArea.setEnabled(false);
            scrollPane = new JScrollPane(commentsArea);
        }
        mainCommentsPanel.add(commentsPanel, "North");
        // When isOK() is false, a "Not_available" label is added to the grid in place of the
        // comments area.
        if (isOK()) {
            mainCommentsPanel.add(scrollPane, "Center");
        } else {
            commentsPanel.add(new JLabel(ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank")
                    .getString("Not_available")));
        }
        setLayout(new BorderLayout());
        add(mainCommentsPanel, "Center");
    }

    /**
     * This method get all the info comments
     * 
     * @return a String[] with all the comments
     */
    public String[] getComments() {
        int i;
        String[] commentsArray;

        // Returns labelFields.length + 1 entries, for example four for three labels: indexes 0 to
        // 2 hold trimmed field text and index 3 holds the area text, which is not trimmed.
        if (labelFields == null) {
            return null;
        }
        commentsArray = new String[labelFields.length + 1];
        for (i = 0; i < commentsFields.length; i++) {
            commentsArray[i] = commentsFields[i].getText().trim();
        }
        commentsArray[labelFields.length] = commentsArea.getText();
        return commentsArray;
    }

    /**
     * This method returns the field ids followed by "comments"
     * 
     * @return String[] with Elements
     */
    public String[] getElements() {
        int i;
        String[] elements;

        if (idFields == null) {
            return null;
        }
        // Ids are trimmed and "comments" is appended, matching the slot order used by getComments
        // and setComments.
        elements = new String[idFields.length + 1];
        for (i = 0; i < idFields.length; i++) {
            elements[i] = idFields[i].trim();
        }
        elements[idFields.length] = "comments";
        return elements;
    }

    /**
     * This method set all the comments
     * 
     * @param comments String[] to set
     */
    public void setComments(String[] comments) {
        int i;

        if (!isOK() || comments == null) {
            return;
        }
        // All entries but the last go to commentsFields by index; null entries are replaced with
        // "" in the caller's own array.
        for (i = 0; i < comments.length - 1; i++) {
            if (comments[i] == null) {
                comments[i] = "";
            }
            commentsFields[i].setText(comments[i].trim());
            // A "dimension" field is filled in but kept disabled so it cannot be edited here.
            if (idFields[i].equalsIgnoreCase("dimension")) {
                commentsFields[i].setEnabled(false);
            } else {
                commentsFields[i].setEnabled(true);
            }
        }
        // When the last entry is null the area keeps its previous text and enabled state.
        if (comments[comments.length - 1] != null) {
            commentsArea.setText(comments[comments.length - 1].trim());
            commentsArea.setEnabled(true);
        }
    }

    /**
     * This method set the modelName
     * 
     * @param modelName String to set
     */
    public void setModelName(String modelName) {

        if (!isOK()) {
            return;
        }
        // Index 0 is treated as the model-name field.
        commentsFields[0].setText(modelName);
    }

    /**
     * This method set the comments notes
     * 
     * @param notes String to set
     */
    public void setNotes(String notes) {
        if (!isOK()) {
            return;
        }
        if (notes != null) {
            commentsArea.setText(notes.trim());
        } else {
            commentsArea.setText("");
        }
    }

    /**
     * This method get the modelName
     * 
     * @return the String ModelName
     */
    public String getModelName() {
        if (!isOK()) {
            return null;
        }
        return commentsFields[0].getText().trim();
    }

    /**
     * This method set the dimension valude
     * 
     * @param dimension a valid String to set
     */
    public void setDimension(String dimension) {
        int i;

        if (!isOK()) {
            return;
        }
        // Only indexes 1 up to idFields.length - 3 are searched; with six ids that is indexes 1 to
        // 3, and only the first "dimension" match is written.
        for (i = 1; i < idFields.length - 2; i++) {
            if (idFields[i].equalsIgnoreCase("dimension")) {
                commentsFields[i].setText(dimension);
                break;
            }
        }
    }

    /**
     * This method clear comments fields
     */
    public void clear() {
        if (!isOK()) {
            return;
        }
        for (JTextField cmntsFields : commentsFields) {
            cmntsFields.setText("");
            cmntsFields.setEnabled(false);
        }
        commentsArea.setText("");
        commentsArea.setEnabled(false);
    }

    /**
     * This method set the type of commentsPanel
     * 
     * @param type an integer that defines which fields are shown
     */
    public void setType(int type) {
        int i;
        boolean fieldEnabled;

        // Any value other than 1, 2 or 4 is stored as 1.
        if (type != 1 && type != 4 && type != 2) {
            this.type = 1;
        } else {
            this.type = type;
        }

        // Computed from the argument rather than the stored type, so it is true only when the
        // argument itself is 1.
        fieldEnabled = type == 1;

        if (!isOK()) {
            return;
        }
        // Field 0 is always enabled and field 1 is left as it is; for types 2 and 4, fields from
        // index 2 on are hidden along with their labels, so with five fields indexes 2 to 4
        // disappear.
        commentsFields[0].setEnabled(true);
        for (i = 2; i < commentsFields.length; i++) {
            commentsFields[i].setEnabled(fieldEnabled);
            commentsFields[i].setVisible(fieldEnabled);
            commentsLabels[i].setVisible(fieldEnabled);
        }
        commentsArea.setEnabled(true);
    }

    public String[] getTags() {
        // tagField is assigned only when initComponents met a "tags" id.
        return tagField.getTags();
    }

    public static interface TagChangeListener {

        void tagsChanged();
    }

    public void addTagChangeListener(TagChangeListener listener) {
        // Null and already-registered listeners are ignored, so each listener is called at most
        // once per change, in the order it was added.
        if (listener != null && !tagChangeListeners.contains(listener)) {
            tagChangeListeners.add(listener);
        }
    }

    public void removeTagChangeListener(TagChangeListener listener) {
        tagChangeListeners.remove(listener);
    }

    public void setTagChangeNotificationsEnabled(boolean tagChangeNotificationsEnabled) {
        this.tagChangeNotificationsEnabled = tagChangeNotificationsEnabled;
    }

    private void fireTagsChanged() {
        // Called synchronously from the tag field's document listener, once for each document
        // event.
        for (TagChangeListener listener : tagChangeListeners) {
            listener.tagsChanged();
        }
    }
    private final List<TagChangeListener> tagChangeListeners = new ArrayList<TagChangeListener>();
    private boolean tagChangeNotificationsEnabled = false;

    protected JPanel mainCommentsPanel;
    protected JPanel commentsPanel;
    protected JLabel[] commentsLabels;
    protected JTextField[] commentsFields;
    protected JTagField tagField = null;
    protected JTextArea commentsArea;
    protected JScrollPane mainScrollPane;
    protected JScrollPane scrollPane;
}
