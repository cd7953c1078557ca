/*
 * Action that puts one simulation component on the system clipboard, wrapped in a
 * TransferableComponent that serves as both the clipboard contents and its owner.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.TransferableComponent;

public class CopyComponentAction extends AbstractAction {
    private final SimulationComponent simComponent;

    public CopyComponentAction(SimulationComponent simComponent) {
        super(VREditorI18N.get("Copy"));
        this.simComponent = simComponent;
    }


    /**
     * The action never changes its enabled state, and every invocation copies the component given
     * to the constructor.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // create a transferable object
        TransferableComponent transferable = new TransferableComponent(simComponent);

        // store reference to transferable object in system clipboard
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, transferable);
    }

}
