/*
 * Panel that shows the tags of the selected scene object in a list with + and − buttons. The +
 * button opens a modal TagSelector dialog; − removes the list's highlighted tags from the
 * selector's selection. setTags, the selector's listener callback, redisplays the list and writes
 * the tags into the object's TagComponent, then reports the change to the controller. Model events
 * go through modelPropertyChange to the event dispatch thread, where update reloads the list from
 * the object. update sets skipAddTags while it pushes the object's own tags into the selector, so
 * setTags does not write them back.
 */
package no.zenriro.hvrc.create.layouttool.ui.tags;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagSelector;
import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.create.core.tags.TagsI18N;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TagComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;

/**
 * The tag panel.
 *
 */
public class TagPanel implements AbstractView, TagSelector.TagSelectorListener, ListSelectionListener {

    private static final Logger log = Logger.getLogger(TagPanel.class.getName());
    /**
     * Placeholder row shown when setTags receives an empty array; update uses a different
     * placeholder text.
     */
    private final String NONE = "<" + LayoutToolI18N.getString("None") + ">";
    private JPanel panel;
    private TagSelector tagSelector;
    private JList<Tag> tagList;
    private TransformObject selectedTransformObject;
    private JButton addTagBtn;
    private JButton removeTagBtn;
    private final SceneModel sceneModel;
    private final SceneController sceneController;
    /**
     * True only while update runs; setTags skips writing to the object while it is set.
     */
    private boolean skipAddTags = false;

    public TagPanel(Frame windowFrame, SceneController sceneController, SceneModel sceneModel) {
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;
        initComponents(windowFrame);
    }

    /**
     * Initial setup of the TagPanel
     *
     */
    private void initComponents(Frame frame) {
        // initialise the tag selector dialog
        tagSelector = new TagSelector(frame, null);
        tagSelector.addTagSelectorListener(this);
        // Being modal, setVisible(true) in the + handler blocks until the dialog closes.
        tagSelector.setModal(true);
        tagSelector.setAlwaysOnTop(true);

        panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        panel.setOpaque(false);

        // the tag list with scroll bar
        tagList = new JList<>();
        tagList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tagList.addListSelectionListener(this);
        // The tooltip follows the row under the mouse; locationToIndex gives -1 only for an empty
        // list, otherwise the nearest row.
        tagList.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                JList list = (JList) e.getSource();
                ListModel model = list.getModel();
                int index = list.locationToIndex(e.getPoint());
                if (index > -1) {
                    Object item = model.getElementAt(index);
                    if (item != null) {
                        if (item instanceof Tag) {
                            list.setToolTipText(((Tag) item).description);
                        }
                    }
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(tagList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panel.add(scrollPane, BorderLayout.CENTER);

        // the add and remove buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        addTagBtn = new JButton();
        addTagBtn.setText("+");
        addTagBtn.setToolTipText(TagsI18N.getString("Add_Tag"));
        // Aqua look-and-feel client properties that draw the two buttons as one segmented control;
        // other look and feels do not read these keys.
        addTagBtn.putClientProperty("JButton.buttonType", "segmentedTextured");
        addTagBtn.putClientProperty("JButton.segmentPosition", "first");
        addTagBtn.setFocusable(false);
        buttonPanel.add(addTagBtn);
        addTagBtn.addActionListener(e -> {
            tagSelector.setLocationRelativeTo(panel);
            tagSelector.setVisible(true);
        });
        removeTagBtn = new JButton();
        removeTagBtn.setText("-");
        removeTagBtn.setToolTipText(TagsI18N.getString("Remove_Tag"));
        removeTagBtn.putClientProperty("JButton.buttonType", "segmentedTextured");
        removeTagBtn.putClientProperty("JButton.segmentPosition", "last");
        removeTagBtn.setFocusable(false);
        buttonPanel.add(removeTagBtn);
        removeTagBtn.addActionListener(e -> {
            remove();
        });
        panel.add(buttonPanel, BorderLayout.SOUTH);

        tagSelector.setLocationRelativeTo(panel);

        // The panel starts disabled until update receives a taggable object.
        setEnabled(false);
    }

    /**
     * The highlighted list tags are removed from the selector's current selection by equality, and
     * the rest is pushed back. For example, selector [a, b, c] with b highlighted becomes [a, c].
     */
    private void remove() {
        List<Tag> sel = getSelection();
        List<Tag> tl = tagSelector.getSelection();
        for (Tag tag : sel) {
            log.log(Level.FINE, "remove {0}", tag.name);
            tl.remove(tag);
        }
        tagSelector.setSelection(tl.toArray(new Tag[tl.size()]));

        removeTagBtn.setEnabled(false);
    }

    private List<Tag> getSelection() {
        return tagList.getSelectedValuesList();
    }

    public JPanel getJPanel() {
        return panel;
    }

    @Override
    public void modelPropertyChange(PropertyChangeEvent evt) {
        // Events may arrive off the event dispatch thread, so every Swing change is deferred to
        // it; handlers run in the order the events were posted.
        SwingUtilities.invokeLater(() -> {
            if (evt.getPropertyName().equals("ClearScene")) {
                update(null);
            } else if (evt.getPropertyName().equals("ObjectSelected")) {
                update((TransformObject) evt.getNewValue());
            } else if (evt.getPropertyName().equals("TagListChanged")) {
                setTagList((Tag[]) evt.getNewValue());
            } else if (evt.getPropertyName().equals("Undo") || evt.getPropertyName().equals("Redo")
                    || evt.getPropertyName().equals("ChangedObject")
                    || evt.getPropertyName().equals("ChangedObjects")) {
                // Reloads the tags of the remembered object so the list reflects the model after
                // undo, redo or edits made elsewhere.
                update(selectedTransformObject);
            }
        });
    }

    public void update(TransformObject selection) {
        // Temporary objects and viewpoints take no tags. When the panel is disabled, the list
        // shows the placeholder, and selectedTransformObject still follows the selection.
        boolean enable = selection != null && selection.getType() != TransformObject.ObjectType.TEMPORARY && !selection.hasComponent(ViewpointComponent.class);
        // The defaults stand when the object is disabled or has no TagComponent. For example, an
        // object with tags [x, y] gets [x, y] in both the list and the selector, while one without
        // a component shows the placeholder and an empty selector selection.
        Tag[] tags = new Tag[]{new Tag(TagsI18N.getString("No_Tags_Available"), "")};
        Tag[] selectedTags = new Tag[0];
        this.selectedTransformObject = selection;
        if (enable) {
            TagComponent tagComp = this.selectedTransformObject.getComponent(TagComponent.class);
            if (tagComp != null) {
                List<Tag> tagList = tagComp.getTags();
                tags = tagList.toArray(new Tag[tagList.size()]);
                selectedTags = tags;
            }
        }
        // Set around the selector update so setTags does not write these tags back to the object
        // as a new change.
        skipAddTags = true;
        tagList.setListData(tags);
        tagSelector.setSelection(selectedTags);
        setEnabled(enable);
        skipAddTags = false;
    }

    /**
     * The remove button always ends up disabled here, whatever enable is; valueChanged re-enables
     * it once rows are highlighted.
     */
    public void setEnabled(boolean enable) {
        tagList.setEnabled(enable);
        addTagBtn.setEnabled(enable);
        removeTagBtn.setEnabled(false);
    }

    public void setTagList(Tag[] tags) {
        tagSelector.setItemList(tags);
    }

    @Override
    public void setTags(Tag[] tagsArray) {
        // Clearing the highlight first lets valueChanged turn the remove button off.
        tagList.clearSelection();
        if (tagsArray != null) {
            // A null array changes nothing; an empty one shows the NONE row.
            tagList.setListData(tagsArray.length > 0 ? tagsArray : new Tag[]{new Tag(NONE, "")});
            // Writes only when an object is remembered and update is not running; the combined
            // form from TagUtils.combine replaces the component's previous tags value.
            if (this.selectedTransformObject != null && skipAddTags == false) {
                if (!selectedTransformObject.hasComponent(TagComponent.class)) {
                    selectedTransformObject.addComponent(TagComponent.class);
                }
                TagComponent tc = selectedTransformObject.getComponent(TagComponent.class);
                tc.tags.set(TagUtils.combine(tagsArray));
                sceneController.setChangedObject(selectedTransformObject, TagsI18N.getString("Set_Tag"));
            }
        }
    }

    // ListSelectionListener interface
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Waits until the selection gesture finishes, then enables remove only while at least one
        // row is highlighted.
        if (!e.getValueIsAdjusting()) {
            removeTagBtn.setEnabled(tagList.getSelectedValuesList().size() > 0);
        }
    }

}
