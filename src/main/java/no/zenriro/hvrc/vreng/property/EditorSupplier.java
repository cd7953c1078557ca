/*
 * Lets an owner object expose an editor indirectly; GetEditor.get resolves it.
 */
package no.zenriro.hvrc.vreng.property;

import no.zenriro.hvrc.vred.editor.Editor;

public interface EditorSupplier {
    Editor getEditor();
}
