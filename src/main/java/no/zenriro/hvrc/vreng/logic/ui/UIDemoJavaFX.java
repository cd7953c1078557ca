/*
 * Runs a LogicUI in an 800x600 JavaFX window and keeps an undo history of the edits it reports.
 * The constructor registers the UndoManager as a listener on the edit support. start passes doEdit
 * to LogicUI as its edit callback. doEdit applies each edit, wraps it in an Edits group and posts
 * the group to the manager. undo and redo queue their work on the JavaFX application thread.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;

public class UIDemoJavaFX extends Application {

    /** Used to store undo/redo commands */
    UndoManager undoManager = new UndoManager();


    /** Used to notify this UI via 'undoManager' */
    UndoableEditSupport undoableEditSupport = new UndoableEditSupport();

    public UIDemoJavaFX() {
        // Without this registration, postEdit in doEdit would reach no manager and canUndo would
        // stay false.
        undoableEditSupport.addUndoableEditListener(undoManager);
    }

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        var ui = new LogicUI("UIDDemoJavaFX");
        // Only the global change counter and the edit callback are supplied; the other four
        // arguments are passed as null.
        ui.init(
                ChangeCounter.global,
                this::doEdit,
                null,
                null,
                null,
                null);

        stage.setScene(new Scene(ui.scrollPane, 800, 600));
        stage.show();
    }

    /**
     * Will be called if the UI has made a change to the logic map
     * @param edit
     */
    public void doEdit(Edit edit) {
        try {
            // The edit is applied here, before it is posted, so the UI hands over edits that have
            // not yet been done; the wrapper is then flagged as done to match.
            edit.redo();
            Edits edits = new Edits();
            edits.setPresentationName(edit.getPresentationName());
            edits.addEdit(edit);
            edits.setHasBeenDone(true);
            undoableEditSupport.postEdit(edits);
        } catch (Exception e) {
            // If applying the edit throws, nothing is posted, so a failed edit never enters the
            // undo history.
            e.printStackTrace();
        }
    }



    /**
     * Redo the last action
     */
    public void redo() {
        // Deferred to the JavaFX application thread, so this can be called from any thread; the
        // canRedo check stops an empty redo history from throwing.
        Platform.runLater(() -> {
            try {
                System.out.println("redo " + undoManager.canRedo());
                if (undoManager.canRedo()) {
                    undoManager.redo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Undo the last action
     */
    public void undo() {
        // Same pattern as redo: deferred to the FX thread and guarded by canUndo.
        Platform.runLater(() -> {
            try {
                System.out.println("undo " + undoManager.canUndo());
                if (undoManager.canUndo()) {
                    undoManager.undo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
