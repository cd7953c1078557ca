/*
 * Pop-up picker that lets the user choose a logic node type from a tree and hands the built node
 * to a callback. The create method wraps it as the add-node function. It opens the dialog on the
 * Swing event thread at the given screen point. Once a node is picked, it converts that point into
 * root pane coordinates, moves the node there and applies an AddLogicNodeEdit on the JavaFX
 * thread. Each tree leaf holds a supplier that builds its node by reflection, direct construction
 * or an extra chooser dialog; a supplier that yields null adds nothing. The dialog closes after a
 * pick or when focus moves to another window.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Point2D;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.event.EventOut;
import no.zenriro.hvrc.vreng.event.EventOutChooser;
import no.zenriro.hvrc.vreng.event.PropertyRef;
import no.zenriro.hvrc.vreng.event.PropertyRefChooser;
import no.zenriro.hvrc.vreng.event.SimulationObjectChooser;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.StaticLogicMethods;
import no.zenriro.hvrc.vreng.logic.node.And;
import no.zenriro.hvrc.vreng.logic.node.ArithmeticOperator;
import no.zenriro.hvrc.vreng.logic.node.BooleanNode;
import no.zenriro.hvrc.vreng.logic.node.Branch;
import no.zenriro.hvrc.vreng.logic.node.Clone;
import no.zenriro.hvrc.vreng.logic.node.ComponentMethod;
import no.zenriro.hvrc.vreng.logic.node.Delay;
import no.zenriro.hvrc.vreng.logic.node.Destroy;
import no.zenriro.hvrc.vreng.logic.node.ExternalProperty;
import no.zenriro.hvrc.vreng.logic.node.ForEach;
import no.zenriro.hvrc.vreng.logic.node.GetComponent;
import no.zenriro.hvrc.vreng.logic.node.Not;
import no.zenriro.hvrc.vreng.logic.node.NumberNode;
import no.zenriro.hvrc.vreng.logic.node.Or;
import no.zenriro.hvrc.vreng.logic.node.PropertyNode;
import no.zenriro.hvrc.vreng.logic.node.RelationalOperator;
import no.zenriro.hvrc.vreng.logic.node.SetNumber;
import no.zenriro.hvrc.vreng.logic.node.SimulationObjectNode;
import no.zenriro.hvrc.vreng.logic.node.StaticMethod;
import no.zenriro.hvrc.vreng.logic.node.StringNode;
import no.zenriro.hvrc.vreng.logic.node.Tick;
import no.zenriro.hvrc.vreng.logic.node.Tuple3Splitter;
import no.zenriro.hvrc.vreng.logic.node.WorldNode;
import no.zenriro.hvrc.vreng.logic.node.WorldTransform;
import no.zenriro.hvrc.vreng.logic.ui.edit.AddLogicNodeEdit;

public class SwingAddNodeDialog {

    public static BiConsumer<Double, Double> create(Editor editor, JFrame frame, LogicUI logicUI) {
        // x and y arrive as screen coordinates; they place the dialog and, inside the callback,
        // the node.
        return (x,y) -> UIUtils.invokeInEDT(() -> new SwingAddNodeDialog(editor, frame, logicUI, x, y, node -> {
            // Convert screen coordinates to root pane local coordinates.
            Point2D sl = logicUI.root.screenToLocal(x, y);
            // This overwrites the placeholder position each supplier gives its node, whether 0,0
            // or 200,200.
            node.x.set(sl.getX());
            node.y.set(sl.getY());
            // The callback runs on the Swing event thread, so the edit is handed to the JavaFX
            // thread, which owns the scene graph.
            LogicUtils.runInFxThread(() -> logicUI.doEdit(new AddLogicNodeEdit(logicUI, node)));
        }));
    }

    private final Editor editor;
    private final JFrame parentFrame;
    private LogicUI logicUI;
    /**
     * Assigned only after the tree is built, but the selection listener reads it only when the
     * user picks, by which time the dialog exists.
     */
    private JDialog dialog;

    public SwingAddNodeDialog(Editor editor, JFrame parentFrame, LogicUI logicUI, Double x, Double y, Consumer<LogicNode> consumer) {
        this.editor = editor;
        this.parentFrame = parentFrame;
        this.logicUI = logicUI;

        // The root has no user object. Category nodes carry a NodeCreator with a null supplier, so
        // selecting one leaves the dialog open.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        DefaultMutableTreeNode operators = new DefaultMutableTreeNode(new NodeCreator("Operators", null));
        operators.add(new DefaultMutableTreeNode(new NodeCreator("And", () -> createNode(And.class))));
        operators.add(new DefaultMutableTreeNode(new NodeCreator("Or", () -> createNode(Or.class))));
        operators.add(new DefaultMutableTreeNode(new NodeCreator("Not", () -> createNode(Not.class))));
        operators.add(new DefaultMutableTreeNode(new NodeCreator("Arithmetic", () -> createNode(ArithmeticOperator.class))));
        operators.add(new DefaultMutableTreeNode(new NodeCreator("Relational", () -> createNode(RelationalOperator.class))));

        DefaultMutableTreeNode mathFunctions = new DefaultMutableTreeNode(new NodeCreator("Math Functions", null));
        // Each entry binds to a public static method whose parameter types match the listed
        // Parameter types in order, here Math.sin(double).
        mathFunctions.add(new DefaultMutableTreeNode(new NodeCreator("sin", () -> createStaticMethodNode(false, Math.class,"sin",
                new StaticMethod.Parameter("x", double.class, false)))));
        mathFunctions.add(new DefaultMutableTreeNode(new NodeCreator("cos", () -> createStaticMethodNode(false, Math.class,"cos",
                new StaticMethod.Parameter("x", double.class, false)))));
        mathFunctions.add(new DefaultMutableTreeNode(new NodeCreator("tan", () -> createStaticMethodNode(false, Math.class,"tan",
                new StaticMethod.Parameter("x", double.class, false)))));
        mathFunctions.add(new DefaultMutableTreeNode(new NodeCreator("asin", () -> createStaticMethodNode(false, Math.class,"asin",
                new StaticMethod.Parameter("x", double.class, false)))));
        mathFunctions.add(new DefaultMutableTreeNode(new NodeCreator("acos", () -> createStaticMethodNode(false, Math.class,"acos",
                new StaticMethod.Parameter("x", double.class, false)))));
        mathFunctions.add(new DefaultMutableTreeNode(new NodeCreator("atan", () -> createStaticMethodNode(false, Math.class,"atan",
                new StaticMethod.Parameter("x", double.class, false)))));
        mathFunctions.add(new DefaultMutableTreeNode(new NodeCreator("clamp", () -> createStaticMethodNode(false, MathUtils.class,"clamp",
                new StaticMethod.Parameter("value", double.class, false),
                new StaticMethod.Parameter("min", double.class, false),
                new StaticMethod.Parameter("max", double.class, false)))));
        mathFunctions.add(new DefaultMutableTreeNode(new NodeCreator("min", () -> createStaticMethodNode(false, Math.class,"min",
                new StaticMethod.Parameter("a", double.class, false),
                new StaticMethod.Parameter("b", double.class, false)))));
        mathFunctions.add(new DefaultMutableTreeNode(new NodeCreator("max", () -> createStaticMethodNode(false, Math.class,"max",
                new StaticMethod.Parameter("a", double.class, false),
                new StaticMethod.Parameter("b", double.class, false)))));

        DefaultMutableTreeNode uiNodes = new DefaultMutableTreeNode(new NodeCreator("Simulation Editor", null));
        // These entries call editor methods, so they are left out when no editor is given.
        if (editor != null) {
            uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("World", () -> {
                WorldNode node = new WorldNode(0,0);
                node.world = editor.getWorld();
                return node;
            })));
            uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("Method", () -> addMethod())));
            uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("Property", () -> addProperty())));
            uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("ExternalProperty", () -> addExternalProperty())));
            uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("SimulationObject", () -> addSimulationObject())));
            uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("GetComponent", () -> addGetComponent())));
        }
        uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("Clone", () -> new Clone(0,0))));
        uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("Destroy", () -> new Destroy(0,0))));
        uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("WorldTransform", () -> new WorldTransform(0,0))));
        uiNodes.add(new DefaultMutableTreeNode(new NodeCreator("Get Objects by Tags", () -> createStaticMethodNode(false, StaticLogicMethods.class,"getObjectsWithTag",
                new StaticMethod.Parameter("simObj", SimulationObject.class, false),
                new StaticMethod.Parameter("tag", String.class, true, "tag")))));

        DefaultMutableTreeNode control = new DefaultMutableTreeNode(new NodeCreator("Flow Control", null));
        control.add(new DefaultMutableTreeNode(new NodeCreator("Branch", () -> createNode(Branch.class))));
        control.add(new DefaultMutableTreeNode(new NodeCreator("ListIterator", () -> new ForEach(0,0))));

        root.add(operators);
        root.add(mathFunctions);
        root.add(uiNodes);
        root.add(control);
        root.add(new DefaultMutableTreeNode(new NodeCreator("Boolean", () -> new BooleanNode(0,0))));
        root.add(new DefaultMutableTreeNode(new NodeCreator("Number", () -> new NumberNode(0,0))));
        root.add(new DefaultMutableTreeNode(new NodeCreator("SetNumber", () -> new SetNumber(0,0))));
        root.add(new DefaultMutableTreeNode(new NodeCreator("String", () -> new StringNode(0,0))));
        root.add(new DefaultMutableTreeNode(new NodeCreator("Tuple3 Splitter", () -> createNode(Tuple3Splitter.class))));
        root.add(new DefaultMutableTreeNode(new NodeCreator("Tuple3 Creator", () -> createStaticMethodNode(false, StaticLogicMethods.class,"createTuple",
                new StaticMethod.Parameter("x", Number.class, false),
                new StaticMethod.Parameter("y", Number.class, false),
                new StaticMethod.Parameter("z", Number.class, false)))));
        root.add(new DefaultMutableTreeNode(new NodeCreator("Tick", () -> createNode(Tick.class))));
        root.add(new DefaultMutableTreeNode(new NodeCreator("Delay", () -> createNode(Delay.class))));
        // Print is the only entry built with hasValidation set to true.
        root.add(new DefaultMutableTreeNode(new NodeCreator("Print", () -> createStaticMethodNode(true, StaticLogicMethods.class,"print",
                new StaticMethod.Parameter("text", String.class, false)))));

        JTree tree = new JTree();
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setModel(new DefaultTreeModel(root));
        // getRowCount is re-read on each pass and grows as rows expand, so nested categories below
        // an expanded row are reached too and the whole tree opens.
        for (int i = 0; i < tree.getRowCount(); i++){
            tree.expandRow(i);
        }
        tree.addTreeSelectionListener(event -> {
            // Only tree nodes that carry a NodeCreator are acted on; the root, with no user
            // object, fails this test.
            if (event.getNewLeadSelectionPath().getLastPathComponent() instanceof DefaultMutableTreeNode
                    && ((DefaultMutableTreeNode) event.getNewLeadSelectionPath().getLastPathComponent()).getUserObject() instanceof NodeCreator)
            {
                NodeCreator nc = (NodeCreator) ((DefaultMutableTreeNode) event.getNewLeadSelectionPath().getLastPathComponent()).getUserObject();
                if (nc.function != null) {
                    LogicNode node = nc.function.get();
                    // A null node, from a cancelled chooser or a failed reflective lookup, skips
                    // the callback but still closes the dialog.
                    if (node != null)
                        consumer.accept(node);
                    // Disposed, which hides it and releases its native window. DISPOSE_ON_CLOSE
                    // applies only to a window close request.
                    dialog.dispose();
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(250, 400));

        // Non-modal, so the constructor returns right after showing it; undecorated, so it has no
        // title bar or close button.
        dialog = new JDialog(parentFrame, "Add Node", false);
        dialog.setUndecorated(true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.add(scrollPane);
        dialog.pack();
        // intValue truncates fractional screen coordinates toward zero.
        dialog.setLocation(x.intValue(), y.intValue());
        dialog.setAlwaysOnTop(true);
        dialog.addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent windowEvent) {
            }

            public void windowLostFocus(WindowEvent windowEvent) {
                // Keep the dialog open while focus stays within it.
                if (windowEvent.getOppositeWindow() != null
                        && SwingUtilities.isDescendingFrom(windowEvent.getOppositeWindow(), dialog)) {
                    return;
                }
                // Focus moving to any other window, or to no window at all, closes the dialog.
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    private LogicNode createStaticMethodNode(boolean hasValidation, Class clazz, String method, StaticMethod.Parameter... params) {
        try {
            // getMethod finds only public methods, and the array of Parameter types must match the
            // signature exactly; a mismatch lands in the catch and yields null.
            Method reflectionMethod = clazz.getMethod(method, Arrays.stream(params).map(p -> p.type).toArray(Class[]::new));
            return new StaticMethod(0,0, hasValidation, reflectionMethod, params);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    private LogicNode createNode(Class clazz) {
        try {
            // Requires a public constructor that takes two doubles. The 0.0, 0.0 position is a
            // placeholder that the create callback replaces.
            Constructor constructor = clazz.getConstructor(double.class, double.class);
            return (LogicNode) constructor.newInstance(0.0, 0.0);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // Any reflective failure, including an exception thrown by the constructor itself, is
            // printed and turned into a null result.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lets the user choose among all component properties. Returns a PropertyNode tied to the
     * chosen property and its component, or null when nothing is chosen.
     */
    private LogicNode addProperty() {
        PropertyRefChooser propertyRefChooser = new PropertyRefChooser(editor, parentFrame);
        if (propertyRefChooser.selectPropertyRef(getPropertyRefs(), null)) {
            Property property = propertyRefChooser.getSelected().property;
            SimulationComponent component = propertyRefChooser.getSelected().getComponent();
            return new PropertyNode(component, property, 0, 0);
        }
        return null;
    }

    private List<PropertyRef> getPropertyRefs() {
        List<PropertyRef> propertyRefs = new ArrayList<>();
        // Each SimulationComponent is iterated as a sequence of its properties, so the list holds
        // every property of every component in the world.
        for (SimulationComponent component : editor.getWorld().getComponents(SimulationComponent.class)) {
            for (Property property : component) {
                propertyRefs.add(new PropertyRef(property));
            }
        }
        return propertyRefs;
    }

    private LogicNode addExternalProperty() {
        PropertyRefChooser propertyRefChooser = new PropertyRefChooser(editor, parentFrame);
        if (propertyRefChooser.selectPropertyRef(getPropertyRefs(), null)) {
            Property property = propertyRefChooser.getSelected().property;
            // Unlike addProperty, this keeps only the property's name and type, not the component
            // or the property object.
            return new ExternalProperty(0, 0, property.getName(), property.getType());
        }
        return null;
    }

    private LogicNode addMethod() {
        EventOutChooser methodRefChooser = new EventOutChooser(editor, parentFrame);
        // The chooser starts from a fresh EventOut; a true result with no selection still yields
        // null.
        if (methodRefChooser.selectEventOut(new EventOut())) {
            EventOut methodRef = methodRefChooser.getSelected();
            if (methodRef != null) {
                return new ComponentMethod(200, 200, methodRef.getComponent(), methodRef.methodName);
            }
        }
        return null;
    }

    private LogicNode addSimulationObject() {
        // A null choice means no node is created.
        SimulationObject simObj = SimulationObjectChooser.choose(editor);
        if (simObj != null) {
            return new SimulationObjectNode(200, 200, simObj);
        }
        return null;
    }


    private LogicNode addGetComponent() {
        // The set keeps each component class once, so a world with many instances of one class
        // lists that class once; copying to a list gives a hash-dependent order.
        Set<Class> classSet = new HashSet<>();
        for (SimulationComponent component : editor.getWorld().getComponents(SimulationComponent.class)) {
            classSet.add(component.getClass());
        }
        List<Class> classes = new ArrayList<>(classSet);
        // The first class is preselected, and with no components there is no default.
        // showInputDialog returns null on cancel, which fails the instanceof test below and yields
        // no node.
        Object selected = JOptionPane.showInputDialog(editor.getFrame(), "message", "title",
                JOptionPane.WARNING_MESSAGE, null, classes.toArray(),
                classSet.isEmpty() ? null : classes.get(0));
        if (selected instanceof Class) {
            return new GetComponent(200, 200, (Class) selected);
        }
        return null;
    }

    /**
     * User object of each tree node: toString supplies the label the JTree renders, and a null
     * function marks a category header rather than a pickable entry.
     */
    public class NodeCreator {
        private String text;
        public Supplier<LogicNode> function;

        public NodeCreator(String text, Supplier<LogicNode> function) {
            this.text = text;
            this.function = function;
        }

        public String toString() {
            return text;
        }

    }
}
