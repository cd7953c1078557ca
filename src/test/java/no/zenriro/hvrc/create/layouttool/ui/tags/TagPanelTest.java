/*
 * Builds a TagPanel for a fresh object on the event thread, then feeds its private tag selector a
 * selection. It checks the tag string written onto the object's TagComponent.
 */
package no.zenriro.hvrc.create.layouttool.ui.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagSelector;
import no.zenriro.hvrc.create.layouttool.LayoutTestScene;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TagComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

/**
 * The Tags tab: a tag chosen in the tag selector is written onto the selected object.
 */
class TagPanelTest {

    @TempDir
    static Path dir;

    @Test
    void firstTagOnAnUntaggedObjectIsTheOnlyTagWritten() throws Exception {
        // Prepared inside the test, as this class has no @BeforeAll.
        LayoutTestScene.prepare(dir);
        SceneModel model = new SceneModel(UserPreferences.getPrefs());
        SceneController controller = new SceneController();
        // The model is registered with the controller before the panel is built from both.
        controller.addModel(model);
        TransformObject object = new TransformObject(TransformObject.ObjectType.PARAMETRIC);
        Tag tag = new Tag("Exit", "");
        // The panel is built, updated and driven on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            TagPanel panel = new TagPanel(null, controller, model);
            panel.setTagList(new Tag[] { tag });
            panel.update(object);
            try {
                // What the selector's OK button hands back: its current selection plus the chosen tag
                Field f = TagPanel.class.getDeclaredField("tagSelector");
                f.setAccessible(true);
                TagSelector selector = (TagSelector) f.get(panel);
                List<Tag> chosen = selector.getSelection();
                // The object is untagged, so the list holds only the chosen tag after this add;
                // the list must be mutable.
                chosen.add(tag);
                selector.setSelection(chosen.toArray(new Tag[0]));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // With a single tag the stored string is exactly its name, with no separator.
        assertEquals("Exit", object.getComponent(TagComponent.class).tags.get());
    }
}
