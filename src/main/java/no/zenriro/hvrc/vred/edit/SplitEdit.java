/*
 * Splits named sub-nodes out of a model's scene graph into new simulation objects, as an undoable
 * edit. The constructor records the model's current split definitions and its owning simulation
 * object, and builds a display name. The first redo arranges the requested nodes into a tree by
 * scene-graph ancestry. It then works through that tree breadth-first, splitting each node from
 * the model produced for its parent and adding the piece to the world and to a new selection.
 * Later redos re-add the same objects; undo removes them and restores the earlier selection and
 * split definitions.
 */
package no.zenriro.hvrc.vred.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.bullet.StaticMeshCollider;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

public class SplitEdit extends Edit
{
  /**
   * Split definitions the model had before this edit; undo writes them back.
   */
  private String oldSplitNodeDefs = "";
  /**
   * Objects created by the first redo; null until then, which is how redo tells the first run from
   * a replay.
   */
  private List<SimulationObject> newSims = null;
  /**
   * Copy of the selection taken just before the first redo replaces it; undo restores it.
   */
  private Selection oldSelection;

  private Selection selection;
  private World world;
  private String[] splitNodeDefs;
  private Cloner cloner;
  private Model oldModel;
  private SimulationObject simObj;
  /**
   * Split definitions read from the model after the first redo, so later redos can set the same
   * value without splitting again.
   */
  private String newSplitNodeDefs;

  public SplitEdit(Selection selection,
                   World world,
                   Model oldModel,
                   Cloner cloner,
                   String... splitNodeDefs)
  {
    this.selection = selection;
    this.world = world;
    this.splitNodeDefs = splitNodeDefs;
    this.cloner = cloner;
    this.oldModel = oldModel;
    oldSplitNodeDefs = this.oldModel.getSplitNodeDefs();
    simObj = this.oldModel.getSimulationObject();

    // The localized "Split" word is followed by the node name for a single definition, or by the
    // count and the localized "Objects" word, e.g. "3 Objects" for three definitions.
    String presentationName = VREditorI18N.get("Split") + " ";
    if (splitNodeDefs.length == 1)
    {
      presentationName += splitNodeDefs[0];
    }
    else
    {
      presentationName += splitNodeDefs.length + " " + VREditorI18N.get("Objects");
    }
    setPresentationName(presentationName);
  }

  @Override
  public void undo() throws CannotUndoException
  {
    super.undo();
    for (SimulationObject newSim : newSims)
    {
      world.removeSimulationObject(newSim);
    }
    selection.setSelection(oldSelection);
    simObj.getComponent(Model.class).setSplitNodeDefs(oldSplitNodeDefs);
  }

  @Override
  public void redo() throws CannotRedoException
  {
    super.redo();
    try
    {
      // Only the first run splits; later runs put back the objects built then instead of creating
      // new ones.
      if (newSims == null)
      {
        newSims = new ArrayList<SimulationObject>();
        // Copy the selection before it is replaced, so undo has the old contents.
        oldSelection = new Selection(selection);
        Selection sel = new Selection(selection.getType());
        newSims.clear();
        TreeNode root = buildTree(oldModel, splitNodeDefs);
        // The root stands for the model itself and is never split, so only its children seed the
        // queue, each split from the original model.
        ArrayList<TreeNode> splitStack = new ArrayList<TreeNode>(root.children);
        for (TreeNode n : splitStack)
        {
          n.model = oldModel;
        }

        // Each call removes one node and appends its children, so the loop ends once every node
        // reachable from the root has been split.
        while (!splitStack.isEmpty())
        {
          split(splitStack, newSims, cloner, world);
        }
        for (SimulationObject s : newSims)
        {
          sel.add(s);
        }

        selection.setSelection(sel);
        // Read after splitting, so replays restore the model's state as left by the splits.
        newSplitNodeDefs = oldModel.getSplitNodeDefs();
      }
      else
      {
        world.addSimulationObjects(newSims);
        oldModel.setSplitNodeDefs(newSplitNodeDefs);
      }
    }
    catch (Exception e)
    {
      // Any failure during the edit is printed and reported as a failed redo.
      e.printStackTrace();
      throw new CannotRedoException();
    }
  }

  /**
   * Takes the first queued node and detaches its named sub-tree from that node's model into a new
   * Model. It wraps the piece in a new simulation object whose transform is parented to the source
   * model's transform. Children are queued with the new sub-model as their source, so nested
   * splits come out of the piece already split off.
   */
  private static void split(List<TreeNode> splitStack, List<SimulationObject> newSims, Cloner cloner,
                            World world)
  {
    TreeNode n = splitStack.remove(0);
    Model model = n.model;
    String defName = n.defName;
    Node splitNode = (Node) model.namedObjects.get(defName);
    if (splitNode == null)
    {
      System.err.println("Failed to split " + defName + " " + model.namedObjects);
    }
    // The local transform is inverse(model world) × node world × scale(1/s): the node's placement
    // relative to the model with the model's scale divided out, e.g. a model scale of 2 gives a
    // factor of 0.5.
    Mat4 worldTransform = SGUtils.getWorldTransform(splitNode);
    Mat4 modelTransform = model.getTransform().getWorldTransform();
    Mat4 localModelTransform = new Mat4(modelTransform);
    localModelTransform.invert();
    localModelTransform.mul(worldTransform);
    localModelTransform.mul(new Mat4().setScale_(1.0F / model.scale.get()));

    Model subModel = model.split(defName);
    subModel.name.set(defName);
    // The node's own transform is already folded into localModelTransform through its world
    // transform, so the detached root is reset to identity.
    if (subModel.getModelObject() instanceof TransformGroup)
    {
      ((TransformGroup) subModel.getModelObject()).setTransform(new Transform3D());
    }

    SimulationObject childSim = SimulationObject.create(Transform.class);
    childSim.getTransform().localTransform.set(localModelTransform);
    childSim.getTransform().parentLocal.set(model.getTransform());
    childSim.getTransform().name.set(defName);
    childSim.addComponent(subModel);

    newSims.add(childSim);

    // The cloner is optional; when given, it copies components from the source model's object onto
    // the new one.
    if (cloner != null)
    {
      cloner.cloneComponents(model.getSimulationObject(), childSim);
    }

    world.addSimulationObject(childSim);
    for (TreeNode c : n.children)
    {
      c.model = subModel;
      splitStack.add(c);
    }
  }

  /**
   * Links each requested node under its nearest ancestor that is also in the map, and returns the
   * tree node for the model root. Nodes with no such ancestor are logged and attached to the root.
   */
  static TreeNode buildTree(Model model, String[] splitNodeDefs)
  {
    Map<Node, TreeNode> nodeMap = createTreeNodeMap(model, splitNodeDefs);
    for (TreeNode n : nodeMap.values())
    {
      TreeNode p = null;
      Node pa = n.node.getParent();
      // Walk up the scene graph until the nearest ancestor that is a split node
      while (pa != null && p == null)
      {
        p = nodeMap.get(pa);
        pa = pa.getParent();
      }
      if (p == null)
      {
        System.err.println("Failed to find parent to " + n.defName);
        p = nodeMap.get(model.rootBG);
      }
      // The root normally finds no ancestor in the map and falls back to itself; this check keeps
      // it from becoming its own child.
      if (n != p)
      {
        p.children.add(n);
      }
    }
    return nodeMap.get(model.rootBG);
  }

  /**
   * Keys tree nodes by scene-graph node. Names that are not found are logged and skipped, and two
   * names for the same node keep only the later one. The root is put in last with an empty name.
   */
  private static Map<Node, TreeNode> createTreeNodeMap(Model model, String[] splitNodeDefs)
  {
    Map<Node, TreeNode> nodeMap = new HashMap<Node, TreeNode>();
    for (String nodeDef : splitNodeDefs)
    {
      Node namedNode = (Node) model.namedObjects.get(nodeDef);
      if (namedNode == null)
      {
        System.err.println("buildTree did not find node with name: " + nodeDef + " in " + model);
      }
      else
      {
        nodeMap.put(namedNode, new TreeNode(nodeDef, namedNode));
      }
    }
    nodeMap.put(model.rootBG, new TreeNode("", model.rootBG));
    return nodeMap;
  }

  static class TreeNode
  {
    private final String defName;
    private final Node node;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    /**
     * Set just before the node is split, to the model that holds its sub-tree at that point.
     */
    Model model;

    TreeNode(String v, Node n)
    {
      defName = v;
      node = n;
    }

    /**
     * Prints the tree with one extra space of indent per level, showing each name and its child
     * count.
     */
    void print(int ind)
    {
      for (int i = 0; i < ind; i++)
        System.out.print(" ");
      System.out.println("name: " + defName + " " + children.size());
      for (TreeNode n : children)
      {
        n.print(ind + 1);
      }
    }
  }

  /**
   * Hook that copies components from the source object onto each split-off object.
   */
  static public interface Cloner
  {

    void cloneComponents(SimulationObject orignal, SimulationObject copy);

  }

  /**
   * Adds a new static mesh collider, made through the factory, only when the original has one; the
   * original's settings are not carried over.
   */
  static public class DefaultCloner implements Cloner
  {
    @Override
    public void cloneComponents(SimulationObject orignal, SimulationObject copy)
    {
      if (orignal.getComponent(StaticMeshCollider.class) != null)
      {
        copy.addComponent((SimulationComponent) PropertyOwnerFactory.create(StaticMeshCollider.class));
      }
    }
  }

}
