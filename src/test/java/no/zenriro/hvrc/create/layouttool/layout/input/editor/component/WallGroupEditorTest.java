/*
 * Builds a room without a window through LayoutTestScene.prepare and takes the room's wall group:
 * the first wall gets a door, the editor edits the hole of that wall and then of the second wall,
 * and the measurement visualisations must then refresh without throwing.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor.component;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.create.layouttool.LayoutTestScene;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.room.RoomBuilder;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RectangularRoomShape;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.utils.j3d.SGUtils;

/** The wall group editor of a room: one wall's hole is edited at a time. */
class WallGroupEditorTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void scene() throws Exception {
        LayoutTestScene.prepare(dir);
        // A new SceneController is enough here, since the test reads the room back through
        // AddToSceneFactory.
        new RoomBuilder(new SceneController()).generateRoom(new RectangularRoomShape());
    }

    @Test
    void measurementsFollowAfterHoleEditingMovesToAPlainWall() {
        // The first child of the room that carries a WallGroupComponent; get() throws if there is
        // none.
        WallGroupComponent wgc = Arrays.stream(AddToSceneFactory.getRoomTO().getChildrenList())
                .filter(to -> to.hasComponent(WallGroupComponent.class)).findFirst().get()
                .getComponent(WallGroupComponent.class);
        List<WallComponent> walls = wgc.getSortedList();
        // Only wall 0 gets a door, so editing moves from a wall with a hole to one without.
        walls.get(0).getPoWall().type.set(POWall.WallType.WALL_WITH_DOOR);

        WallGroupEditor editor = new WallGroupEditor(SGUtils.createBranchGroup(), wgc, true);
        editor.setEditableWall(walls.get(0));
        editor.setEditableWall(walls.get(1));

        assertDoesNotThrow(editor::updateWallVisualisations);
    }
}
