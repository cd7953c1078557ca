/*
 * Declares the scene-editing operations that LTSceneHandler implements and dispatches from model
 * property-change events.
 */
package no.zenriro.hvrc.create.layouttool.layout;

import java.util.List;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

public interface SceneHandler {

  void createGroup();

  void unGroup();

  /**
   * LTSceneHandler uses a true result to select the object after a successful link.
   */
  boolean link(TransformObject selectedObject);

  void unLink();

  void deleteObjects(List<TransformObject> transformObjectList);

  void deleteObject(TransformObject transformObject);

  void duplicate();

  /**
   * Remove anything from scene
   */
  void remove(List<TransformObject> transformObjectList);

  void copy();

  void paste();

  void hideObjects(List<TransformObject> tol, boolean hide);

  void rename();

  void setValue(TransformObject transformObject, String key);
}
