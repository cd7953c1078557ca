/*
 * Pastes clipboard content into the editor and is bound to the platform menu shortcut plus V.
 * Flavors are tried in a fixed order: a whole selection, then a single component, then plain text.
 * Text is routed by its opening tag to the component or the selection paste path. Unsupported
 * content and every exception are only reported on standard error.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.TransferableSelection;
import no.zenriro.hvrc.vreng.core.TransferableComponent;

public class PasteAction extends AbstractAction {
    private final Editor editor;

    public PasteAction(Editor editor) {
        super(VREditorI18N.get("Paste"));
	this.editor = editor;
	putValue(AbstractAction.ACCELERATOR_KEY,
		 KeyStroke.getKeyStroke(KeyEvent.VK_V,
					Toolkit
					.getDefaultToolkit()
					.getMenuShortcutKeyMask()));
    }

    public void actionPerformed(ActionEvent actionEvent) {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    // The selection flavor is checked first, so when the clipboard offers both a selection and
	    // a component, the selection is pasted.
	    if (clipboard.isDataFlavorAvailable(TransferableSelection.FLAVOR)) {
		TransferableSelection transferableSelection = (TransferableSelection)
		    clipboard.getData(TransferableSelection.FLAVOR);
		transferableSelection.paste(editor);
	    } else if (clipboard.
		       isDataFlavorAvailable(TransferableComponent.FLAVOR)) {
		TransferableComponent transferableComponent = (TransferableComponent)
		    clipboard.getData(TransferableComponent.FLAVOR);
		transferableComponent.paste(editor);
	    } else if (clipboard.
		       isDataFlavorAvailable(DataFlavor.stringFlavor)) {
		 String text = (String) clipboard.getData(DataFlavor.stringFlavor);
		 // Text is matched by prefix only: text starting with <simulationComponent goes to
		 // TransferableComponent.pasteText, and text starting with <world> is wrapped in a new
		 // TransferableSelection; text with leading whitespace matches neither.
		 if (text.startsWith("<simulationComponent"))
		     TransferableComponent.pasteText(editor, text);
		 else if (text.startsWith("<world>"))
		     new TransferableSelection(text).paste(editor);
		 else
		     System.err.println("PasteAction string flavor text must start with <simulationComponent or <world>");
	    } else {
		// Prints the flavors actually on offer, so a failed paste shows what was copied.
		System.err.println("PasteAction flavor not supported: " +
				   Arrays.toString
				   (clipboard.getAvailableDataFlavors()));
	    }
        } catch (Exception e) {
            // Clipboard access and paste failures of any kind land here and are only printed; the
            // user sees no message.
            e.printStackTrace();
        }
    }
}
