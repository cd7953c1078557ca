/*
 * Provides a toolbar with one toggle button per ToolManager tool, all in one ButtonGroup so only
 * one stays selected. Clicking a button sets toolManager.inputTool. A listener on that property
 * selects the matching button when the tool changes from anywhere, and enables the Local/World
 * combo only for the move, rotate and move-pivot tools. A combo bound to the componentTool choices
 * sits next to the component tool button.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.BooleanPropertyCombo;
import no.zenriro.hvrc.property.ui.JComboBoxChoiceBinding;
import no.zenriro.hvrc.vred.VREditorI18N;

public class ToolToolBar extends JToolBar {
    private final ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * This lets the listener map a new property value back to its button; adding the same tool
     * twice would replace the earlier button in the map.
     */
    private final Map<Tool, JToggleButton> inputToolButtonMap = new HashMap<>();
    private final ToolManager toolManager;
    private final Property<Boolean> local;
    private final JComponent localSpaceCombo;

    /**
     * The listener is kept in a field so it stays reachable as long as the toolbar, since it is
     * registered through addWeakListener.
     */
    private final PropertyChangeListener inputToolListener = (event) -> {
        // A tool with no button in the map leaves the current selection unchanged, but the combo
        // state is still updated.
        final JToggleButton button = inputToolButtonMap.get(event.getNewValue());
        if (button != null)
            button.setSelected(true);
        updateLocalSpaceComboEnabled();
    };

    public ToolToolBar(ToolManager toolManager, Property<Boolean> local) {
        this.toolManager = toolManager;
        this.local = local;
        setLayout(new MigLayout("insets 0", "", ""));
        setFloatable(false);

        localSpaceCombo = createLocalSpaceCombo(local);
        // localSpaceCombo must be assigned before this call, because the update reads the field.
        updateLocalSpaceComboEnabled();

        addModeButton(toolManager.selectInputTool, "ButtonPick.gif","SelectTooltip", "select");
        addModeButton(toolManager.dragTool, "ButtonDrag.gif","DragTooltip", "drag");
        addModeButton(toolManager.moveTool, "ButtonMove.gif","MoveTooltip", "move");
        addModeButton(toolManager.movePivotTool, "ButtonMovePivot.png","MovePivotTooltip", "movePivot");
        addModeButton(toolManager.rotateTool, "ButtonRotate.gif","RotateTooltip", "rotate");
        addModeButton(toolManager.scaleTool, "ButtonScale.gif","ScaleTooltip", "scale");
        addModeButton(toolManager.staticBoxTool, "ButtonResize.gif","ResizeTooltip", "resize");

        // The Local/World combo sits right after the transform-style tool buttons.
        add(localSpaceCombo);
        addSeparator();
        addModeButton(toolManager.examineTool, "ButtonExamine.gif","ExamineTooltip", "examine");
        addModeButton(toolManager.flyTool, "ButtonAeroplane.png", "FlyTooltip", "fly");
        addSeparator();
        addModeButton(toolManager.playTool, "ButtonPlay_24.gif", "RunScriptTooltip", "run");
        addSeparator();
        addModeButton(toolManager.componentInputTool, "ButtonMore.gif", "ComponentTooltip", "componentToolButton");
        JComboBox componentCombo = new JComboBox<>();
        componentCombo.setName("componentToolChoice");
        componentCombo.setMinimumSize(new Dimension(100, 10));
        new JComboBoxChoiceBinding(componentCombo, toolManager.componentTool);
        add(componentCombo);

        Separator endSeparator = new Separator();
        endSeparator.setName("end");
        add(endSeparator);

        // Registration comes last, after every button is in the map.
        toolManager.inputTool.addWeakListener(inputToolListener);
    }

    private void addModeButton(final Tool inputTool, final String fileName, final String tooltip, final String componentName) {
        JToggleButton button = new JToggleButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Setting the property fires inputToolListener, which selects this button and
                // refreshes the combo.
                toolManager.inputTool.set(inputTool);
            }
        });
        inputToolButtonMap.put(inputTool, button);
        button.setName(componentName);
        button.setIcon(createIcon(fileName));
        button.setToolTipText(VREditorI18N.get(tooltip));
        button.setText("");
        // This gives the initially active tool's button its selected state before any property
        // change.
        button.setSelected(inputTool == toolManager.inputTool.get());
        add(button);
        buttonGroup.add(button);
    }

    private void addModeButton(final Tool inputTool, final String fileName, final String tooltip) {
        // This overload leaves the component name empty.
        addModeButton(inputTool, fileName, tooltip, "");
    }

    public static JComponent createLocalSpaceCombo(Property<Boolean> local) {
        final BooleanPropertyCombo localSpaceCombo =
                new BooleanPropertyCombo(local, VREditorI18N.get("Local"), VREditorI18N.get("World"));
        localSpaceCombo.setName("localWorld");
        // Capping the maximum at the preferred size keeps the combo from being stretched in the
        // toolbar.
        localSpaceCombo.setMaximumSize(localSpaceCombo.getPreferredSize());
        localSpaceCombo.setName("local");
        return localSpaceCombo;
    }

    private void updateLocalSpaceComboEnabled() {
        Tool tool = toolManager.inputTool.get();
        // These are instanceof checks, so subclasses of these tools also enable the combo.
        localSpaceCombo.setEnabled(tool instanceof MoveTool || tool instanceof RotateTool || tool instanceof MovePivotTool);
    }

    private Icon createIcon(String fileName) {
        // Icons are loaded from the classpath under a fixed images folder.
        return new ImageIcon(getClass().getResource("/no/zenriro/hvrc/vred/ui/images/" + fileName));
    }
}
