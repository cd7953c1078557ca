/*
 * Builds the Objects menu: a Select toggle, a Rotate/Translate pair that chooses how selected
 * objects are manipulated, and the items taken from a supplied object-list menu. User actions go
 * to the scene controller as navigation-mode and rotation-mode changes. The RotationMode,
 * NavigationModeChanged, NewSceneLoaded and ClearScene events bring the selection and enabled
 * states back in line. Because setSelected fires no action event, syncing from the model does not
 * loop back into the controller.
 */
package no.zenriro.hvrc.create.layouttool.ui.menu;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;

public class ObjectMenu extends JMenu implements AbstractView {

  /**
   * Not in the button group, so clicking it toggles on and off independently of Rotate and
   * Translate.
   */
  private final JRadioButtonMenuItem selectionCheckBox = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem rotateRadioButton = new JRadioButtonMenuItem();
  private final JRadioButtonMenuItem translateRadioButton = new JRadioButtonMenuItem();
  private final List<Component> poMenuComponents = new ArrayList<>();
  /**
   * The last navigation mode reported by the model; unticking Select returns to it, and it is
   * ORBIT before any such event.
   */
  private CameraHandler.NavigationMode prevNavigationMode = CameraHandler.NavigationMode.ORBIT;

  public ObjectMenu(SceneController sceneController, SceneModel sceneModel, JMenu poJlistMenu) {
    super();
    this.setText(LayoutToolI18N.getString("Objects"));
    initObjectsMenu(sceneController, sceneModel, poJlistMenu);
    sceneController.addView(this);
  }

  private void initObjectsMenu(
      SceneController sceneController, SceneModel sceneModel, JMenu vvPOMenu) {
    this.setText(LayoutToolI18N.getString("Objects"));

    selectionCheckBox.setText(LayoutToolI18N.getString("Select"));
    selectionCheckBox.setSelected(true);
    // For example, after the model reports a navigation mode M, unticking Select sends M and
    // ticking it sends SELECTION.
    selectionCheckBox.addActionListener(
        e ->
            sceneController.setNavigationModeChanged(
                selectionCheckBox.isSelected()
                    ? CameraHandler.NavigationMode.SELECTION
                    : prevNavigationMode));

    rotateRadioButton.setText(LayoutToolI18N.getString("Rotate"));
    rotateRadioButton.setSelected(false);
    rotateRadioButton.addActionListener(
        e -> {
          // Choosing Rotate always forces selection mode before rotation is switched on.
          sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.SELECTION);
          sceneController.setRotationMode(rotateRadioButton.isSelected());
        });

    translateRadioButton.setText(LayoutToolI18N.getString("Translate"));
    translateRadioButton.setSelected(true);
    translateRadioButton.addActionListener(
        e -> {
          // Changes the mode only when needed, whereas Rotate always sends SELECTION.
          if (sceneModel.getNavigationMode() != CameraHandler.NavigationMode.SELECTION)
            sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.SELECTION);
          sceneController.setRotationMode(false);
        });

    // Grouping makes Rotate and Translate mutually exclusive, with Translate as the initial
    // choice.
    ButtonGroup bgroup = new ButtonGroup();
    bgroup.add(rotateRadioButton);
    bgroup.add(translateRadioButton);

    this.add(selectionCheckBox);
    this.add(new JSeparator());
    this.add(rotateRadioButton);
    this.add(translateRadioButton);
    this.add(new JSeparator());

    // Takes a snapshot of the object-list menu's items. Adding each one here moves it out of that
    // menu, because a Swing component has only one parent, and the list keeps the references for
    // enabling them later.
    poMenuComponents.addAll(Arrays.asList(vvPOMenu.getMenuComponents()));
    poMenuComponents.stream().forEach(this::add);

    setMenusEnabled(false);
  }

  private void setMenusEnabled(boolean flag) {
    selectionCheckBox.setEnabled(flag);
    rotateRadioButton.setEnabled(flag);
    translateRadioButton.setEnabled(flag);
    poMenuComponents.stream().forEach(item -> item.setEnabled(flag));
  }

  @Override
  public void modelPropertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("RotationMode"))
      SwingUtilities.invokeLater(
          () -> {
            // newValue must be a non-null Boolean; false selects Translate, which makes the group
            // clear Rotate.
            if ((Boolean) evt.getNewValue()) rotateRadioButton.setSelected(true);
            else translateRadioButton.setSelected(true);
          });
    else if (evt.getPropertyName().equals("NewSceneLoaded"))
      SwingUtilities.invokeLater(() -> setMenusEnabled(true));
    else if (evt.getPropertyName().equals("ClearScene"))
      SwingUtilities.invokeLater(() -> setMenusEnabled(false));
    else if (evt.getPropertyName().equals("NavigationModeChanged")) {
      // A navigation mode is remembered and Select is unticked; a non-navigation mode such as
      // SELECTION ticks Select and keeps the remembered mode.
      if (((CameraHandler.NavigationMode) evt.getNewValue()).isNavigation()) {
        prevNavigationMode = (CameraHandler.NavigationMode) evt.getNewValue();
      }
      selectionCheckBox.setSelected(!((CameraHandler.NavigationMode) evt.getNewValue()).isNavigation());
    }
  }
}
