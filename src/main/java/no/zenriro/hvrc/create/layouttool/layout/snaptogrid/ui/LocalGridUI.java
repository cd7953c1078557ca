/*
 * Runs a modal, always-on-top dialog that edits one kind of grid component, chosen by the type
 * given at construction, on the current selection. updateSelection points the embedded GridUI at
 * that component's grid, so edits in the panel change the grid directly. OK copies spacing,
 * offsets and colour from the grid into the component's stored properties, while Cancel pushes the
 * stored values back into the grid. For TEMPORARY grids the spacing and colour go to user
 * preferences. For other types the change is reported to the scene controller against the
 * selection. The grid's visibility follows the dialog's.
 */
package no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridComponent;
import no.zenriro.hvrc.utils.grid.ui.GridUI;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.vecmath.Color3f;

public class LocalGridUI {

    private static final Logger log = Logger.getLogger(
            LocalGridUI.class.getName());
    private JFrame owner;
    private JDialog dialog;
    private final SceneController sceneController;
    private final SceneModel sceneModel;
    private TransformObject selection;
    private GridUI gridUI;
    /**
     * Selects which component on the selection is edited; every lookup passes it to
     * SnapToGridComponent.getType.
     */
    private SnapToGridComponent.SnapObjType type;

    public LocalGridUI(SceneController sceneController,
            SceneModel sceneModel, JFrame owner, SnapToGridComponent.SnapObjType type) {
        this(sceneController, sceneModel, owner, type, true);
    }

    public LocalGridUI(SceneController sceneController,
            SceneModel sceneModel, JFrame owner, SnapToGridComponent.SnapObjType type,
            boolean editAllowed) {
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;
        this.owner = owner;
        this.type = type;
        initComponents(editAllowed);
    }

    public void setDialogTitle(String title) {
        dialog.setTitle(title);
    }

    /**
     * Builds the dialog once; it stays hidden until setVisible(true) is called.
     */
    private void initComponents(boolean editAllowed) {
        dialog = new JDialog(owner, true);
        dialog.setAlwaysOnTop(true);

        dialog.setTitle(LayoutToolI18N.getString("Local_Grid_Configuration"));
        // The window's close button does nothing, so the dialog closes only through OK or Cancel,
        // and both hide the grid with it.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        gridUI = new GridUI(null, editAllowed, false, editAllowed, true);

        // On a spacing change the grid is resized with getLargestGridDistance(spacing), truncated
        // to int, as both width and height, and the spacing as the third argument.
        gridUI.addGridDistanceChangeListener(e -> {
            SnapToGridComponent snapComponent = SnapToGridComponent.getType(selection, type);
            if (snapComponent != null) {
                float min = snapComponent.getGrid().getSpacing();
                float max = snapComponent.getLargestGridDistance(min);
                snapComponent.getGrid().setSize((int) max, (int) max, min);
            }
        });

        gridUI.getOKButton().addActionListener((ActionEvent e) -> {
            apply();
            setVisible(false);
        });

        gridUI.getCancelButton().addActionListener((ActionEvent e) -> {
            resetComponent();
            setVisible(false);
        });

        dialog.add(gridUI);

        dialog.pack();
        dialog.setVisible(false);
    }

    /**
     * Compares each value edited in the grid with the component's stored property and writes only
     * those that differ; when all match nothing is saved or reported.
     */
    private void apply() {
        SnapToGridComponent snapComponent = SnapToGridComponent.getType(selection, type);
        if (snapComponent != null) {
            boolean shouldRefresh = false;
            float spacing = snapComponent.getGrid().getSpacing();
            Float prevSpacing = snapComponent.gridCellDistance.get();
            float offX = snapComponent.getGrid().getXValue();
            Float prevOffX = snapComponent.offsetX.get();
            float offZ = snapComponent.getGrid().getZValue();
            Float prevOffZ = snapComponent.offsetZ.get();
            float[] c = snapComponent.getGrid().getGridColor();
            // The float Color constructor accepts only components from 0 to 1.
            Color color = new Color(c[0], c[1], c[2]);
            Color prevColour = snapComponent.gridColor.get();

            if (!MathUtils.isEqual(spacing, prevSpacing)) {
                log.log(Level.FINE, "Grid cell distance changed from {0} to {1}",
                        new Object[]{prevSpacing, spacing});
                snapComponent.gridCellDistance.set(spacing);
                shouldRefresh = true;

                // Temporary grids keep their spacing in user preferences, not in the scene; the
                // file itself is written once at the end.
                if (type.equals(SnapToGridComponent.SnapObjType.TEMPORARY)) {
                    UserPreferences.getPrefs().setProperty(
                            "create.grid.cellDistance",
                            Float.toString(spacing));
                }
            }

            boolean offsetXChanged = !MathUtils.isEqual(offX, prevOffX);
            boolean offsetZChanged = !MathUtils.isEqual(offZ, prevOffZ);

            // Only set the offsets that changed
            if (offsetXChanged || offsetZChanged) {
                log.log(Level.FINE, "Grid offset changed from (x,z) {0}, {1} to {2}, {3}",
                        new Object[]{prevOffX, prevOffZ, offX, offZ});
                if (offsetXChanged) {
                    // Offsets use forceSet, unlike spacing and colour, and are never stored in
                    // preferences.
                    snapComponent.offsetX.forceSet(offX);
                }
                if (offsetZChanged) {
                    snapComponent.offsetZ.forceSet(offZ);
                }

                shouldRefresh = true;
            }

            if (!color.equals(prevColour)) {
                log.log(Level.FINE, "Grid color changed from {0} to {1}",
                        new Object[]{prevColour, color});
                snapComponent.gridColor.set(color);
                shouldRefresh = true;

                if (type.equals(SnapToGridComponent.SnapObjType.TEMPORARY)) {

                    UserPreferences.getPrefs().setColourProperty(
                            "create.grid.color", color);
                }
            }

            // One save or one scene change per apply, however many values changed.
            if (shouldRefresh) {
                // Temporary grid settings are stored in the user preferences.
                if (this.type == SnapToGridComponent.SnapObjType.TEMPORARY) {
                    UserPreferences.getPrefs().savePreferencesFile();
                } else {
                    sceneController.setChangedObject(selection,
                            LayoutToolI18N.getString("Modify_Grid"));
                }
            }

        }
    }

    /**
     * Pushes the stored cell distance, offsets and colour back into the grid, discarding unapplied edits
     * in the dialog.
     */
    private void resetComponent() {
        SnapToGridComponent snapComponent = SnapToGridComponent.getType(selection, type);
        if (snapComponent != null) {
            snapComponent.gridCellDistance.forceSet(snapComponent.gridCellDistance.get());
            snapComponent.gridColor.forceSet(snapComponent.gridColor.get());
            // Offsets are copied into the grid directly; updateGrid then rebuilds it and
            // gridUI.update rereads the values into the panel.
            snapComponent.getGrid().setXValue(snapComponent.offsetX.get());
            snapComponent.getGrid().setZValue(snapComponent.offsetZ.get());
            snapComponent.getGrid().updateGrid();
            gridUI.update();
        }
    }

    /**
     * Call whenever the selection changes; a null selection, or one without the matching
     * component, leaves the panel with no grid. The new selection's grid visibility is not changed
     * here.
     */
    public void updateSelection(TransformObject selection) {
        // Hide the grid of the previous selection.
        if (this.selection != null && this.selection != selection) {
            setGridVisible(this.selection, false);
        }
        this.selection = selection;

        if (this.selection == null) {
            resetGridUI();
            return;
        }
        SnapToGridComponent snapComponent = SnapToGridComponent.getType(selection, type);
        // The panel is enabled only when the selection has a component of this dialog's type.
        gridUI.setEnabled(snapComponent != null);

        if (snapComponent != null) {
            gridUI.setGrid(snapComponent.getGrid());
        } else {
            resetGridUI();
        }

    }

    private void resetGridUI() {
        gridUI.setGrid(null);
    }

    /**
     * The grid is shown or hidden before the dialog; because the dialog is modal, setVisible(true)
     * blocks until OK or Cancel hides it.
     */
    public void setVisible(boolean visible) {
        setGridVisible(selection, visible);
        dialog.setVisible(visible);
    }

    public boolean isVisible() {
        return dialog.isVisible();
    }

    /**
     * Does nothing for a null selection or one without this type of component.
     */
    private void setGridVisible(TransformObject selection, boolean visible) {
        if (selection != null) {
            SnapToGridComponent snapComponent = SnapToGridComponent.getType(selection, type);
            if (snapComponent != null) {
                snapComponent.visible.set(visible);
            }
        }
    }

    public JDialog getDialog() {
        return dialog;
    }
}
