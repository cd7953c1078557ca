/*
 * Serializes the owning simulation objects of a selection to text through Out with the CLONE
 * target and offers that text on the clipboard, both as this class's own flavor and as a plain
 * string. The custom flavor hands back the transferable itself, while the string flavor hands back
 * the text. paste parses the text again for each item selected in the editor and attaches any root
 * object that has no parent to that item's transform. It then commits all additions as one
 * undoable edit.
 */
package no.zenriro.hvrc.vred.selection;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.In;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * Selection transferred by cut/copy/paste etc.
 */
public class TransferableSelection implements Transferable, ClipboardOwner {

    /**
     * The representation class is this class, so support is checked by comparing representation
     * classes rather than by flavor equality.
     */
    public static final DataFlavor FLAVOR = new DataFlavor(TransferableSelection.class, TransferableSelection.class.getSimpleName());
    public final String text;

    public TransferableSelection(Selection selection, final Map<Object, String> refMap) {
        // getAllSimulationObjects maps selected parts to their owners without duplicates, so
        // selecting two parts of one object copies that object once.
        this(Out.writeObjectsToString(SelectionUtils.getAllSimulationObjects(selection),
                OutTarget.CLONE, refMap));
    }

    public TransferableSelection(String data) {
        text = data;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { FLAVOR, DataFlavor.stringFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Any flavor whose representation class is exactly this class is accepted, not only FLAVOR
        // itself.
        return flavor.getRepresentationClass() == getClass() ||
                flavor.equals(DataFlavor.stringFlavor);
    }

    public Object getTransferData(DataFlavor flavor) throws
            UnsupportedFlavorException, IOException {
        if (isDataFlavorSupported(flavor)) {
            if (flavor.getRepresentationClass() == getClass()) {
                return this;
            } else {
                return text;
            }
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    public String toString() {
        return text;
    }

    public void paste(Editor editor) {
        final Map<String, Object> idObjMap = In.createIdObjMap(editor.getWorld());
        final World world = editor.getWorld();
        Edits edits = new Edits(VREngineI18N.get("Paste"));
        // With an empty selection the loop never runs, edits stays empty and nothing is pasted.
        for (Object o : editor.getSelection()) {
            // read the objects again for each target so every paste gets its own copies
            List<SimulationObject> objects = In.read(text, idObjMap).objects;
            Transform transform = null;
            // A selected item that is not a SimulationBase leaves transform null, so unparented
            // pasted objects keep a null parent.
            if (o instanceof SimulationBase) {
                transform = ((SimulationBase) o).getTransform();
            }
            for (SimulationObject object : objects) {
                // set transform if none is set
                if (object.getTransform().parentLocal.get() == null) {
                    object.getTransform().parentLocal.set(transform);
                }
            }
            edits.addEdit(new AddObjectsEdit(null, world, objects));
        }
        // Two selected targets give two AddObjectsEdits inside one Edits, so a single undo removes
        // both copies.
        if (edits.size() > 0) {
            editor.doEdit(edits);
        }
    }
}
