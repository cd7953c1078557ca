package no.zenriro.hvrc.vreng.logic.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.scene.Group;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.ui.edit.RemoveLinkEdit;
import no.zenriro.hvrc.vreng.logic.ui.edit.RemoveLogicNodeEdit;

/**
 * The visual representation of {@link Logic}.
 *
 */
public class LogicUI {

    /**
     * The logic in this Flowcharts.
     */
    public final Logic logic = new Logic(ChangeCounter.global);

    /**
     * For submitting actions as {@link Edit}s. Uses {@link #init(ChangeCounter, Consumer, BiConsumer, Runnable, Runnable, Runnable)} for initialisation.
     */
    private Consumer<Edit> editConsumer;

    /**
     * For containing the RectangleNodes visual node.
     */
    public final Group nodes = new Group();

    /**
     * For containing the links visual node.
     */
    public final Group links = new Group();

    /**
     * Drawn on top of nodes and links.
     */
    public final Group top = new Group();

    /**
     * Request for the node to be used as context.
     */
    private BiConsumer<Double, Double> contextConsumer;

    /**
     * Forwards to {@link #contextConsumer} unless it is null, then nothing happens.
     */
    private final BiConsumer<Double, Double> contextForwarder = new BiConsumer<>() {
        @Override
        public void accept(Double xScene, Double yScene) {
            // Read on every call because RootPane gets this forwarder at construction, before init
            // sets the consumer; a later init takes effect without rebuilding the root.
            if (contextConsumer != null) {
                contextConsumer.accept(xScene, yScene);
            }
        }
    };

    /**
     * Background. Contains {@link #nodes}, {@link #links} and {@link #top}.
     */
    public final RootPane root = new RootPane(this, contextForwarder, links, nodes, top);

    /**
     * Containing {@link #root}.
     */
    public final ScrollPane scrollPane = new ScrollPane(root);

    /**
     * Supplies mouse interaction.
     */
    private final MouseHandler mouseHandler = new MouseHandler(this);

    /**
     * All selected UI items, if any.
     */
    public final List<Object> selection = new ArrayList<Object>();

    /**
     * Name of diagram.
     */
    public String name = "Logic";

    /**
     * Request cut of current selection.
     */
    private Runnable cut;

    /**
     * Request copy of current selection.
     */
    public Runnable copy;

    /**
     * Request paste of content.
     */
    public Runnable paste;

    /**
     * Diagram with name, used for tabs.
     *
     * @param name the name, used for tabs.
     */
    public LogicUI(String name) {
        this.name = name;
        scrollPane.setPannable(true);
    }

    /**
     * Initialise.
     * Must be called for valid operation.
     *
     * @param editConsumer Uses this for submitting actions as {@link Edit}s.
     * @param contextConsumer Request for the node to be used as context
     */
    public void init(ChangeCounter changeCounter, Consumer<Edit> editConsumer, BiConsumer<Double, Double> contextConsumer, Runnable cut, Runnable copy, Runnable paste) {
        this.cut = cut;
        this.copy = copy;
        this.paste = paste;
        // The logic starts on ChangeCounter.global; init moves it onto the counter supplied here.
        logic.changeCounter = changeCounter;
        this.editConsumer = editConsumer;
        this.contextConsumer = contextConsumer;
    }


    /**
     * Submit an edit to the edit consumer, if any.
     * <p>
     * @param edit The edit.
     */
    public void doEdit(Edit edit) {
        // Before init the consumer is null and edits are silently dropped.
        if (editConsumer != null) {
            editConsumer.accept(edit);
        }
    }

    public void addNode(LogicNode logicNode) {
        NodeUI nodeUI = new GenericNodeUI(logicNode);
        logic.nodes.add(logicNode);

        // The root is read from logicNode.ui, not from nodeUI, so the node must already refer to
        // its UI at this point.
        nodes.getChildren().add(logicNode.ui.getRoot());
        mouseHandler.addNode(nodeUI);
        // Pin scene positions are computed through the node's parents, so they are refreshed only
        // after the root has joined the group.
        nodeUI.updatePinScenePositions();
    }

    public void removeNode(LogicNode logicNode) {
        // Mouse handlers are detached before the root leaves the group and the UI is destroyed.
        // Links on the node's pins are not touched here.
        mouseHandler.removeNode(logicNode.ui);
        nodes.getChildren().remove(logicNode.ui.getRoot());
        logicNode.ui.destroy();
        logic.nodes.remove(logicNode);
    }

    public void addLink(Link link) {
        // A link already attached to its pins is refused, so the same link is never registered
        // twice.
        if (link.isAssigned()) {
            System.err.println("aaaaaaaaaaa error addLink already exist");
            Thread.dumpStack();
            return;
        }
        if (! link.isAssignable()) {
            System.err.println("aaaaaaaaaa error addLink type mismatch");
            return;
        }
        // Both pins record the link before its LinkUI is built and bound.
        link.getOutputPin().addLink(link);
        link.getInputPin().addLink(link);
        LinkUI linkUI = new LinkUI(link);
        linkUI.bind();
        links.getChildren().add(linkUI.getNode());
        mouseHandler.addLink(linkUI);
    }

    public void removeLink(Link link) {
        // link.ui must be set, as it is by the LinkUI created in addLink.
        link.destroy();
        links.getChildren().remove(link.ui.getNode());
        mouseHandler.removeLink(link.ui);
    }

    /**
     * Update the selection set:
     * <li>
     * <ul>Ctrl key adds to/removes from selection set
     * <ul>no Ctrl key replaces selection set
     *
     * @param selectable the selected object.
     * @param mouseEvent e.g. mouse released and Ctrl key state.
     */
    public void handleSelect(Selectable selectable, MouseEvent mouseEvent) {
        List<Object> newSelection = new ArrayList<Object>();

        // On release Ctrl is ignored and the selection collapses to this item. MouseHandler sends
        // the release only for a still, non-Ctrl click on a member of a multi-selection.
        if (mouseEvent.getEventType() == MouseEvent.MOUSE_RELEASED) {
            // ignore Ctrl key
            newSelection.add(selectable);
        }
        else if (mouseEvent.isControlDown()) {
            newSelection.addAll(selection);
            // With Ctrl the item is toggled: removed if present, added otherwise.
            if (newSelection.contains(selectable)) {
                newSelection.remove(selectable);
            }
            else {
                newSelection.add(selectable);
            }
        }
        else {
            // no Ctrl key state
            if (selection.contains(selectable)) {
                // Pressing an item already selected keeps the whole selection, so a group can be
                // dragged; the release may then narrow it.
                return;
            }
            newSelection.add(selectable);
        }
        setSelection(newSelection);
    }

    /**
     * Set the selection set.
     * Objects that are already selected are not selected again.
     *
     * @param newSelection the new selection set
     */
    public void setSelection(Collection<Object> newSelection) {

        // deselect old, that are not part of new
        Set<Object> oldDeselect = new HashSet<Object>(selection);
        // Only the differences get setSelected calls. E.g. old {A, B}, new {B, C}: A is
        // deselected, C selected, B left as is.
        oldDeselect.removeAll(newSelection);

        // select new, that are not part of old
        Set<Object> newSelect = new HashSet<Object>(newSelection);
        newSelect.removeAll(selection);

        for (Object s : oldDeselect) {
            // Non-Selectable objects are stored in the selection but never flagged.
            if (s instanceof Selectable) {
                ((Selectable) s).setSelected(false);
            }
        }
        selection.clear();
        // The list keeps the order and any duplicates of newSelection; the sets only drive the
        // setSelected calls.
        selection.addAll(newSelection);

        for (Object s : newSelect) {
            if (s instanceof Selectable) {
                ((Selectable) s).setSelected(true);
            }
        }
    }

    /**
     * Delete any currently selected objects.
     */
    public void deleteSelection() {
        // All removals go into one Edits so a single undo restores them. Link removals are queued
        // before node removals.
        Edits deleteEdits = new Edits();
        for (Object selected : selection) {
            if (selected instanceof LinkUI) {
                deleteEdits.addEdit(new RemoveLinkEdit(this, ((LinkUI) selected).link));
            }
        }
        for (Object selected : selection) {
            if (selected instanceof NodeUI) {
                deleteEdits.addEdit(new RemoveLogicNodeEdit(this, ((NodeUI) selected).logicNode));
            }
        }
        // An empty selection, or one with neither links nor nodes, submits nothing.
        if (deleteEdits.size() > 0) {
            doEdit(deleteEdits);
        }
    }

    /**
     * Returns a new list of the nodes that are instances of c, in logic.nodes order; the
     * isInstance check covers the unchecked cast.
     */
    public <T> List<T> getNodesByType(Class<T> c) {
        ArrayList<T> result = new ArrayList<>();
        for (LogicNode node : logic.nodes) {
            if (c.isInstance(node)) {
                result.add((T) node);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

}
