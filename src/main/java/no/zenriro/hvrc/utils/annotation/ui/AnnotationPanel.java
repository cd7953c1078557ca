/*
 * Swing form that shows one Annotation and writes the user's edits back into it. setAnnotation
 * chooses which annotation the panel listens to and copies its fields into the widgets. Edits to
 * title, description, flag and type go through handleChange, which updates the annotation and
 * stamps the modification time and the current OS user. An optional AnnotationDialogOwner supplies
 * display names for target ids, navigates to a target and provides the id used when retargeting.
 * Read-only mode and the absence of an annotation both disable the editing widgets.
 */
package no.zenriro.hvrc.utils.annotation.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationI18N;
import no.zenriro.hvrc.utils.annotation.AnnotationType;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class AnnotationPanel extends JPanel {
    public final JFormattedTextField created = new JFormattedTextField();
    public final JTextArea description = new JTextArea();
    private final JCheckBox flagged = new JCheckBox();
    public final JButton goToSelectionButton = new JButton();
    private final JScrollPane descriptionScrollPane = new JScrollPane();
    public final JFormattedTextField lastModified = new JFormattedTextField();
    public final JButton setBtn = new JButton();
    public final JTextField targetName = new JTextField();
    public final JTextField title = new JTextField();
    public final JComboBox type = new JComboBox();

    /**
     * The annotation being edited; every listener below writes into it and does nothing while it
     * is null.
     */
    private Annotation annotation;
    /**
     * Read once from the JVM's user.name system property at construction and recorded as last
     * modifier on every stamped change.
     */
    private String userName = System.getProperty("user.name");
    /**
     * May stay null; target names then fall back to the raw target id and the go-to button does
     * nothing.
     */
    AnnotationDialogOwner dialogOwner = null;
    /**
     * Only consulted when a new annotation is loaded; setReadOnly applies the new mode to the
     * widgets itself.
     */
    private boolean readOnly;

    /**
     * Committing on focus loss saves title and description text when the user tabs or clicks away,
     * not only on Enter.
     */
    private FocusListener focusListener = new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            handleChange(e.getSource());
        }
    };

    /**
     * Fires for Enter in the title field, toggling the checkbox and a user selection in the type
     * combo.
     */
    private ActionListener actionListener = e -> {
        handleChange(e.getSource());
    };

    /**
     * Whenever the annotation reports a property change, the whole form is reloaded from the
     * event's source.
     */
    private PropertyChangeListener propertyChangeListener = evt -> {
          setAnnotation((Annotation) evt.getSource());
    };

    public static void main(String[] args) {
        Annotation annotation = new Annotation();
        annotation.setTitle("Hello World");
        annotation.setType("ATTENTION");

        AnnotationPanel panel = new AnnotationPanel();
        panel.setAnnotation(annotation);
        UIUtils.showComponentInJFrame(panel);
    }

    public AnnotationPanel() {
        title.addActionListener(actionListener);
        title.addFocusListener(focusListener);
        description.addFocusListener(focusListener);
        description.setColumns(20);
        description.setLineWrap(true);
        description.setRows(5);
        description.setWrapStyleWord(true);
        descriptionScrollPane.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        descriptionScrollPane.setViewportView(description);

        // The combo lists the AnnotationType values, with NONE selected until an annotation is
        // loaded.
        type.setModel(new DefaultComboBoxModel(AnnotationType.values().toArray()));
        type.setSelectedItem(AnnotationType.NONE);
        type.addActionListener(actionListener);

        created.setEditable(false);
        lastModified.setEditable(false);
        targetName.setEditable(false);

        goToSelectionButton.setIcon(new ImageIcon(getClass().getResource("/no/zenriro/hvrc/utils/annotation/ui/images/goto.png"))); // NOI18N
        goToSelectionButton.setToolTipText(AnnotationI18N.getString("Go_to_target")); // NOI18N
        goToSelectionButton.setMinimumSize(new Dimension(28, 28));
        goToSelectionButton.setPreferredSize(new Dimension(28, 28));
        // Client property read by the macOS Aqua look and feel; other look and feels ignore
        // unknown client properties.
        goToSelectionButton.putClientProperty("JButton.buttonType", "square");
        goToSelectionButton.addActionListener(this::goToSelectionButtonActionPerformed);

        setBtn.setIcon(new ImageIcon(getClass().getResource("/no/zenriro/hvrc/utils/annotation/ui/images/anchor.png"))); // NOI18N
        setBtn.setToolTipText(AnnotationI18N.getString("Set_new_target")); // NOI18N
        setBtn.setMinimumSize(new Dimension(28, 28));
        setBtn.setPreferredSize(new Dimension(28, 28));
        setBtn.putClientProperty("JButton.buttonType", "square");
        setBtn.addActionListener(this::setBtnActionPerformed);

        setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
        setPreferredSize(new Dimension(383, 600));
        // Two-column MigLayout: each label fills the first cell and its widget the second, and
        // "wrap" ends the row.
        setLayout(new MigLayout("insets 0", "", ""));
        add(new JLabel(AnnotationI18N.getString("Title")));
        add(title, "growx, wrap");
        add(new JLabel(AnnotationI18N.getString("Description")), "top");
        add(descriptionScrollPane, "grow, push, wrap");
        add(new JLabel(AnnotationI18N.getString("Flagged")));
        add(flagged, "growx, wrap");
        add(new JLabel(AnnotationI18N.getString("Type")));
        add(type, "growx, wrap");
        add(new JLabel(AnnotationI18N.getString("Created")));
        add(created, "growx, wrap");
        add(new JLabel(AnnotationI18N.getString("Last_Modified")));
        add(lastModified, "growx, wrap");
        add(new JLabel(AnnotationI18N.getString("Target")));
        // "split3" places the target name and both buttons in one cell so they share the second
        // column.
        add(targetName, "split3, growx");
        add(goToSelectionButton);
        add(setBtn, "wrap");

        flagged.addActionListener(actionListener);

        // Starting with no annotation leaves the fields empty and the editing widgets disabled.
        setAnnotation(null);
    }

    private void goToSelectionButtonActionPerformed(ActionEvent evt) {
        if (dialogOwner != null && annotation != null) {
            dialogOwner.gotoTarget(annotation.getTargetId());
        }
    }

    private void setBtnActionPerformed(ActionEvent evt) {
        // A confirmation is shown only when the owner's current target id differs from the
        // annotation's, and the id changes only on YES.
        if (!annotation.getTargetId().equals(dialogOwner.getTargetId())) {
            String q = AnnotationI18N.getString("New_Target");
            String t = AnnotationI18N.getString("Set_new_target");
            if (JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(setBtn), q, t, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                annotation.setTargetId(dialogOwner.getTargetId());
            }
        }
    }

    /**
     * The target name is recomputed because the owner changes how ids are displayed.
     */
    public void setAnnotationEditorDialogOwner(AnnotationDialogOwner dialogOwner) {
        this.dialogOwner = dialogOwner;
        updateTargetName();
    }

    /**
     * The listener moves from the old annotation to the new one, so the panel never listens to two
     * annotations at once.
     */
    public void setAnnotation(Annotation annotation) {
        if (this.annotation != null) {
            this.annotation.removePropertyChangeListener(propertyChangeListener);
        }

        this.annotation = annotation;

        if (this.annotation != null) {
            this.annotation.addPropertyChangeListener(propertyChangeListener);
        }

        if (annotation != null) {
            title.setText(annotation.getTitle());
            description.setText(annotation.getDescription());
            flagged.setSelected(annotation.isFlagged());
            created.setValue(annotation.getCreated());
            lastModified.setValue(annotation.getLastModified());
            // Type strings are matched case-insensitively; an unrecognised string yields null and
            // the raw string is offered to the combo instead.
            AnnotationType type = AnnotationType.valueOfIgnoreCase(annotation.getType());
            // The listener is detached during this programmatic selection, because otherwise
            // handleChange would write the type back and stamp a modification merely from loading.
            this.type.removeActionListener(actionListener);
            this.type.setSelectedItem(type != null ? type : annotation.getType());
            this.type.addActionListener(actionListener);
            updateTargetName();
        } else {
            // Selecting NONE here does fire the listener, but handleChange returns at once because
            // the annotation is already null.
            title.setText("");
            description.setText("");
            flagged.setSelected(false);
            created.setText("");
            lastModified.setText("");
            targetName.setText("");
            this.type.setSelectedItem(AnnotationType.NONE);
        }

        // Editing is enabled only when an annotation is loaded and the panel is not read-only.
        setComponentsEnabled(annotation != null && !this.isReadOnly());
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    /**
     * Package-private; it changes the target id without asking and refreshes the displayed name.
     */
    void setTarget(String newTargetId) {
        if (annotation != null) {
            annotation.setTargetId(newTargetId);
            updateTargetName();
        }
    }

    private void updateTargetName() {
        if (annotation != null) {
            String targetId = annotation.getTargetId();
            if (dialogOwner != null) {
                targetName.setText(dialogOwner.getTargetName(targetId));
            } else {
                targetName.setText(targetId);
            }
        }
    }

    /**
     * Title and description changes stamp a modification only when the text really differs, while
     * flag and type changes always stamp, and other sources stamp nothing. Example: stored title
     * null and field "" gives differs false, so "" is stored without a new time or modifier.
     */
    private void handleChange(Object source) {
        if (annotation == null) return;

        boolean somethingChanged = true;

        if (source == title) {
            somethingChanged = differs(title.getText(), annotation.getTitle());
            annotation.setTitle(title.getText());
        } else if (source == description) {
            somethingChanged = differs(description.getText(), annotation.getDescription());
            annotation.setDescription(description.getText());
        } else if (source == flagged) {
            annotation.setFlagged(flagged.isSelected());
        } else if (source == type) {
            annotation.setType(((AnnotationType) type.getSelectedItem()).name());
        } else {
            somethingChanged = false;
        }

        if (somethingChanged) {
            annotation.setLastModified(new Date());
            annotation.setLastModifier(userName);
        }
    }

    /**
     * A null stored value counts as empty text; the text argument itself must be non-null.
     */
    private static boolean differs(String text, String value) {
        return !text.equals(value == null ? "" : value);
    }

    /**
     * The widgets follow the new mode at once, using the parameter before the field is updated.
     */
    void setReadOnly(boolean readOnly) {
        setComponentsEnabled(annotation != null && !readOnly);
        this.readOnly = readOnly;
    }

    private void setComponentsEnabled(boolean enabled) {
        created.setEnabled(enabled);
        description.setEnabled(enabled);
        flagged.setEnabled(enabled);
        goToSelectionButton.setEnabled(true);
        lastModified.setEnabled(enabled);
        setBtn.setEnabled(enabled);
        targetName.setEnabled(enabled);
        title.setEnabled(enabled);
        type.setEnabled(enabled);
    }

    boolean isReadOnly() {
        return readOnly;
    }
}
