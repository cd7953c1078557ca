/*
 * Provides the editor window for the current world's logic graphs: a Swing frame hosting a JavaFX
 * scene with a toolbar for choosing, adding, removing and renaming logics, undo and redo,
 * clipboard actions, adding nodes and executing. Edits from the logic view go through doEdit into
 * an UndoableEditSupport feeding one UndoManager, whose state enables or disables the toolbar
 * buttons. Swing dialogs open on the event dispatch thread and scene changes happen on the FX
 * thread, so work often hops between the two. Copy writes the selected nodes to XML with an
 * object-to-id map that paste inverts to rebuild them.
 */
package no.zenriro.hvrc.vreng.logic;

import java.awt.Point;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.editor.EditorExtension;
import no.zenriro.hvrc.vred.editor.MockupEditor;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.logic.ui.LogicUI;
import no.zenriro.hvrc.vreng.logic.ui.LogicUIList;
import no.zenriro.hvrc.vreng.logic.ui.LogicUIListType;
import no.zenriro.hvrc.vreng.logic.ui.NodeUI;
import no.zenriro.hvrc.vreng.logic.ui.SwingAddNodeDialog;
import no.zenriro.hvrc.vreng.logic.ui.UIDemo;
import no.zenriro.hvrc.vreng.logic.ui.edit.AddLinkEdit;
import no.zenriro.hvrc.vreng.logic.ui.edit.AddLogicNodeEdit;
import no.zenriro.hvrc.vreng.logic.ui.edit.SetSelectionEdit;

public class LogicFrame implements EditorExtension {
    private World world;
    public final JFrame frame = new JFrame("Logic");
    /**
     * Gates updateAllLogics: per-frame updates and execution run only while this is checked.
     */
    private final CheckBox updateChk;
    final JFXPanel fxPanel = new JFXPanel();
    final ComboBox<LogicUI> logicListCmb = new ComboBox<LogicUI>();
    /**
     * Built in field initializers, before the constructor body runs; the lambdas call this
     * instance's undo, redo and add.
     */
    Button undoBtn = createButton("Undo", event->undo());
    Button redoBtn = createButton("Redo", event->redo());
    Button addNodeBtn = createButton("Add", event->add(event));
    UndoManager undoManager = new UndoManager();
    UndoableEditSupport undoableEditSupport = new UndoableEditSupport();
    /**
     * Replaced as a whole by set. The combo box gets a copy of its list, so each change to the
     * list must be followed by setItems.
     */
    private LogicUIList logicList = new LogicUIList();
    private Editor editor;
    private Scene scene;
    private BorderPane borderPane = new BorderPane();
    /**
     * Maps world objects to ids for copy and paste. Its weak keys let objects drop out once
     * nothing else holds them, and it is cleared on each copy and each world change.
     */
    private final WeakHashMap<Object, String> copyAndPasteIdMap = new WeakHashMap<>();
    /**
     * XML of the last copy; while it is null, paste does nothing.
     */
    private XMLElement copyXml = null;

    public static void main(String[] args) {
        // Standalone launch with a mockup editor and one demo logic, made current before the frame
        // is shown.
        MockupEditor editor = new MockupEditor();
        LogicFrame logicFrame = new LogicFrame(editor);
        logicFrame.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        LogicUI logicUI = UIDemo.createLogicUI(editor, logicFrame.frame, test->{});
        LogicUIList logicList = new LogicUIList();
        logicList.list.add(logicUI);
        logicList.current = logicUI;
        logicFrame.set(logicList);
        logicFrame.show();
    }

    public LogicFrame(Editor editor) {
        this.editor = editor;
        
        logicListCmb.setMinWidth(200);
        logicListCmb.setItems(FXCollections.observableArrayList(logicList.list));
        // Changing the combo value makes that logic current through selectLogic.
        logicListCmb.valueProperty().addListener((value, oldValue, newValue) -> selectLogic(logicListCmb.getValue()));
        

        updateChk = new CheckBox("update");

        // Nothing can be undone or redone yet; updateDisabled keeps these buttons in step
        // afterwards.
        undoBtn.setDisable(true);
        redoBtn.setDisable(true);

        ToolBar toolBar = new ToolBar();
        toolBar.getItems().add(logicListCmb);
        // Adds a logic, refreshes the combo items from the list, then makes the new logic current.
        toolBar.getItems().add(createButton("+", event->{
            LogicUI logicUI = new LogicUI("New UIDemo Logic");
            logicList.list.add(logicUI);
            logicListCmb.setItems(FXCollections.observableArrayList(logicList.list));
            selectLogic(logicUI);
            updateDisabled();
        }));
        toolBar.getItems().add(createButton("-", event->{
                LogicUI logicUI = logicListCmb.getValue();
                // Proceeds only if the selected logic was in the list; afterwards the first
                // remaining logic, or none, becomes current.
                if(logicList.list.remove(logicUI)) {
                    logicListCmb.setItems(FXCollections.observableArrayList(logicList.list));
                    selectLogic(logicList.list.isEmpty() ? null : logicList.list.get(0));
                    updateDisabled();
                }
        }));
        toolBar.getItems().add(createButton("Rename", event->{
            LogicUI logicUI = logicList.current;
            if(logicUI == null) return;
            
            // The name prompt is a Swing dialog, so it runs on the event dispatch thread and the
            // combo refresh hops back to the FX thread; cancelling yields null and keeps the old
            // name.
            UIUtils.invokeInEDT(()->{
                String name = JOptionPane.showInputDialog(fxPanel, "Enter new name", logicUI.name);
                if(name != null) {
                    logicUI.name = name;
                    LogicUtils.runInFxThread(()->logicListCmb.setItems(FXCollections.observableArrayList(logicList.list)));
                }
            });

        }));
        toolBar.getItems().add(new Separator());
        toolBar.getItems().add(undoBtn);
        toolBar.getItems().add(redoBtn);        
        toolBar.getItems().add(new Separator());
        toolBar.getItems().add(createButton("Cut", event-> cut()));
        toolBar.getItems().add(createButton("Copy", event-> copy()));
        toolBar.getItems().add(createButton("Paste", event-> paste()));
        toolBar.getItems().add(createButton("Delete", event-> delete()));
        toolBar.getItems().add(new Separator());
        toolBar.getItems().add(addNodeBtn);
        toolBar.getItems().add(new Separator());
        toolBar.getItems().add(createButton("Execute", event->executeAllLogics()));
        toolBar.getItems().add(updateChk);
        
        borderPane.setTop(toolBar);
        
        // Frame setup runs on the Swing thread, then the scene is built on the FX thread. The undo
        // listener is registered here, so edits posted before this runs never reach the manager.
        SwingUtilities.invokeLater(()->{
            undoableEditSupport.addUndoableEditListener (undoManager);
            frame.add(fxPanel);
            frame.setSize(1024, 1024);
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

            Platform.runLater(()->{
                // The key handler sits on the whole scene: Delete, Ctrl+Z and Ctrl+Y for undo and
                // redo, Ctrl+X, C and V for the clipboard, and Shift+Insert also pastes; handled
                // keys are consumed.
                scene = new Scene(borderPane, 800, 600);
                
                // Setup the scene key bindings
                scene.setOnKeyPressed(event->{
                    if(event.getCode() == KeyCode.DELETE) {
                        delete();
                        event.consume();
                    }
                    else if (new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN).match(event)) {
                        undo();
                        event.consume();
                    }
                    else if (new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN).match(event)) {
                        redo();
                        event.consume();
                    }
                    else if (new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN).match(event)) {
                        cut();
                        event.consume();
                    }
                    else if (new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN).match(event)) {
                        copy();
                        event.consume();
                    }
                    else if (
                        new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN).match(event)
                        || new KeyCodeCombination(KeyCode.INSERT, KeyCombination.SHIFT_DOWN).match(event)) {
                        paste();
                        event.consume();
                    }
                });

                
                fxPanel.setScene(scene);
            });
        });
    }
    
    /**
     * Opens the add-node dialog just below the clicked button and places the chosen node at the
     * point of the logic view under the panel's center.
     */
    private void add(ActionEvent event) {
        LogicUI logicUI = logicList.current;
        if(logicUI == null) return;
        if(event.getSource() instanceof Node) {
            Node node = (Node) event.getSource();
            // Screen position of the button's bottom-left corner, read on the FX thread before
            // switching to Swing.
            Point2D pos = node.localToScreen(0, node.getBoundsInLocal().getMaxY()); // Below the button
            UIUtils.invokeInEDT(()-> {
                Point p = fxPanel.getLocationOnScreen();
                // Screen center of the panel using integer halves; e.g. a panel at (100, 50) sized
                // 800 by 600 gives (500, 350).
                double sx = p.x + fxPanel.getWidth() / 2;
                double sy = p.y + fxPanel.getHeight() / 2;
                new SwingAddNodeDialog(editor, frame, logicUI, pos.getX(), pos.getY(), logicNode -> {
                    // Converts that screen center into the logic root's own coordinates, then
                    // applies the add as an undoable edit on the FX thread.
                    Point2D local = logicUI.root.screenToLocal(sx, sy);
                    logicNode.x.set(local.getX());
                    logicNode.y.set(local.getY());
                    LogicUtils.runInFxThread(()->logicUI.doEdit(new AddLogicNodeEdit(logicUI, logicNode)));
                });
            });
        }
    }


    private Button createButton(String text, EventHandler<ActionEvent> value) {
        Button btn = new Button(text);
        btn.setOnAction(value);
        return btn;
    }

    
    public void set(LogicUIList logicList) {
        // Swaps in the new list and discards undo history, so edits made on the previous list
        // cannot be undone against this one; the UI refresh runs on the FX thread.
        this.logicList = logicList;
        LogicUtils.runInFxThread(()->{
            undoManager.discardAllEdits();
            logicListCmb.setItems(FXCollections.observableArrayList(logicList.list));
            selectLogic(logicList.current);
            updateDisabled();
        });
    }
    
    private void selectLogic(LogicUI logicUI) {
        // Check if logic is part of the list
        if(logicUI != null && !logicList.list.contains(logicUI)) {
            System.err.println("Try to select logic that don't exist in list");
            return;
        }
        
        // Current is set at once, while the combo selection and the center view follow later on
        // the FX thread.
        logicList.current = logicUI;
        
        Platform.runLater(()->{
            logicListCmb.getSelectionModel().select(logicUI);
            
            if(logicUI == null) {
                borderPane.setCenter(new Label("Empty"));
            }
            else {
                // Each selection re-initializes the view with the global change counter, this
                // frame's edit sink, an add-node dialog factory and the clipboard actions, then
                // shows its scroll pane.
                logicUI.init(ChangeCounter.global, this::doEdit, SwingAddNodeDialog.create(editor, frame, logicUI), ()->cut(), ()->copy(), ()->paste());
                borderPane.setCenter(logicUI.scrollPane);
            }
        });
    }

    private void doEdit(Edit edit) {
            try {
                // Applies the edit through redo, wraps it in an Edits group marked as done so that
                // undo can reverse it, and posts it. If redo throws, the error is printed and
                // nothing is posted.
                edit.redo();
                Edits edits = new Edits();
                edits.setPresentationName(edit.getPresentationName());
                edits.addEdit(edit);
                edits.setHasBeenDone(true);
                undoableEditSupport.postEdit(edits);
                updateDisabled();
            } catch (Exception x) {
                x.printStackTrace();
            }
    }

    private void redo() {
        LogicUtils.runInFxThread(()->{
            try {
                // Runs on the FX thread and only when the manager can redo; the buttons are
                // refreshed afterwards.
                if(undoManager.canRedo()) {
                    undoManager.redo();
                    updateDisabled();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        });
    }

    private void undo() {
        LogicUtils.runInFxThread(()->{
            try {
                // Mirrors redo for the undo direction.
                if(undoManager.canUndo()) {
                    undoManager.undo();
                    updateDisabled();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        });
    }


    private void updateDisabled() {
        undoBtn.setDisable(!undoManager.canUndo());
        redoBtn.setDisable(!undoManager.canRedo());
        // Add needs a current logic to put the node into.
        addNodeBtn.setDisable(logicList.current == null);
    }
    
    private void executeAllLogics() {
        // Runs each logic once: its polling nodes first, then every signal they raised.
        for(LogicUI logicUI : logicList.list) {
            logicUI.logic.execute();
        }
    }
    
    public void show() {
        frame.setVisible(true);
    }

    public void updateAllLogics(float deltaTime) {
        // Called with the frame time step. When enabled, each Updatable node in every logic
        // advances by deltaTime before all logics execute once.
        if(updateChk.isSelected()) {
            for(LogicUI logicUI : logicList.list) {
                for(LogicNode logicNode : logicUI.logic.nodes) {
                    if(logicNode instanceof Updatable) {
                        Updatable updatable = (Updatable) logicNode;
                        updatable.update(deltaTime);
                    }
                }
            }
            executeAllLogics();
        }
    }

    public void worldChanged(World world) {
        // Finds the logic list stored in the world. If there is none, it creates one holding a
        // single logic named Logic and stores it in a new data object before showing it.
        this.world = world;
        
        LogicUIList logicList = null;
        // Ids from the previous world no longer apply.
        copyAndPasteIdMap.clear();
        
        // Find logic in current world
        Collection<PropertyOwner> dataObjects = world.getDataObjects();
        // If several LogicDataObjects exist, the one seen last wins.
        for(PropertyOwner dataObject : dataObjects) {
            if(dataObject instanceof LogicDataObject) {
                LogicDataObject logicDataObject = (LogicDataObject) dataObject;
                logicList = logicDataObject.logicList.get();
            }
        }
        
        if(logicList == null) {
            // If not found, create and add new logic to new world
            logicList = new LogicUIList();
            logicList.list.add(new LogicUI("Logic"));
            logicList.current = logicList.list.get(0);
            LogicDataObject dataObject = PropertyOwnerFactory.create(LogicDataObject.class);
            dataObject.logicList.set(logicList);
            world.addDataObjects(dataObject);
        }

        set(logicList);
    }
    
    private void cut() {
        // Copy must run before delete so that the selection is captured while it still exists.
        copy();
        delete();
    }

    private void copy() {
        // Clears the previous ids, reads the logic from the combo value, and keeps only the node
        // entries of the selection.
        copyAndPasteIdMap.clear();
        LogicUI logicUI = logicListCmb.valueProperty().get();
        if(logicUI == null) return;
        
        List<LogicNode> logicNodes = new ArrayList<>();
        for(Object obj : logicUI.selection) {
            if(obj instanceof NodeUI) {
                NodeUI nodeUI = (NodeUI) obj;
                logicNodes.add(nodeUI.logicNode);
            }
        }
        
        // Ids for the world's objects are kept so that paste can invert this map for the XML
        // reader.
        copyAndPasteIdMap.putAll(Out.createObjIdMap(world));

        copyXml = LogicUIListType.nodesAndLinksToXml(new XMLOut(OutTarget.CLONE, copyAndPasteIdMap), logicNodes);
    }
    
    private void paste() {
        // Pastes the last copy into the current logic as one undoable edit that adds every read
        // node and link and then selects the new nodes.
        LogicUI logicUI = logicList.current;
        if(logicUI == null) return;
        
        if(copyXml == null) return;
        
        // Inverts the copy map from object-to-id into id-to-object, the direction XMLIn resolves
        // references with.
        Map<String, Object> idObjMap = new WeakHashMap<>();
        for(Map.Entry<Object, String> entry : copyAndPasteIdMap.entrySet()) {
            idObjMap.put(entry.getValue(), entry.getKey());
        }
        XMLIn xmlIn = new XMLIn(idObjMap);
        
        try {
            ArrayList<LogicNode> logicNodes = new ArrayList<>();
            Edits edits = new Edits();
            LogicUIListType.readNodesAndLinks(xmlIn, copyXml, logicNode-> {
                logicNodes.add(logicNode);
                edits.addEdit(new AddLogicNodeEdit(logicUI, logicNode));
            }, link-> {
                edits.addEdit(new AddLinkEdit(logicUI, link));
            });
            // Post-processing runs once all nodes and links have been read, before any edit is
            // applied.
            xmlIn.doPostProcess();

            // The selection edit goes last and replaces the old selection with exactly the pasted
            // nodes; on a parse error the trace is printed and no edit is applied.
            edits.addEdit(new SetSelectionEdit(logicUI, logicUI.selection, new ArrayList<Object>(logicNodes)));
            
            // Add all read nodes and links to current logic
            doEdit(edits);
        } catch (ParseException x) {
            x.printStackTrace();
        }
    }

    private void delete() {
        // Deletion is delegated to the current logic; with no current logic nothing happens.
        if(logicList.current != null) {
            logicList.current.deleteSelection();
        }
    }
}
