package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.WakeupOnElapsedFrames0Behavior;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.csg.CsgTools;
import no.zenriro.hvrc.vreng.csg.j3d.CsgVisualisation;

import org.jogamp.java3d.BranchGroup;

/**
 * Panel that hosts a CSG node editor bound to a property and places the editor's visualisation
 * under the simulation component's scene content. A per-frame behaviour added to the same scene
 * polls the visualisation's update, so results built in the background appear on screen. The
 * Delete key triggers tree deletion while focus is inside the panel. destroy tears down the editor
 * and detaches that behaviour.
 */
public class CsgNodeCloseTabPane extends JPanel {
    public CsgNodePanel csgNodePanel;
    private final BranchGroup updateBG;

    public CsgNodeCloseTabPane(Editor editor, SimulationComponent vrComponent, Property<CsgNode> property, Property<CsgVisualisation.Quality> renderQualityProperty) {
        // The selection callback only logs the node, while the add callback passes the new object
        // on to CsgTools.
        csgNodePanel = new CsgNodePanel(editor.getFrame(), editor, CsgNodePanel.Orientation.HORISONTAL, node -> System.out.println("selected csg node changed " + node), object -> {
            CsgTools.addCsgNode(editor, object);
        }, renderQualityProperty);
        csgNodePanel.set(property, vrComponent.getTransform().getContentParent());
        updateBG = SGUtils.wrapInBrancGroup(new WakeupOnElapsedFrames0Behavior(csgNodePanel.csgVisualisation::update));
        vrComponent.getTransform().getContentParent().addChild(updateBG);

        this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        this.getActionMap().put("delete", new CsgDeleteAction(csgNodePanel.tree));

        setLayout(new MigLayout("fill"));
        add(csgNodePanel, "grow, push");
    }

    public void destroy() {
        csgNodePanel.destroy();
        // Detaching stops the per-frame polling of the visualisation.
        updateBG.detach();
    }
}
