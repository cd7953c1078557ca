/*
 * Connects the NeoMeasurementUI to the layout tool's viewer. The constructor builds the UI on the
 * viewer, registers its mouse tool under SELECTION and starts it disabled. modelPropertyChange
 * enables it on a new scene and disables it when the scene is cleared. It also deactivates the
 * selected measurement button when navigation leaves SELECTION or another toolbar or action takes
 * over. An AbortAction carrying MeasurementView.class is not treated as another action;
 * measurementToolSelected passes exactly that value to sceneController.
 */
package no.zenriro.hvrc.create.layouttool.application;

import java.beans.PropertyChangeEvent;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.viewer.MainViewer;
import no.zenriro.hvrc.create.util.measure.MeasurementTool.MeasureInterface;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler.NavigationMode;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoMeasurementUI;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoMeasurementUI.NeoMeasurementToolListener;

public class MeasurementView implements AbstractView, NeoMeasurementToolListener {
    private final NeoMeasurementUI measurementUI;
    private final SceneController sceneController;

    public MeasurementView(MainViewer viewer, SceneController sceneController, SceneModel sceneModel) {
        this.sceneController = sceneController;
        measurementUI = new NeoMeasurementUI(viewer.getView(),
                viewer.getCanvas3D(),
                viewer.getViewTransformGroup(),
                viewer.getLocale(),
                viewer.getRootBG(),
                viewer.getPickUser());
        measurementUI.setCursorChangeListener(viewer.getCursorHandler());
        measurementUI.addListener(this);

        viewer.getCreateInputManager().addMouseTool(measurementUI.measurementTool, NavigationMode.SELECTION);

        measurementUI.setEnabled(false);
    }

    @Override
    public void modelPropertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("NavigationModeChanged")) {
            // The current tool is active only while navigation is in SELECTION mode.
            setCurrentMeasurementToolActive((evt.getNewValue() == NavigationMode.SELECTION));
        } else if (evt.getPropertyName().equals("ToolbarSelectionChanged")) {
            if (!evt.getNewValue().equals(measurementUI.getToolBar())) {
                setToolbarActive(measurementUI.getSelectedToolbar(), false);
            }
        } else if (evt.getPropertyName().equals("NewSceneLoaded")) {
            measurementUI.setEnabled(true);
        } else if (evt.getPropertyName().equals("ClearScene")) {
            measurementUI.setEnabled(false);
        } else if (evt.getPropertyName().equals("AbortAction")) {
            if (!evt.getNewValue().equals(MeasurementView.class)) {
                setToolbarActive(measurementUI.getSelectedToolbar(), false);
            }
        } else if (evt.getPropertyName().equals("RotationMode")) {
            measurementUI.volumeToolsManager.toolInputListener.setRotateMode((Boolean) evt.getNewValue());
        }
    }


    /**
     * Only buttons implementing MeasureInterface get their state set and listeners notified
     * immediately. Their Swing model is updated later on the event thread. Tool activity is
     * updated in every case, including a null button.
     */
    private void setToolbarActive(JToggleButton tb, boolean active) {
        if (tb != null && tb instanceof MeasureInterface) {
            MeasureInterface mi = (MeasureInterface) tb;
            mi.setOnlyState(active);
            mi.notifyListenersOnStateChange();
            SwingUtilities.invokeLater(() -> {
                tb.setSelected(active);
                tb.getModel().setPressed(active);
                tb.getModel().setArmed(active);
            });
        }
        setCurrentMeasurementToolActive(active);
    }

    /**
     * Does nothing unless some measurement tool is active.
     */
    private void setCurrentMeasurementToolActive(boolean active) {
        if (measurementUI.isAnyToolActive()) {
            measurementUI.setCurrentToolActive(active);
        }
    }

    public NeoMeasurementUI getMeasurementUI() {
        return measurementUI;
    }

    @Override
    public void measurementToolSelected(boolean val) {
        if (val) {
            sceneController.setAbortAction(MeasurementView.class);
            sceneController.setNavigationModeChanged(NavigationMode.SELECTION);
        }
    }
}
