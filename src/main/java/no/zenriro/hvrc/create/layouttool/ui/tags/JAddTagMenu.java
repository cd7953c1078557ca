/*
 * Submenu listing the known tags. Choosing a tag adds it to each currently selected object,
 * creating the object's TagComponent first if it has none, and reports the objects that changed to
 * the controller as one "Add_Tag" change. setTagList replaces the list and rebuilds the items; a
 * null or empty list shows a single disabled placeholder.
 */
package no.zenriro.hvrc.create.layouttool.ui.tags;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagsI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TagComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

/**
 * A menu containing the available tags. Upon clicking on a menu item, the tag will be added to the selected object(s).
 */
public class JAddTagMenu extends JMenu {

    private final SceneController sceneController;
    private final SceneModel sceneModel;
    /**
     * A placeholder shown until setTagList supplies real tags; hasTags starts false, so it cannot
     * be clicked.
     */
    private Tag[] tags = new Tag[]{new Tag(TagsI18N.getString("No_Tags_Available"), "")};
    private boolean hasTags;

    /**
     * Constructor.
     */
    public JAddTagMenu(SceneController sceneController, SceneModel sceneModel) {
        super(TagsI18N.getString("Add_Tag"));
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;
        rebuildAddTagsMenu();
    }

// API

    /**
     * Set the list of tags.
     *
     * @param tags
     */
    public void setTagList(Tag[] tags) {
        if (tags != null && tags.length != 0) {
            this.tags = new Tag[tags.length];
            // The menu works on its own array, so later edits to the caller's array do not change
            // the menu.
            System.arraycopy(tags, 0, this.tags, 0, tags.length);
            hasTags = true;
        } else {
            this.tags = new Tag[]{new Tag(TagsI18N.getString("No_Tags_Available"), "")};
            hasTags = false;
        }
        rebuildAddTagsMenu();
    }

// internal methods

    private void rebuildAddTagsMenu() {
        // Each rebuild discards the old items. Each item gets the tag's description as its tooltip
        // and is enabled only when real tags are present.
        removeAll();
        for (final Tag tag : tags) {
            JMenuItem jmi = new JMenuItem(tag.name);
            jmi.setToolTipText(tag.description);
            jmi.setEnabled(hasTags);
            jmi.addActionListener(e -> {
                // Only objects whose addTag reported a change are collected. For example, if two
                // of three selected objects already carry the tag, the list holds one object; the
                // controller is still called when the list is empty.
                List<TransformObject> changedObjects = new ArrayList<>();
                for (TransformObject item : sceneModel.getSelection()) {
                    TagComponent tc = item.getComponent(TagComponent.class);
                    if (tc == null) {
                        tc = item.addComponent(TagComponent.class);
                    }
                    if (tc.addTag(tag.name)) {
                        changedObjects.add(item);
                    }
                }
                sceneController.setChangedObjects(changedObjects, TagsI18N.getString("Add_Tag"));
            });
            add(jmi);
        }
    }
}
