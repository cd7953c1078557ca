/*
 * Runs the logic editor on its own: a Swing frame embeds a JavaFX panel that holds a LogicUI, with
 * buttons for undo, redo and running the logic. Edits from the LogicUI go through doEdit into an
 * UndoManager. Undo, redo and execute are each handed to the JavaFX thread.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import java.awt.BorderLayout;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.editor.MockupEditor;
import no.zenriro.hvrc.vreng.logic.LogicUtils;

/**
 * This class is used for testing, using mock up values.
 */
public class UIDemo {

    Editor editor = new MockupEditor();

    UndoManager undoManager = new UndoManager();
    /**
     * Posted edits reach undoManager through the listener added in the constructor.
     */
    UndoableEditSupport undoableEditSupport = new UndoableEditSupport();

    /**
     * Set on the JavaFX thread once the scene is built and null until then, which is why Execute
     * checks it.
     */
    LogicUI logicUI;

    public static void main(String[] args) {
        new UIDemo();
    }


    public UIDemo() {
        undoableEditSupport.addUndoableEditListener(undoManager);

        SwingUtilities.invokeLater(() -> {
            JPanel buttonsPanel = new JPanel(new MigLayout());
            buttonsPanel.add(new JButton(new LambdaAction("Undo", () -> this.undo())));
            buttonsPanel.add(new JButton(new LambdaAction("Redo", () -> this.redo())));
            buttonsPanel.add(new JButton(new LambdaAction("Execute", () -> LogicUtils.runInFxThread(() -> {
                if (logicUI != null)
                    logicUI.logic.execute();
            }))));
            JFrame frame = new JFrame("Swing and JavaFX");
            // Constructing the JFXPanel starts the JavaFX runtime, which the Platform.runLater
            // call below needs.
            final JFXPanel fxPanel = new JFXPanel();
            frame.add(fxPanel);
            frame.add(buttonsPanel, BorderLayout.NORTH);
            frame.setSize(1024, 768);
            frame.setVisible(true);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);


            Platform.runLater(() -> {
                logicUI = createLogicUI(editor, frame, this::doEdit);
                fxPanel.setScene(new Scene(logicUI.scrollPane, 800, 600));
                logicUI.logic.execute();
                logicUI.logic.execute();
            });
        });
    }

    public static LogicUI createLogicUI(Editor editor, JFrame frame, Consumer<Edit> editFunction) {
        LogicUI logicUI = new LogicUI("UIDemo Logic");
        // Wires the global change counter, the edit callback and a SwingAddNodeDialog add-node
        // function for this frame into the new LogicUI.
        logicUI.init(ChangeCounter.global, editFunction, SwingAddNodeDialog.create(editor, frame, logicUI), null, null, null);
        return logicUI;
    }

    public void doEdit(Edit edit) {
        try {
            // Perform the edit, then post it as already done to the undo support.
            edit.redo();

            Edits edits = new Edits();
            // Wrapping the edit in Edits under the same name gives the undo manager one entry.
            // setHasBeenDone marks it done, since redo was already called, so the next undo
            // reverses it.
            edits.setPresentationName(edit.getPresentationName());
            edits.addEdit(edit);
            edits.setHasBeenDone(true);
            undoableEditSupport.postEdit(edits);

        } catch (Exception e) {
            // A failing edit is printed and never posted, so it leaves no undo entry.
            e.printStackTrace();
        }
    }

    public void redo() {
        LogicUtils.runInFxThread(() -> {
            try {
                System.out.println("redo " + undoManager.canRedo());
                // The canRedo check avoids the exception UndoManager throws when there is nothing
                // to redo.
                if (undoManager.canRedo())
                    undoManager.redo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void undo() {
        // Runs on the JavaFX thread, the same thread on which the create callback applies its
        // edits through doEdit.
        LogicUtils.runInFxThread(() -> {
            try {
                System.out.println("undo " + undoManager.canUndo());
                if (undoManager.canUndo())
                    undoManager.undo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
