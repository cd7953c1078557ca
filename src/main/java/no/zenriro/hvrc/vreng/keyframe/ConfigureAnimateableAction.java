/*
 * Each dialog opening rebuilds its panels from the wrappers held here. For each object there is a
 * header, then one collapsable pane per editor-visible component, and each pane holds one checkbox
 * per property. Every checkbox is driven by its own action from createTogglePropertyAction. That
 * action decides from the box's new selection whether to add or remove its property, and it
 * records any change through editor.doEdit. The dialog builder keeps a shared list of all
 * checkboxes so that Select None can reach them.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.SetAnimationEdit;
import no.zenriro.hvrc.keyframe.ui.AnimationState;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.IconFactory;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

/**
 * Opens a modal dialog with one checkbox per property of every editor-visible component of the
 * given objects. Toggling a box adds or removes that property from the animation as an undoable
 * edit.
 */
public class ConfigureAnimateableAction extends AbstractAction {

    private final Editor editor;
    private final KeyframeModel keyframeModel;
    /**
     * Read each time the dialog opens, so the checkbox states reflect the animated properties at
     * that moment.
     */
    private final List<AnimateableWrapper> animWrappers;


    private static final SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vreng/keyframe/keyframe");

    public ConfigureAnimateableAction(Editor editor, KeyframeModel keyframeModel, List<AnimateableWrapper> animWrappers) {
        // The action's display name comes from the resource bundle.
        super(bundle.get("Property_Filter..."));

        this.editor = editor;
        this.keyframeModel = keyframeModel;
        this.animWrappers = animWrappers;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        showConfigurePropertiesDialog();
    }

    private void showConfigurePropertiesDialog() {
        // Spans all objects and components, so Select None can clear every box in one pass.
        List<JCheckBox> chechboxes = new ArrayList<>();
        // Gets a header and a component group for each object, added in that order.
        JPanel panel = new CollapsablePanes();

        for (AnimateableWrapper animWrapper : animWrappers) {
            // Every wrapper passed in must hold an AnimateableObject, or the cast fails.
            AnimateableObject animObj = (AnimateableObject) animWrapper.animatable;

            // The 10 px left inset places the component panes under the object header.
            CollapsablePanes compPanes = new CollapsablePanes();
            compPanes.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));

            for (SimulationComponent c : animObj.simObj) {
                // Components not shown in the editor get no checkboxes.
                if (c.showInEditor()) {
                    JPanel compPanel = new CollapsablePanes();
                    // This inset adds to the outer one, so property checkboxes sit 20 px in from
                    // the object header.
                    compPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

                    for (Property p : c) {
                        // The checkbox takes both its label and its initial tick state from the
                        // action.
                        JCheckBox chbox = new JCheckBox(createTogglePropertyAction(animWrapper, p));
                        chechboxes.add(chbox);
                        chbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
                        compPanel.add(chbox);
                    }

                    CollapsableHeader header = new CollapsableHeader(c.name.get());
                    CollapsablePane pane = new CollapsablePane(header, compPanel, false);

                    compPanes.add(pane, "wrap");
                }
            }

            // The header is added before its components, so each object's name appears above its
            // own panes.
            panel.add(createSimulationObjectHeader(animObj.simObj.getName(), animObj.simObj.getClass()));
            panel.add(compPanes);

        }

        // Modal, so setVisible blocks until the dialog is closed.
        JDialog dialog = new JDialog(editor.getFrame(), bundle.get("Configure_Property_Filter"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Action closeAction = new LambdaAction(bundle.get("Close"), (e) -> dialog.dispose());
        // doClick runs each box's toggle action, so every deselected property produces its own
        // undoable edit.
        Action selectNoneAction = new LambdaAction(bundle.get("Select_None"), (e) -> {
            // Only ticked boxes are clicked, so unticked boxes produce no action and no edit.
            for (JCheckBox cb : chechboxes) {
                if (cb.isSelected()) {
                    cb.doClick();
                }
            }
        });

        JButton btnClose = new JButton(closeAction);
        JButton btnSelectNone = new JButton(selectNoneAction);

        dialog.setLayout(new MigLayout("fill", "[grow]", "[grow]"));

        // Only vertical scrolling is offered.
        JScrollPane scpane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Scrolling moves one checkbox row per step.
        scpane.getVerticalScrollBar().setUnitIncrement(new JCheckBox("Aj").getPreferredSize().height);
        dialog.add(scpane, "grow");

        dialog.add(btnSelectNone, "dock north");
        dialog.add(btnClose, "dock south");

        // Fixed initial size of 300 by 600 pixels. The scroll pane absorbs content that is taller
        // than this.
        dialog.setSize(300, 600);

        // Centres the dialog over the editor frame.
        dialog.setLocationRelativeTo(editor.getFrame());

        dialog.setVisible(true);
    }

    /**
     * Builds a row with a separator above it, the object's class icon, and the object's name in a
     * label that takes the remaining width.
     */
    JPanel createSimulationObjectHeader(String name, Class simObjClass) {

        ImageIcon icon = IconFactory.getIcon(simObjClass);

        JLabel label = new JLabel(name);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        Font font = label.getFont();
        // The name is bold and two points larger, e.g. a 12-point font becomes 14-point bold.
        label.setFont(font.deriveFont(Font.BOLD, font.getSize() + 2));

        JPanel panel = new JPanel(new MigLayout("insets 5 5 5 5", "", ""));
        panel.add(new JSeparator(SwingConstants.HORIZONTAL), "north");
        panel.add(new JLabel(icon));
        panel.add(label, "pushx, growx");

        return panel;
    }

    private Action createTogglePropertyAction(AnimateableWrapper animWrapper, Property property) {
        // The cast happens once, when the action is created, and the toggle logic below reuses the
        // result.
        AnimateableObject animatable = (AnimateableObject) animWrapper.animatable;

        return new AbstractAction(property.getName()) {
            {
                // Initial check state mirrors whether the property is already animated.
                super.putValue(SELECTED_KEY, animatable.getProperties().contains(property));
            }

            @Override
            public void actionPerformed(ActionEvent e) {

                // The state is captured before the change. An edit is recorded only if a property
                // was actually added or removed.
                AnimationState oldState = new AnimationState(keyframeModel);
                // When nothing changed, the new snapshot and the edit are skipped, so a no-op
                // click leaves the undo history alone.
                if (addOrRemovePropertyFromAnimObj()) {
                    AnimationState newState = new AnimationState(keyframeModel);
                    // The edit carries the snapshot taken before the change and the snapshot taken
                    // after it.
                    SetAnimationEdit animEdit = new SetAnimationEdit(keyframeModel, oldState, newState);
                    editor.doEdit(animEdit);
                }
            }

            private boolean addOrRemovePropertyFromAnimObj() {
                // By the time actionPerformed runs, the checkbox has already stored its new
                // selection in SELECTED_KEY.
                boolean toSelected = (boolean) getValue(SELECTED_KEY);
                // Wrapped in a one-element list because addProperties and removeProperties take a
                // list.
                List<Property> propertiesToAdd = Arrays.asList(property);
                Set<Property> animObjProperties = animatable.getProperties();
                // Does nothing when the animation already matches the checkbox.
                if (animObjProperties.contains(property) && !toSelected) {
                    // Example: the property is animated and the box has just been unticked, so
                    // toSelected is false and the property is removed.
                    animatable.removeProperties(propertiesToAdd, animWrapper);
                    return true;

                } else if (!animObjProperties.contains(property) && toSelected) {
                    // Example: the property is not animated and the box has just been ticked, so
                    // the property is added.
                    animatable.addProperties(propertiesToAdd, animWrapper);
                    return true;
                }
                // Reached when the box and the animation already agree, for example the property
                // is animated and the box is still ticked.
                return false;
            }
        };
    }
}
