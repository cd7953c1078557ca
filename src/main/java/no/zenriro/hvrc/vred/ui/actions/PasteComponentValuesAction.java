/*
 * Pastes clipboard values into one existing target component. The clipboard is read once, in the
 * constructor, and the action is enabled only if a usable TransferableComponent was found there.
 * Later clipboard changes are therefore not seen by this instance. A click applies that snapshot
 * to the target through pasteValuesTo.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.TransferableComponent;

public class PasteComponentValuesAction  extends AbstractAction {
    private final Editor editor;
    private final SimulationComponent target;
    /**
     * Null unless the constructor found usable clipboard content; its null state also decides
     * whether the action is enabled.
     */
    private TransferableComponent transferableComponent;

    public PasteComponentValuesAction(Editor editor, SimulationComponent target) {
        super(VREditorI18N.get("Paste"));
	this.editor = editor;
	this.target = target;

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	if (clipboard.isDataFlavorAvailable(TransferableComponent.FLAVOR)) {
	    try {
		transferableComponent = (TransferableComponent)
		    clipboard.getData(TransferableComponent.FLAVOR);
	    } catch (UnsupportedFlavorException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	} else if (clipboard.
		   isDataFlavorAvailable(DataFlavor.stringFlavor)) {
	    try {
		String text = (String)
		    clipboard.getData(DataFlavor.stringFlavor);
		// Text is accepted only if it starts with <simulationComponent and its first child element
		// yields a component in the current world; the trial component from createComponent serves
		// only as that check and is not kept.
		if (text.startsWith("<simulationComponent")) {
		    XMLElement xmle = new XMLElement(text).child(0);
		    TransferableComponent tc = new TransferableComponent(xmle);
		    SimulationComponent sc = tc.createComponent(editor.getWorld());
		    if (sc != null)
			transferableComponent = tc;
		}
	    } catch(Exception e) {
		e.printStackTrace();
	    }
	}
	setEnabled(transferableComponent != null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
	if (transferableComponent != null)
	    transferableComponent.pasteValuesTo(editor, target);
    }
}
