/*
 * Resolves a property owner to an Editor. It returns the owner itself if it is one, or the editor
 * its EditorSupplier returns, and otherwise null, which includes a null owner.
 */
package no.zenriro.hvrc.vreng.property;

import no.zenriro.hvrc.vred.editor.Editor;

public class GetEditor {

    public static Editor get(Object editorOrSupplier) {
        Editor editor = null;

        if (editorOrSupplier instanceof Editor) {
            editor = (Editor) editorOrSupplier;
        } else if (editorOrSupplier instanceof EditorSupplier) {
            editor = ((EditorSupplier) editorOrSupplier).getEditor();
        }
        return editor;
    }
}
