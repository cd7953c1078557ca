/*
 * Logic node that, on a signal, copies a referenced simulation object with all its descendants
 * into the same world. The copy is made by serializing the object tree to text and reading it back
 * as new objects, whose transform is then set from the optional position, rotation and scale
 * inputs. The copy is kept in lastClone and served on the clone output until the next copy; out is
 * signalled every time, whether or not anything was copied.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.List;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.TransferableSelection;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.In;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Tuple3f;

public class Clone extends LogicNode {

    public final InputPin setPin;
    public final InputPin referencePin;
    public final InputPin positionPin;
    public final InputPin rotationPin;
    public final InputPin scalePin;
    public final OutputPin outPin;
    public final OutputPin clonePin;

    /**
     * Most recent copy, null until the first clone; a signal without a usable reference or world
     * leaves it unchanged.
     */
    private SimulationObject lastClone;

    public Clone(double x, double y) {
        super(x, y);

        setPin = new InputPin(Link.Type.SIGNAL, this, null, Integer.MAX_VALUE, "set");
        referencePin = new InputPin(Link.Type.DATA, this, SimulationObject.class, 1, "reference");
        positionPin = new InputPin(Link.Type.DATA, this, Tuple3f.class, 1, "position");
        rotationPin = new InputPin(Link.Type.DATA, this, Tuple3f.class, 1, "rotation");
        scalePin = new InputPin(Link.Type.DATA, this, Tuple3f.class, 1, "scale");
        addInputPins(setPin, referencePin, positionPin, rotationPin, scalePin);

        outPin = new OutputPin(Link.Type.SIGNAL, this, null, "out");
        clonePin = new OutputPin(Link.Type.DATA, this, SimulationObject.class, "clone");
        addOutputPins(outPin, clonePin);
    }

    @Override
    public void execute(Logic logic, InputPin pin) {
        // Each input is read through its first link; unlinked or mistyped inputs come back null.
        SimulationObject reference = LogicUtils.getFrom(logic, referencePin, SimulationObject.class);
        Tuple3f position = LogicUtils.getFrom(logic, positionPin, Tuple3f.class);
        Tuple3f rotation = LogicUtils.getFrom(logic, rotationPin, Tuple3f.class);
        Tuple3f scale = LogicUtils.getFrom(logic, scalePin, Tuple3f.class);

        if (reference != null) {
            World world = reference.getWorld();
            if (world != null) {
                // Clone selection tree
                List<SimulationObject> selectableTree = reference.getTransform().getChildObjectsInTree(); // get list of children and grandchildren
                // The reference goes first in the selection, and the first object read back is
                // then taken as its copy.
                selectableTree.add(0, reference);
                Selection selection = new Selection(Selection.Type.MULTI);
                selection.addAll(selectableTree);

                // Serializes the selection to text with an object-to-id map built from the world;
                // the text is parsed again just below.
                TransferableSelection transferableSelection = new TransferableSelection(selection, Out.createObjIdMap(world));
                String text = transferableSelection.text;

                // read the serialized selection back as new objects
                List<SimulationObject> objects = In.read(text, In.createIdObjMap(world)).objects;
                lastClone = objects.get(0);

                Transform transform = lastClone.getTransform();
                // Position, rotation and scale replace the copied values instead of combining with
                // them. Unlinked position and rotation use a new Vec3; an unlinked scale keeps the copied one.
                transform.localTranslation.set(position != null ? position : new Vec3());
                transform.localEuler.set(rotation != null ? rotation : new Vec3());
                if (scale != null) {
                    transform.scale.set(scale);
                }

                // The copies join the world only after the root's transform has been set.
                world.addSimulationObjects(objects);
            }
        }
        // Signalled even when no reference or world was available.
        logic.signal(outPin);
    }

    @Override
    public Object getValue(Logic logic, OutputPin pin) {
        // Only the clone pin carries data; any other pin yields null.
        if (pin == clonePin) {
            return lastClone;
        }
        return null;
    }
}
