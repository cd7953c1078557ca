/*
 * Opens a Swing window with a Java 3D view on one side and a property editor panel on the other
 * for a given parametric class. view wraps the class in a Parametric property owner and listens
 * for its ClassName property. Each reported change rebuilds the editor panel on the Swing thread,
 * swaps the displayed scene-graph branch and aims the camera at the new branch's bounds. Setting
 * the class name right after registering the listener drives the first build, before the grid,
 * lights, object wrapper, background and examine behavior are attached to the universe.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.swing.Split;
import no.zenriro.hvrc.vreng.parametric.Parametric;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

public class ParametricObjectViewer {

    /**
     * Opens the viewer on a box by default.
     */
    public static void main(String[] args) {
        view(POBox.class);
    }

    public static Object view(Class clazz) {

        try {
            Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
            canvas.setSize(800, 600);
            SimpleUniverse univ = new SimpleUniverse(canvas);
            // The first transform of the viewing platform is the camera transform that the examine
            // behavior drives and the listener repositions.
            TransformGroup viewTG = univ.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
            ExamineBehavior examine = new ExamineBehavior(canvas, viewTG);

            // initialize
            BranchGroup bgWrapper = SGUtils.createBranchGroup();
            JPanel uiWrapper = new JPanel(new BorderLayout());
            uiWrapper.setMinimumSize(new Dimension(300,100));
            Parametric parametric = PropertyOwnerFactory.create(Parametric.class);

            // handle changes of parametric classname
            parametric.addPropertyListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if ("ClassName".equals(e.getPropertyName())) {
                        // Swing components are changed on the event dispatch thread, while the
                        // scene-graph swap below runs at once on the listener's thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                uiWrapper.removeAll();
                                uiWrapper.add(ParametricObjectViewer.createUI((PropertyOwner) parametric), BorderLayout.CENTER);
                                uiWrapper.validate();
                            }
                        });

                        BranchGroup bg = null;
                        // A ParametricObject supplies its own root branch, a plain BranchGroup is
                        // shown as is, and anything else gets an empty group so the view still
                        // works.
                        if (parametric.getWrappedObject() instanceof  ParametricObject) {
                            bg = ((ParametricObject)parametric.getWrappedObject()).getObject();
                        } else if (parametric.getWrappedObject() instanceof  BranchGroup) {
                            bg = (BranchGroup)parametric.getWrappedObject();
                        } else {
                            System.err.println(ParametricObjectViewer.class.getSimpleName()+" wrapped object is not ParametricObject");
                            bg = SGUtils.createBranchGroup();
                        }
                        bgWrapper.removeAllChildren();
                        bgWrapper.addChild(bg);

                        // The camera distance is the length of the bounds' size vector plus 0.1;
                        // for a size of (1, 1, 1) that is about 1.73 + 0.1 = 1.83. The view is
                        // moved to the center, tilted by fixed Euler angles and backed off along
                        // its own z axis by that distance so it faces the object.
                        BBox bbox = new BBox(bg.getBounds());
                        examine.distance = bbox.getSize().length() + 0.1f;
                        viewTG.setTransform(new Mat4().translate(bbox.getCenter()).rotateEuler(-0.7f, -0.2f, 0f).translate(0.0,0.0,examine.distance));
                    }
                }
            });
            // This class-name change is what the ClassName listener above reacts to, so the
            // listener must be attached before this line.
            parametric.className.set(clazz.getName());

            // create scenegraph
            univ.addBranchGraph(createGrid());
            univ.addBranchGraph(SGUtils.createIndoorLights());
            univ.addBranchGraph(bgWrapper);
            univ.addBranchGraph(SGUtils.wrapInBrancGroup(new Node[]{SGUtils.createBackground(0.80f, 0.80f, 1.0f)}));
            univ.addBranchGraph(SGUtils.wrapInBrancGroup(new Node[]{examine}));

            // show UI
            JPanel canvasWrapper = new JPanel(new BorderLayout());
            canvasWrapper.add(canvas, BorderLayout.CENTER);
            // A tiny minimum size lets the split shrink the canvas panel freely, while the editor
            // side keeps at least 300 by 100.
            canvasWrapper.setMinimumSize(new Dimension(1,1));

            JFrame frame = new JFrame();
            // Closing the window ends the whole JVM.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new Split(frame, Split.Center.LEFT, canvasWrapper, uiWrapper), BorderLayout.CENTER);
            frame.pack();
            frame.setVisible(true);
            // Returns the instance wrapped by the Parametric owner, or null below if any step
            // threw.
            return parametric.getWrappedObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private static Grid createGrid() {
        Grid grid = new Grid();
        grid.setSize(10,10,1.0f);
        grid.setVisible(true);
        grid.setShowText(false);
        return grid;
    }

    public static JComponent createUI(PropertyOwner wrappedObject) {
        JPanel propertyPanel = new JPanel();
        propertyPanel.setLayout(new MigLayout("fill", "[grow]",""));

        // Each property of the owner gets its own editor row; a missing editor or a thrown
        // exception is logged and that property skipped, so one failure does not empty the panel.
        for (Property property : wrappedObject) {
            try {
                PropertyEditor editor = property.createEditor(new SetDirectly());
                if (editor != null) {
                    JComponent propertyUI = editor.getEditorUI();
                    propertyUI.setBorder(BorderFactory.createEmptyBorder());
                    propertyPanel.add(propertyUI, "growx, wrap");
                } else {
                    System.err.println("Failed to create editor for property: " + property);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Failed to create editor for property: " + property + " " + e.getMessage());
            }
        }
        // An empty label that grows and pushes vertically takes the spare height, keeping the
        // editors packed at the top.
        propertyPanel.add(new JLabel(""), "growy, pushy, wrap");
        JScrollPane propertyScroll = new JScrollPane(propertyPanel);
        propertyScroll.setBorder(BorderFactory.createEmptyBorder());
        propertyScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // With horizontal scrolling off and growx on each row, editors are sized to the panel's
        // width.
        propertyScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        return propertyScroll;
    }
}
