/*
 * Turns a room wizard's RoomShape into scene objects. A ground box is always created first; unless
 * the shape is empty, a locked wall group is then built beneath it, holding a floor, a ceiling and
 * one wall per generated wall definition. Each new object has its default undo state recorded once
 * it is configured. After that, the scene controller is told that a new scene is loaded. The floor
 * and ceiling copy their outline points and closed flag from the wall group component, so these
 * must be set before the surfaces are added.
 */
package no.zenriro.hvrc.create.layouttool.room;

import java.util.Collection;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.wizard.RoomWizardListener;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.EmptyRoomShape;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POBox;
import no.zenriro.hvrc.create.util.parametric.room.POSurface;
import no.zenriro.hvrc.create.util.parametric.room.WallDefinition;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3d;

public class RoomBuilder implements RoomWizardListener
{
  private SceneController sceneController;

  /*
   * Constructors 
   */
  /**
   * Creates a room builder that notifies the given scene controller when a
   * room has been created.
   * 
   * @param sceneController
   *          The scene controller to notify
   */
  public RoomBuilder(SceneController sceneController)
  {
    this.sceneController = sceneController;
  }

  /*
   * Public Methods
   */
  /**
   * Generates the room from the input definition from {@link RoomShape}
   * 
   * @param shape
   *          The input definition
   */
  @Override
  public void generateRoom(RoomShape shape)
  {
    // A null shape is handled like an empty one, which produces only the ground and no walls.
    if(shape == null)
    {
      shape = new EmptyRoomShape();
    }
    //set up the root room floor
    TransformObject ground = addGround(shape);
    
    UndoHandler.setDefaultChangeAsNotNull(ground);
    
    //set up the actual room inside the root floor box
    if(!(shape instanceof EmptyRoomShape))
    {
      // Only non-empty shapes get a wall group, floor, ceiling and walls.
      TransformObject room = createRoom(shape, ground);
      ground.addChildObj(room);
    }
    notifyRoomCreated();
  }

  private void notifyRoomCreated()
  {
    sceneController.setNewSceneLoaded(true);
  }
  
  /*
   * Private Methods
   */
  private TransformObject createRoom(RoomShape shape, TransformObject group)
  {
    // Wall definitions are generated before anything is built so that the loop below can create
    // the walls after the floor and ceiling.
    Collection<WallDefinition> wallDefs = shape.generate();

    TransformObject wallGroup = new TransformObject(TransformObject.ObjectType.WALL_GROUP);
    // The wall group is locked against moving and rotating.
    wallGroup.setPositionLock(true);
    wallGroup.setRotationLock(true);
    wallGroup.setName(UniqueIdFactory.generateUniqueName(LayoutToolI18N.getString("Room")));
    WallGroupComponent wallGroupComp = new WallGroupComponent();
    wallGroup.addComponent(wallGroupComp);
    // Closed group, floor, ceiling, thickness and height are all set before addFloor and
    // addCeiling read the points and closed flag.
    wallGroupComp.setClosedGroup(true);
    wallGroupComp.setFloor(shape.hasFloor());
    wallGroupComp.setCeiling(shape.hasCeiling());
    wallGroupComp.setThickness(shape.getWallThickness());
    wallGroupComp.setHeight(shape.getHeight());
    group.addChildObj(wallGroup);
    
    //Now rotate and move the wallgroup according to wizard state
    Transform3D transform = new Transform3D();
    transform.set(wallGroup.getTransform().transform.get());
    Vector3d translation = new Vector3d();
    transform.get(translation);

      // Transform3D.rotY takes radians, so getRotation is applied as a Y rotation in radians and
      // stored as the group's separate rotation transform.
      Transform3D rotation = new Transform3D();
      rotation.rotY(shape.getRotation());
      wallGroup.setRotationTransform(rotation);
      
      // Transform3D.transform on a Vector3d applies only the linear part, so the translation is
      // passed through the group's current rotation/scale before being written back. With an
      // identity transform it stays unchanged.
      transform.transform(translation);
      transform.setTranslation(translation);
      
      wallGroup.setTransform(transform);
      
    // Floor and ceiling are always created; hasFloor and hasCeiling only decide whether each
    // starts hidden.
    TransformObject floor = addFloor(wallGroup, wallGroupComp, shape.hasFloor());
    TransformObject ceiling = addCeiling(wallGroup, wallGroupComp, shape.hasCeiling());

    UndoHandler.setDefaultChangeAsNotNull(wallGroup);
    UndoHandler.setDefaultChangeAsNotNull(floor);
    UndoHandler.setDefaultChangeAsNotNull(ceiling);
    
    // Each wall gets a running index 0, 1, 2, … in the order the definitions were generated.
    int index = 0;
    for (WallDefinition wallDef : wallDefs)
    {
      TransformObject wallObject = AddToSceneFactory.createWall(wallGroup, wallDef, UniqueIdFactory.generateUniqueName(LayoutToolI18N.getString("Wall")), index++);
      UndoHandler.setDefaultChangeAsNotNull(wallObject);      
    }
    // The wall group is refreshed once, after every wall has been added.
    wallGroupComp.updateWallGroup();
    return wallGroup;
  }

  /**
   * The ceiling takes its points, closed flag and rotation from the wall group as they are at this
   * call. It is then attached as a child of the wall group, which is where SurfaceComponent looks
   * for the WallGroupComponent.
   */
  public static TransformObject addCeiling(TransformObject wallGroup, WallGroupComponent wallGroupComp, boolean active)
  {
    TransformObject ceiling = new TransformObject(TransformObject.ObjectType.CEILING);
    ceiling.hide(!active);
    ceiling.setName(UniqueIdFactory.generateUniqueName(LayoutToolI18N.getString("Ceiling")));
    ParametricObjectComponent paramComp = ceiling.addComponent(ParametricObjectComponent.class);
    POSurface surface = new POSurface();
    surface.surfaceType.set(POSurface.SurfaceType.CEILING);
    surface.setPoints(wallGroupComp.getPoints());
    surface.setClosed(wallGroupComp.isClosedGroup());
    paramComp.setParametricObject(surface);
    ceiling.setRotationTransform(wallGroup.getTransform().rotationTransform.get());
    ceiling.addComponent(SurfaceComponent.class);
    wallGroup.addChildObj(ceiling);
    return ceiling;
  }

  /**
   * The floor is built the same way as the ceiling, apart from the FLOOR surface type.
   */
  public static TransformObject addFloor(TransformObject wallGroup, WallGroupComponent wallGroupComp, boolean active)
  {
    TransformObject floor = new TransformObject(TransformObject.ObjectType.FLOOR);
    floor.hide(!active);
    floor.setName(UniqueIdFactory.generateUniqueName(LayoutToolI18N.getString("Floor")));
    ParametricObjectComponent paramComp = floor.addComponent(ParametricObjectComponent.class);
    POSurface surface = new POSurface();
    surface.surfaceType.set(POSurface.SurfaceType.FLOOR);
    surface.setPoints(wallGroupComp.getPoints());
    surface.setClosed(wallGroupComp.isClosedGroup());
    paramComp.setParametricObject(surface);
    floor.setRotationTransform(wallGroup.getTransform().rotationTransform.get());
    floor.addComponent(SurfaceComponent.class);
    wallGroup.addChildObj(floor);
    return floor;
  }

  private TransformObject addGround(RoomShape shape)
  {
    TransformObject ground = new TransformObject(TransformObject.ObjectType.ROOM);
    ground.setName(UniqueIdFactory.generateUniqueName(LayoutToolI18N.getString("Ground")));
    addGround(ground, shape);
    // The ground is registered with AddToSceneFactory as the room before being returned.
    AddToSceneFactory.setRoom(ground);
    return ground;
  }

  public static void addGround(TransformObject ground, RoomShape shape)
  {
    // The margin is a percentage, and a value of exactly 1.0 counts as no margin. For example, a
    // margin of 10 gives (100 + 10) / 100 = 1.1, so a width of 5 becomes 5.5. A margin of 1.0
    // gives a multiplier of 1.0.
    float margin = shape.getGroundDimensionsMultiplier();
    if (margin == 1.0f)
      margin = 0.0f;
    float multiplier = (100.0f + margin) / 100.0f;
    ParametricObjectComponent paramComp = ground.addComponent(ParametricObjectComponent.class);
    POBox pbox = new POBox();
    // Only width and depth are enlarged by the margin. The box height is the shape's floor
    // thickness.
    pbox.setDimension(new Vec3(shape.getWidth() * multiplier, shape.getFloorThickness(), shape.getDepth() * multiplier));
    pbox.setColor(new Color3f(0.2f, 0.25f, 0.2f));
    // The box is anchored at its top face.
    pbox.origo.set(POBox.Origo.TOP);
    paramComp.setParametricObject(pbox);
  }
 

}
