/*
 * Builds a scene with no window through LayoutTestScene.prepare and a rectangular room, and
 * registers an LTSceneHandler on a SceneController so that controller calls act as the Edit menu's
 * do. The tests add parametric boxes to the floor, select them through the controller, and check
 * parents, positions and object counts in the room tree after each operation. The model,
 * controller and room are static and shared, so objects added by one test stay for the next, and
 * each test compares against a snapshot taken after its own additions.
 */
package no.zenriro.hvrc.create.layouttool.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.LayoutTestScene;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridComponent;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridSnapper;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui.SnapToGridOptions;
import no.zenriro.hvrc.create.layouttool.room.RoomBuilder;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RectangularRoomShape;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;

/**
 * The Edit menu's duplicate, group, copy and paste, then undo and redo, through the scene controller
 * as the menus call it.
 */
class LTSceneHandlerTest {

    @TempDir
    static Path dir;

    static SceneModel model;
    static SceneController controller;

    @BeforeAll
    static void scene() throws Exception {
        // Runs first because it sets up the home, preferences and scene root that the model and
        // the room builder below use.
        LayoutTestScene.prepare(dir);

        model = new SceneModel(UserPreferences.getPrefs());
        controller = new SceneController();
        controller.addModel(model);
        // The handler is registered as a view, and the Edit calls in the tests reach it through
        // the controller.
        controller.addView(new LTSceneHandler(controller, model));
        new RoomBuilder(controller).generateRoom(new RectangularRoomShape());
    }

    @Test
    void duplicateAndGroupAreUndoneStepByStep() {
        TransformObject floor = floor();
        TransformObject a = add(floor, 1, 0);
        TransformObject b = add(floor, 3, 2);
        // Snapshot taken after the two adds, so removing it from a later list leaves only the new
        // copies.
        List<TransformObject> before = objects();

        select(a, b);
        controller.setDuplicate();
        List<TransformObject> copies = objects();
        copies.removeAll(before);
        // Each copy lands 10% of its size away from its original on x and z
        Vec3 size = a.getBoundingBox().getSize();
        // E.g. a box 1 m wide and 1 m deep gives (0.1, 0, 0.1), so a copy of a, placed at (1, 0,
        // 0), would sit at (1.1, 0, 0.1).
        Vector3d offset = new Vector3d(size.x * 0.1, 0, size.z * 0.1);
        // The copies are sorted by x so they line up with a (x 1) and then b (x 3).
        assertEquals(Arrays.asList(moved(a, offset), moved(b, offset)),
                copies.stream().map(to -> round(place(to))).sorted((p, q) -> Double.compare(p.x, q.x))
                        .collect(Collectors.toList()));

        // b's position relative to the floor before grouping, rounded to millimetres.
        Vector3d bAt = round(world(b));
        select(a, b);
        controller.setGroup();
        // Grouping puts a new group object between the floor and both objects.
        TransformObject group = a.getParentTransformObject();
        assertNotEquals(floor, group);
        assertEquals(group, b.getParentTransformObject());
        assertEquals(floor, group.getParentTransformObject());
        // Grouping keeps the objects where they were
        assertEquals(bAt, round(world(b)));

        // The first undo reverses only the grouping: the group leaves the tree, and b's local
        // place equals its former floor-relative one.
        controller.setUndo();
        assertEquals(floor, a.getParentTransformObject());
        assertEquals(floor, b.getParentTransformObject());
        assertFalse(objects().contains(group));
        assertEquals(bAt, round(place(b)));

        // The second undo removes the two copies, and redo brings them back while the originals
        // stay.
        controller.setUndo();
        assertEquals(before.size(), objects().size());
        controller.setRedo();
        assertEquals(before.size() + 2, objects().size());
        assertTrue(objects().containsAll(before));
    }

    @Test
    void copyWhoseParentIsGoneIsPastedAtTheRoomOrigin() {
        TransformObject floor = floor();
        TransformObject a = add(floor, 2, 3);
        select(a, add(floor, 4, 3));
        controller.setGroup();
        // The copy is taken while a sits in a group, and the group is then dissolved, so the
        // copy's former parent no longer exists at paste time.
        select(a);
        controller.setCopy();
        select(a.getParentTransformObject());
        controller.setUnGroup();
        List<TransformObject> before = objects();

        controller.setPaste();
        List<TransformObject> pasted = objects();
        pasted.removeAll(before);
        assertEquals(1, pasted.size());
        // With no parent to return to, the paste goes to the room itself, at the origin plus the
        // usual 10% offset.
        assertEquals(AddToSceneFactory.getRoomTO(), pasted.get(0).getParentTransformObject());
        Vec3 size = a.getBoundingBox().getSize();
        assertEquals(round(new Vector3d(size.x * 0.1, 0, size.z * 0.1)), round(place(pasted.get(0))));
    }

    /** Snap to grid with the interval set automatically, shown in feet: the layout keeps it in metres. */
    @Test
    void autoSetSnapIntervalShownInFeetIsStoredInMetres() {
        // A box at (5, 0, 5) on the floor.
        TransformObject box = add(floor(), 5, 5);
        SnapToGridOptions options = new SnapToGridOptions(controller, model, null);
        controller.setSnapToGrid(true);
        controller.setAutoSetSnap(true);
        // Imperial units apply only while updateSelection runs; the finally block restores metric
        // and turns the snap settings off, so later tests run without them.
        UnitConverter.setUnit(UnitConverter.IMPERIAL);
        try {
            options.updateSelection(box);
        } finally {
            UnitConverter.setUnit(UnitConverter.METRIC);
            controller.setAutoSetSnap(false);
            controller.setSnapToGrid(false);
        }
        // The stored grid cell distance must equal the box's largest side in metres, to within a
        // millimetre, even though feet were shown.
        assertEquals(SnapToGridSnapper.getLargestSide(box),
                SnapToGridComponent.getType(box, SnapToGridComponent.SnapObjType.OBJECT).gridCellDistance.get(), 1e-3);
    }

    private static TransformObject floor() {
        // Searches the whole room tree; get() throws if no Floor exists.
        return objects().stream().filter(to -> to.getName().equals("Floor")).findFirst().get();
    }

    private static TransformObject add(TransformObject parent, double x, double z) {
        Transform3D t = new Transform3D();
        t.setTranslation(new Vector3d(x, 0, z));
        // A default POBox is made under parent at (x, 0, z) and then reported through
        // setAddObject, as the scene controller is told of a new object.
        TransformObject to = AddToSceneFactory.createParametricObject(parent, new POBox(), t);
        controller.setAddObject(to);
        return to;
    }

    private static void select(TransformObject... objects) {
        // Clears first, then turns multi-select on so each object adds to the selection instead of
        // replacing it, and turns it off again afterwards.
        controller.setClearSelection();
        controller.setMultiSelect(true);
        Arrays.stream(objects).forEach(controller::setObjectSelected);
        controller.setMultiSelect(false);
    }

    private static List<TransformObject> objects() {
        // A new mutable list, so callers can removeAll on it.
        return new ArrayList<>(AddToSceneFactory.getTransformObjectsBreadthSearch(AddToSceneFactory.getRoomTO()));
    }

    /** Translation relative to the parent. */
    private static Vector3d place(TransformObject to) {
        Vector3d v = new Vector3d();
        to.getTransform().transform.get().get(v);
        return v;
    }

    /** Translation relative to the floor, whatever groups lie between. */
    private static Vector3d world(TransformObject to) {
        Vector3d v = new Vector3d();
        Vector3d p = new Vector3d();
        // Adds up the local translations of the object and each group above it, stopping below the
        // floor; rotations and scales are not applied.
        for (TransformObject o = to; !o.getName().equals("Floor"); o = o.getParentTransformObject()) {
            o.getTransform().transform.get().get(p);
            v.add(p);
        }
        return v;
    }

    private static Vector3d moved(TransformObject to, Vector3d offset) {
        Vector3d v = place(to);
        v.add(offset);
        return round(v);
    }

    private static Vector3d round(Vector3d v) {
        // Rounds each coordinate to the nearest millimetre, e.g. 1.10004 to 1.1, so floating-point
        // noise does not break vector equality.
        return new Vector3d(Math.round(v.x * 1000) / 1000.0, Math.round(v.y * 1000) / 1000.0,
                Math.round(v.z * 1000) / 1000.0);
    }
}
