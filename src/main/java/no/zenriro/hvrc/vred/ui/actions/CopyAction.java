/*
 * Action that copies the current selection to the system clipboard and is enabled only while the
 * selection holds at least one simulation object. A selection listener keeps the enabled state
 * current. When invoked, the action wraps the selection together with an object id map built from
 * the world and places the wrapper on the clipboard as both contents and owner.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.selection.TransferableSelection;
import no.zenriro.hvrc.vreng.io.Out;

public class CopyAction extends AbstractAction {
    private final Editor editor;
    /**
     * The listener is held in a field so the action keeps a strong reference to the listener it
     * registers through addWeakListener.
     */
    private final SelectionListener listener = new SelectionListener() {
        @Override
        public void selectionChanged(Selection selection) {
            CopyAction.this.setEnabled(SelectionUtils.getAllSimulationObjects(selection).size() > 0);
        }
    };

    public CopyAction(Editor editor) {
        super(VREditorI18N.get("Copy"));
        this.editor = editor;

        // set accelerator key menu shortcut + C
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        editor.getSelection().addWeakListener(listener);

        // The initial state is computed here because the listener reacts only to later selection
        // changes.
        setEnabled(SelectionUtils.getAllSimulationObjects(editor.getSelection()).size() > 0);
    }


    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Selection selection = editor.getSelection();
        // The id map is built from the world at copy time, so it reflects the objects present when
        // the copy is made.
        Map fileIdMap = Out.createObjIdMap(editor.getWorld());

        TransferableSelection transferable = new TransferableSelection(selection, fileIdMap);

        // store reference to transferable object in system clipboard
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, transferable);
    }

}
