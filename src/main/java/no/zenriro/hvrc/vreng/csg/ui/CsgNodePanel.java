/*
 * Edits a CSG node tree held in a Property, with toolbars that create primitives and operations, a
 * tree showing the structure, an inspector for the selected node, and a 3D widget that highlights
 * the selected subtree. The set method binds a property and places the widget under a scene group.
 * Tree selection and changes to either bound property (the node or the quality) funnel into
 * updateVisualisation. That method clones the selected node, zeroes the clone's local transform
 * and moves the widget to the node's root placement. It rebuilds the visualisation only when the
 * node's structure, properties or quality have changed. Open and save move the whole tree as UTF-8
 * XML and remember the last paths in editor preferences.
 */
package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.ui.BooleanAction;
import no.zenriro.hvrc.utils.csg.CsgBox;
import no.zenriro.hvrc.utils.csg.CsgCone;
import no.zenriro.hvrc.utils.csg.CsgCylinder;
import no.zenriro.hvrc.utils.csg.CsgI18N;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.csg.CsgSphere;
import no.zenriro.hvrc.utils.csg.CsgTorus;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.Split;
import no.zenriro.hvrc.utils.util.IOUtils;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.CustomPropertyEditor;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.inspector.Inspectable;
import no.zenriro.hvrc.vred.ui.inspector.Inspector;
import no.zenriro.hvrc.vreng.csg.j3d.CsgVisualisation;
import no.zenriro.hvrc.vreng.property.GetEditor;
import no.zenriro.hvrc.vreng.radiation.ThreadedDistanceVisualisation;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

public class CsgNodePanel extends JPanel implements CustomPropertyEditor {

    /**
     * HORISONTAL shows only the create toolbar beside the tree and inspector. VERTICAL stacks the
     * file, create and clipboard toolbars above a split of tree and inspector.
     */
    public enum Orientation {HORISONTAL, VERTICAL}

    /**
     * Called only when the selected wrapper changes identity, not on every refresh.
     */
    private final Consumer<CsgTree.CsgNodeWrapper> treeSelectionConsumer;
    /**
     * The property being edited; null until set is first called, and set moves the listener from
     * the old property to the new one.
     */
    private Property<CsgNode> editorNodeProperty;
    private Property<CsgVisualisation.Quality> qualityProperty;
    public CsgTree tree;
    Inspector inspector;
    Editor editor;
    /**
     * Passed to the visualisation before it is configured; the constructor mutates this same
     * object, so the settings still apply.
     */
    final Appearance appearance = new Appearance();
    private CsgTree.CsgNodeWrapper csgNodeWrapper;
    public final CsgVisualisation csgVisualisation = new ThreadedDistanceVisualisation(appearance);
    private final Widget3D widget3D = new Widget3D(csgVisualisation.getBG());

    /**
     * Kept as a field so that set can remove it from the previous property, and so that it stays
     * reachable while it is only registered weakly.
     */
    private final PropertyChangeListener propertyEditorListener = event -> updateVisualisation();
    /**
     * The clone last handed to the visualisation; it is compared against to skip needless
     * rebuilds.
     */
    private CsgNode currentlyVisualisedNode = null;
    private CsgVisualisation.Quality currentQuality = CsgVisualisation.Quality.MEDIUM;
    /**
     * Weak keys let properties that are no longer referenced elsewhere drop out; a value may be
     * null when nothing was selected.
     */
    private WeakHashMap<Property, CsgNode> selectionPerObject = new WeakHashMap<>();

    public CsgNodePanel(
        Frame vreFrame,
        PropertyEditorListener editorListener,
        Orientation orientation,
        Consumer<CsgTree.CsgNodeWrapper> treeSelectionConsumer,
        Consumer<CsgNode> csgNodeChanged,
        Property<CsgVisualisation.Quality> qualityProperty
    ) {
        this.treeSelectionConsumer = treeSelectionConsumer;
        this.qualityProperty = qualityProperty;
        if (qualityProperty != null) {
            // A change of quality re-runs updateVisualisation with the current selection, which
            // rebuilds because the quality differs.
            qualityProperty.addWeakListener(propertyEditorListener);
        }

        widget3D.setPickable(false);

        final RenderingAttributes renderingAttributes = new RenderingAttributes();
        // With depth testing off, the highlight is drawn even where scene geometry lies in front
        // of it.
        renderingAttributes.setDepthBufferEnable(false);

        final Material material = new Material();
        material.setDiffuseColor(new Color3f(1f, .25f, .25f));
        material.setSpecularColor(new Color3f(1f, 0f, 0f));

        // Screen-door transparency at 0.5 leaves the highlight half see-through over the model.
        appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.5f));
        appearance.setRenderingAttributes(renderingAttributes);
        appearance.setMaterial(material);

        editor = GetEditor.get(editorListener);
        inspector = new Inspector(editor);
        // Tree callbacks route selection into the inspector and the visualisation, and forward
        // node changes to the caller.
        tree = new CsgTree(editor,
            inspectable -> inspect(inspectable),
            csgNodeWrapper -> updateVisualisation(csgNodeWrapper),
            node -> csgNodeChanged.accept(node));

        DefaultPropertyOwner owner = new DefaultPropertyOwner();
        // The widget's Visible accessor is exposed as a property named Visualise, so the checkbox
        // toggles the highlight directly.
        owner.addMethod("Visible", widget3D, "Visualise");
        Property visualiseProperty = owner.getProperty("Visualise");
        JCheckBox visualise = new JCheckBox(new BooleanAction(visualiseProperty));
        JButton open = new JButton(new LambdaAction("Open", this::open));
        JButton save = new JButton(new LambdaAction("Save", this::save));
        // Titles are empty; each button shows its icon, and the localised name is what the new
        // node receives.
        JButton cube = createButton("", "addBox24.png", CsgI18N.get("CsgBox"), CsgBox.class, null, "CreateBoxToolTip");
        JButton sphere = createButton("", "addSphere24.png", CsgI18N.get("CsgSphere"), CsgSphere.class, null, "CreateSphereToolTip");
        JButton cylinder = createButton("", "addCylinder24.png", CsgI18N.get("CsgCylinder"), CsgCylinder.class, null, "CreateCylinderToolTip");
        JButton cone = createButton("", "addCone24.png", CsgI18N.get("CsgCone"), CsgCone.class, null, "CreateConeToolTip");
        JButton torus = createButton("", "addTorus24.png", CsgI18N.get("CsgTorus"), CsgTorus.class, null, "CreateTorusToolTip");
        JButton union = createButton("", "addUnion24.png", CsgI18N.get("UNION"), CsgOperation.class, CsgOperation.Operator.UNION, "CreateUnionToolTip");
        JButton difference = createButton("", "addDifference24.png", CsgI18N.get("DIFFERENCE"), CsgOperation.class, CsgOperation.Operator.DIFFERENCE, "CreateDifferenceToolTip");
        JButton intersection = createButton("", "addIntersection24.png", CsgI18N.get("INTERSECTION"), CsgOperation.class, CsgOperation.Operator.INTERSECTION, "CreateIntersectionToolTip");

        JButton cut = new JButton(new CsgCutAction(tree));
        JButton copy = new JButton(new CsgCopyAction(tree));
        JButton paste = new JButton(new CsgPasteAction(tree));
        JButton delete = new JButton(new CsgDeleteAction(tree));
        JButton duplicate = new JButton(new CsgDuplicateAction(tree));

        setLayout(new MigLayout("", "", ""));
        // This layout adds no file, checkbox or clipboard buttons; the inspector spans two rows
        // beside the tree.
        if (orientation == Orientation.HORISONTAL) {
            JToolBar panel = new JToolBar(JToolBar.VERTICAL);
            panel.setFloatable(false);
            panel.add(cube);
            panel.add(sphere);
            panel.add(cylinder);
            panel.add(cone);
            panel.add(torus);
            panel.add(union);
            panel.add(difference);
            panel.add(intersection);
            add(panel, "");
            add(new JScrollPane(tree.tree), "push, grow");
            add(inspector, "push, spany 2, grow, wrap");
        } else {
            JToolBar fileToolBar = new JToolBar();
            fileToolBar.setFloatable(false);
            fileToolBar.add(open);
            fileToolBar.add(save);
            fileToolBar.add(visualise, "wrap");

            JToolBar createToolBar = new JToolBar();
            createToolBar.setFloatable(false);
            createToolBar.add(cube);
            createToolBar.add(sphere);
            createToolBar.add(cylinder);
            createToolBar.add(cone);
            createToolBar.add(torus);
            createToolBar.add(union);
            createToolBar.add(difference);
            createToolBar.add(intersection);

            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.add(cut);
            toolBar.add(copy);
            toolBar.add(paste);
            toolBar.add(delete);
            toolBar.add(duplicate);

            add(fileToolBar, "wrap");
            add(createToolBar, "wrap");
            add(toolBar, "wrap");
            Split split = new Split(vreFrame, Split.Center.TOP,
                new JScrollPane(tree.tree),
                inspector);
            // Sets the split's border component size to 450.
            split.setBorderComponentSize(450);
            add(split, "push, grow, wrap");
        }
    }

    /**
     * Steps run in order: remember the old property's selection, swap the listener, make sure the
     * widget hangs under parentGroup, restore this property's remembered selection, then refresh
     * the visualisation and inspector.
     */
    public void set(Property<CsgNode> nodeProperty, Group parentGroup) {
        if (editorNodeProperty != null) {
            editorNodeProperty.removeListener(propertyEditorListener);
            // Remember the selection of the previous property so it can be restored later
            CsgTree.CsgNodeWrapper selectedCsgNode = tree.getSelectedWrapper();
            // Stored even when nothing is selected, so returning to this property restores "no
            // selection" rather than keeping a stale node.
            selectionPerObject.put(editorNodeProperty, selectedCsgNode != null ? selectedCsgNode.csgNode : null);
        }
        editorNodeProperty = nodeProperty;
        if (editorNodeProperty != null) {
            editorNodeProperty.addWeakListener(propertyEditorListener);
        }
        // A Java 3D node can have only one parent, so the widget is detached from any earlier
        // group before it is added here.
        if (!SGUtils.getChildren(parentGroup).contains(widget3D)) {
            widget3D.detach();
            parentGroup.addChild(widget3D);
        }
        // A property seen for the first time has no entry, so null is passed and the tree chooses
        // the selection.
        CsgNode selection = selectionPerObject.get(editorNodeProperty);
        tree.set(editorNodeProperty, selection);
        CsgTree.CsgNodeWrapper node = tree.getSelectedWrapper();
        updateVisualisation(node);
        inspect(node != null ? node.inspect : null);
    }

    /**
     * Notifies the selection consumer only when the wrapper object differs, then always refreshes.
     */
    private void updateVisualisation(CsgTree.CsgNodeWrapper csgNodeWrapper) {
        if (this.csgNodeWrapper != csgNodeWrapper) {
            this.csgNodeWrapper = csgNodeWrapper;
            treeSelectionConsumer.accept(csgNodeWrapper);
        }
        updateVisualisation();
    }

    private void updateVisualisation() {
        // Without a quality property, MEDIUM is used.
        final CsgVisualisation.Quality quality = qualityProperty != null ? qualityProperty.get() : CsgVisualisation.Quality.MEDIUM;
        if (csgNodeWrapper != null) {
            // The node is visualised at the origin; its placement is carried by the widget transform
            final CsgNode csgNode = csgNodeWrapper.csgNode.createDeepClone();
            csgNode.setLocalTransform(new Mat4());
            widget3D.setTransform(csgNodeWrapper.csgNode.getLocalToRootTransform());
            // Example: dragging a box changes only its local transform. The clone with the
            // identity transform then equals the previous clone, so only the widget transform
            // moves and no rebuild happens.
            if (!csgNodeEquals(csgNode, currentlyVisualisedNode) || currentQuality != quality) {
                currentlyVisualisedNode = csgNode;
                currentQuality = quality;
                csgVisualisation.set(currentlyVisualisedNode, quality);
            }
        } else {
            // A null node clears the visualisation; this path always calls set, even when nothing
            // was shown.
            currentlyVisualisedNode = null;
            csgVisualisation.set(currentlyVisualisedNode, quality);
        }
    }

    /**
     * Two nodes count as equal when they have the same class and equal properties, and, for
     * operations, equal child counts and pairwise equal children in order, compared recursively.
     */
    private boolean csgNodeEquals(CsgNode csgNode1, CsgNode csgNode2) {
        // Exactly one null means the nodes differ.
        if (csgNode1 == null ^ csgNode2 == null) return false;
        if (!csgNode1.getClass().equals(csgNode2.getClass())) return false;
        if (!PropertyOwnerUtils.propertiesEquals(csgNode1, csgNode2)) return false;
        if (csgNode1 instanceof CsgOperation && ((CsgOperation)csgNode1).size() != ((CsgOperation)csgNode2).size()) return false;
        if (csgNode1 instanceof CsgOperation) {
            for (int i = 0; i < ((CsgOperation) csgNode1).size(); i++) {
                final CsgNode child1 = ((CsgOperation) csgNode1).get(i);
                final CsgNode child2 = ((CsgOperation) csgNode2).get(i);
                if (!csgNodeEquals(child1, child2)) return false;
            }
        }
        return true;
    }

    /**
     * A click adds a new node through the tree; a drag exports the XML of a prototype node built
     * once here.
     */
    private JButton createButton(String title, String icon, String name, Class<? extends CsgNode> clazz, CsgOperation.Operator operator, String tooltipKey) {
        JButton jButton = new JButton(new LambdaAction(title, () -> tree.addCsgNode(name, clazz, operator)));
        jButton.setToolTipText(CsgI18N.get(tooltipKey));
        if (icon != null) {
            jButton.setIcon(new ImageIcon(getClass().getResource("/no/zenriro/hvrc/vreng/csg/ui/" + icon)));
        }
        // Built once at construction, so every drag carries the same XML string.
        CsgNode node = CsgTree.createInstance(name, clazz, operator);
        jButton.setTransferHandler(new CsgNodePanel.ValueExportTransferHandler(CsgIO.toXml(node)));

        jButton.addMouseMotionListener(new MouseAdapter() {
            public void mouseDragged(MouseEvent e) {
                JComponent c = (JComponent)e.getSource();
                TransferHandler handler = c.getTransferHandler();
                // Drags from a button always request COPY, even though the handler also allows
                // MOVE.
                handler.exportAsDrag(c, e, TransferHandler.COPY);
            }
        });
        return jButton;
    }

    private void open() {
        // The path stored under OpenCsg seeds the dialog's folder and preselected file.
        File oldFile = new File(editor.getPreferences().get("OpenCsg", ""));
        File folder = oldFile.getParentFile();
        File file = FileFactory.getSourceFile(editor.getFrame(), CsgI18N.get("Open_CSG_File"), folder, oldFile, null);
        if (file != null) {
            try {
                String xml = new String(IOUtils.readFully(new FileInputStream(file)), "UTF-8");
                CsgNode node = CsgIO.fromXml(xml);
                // The root is replaced by an edit through the editor that records the old and new
                // values, rather than by setting the property directly.
                editor.doEdit(new SetPropertyEdit(editorNodeProperty, editorNodeProperty.get(), node));
                // The path is remembered only after the file has loaded successfully.
                editor.getPreferences().put("OpenCsg", file.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(editor.getFrame(), "Failed to load csg: " + ex.getLocalizedMessage());
            }
        }
    }

    private void save() {
        File oldFile = new File(editor.getPreferences().get("SaveCsg", ""));
        File folder = oldFile.getParentFile();
        File file = FileFactory.getTargetFile(editor.getFrame(), CsgI18N.get("Save_CSG_File"), folder, oldFile, null);
        if (file != null) {
            try {
                // UTF-8 matches the encoding used when opening.
                Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                try {
                    out.write(CsgIO.toXml(editorNodeProperty.get()));
                } finally {
                    // The stream is closed even when the write fails; the exception then reaches
                    // the dialog below.
                    out.close();
                }
                editor.getPreferences().put("SaveCsg", file.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(editor.getFrame(), "Failed to load csg: " + ex.getLocalizedMessage());
            }
        }
    }

    private void inspect(Inspectable inspectable) {
        inspector.inspect(inspectable);
    }

    public Property getProperty() {
        return editorNodeProperty;
    }

    /**
     * Only detaches the widget; a later set call reattaches it.
     */
    public void destroy() {
        widget3D.detach();
    }

    /**
     * Exports a fixed string as plain text for drag and drop.
     */
    public static class ValueExportTransferHandler extends TransferHandler {
        public static final DataFlavor SUPPORTED_DATE_FLAVOR = DataFlavor.stringFlavor;
        private String value;

        public ValueExportTransferHandler(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Both copy and move are offered, and createTransferable always wraps the same string.
            return COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            return new StringSelection(getValue());
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            super.exportDone(source, data, action);
        }
    }
}
