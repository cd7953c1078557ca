/*
 * Builds one rectangular room before the test and splits the first wall of its wall group with
 * WallEditor.splitWall. It checks that the sorted wall list grows to five and that the new wall
 * runs from the cut point to the old end, with the loop still closed. A second pick close to an
 * end of the now shorter wall must return an empty Change and leave the list unchanged.
 */
package no.zenriro.hvrc.create.layouttool.room;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.create.layouttool.LayoutTestScene;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.WallEditor;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RectangularRoomShape;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Split Wall cuts a wall of a room's wall group at the picked point and inserts the second part
 * after it.
 */
class WallGroupSplitterTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void scene() throws Exception {
        LayoutTestScene.prepare(dir);
        new RoomBuilder(new SceneController()).generateRoom(new RectangularRoomShape());
    }

    @Test
    void wallIsSplitAtThePickedPointAndNotNearItsEnds() {
        // The first child of the room with a WallGroupComponent; get throws if the room has none.
        TransformObject group = Arrays.stream(AddToSceneFactory.getRoomTO().getChildrenList())
                .filter(to -> to.hasComponent(WallGroupComponent.class)).findFirst().get();
        WallGroupComponent walls = group.getComponent(WallGroupComponent.class);
        WallComponent wall = walls.getSortedList().get(0);
        // Copies are taken because the split moves the wall's end.
        Point3f start = new Point3f(wall.start.get());
        Point3f end = new Point3f(wall.end.get());
        float length = start.distance(end);

        // The expected cut lies one unit from the start. Interpolating with 1/length on a 4-unit
        // wall gives fraction 0.25, one unit along.
        Change change = WallEditor.splitWall(wall, new Vec3(1 - length / 2, 1, 0), new Vec3());
        assertFalse(change.isEmpty());
        List<WallComponent> sorted = walls.getSortedList();
        assertEquals(5, sorted.size());
        Point3f cut = new Point3f();
        cut.interpolate(start, end, 1 / length);
        // The original wall now ends at the cut, and the wall at index 1 runs from the cut to the
        // old end.
        assertTrue(cut.epsilonEquals(wall.end.get(), 1e-4f));
        assertTrue(cut.epsilonEquals(sorted.get(1).start.get(), 1e-4f));
        assertTrue(end.epsilonEquals(sorted.get(1).end.get(), 1e-4f));
        // The next wall still starts at the old end, and the last wall ends at the first wall's
        // start, so the group stays closed.
        assertTrue(end.epsilonEquals(sorted.get(2).start.get(), 1e-4f));
        assertTrue(start.epsilonEquals(sorted.get(4).end.get(), 1e-4f));

        // This pick is rejected, so no wall is added.
        assertTrue(WallEditor.splitWall(wall, new Vec3(0.5f - 0.01f, 0, 0), new Vec3()).isEmpty());
        assertEquals(5, walls.getSortedList().size());
    }
}
