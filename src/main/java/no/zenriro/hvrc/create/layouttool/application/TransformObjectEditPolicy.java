/*
 * Answers, for one TransformObject at a time, whether a scene action may be applied to it, judging
 * only by its ObjectType and the components attached to it. The class holds no state, so one
 * instance can serve any caller and the order of calls does not matter. Most checks first rule out
 * ROOM and TEMPORARY objects, then exclude walls, surfaces, viewpoints or model nodes as each
 * action needs. Every method calls into the object it is given, so a null argument fails instead
 * of returning false.
 */
package no.zenriro.hvrc.create.layouttool.application;

import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelNodeComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.ParametricObjectFilter;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.layout.picking.linking.LinkComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.SurfaceComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POMosaicSurface;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;

public class TransformObjectEditPolicy {
  
  public boolean isCopyAllowed(TransformObject copiedObject){
    // A model or group can be copied; a room, a temporary object, or anything carrying a wall,
    // surface or viewpoint component cannot.
    return !copiedObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY) &&
            !copiedObject.hasComponent(WallComponent.class) &&
            !copiedObject.hasComponent(SurfaceComponent.class) &&
            !copiedObject.hasComponent(ViewpointComponent.class);
  }
  
  public boolean isDuplicateAllowed(TransformObject duplicatedObject){
    // Uses the same exclusions as copy, so duplicate and copy are offered for the same objects.
    return !duplicatedObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY) &&
            !duplicatedObject.hasComponent(ViewpointComponent.class) &&
            !duplicatedObject.hasComponent(WallComponent.class) &&
            !duplicatedObject.hasComponent(SurfaceComponent.class);
  }

  public boolean isDeleteAllowed(TransformObject transformObject){
    // Viewpoints are deletable unless their type is SYSTEM: a user viewpoint passes, a SYSTEM one
    // returns false. Walls and surfaces are not excluded here, unlike in the remove check.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY)&&
          ( transformObject.hasComponent(ViewpointComponent.class) ?
              !transformObject.getComponent(ViewpointComponent.class).type.get().equals(Viewpoint.Type.SYSTEM) :
              true );
  }

  public boolean isRemoveAllowed(TransformObject transformObject){
    // Unlike delete, a ROOM object passes this check, but walls, surfaces and every viewpoint,
    // SYSTEM or not, are refused.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.TEMPORARY) &&
            !transformObject.hasComponent(WallComponent.class) &&
            !transformObject.hasComponent(SurfaceComponent.class) &&
            !transformObject.hasComponent(ViewpointComponent.class);
  }

  public boolean isHideAllowed(TransformObject transformObject){
    // Walls and surfaces may be hidden; only rooms, temporary objects and viewpoints may not.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY) &&
            !transformObject.hasComponent(ViewpointComponent.class);
  }
  
  public boolean isGroupAllowed(TransformObject transformObject){
    // Also refuses ModelNodeComponent objects, so a node inside a loaded model cannot be grouped
    // on its own.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY) &&
        !transformObject.hasComponent(ViewpointComponent.class) &&
        !transformObject.hasComponent(WallComponent.class) &&
        !transformObject.hasComponent(SurfaceComponent.class) &&
        !transformObject.hasComponent(ModelNodeComponent.class);
  }
  
  public boolean isUnGroupAllowed(TransformObject transformObject){
    // Passes if the object is itself a GROUP, or if AddToSceneFactory.getFirstTypeUpwards returns
    // a GROUP for it; a wall never passes, even inside a group.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY) &&
        !transformObject.hasComponent(WallComponent.class) &&
        (transformObject.getType() == TransformObject.ObjectType.GROUP ||
          (AddToSceneFactory.getFirstTypeUpwards(transformObject, TransformObject.ObjectType.GROUP) != null));
  }
  
  public boolean isLinkAllowed(TransformObject transformObject){
    // Applies to the object being linked; the object it is linked to is checked by
    // isLinkTargetAllowed.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY) &&
        !transformObject.hasComponent(ViewpointComponent.class) &&
        !transformObject.hasComponent(WallComponent.class) &&
        !transformObject.hasComponent(SurfaceComponent.class) &&
        !transformObject.hasComponent(ModelNodeComponent.class);
  }
  
  public boolean isLinkTargetAllowed(TransformObject transformObject){
    // Looser than the source check: rooms, walls and surfaces may be link targets, but manikins,
    // viewpoints and model nodes may not.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.TEMPORARY) &&
        !transformObject.hasComponent(ViewpointComponent.class) &&
        !transformObject.hasComponent(ManikinComponent.class) &&
        !transformObject.hasComponent(ModelNodeComponent.class);
  }
  
  public boolean isUnlinkAllowed(TransformObject transformObject){
    // Only the presence of a LinkComponent matters here, so even a temporary object that has one
    // passes.
    return transformObject.hasComponent(LinkComponent.class);
  }
  
  public boolean isRenameAllowed(TransformObject transformObject){
    // Follows the same SYSTEM-viewpoint rule as delete, but rooms can be renamed.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.TEMPORARY) &&
      (transformObject.hasComponent(ViewpointComponent.class) ?
            !transformObject.getComponent(ViewpointComponent.class).type.get().equals(Viewpoint.Type.SYSTEM) :
            true);
  }
  
  /**
   * The test is a plain suffix match, so any url ending in "zip", such as "chair.zip", fails the
   * first branch; such an object still passes if it also has a ModelNodeComponent.
   */
  public boolean isShowModelInfoAllowed(TransformObject transformObject){
    // non-zip based model, or a model node
    return (transformObject.hasComponent(ModelComponent.class) &&  
          !transformObject.getComponent(ModelComponent.class).url.get().endsWith("zip")) 
          || transformObject.hasComponent(ModelNodeComponent.class);
  }
  
  public boolean isUpdateModelVersionAllowed(TransformObject transformObject){
    // Same zip rule as model info, without the model-node branch, so model nodes cannot be
    // updated.
    return transformObject.hasComponent(ModelComponent.class) &&
        !transformObject.getComponent(ModelComponent.class).url.get().endsWith("zip");
  }
  
  public boolean isAlignAllowed(TransformObject transformObject){
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY) &&
        !transformObject.hasComponent(ViewpointComponent.class) &&
        !transformObject.hasComponent(WallComponent.class) &&
        !transformObject.hasComponent(SurfaceComponent.class);
  }
  
  public boolean isDistributeAllowed(TransformObject transformObject){
    // Same rule as align, so objects allowed in one tool are allowed in the other.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY) &&
        !transformObject.hasComponent(ViewpointComponent.class) &&
        !transformObject.hasComponent(WallComponent.class) &&
        !transformObject.hasComponent(SurfaceComponent.class);
  }
  
  public boolean isLocalGridReadOnly(TransformObject transformObject){
    // Returns true, meaning the local grid cannot be edited, only when the parametric object is a
    // POMosaicSurface; any object without a ParametricObjectComponent returns false.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.TEMPORARY) && 
          transformObject.hasComponent(ParametricObjectComponent.class) && 
          transformObject.getComponent(ParametricObjectComponent.class).getParametricObject() instanceof POMosaicSurface;
  }

  /**
   * The edit policy for editing a TransformObject
   * @param transformObject
   * @return whether the object is allowed to be edited or not
   */
  public boolean isEditAllowed(TransformObject transformObject) {
    // An object must be editable in kind: parametric, a wall group, or a wall whose parent has a
    // WallGroupComponent. A lone wall with a null parent fails. A parametric object must also pass
    // ParametricObjectFilter.IsParametricObjectInteractable.
    return !transformObject.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY) &&
        (transformObject.hasComponent(ParametricObjectComponent.class) || 
        transformObject.hasComponent(WallGroupComponent.class) || 
        (
            transformObject.hasComponent(WallComponent.class) && 
            transformObject.getParentTransformObject() != null &&
            transformObject.getParentTransformObject().hasComponent(WallGroupComponent.class)
        )) && 
        (
            transformObject.hasComponent(ParametricObjectComponent.class) ? 
                ParametricObjectFilter.IsParametricObjectInteractable(transformObject.getComponent(ParametricObjectComponent.class)) 
                : true
        );
  }
  
  public boolean isSetRotationAllowed(TransformObject transformObject){
    // Ignores ObjectType, so rooms and temporary objects may be rotated unless they carry a wall
    // or surface component.
    return !transformObject.hasComponent(WallComponent.class) &&
                !transformObject.hasComponent(SurfaceComponent.class);
  }

}
