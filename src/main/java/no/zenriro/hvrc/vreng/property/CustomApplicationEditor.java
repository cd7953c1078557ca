/*
 * Builds a property-sheet row for a property whose value is edited elsewhere. The row is a label
 * plus an "Edit" button that hands the property to the editor's custom editing view. The row keeps
 * no value of its own and reads the property directly. It registers no listeners, so
 * removeListeners has nothing to undo.
 */
package no.zenriro.hvrc.vreng.property;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorUI;
import no.zenriro.hvrc.property.editor.PropertyLayout;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.VREngineI18N;

public class CustomApplicationEditor extends JPanel implements PropertyEditor {
    private final Property property;
    private JLabel name;
    private JButton btn;

    public CustomApplicationEditor(Editor editor, final Property property) {
        this.property = property;
        this.name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
        this.btn = new JButton(VREngineI18N.get("Edit"));
        this.btn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // The click passes the property itself, not its value, to the editor. With no editor there
        // is nowhere to show it, so the click does nothing and the button is disabled below.
        this.btn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (editor != null) {
                    editor.showInCustomEditor(property);
                }
            }
        });
        this.btn.setEnabled(editor != null);
        setLayout(new PropertyLayout());
        add(this.name, "name");
        add(this.btn, "value");
    }

    @Override
    public void removeListeners() {

    }

    @Override
    public JComponent getEditorUI() {
        return this;
    }

    /**
     * Returns the property's current value unchanged, because this row has no input of its own to
     * read.
     */
    protected Object getValueFromUI() {
        return this.property.get();
    }
}
