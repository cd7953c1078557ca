/*
 * Assembles the layout tool's menu bar from the File, Edit, View, Camera, Objects, Tools and
 * Window menus, in that left-to-right order, and acts as one view that forwards every model event
 * to each menu. The camera menu comes from CameraMenuFactory and gets no event forwarding of its
 * own, so the bar enables it when a scene loads and disables it on ClearScene. setOwner passes the
 * owning frame to the camera factory and the edit menu after construction.
 */
package no.zenriro.hvrc.create.layouttool.ui.menu;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.application.LTModel;
import no.zenriro.hvrc.create.layouttool.application.LayoutToolController;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.camera.CameraMenuFactory;

public class LTMenuBar extends JMenuBar implements AbstractView {

  private EditMenu editMenu;
  private FileMenu fileMenu;
  private ViewMenu viewMenu;
  /**
   * Kept so that setOwner and scene events can reach the camera menu after construction.
   */
  private CameraMenuFactory cameraMenuFactory;
  /**
   * Used on NewSceneLoaded to reset the navigation mode.
   */
  private final CameraHandler cameraController;
  private final SceneController sceneController;
  private ToolsMenu toolsMenu;
  private WindowMenu windowMenu;
  private ObjectMenu objectMenu;

  public LTMenuBar(
      LayoutToolController controller,
      LTModel ltModel,
      SceneController sceneController,
      SceneModel sceneModel,
      CameraHandler cameraController,
      JMenu poJlistMenu) {

    this.cameraController = cameraController;
    this.sceneController = sceneController;

    addFileMenu(controller);
    addEditMenu(sceneController, sceneModel, controller);
    addViewMenu(controller, ltModel, sceneController, sceneModel);
    addCameraMenu(cameraController);
    // The supplied object-list menu is handed over so that ObjectMenu can take its items.
    addObjectMenu(sceneController, sceneModel, poJlistMenu);
    addToolsMenu(controller);
    addWindowMenu(controller);
  }

  private void addFileMenu(LayoutToolController controller) {
    fileMenu = new FileMenu(controller);
    this.add(fileMenu);
  }

  private void addEditMenu(
      SceneController sceneController, SceneModel ltSceneModel, LayoutToolController controller) {
    editMenu = new EditMenu(sceneController, ltSceneModel, controller);
    this.add(editMenu);
  }

  private void addViewMenu(
      LayoutToolController controller,
      LTModel ltModel,
      SceneController sceneController,
      SceneModel sceneModel) {
    viewMenu = new ViewMenu(controller, ltModel, sceneController, sceneModel);
    this.add(viewMenu);
  }

  private void addCameraMenu(CameraHandler cameraController) {
    cameraMenuFactory = new CameraMenuFactory(cameraController);
    // Disabled until NewSceneLoaded, since no scene exists when the bar is built.
    cameraMenuFactory.setEnabled(false);
    this.add(cameraMenuFactory.menuCamera);
  }

  private void addObjectMenu(
      SceneController sceneController, SceneModel sceneModel, JMenu vvPOMenu) {
    objectMenu = new ObjectMenu(sceneController, sceneModel, vvPOMenu);
    this.add(objectMenu);
  }

  private void addToolsMenu(LayoutToolController controller) {
    toolsMenu = new ToolsMenu(controller);
    this.add(toolsMenu);
  }

  private void addWindowMenu(LayoutToolController controller) {
    windowMenu = new WindowMenu(controller);
    this.add(windowMenu);
  }

  public void setOwner(Frame owner) {
    cameraMenuFactory.setParentComponent(owner);
    editMenu.setFrame(owner);
  }

  @Override
  public void modelPropertyChange(PropertyChangeEvent evt) {

    // Every submenu gets the event before the camera and navigation handling below, and each
    // decides for itself which property names it reacts to.
    fileMenu.modelPropertyChange(evt);
    editMenu.modelPropertyChange(evt);
    viewMenu.modelPropertyChange(evt);
    toolsMenu.modelPropertyChange(evt);
    windowMenu.modelPropertyChange(evt);
    objectMenu.modelPropertyChange(evt);

    if (evt.getPropertyName().equals("NewSceneLoaded")) {
      cameraMenuFactory.setEnabled(true);
      // Reset the rotation mode and the navigation mode
      sceneController.setRotationMode(false);
      // The handler ends in SELECTION. Setting ORBIT first means it is always moved to a different
      // mode and back, rather than only set to the value it may already hold.
      cameraController.setNavigationMode(CameraHandler.NavigationMode.ORBIT);
      cameraController.setNavigationMode(CameraHandler.NavigationMode.SELECTION);
    } else if (evt.getPropertyName().equals("ClearScene")) {
      cameraMenuFactory.setEnabled(false);
    }
  }
}
