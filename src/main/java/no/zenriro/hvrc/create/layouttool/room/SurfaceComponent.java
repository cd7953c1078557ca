/*
 * Keeps a floor or ceiling surface placed vertically. It finds the POSurface held by the owning
 * object's ParametricObjectComponent, listens to its thickness property, and on a change refreshes
 * the parent's WallGroupComponent and moves the object. A floor's Y translation is set to the
 * thickness; a ceiling is set to the wall group's total height. The listener is attached on update
 * or when a ParametricObjectComponent is added. The colour and type accessors return defaults when
 * no surface is found.
 */
package no.zenriro.hvrc.create.layouttool.room;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.room.POSurface;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

/**
 * This component is added to a {@link TransformObject} surface representing a floor or ceiling
 */
public class SurfaceComponent extends LTComponent implements PropertyChangeListener
{

  @Override
  public void update()
  {
    addListener();
  }

  @Override
  public void componentAdded(LTComponent component)
  {
    // This covers the case where this component exists before the parametric component it depends
    // on.
    if(component instanceof ParametricObjectComponent)
    {
      addListener();
    }
  }
  
  private void addListener()
  {
    POSurface surface = getParametricObject();
    
    if(surface != null)
    {
      surface.thickness.addListener(this);
      //on first load tranform etc needs to be set
      updateWallGroup();
      updateThickness(surface.thickness.get());
    }
  }
  
  private POSurface getParametricObject()
  {
    POSurface surface = null;
    if(getTransformObject() != null)
    {
      ParametricObjectComponent parmComp = getTransformObject().getComponent(ParametricObjectComponent.class);
      //make sure it is the right class
      if(parmComp != null && parmComp.getParametricObject().getClass() == POSurface.class)
      {
        surface = (POSurface)parmComp.getParametricObject();
      }
    }
    return surface;
  }  

  @Override
  public void propertyChange(PropertyChangeEvent event)
  {
    // The wall group is refreshed for every property event; the object is repositioned only for
    // "surfaceThickness", matched without regard to case.
    updateWallGroup();
    if(event.getPropertyName().equalsIgnoreCase("surfaceThickness"))
    {
      updateThickness((Float)event.getNewValue());
    }
  }
  
  private boolean updateWallGroup()
  {
    WallGroupComponent comp = getWallGroupComponent();
    // Returns false when there is no parent or the parent has no WallGroupComponent.
    if(comp != null)
    {
      comp.updateWallGroup();    
      return true;
    }
    return false;
  }
  
  private WallGroupComponent getWallGroupComponent()
  {
    WallGroupComponent comp = null;
    if(transformObject != null)
    {
      TransformObject parent = transformObject.getParentTransformObject();
      if(parent != null &&  parent.getComponent(WallGroupComponent.class) != null)
      {
        comp = parent.getComponent(WallGroupComponent.class);
      }
    }
    return comp;
  }
  
  private void updateThickness(float value)
  {
    POSurface obj = getParametricObject();
    if(obj != null)
    {    
      // Surface types other than FLOOR and CEILING leave the position unchanged.
      if(obj.surfaceType.get().equals(POSurface.SurfaceType.FLOOR))
      {
        updateFloorThickness(value);
      }
      else if(obj.surfaceType.get().equals(POSurface.SurfaceType.CEILING))
      {
        // A ceiling ignores the thickness value and is placed by wall height instead.
        updateCeilingThickness();
      }
    }
  }
  
  private void updateFloorThickness(float value)
  {
    if(transformObject != null)
    {
      Transform3D tr = transformObject.transform.transform.get();
      Vector3f pos = new Vector3f();
      tr.get(pos);
      // Only Y is replaced and X/Z are kept, so a thickness of 0.2 puts the floor at y = 0.2.
      pos.y = value;
      tr.setTranslation(pos);
      transformObject.setTransform(tr);
    }
  }

  private void updateCeilingThickness()
  {
    if(transformObject != null)
    {
      Transform3D tr = transformObject.transform.transform.get();
      Vector3f pos = new Vector3f();
      tr.get(pos);
      // Without a wall group the height stays 0, so the ceiling drops to y = 0.
      float height = 0;
      WallGroupComponent comp = getWallGroupComponent();
      if(comp != null)
      {
        height = comp.getTotalHeight();
      }
      pos.y = height;
      tr.setTranslation(pos);
      transformObject.setTransform(tr);
    }    
  }

  /**
   * Only ceilings are repositioned here; a floor is left where it is.
   */
  public void updateTransform()
  {
    POSurface obj = getParametricObject();
    if(obj != null && obj.surfaceType.get().equals(POSurface.SurfaceType.CEILING))
    {
      updateCeilingThickness();
    }
  }
  
  public void setColor(Color3f color)
  {
    POSurface obj = getParametricObject();
    if(obj != null)
    {
      obj.setColour(color);
    }
  }
  
  public Color3f getColour()
  {
    POSurface obj = getParametricObject();
    if(obj != null)
    {
      return obj.getColour();
    }
    // With no surface, this returns a new black (0, 0, 0) colour.
    return new Color3f();
  }
  
  public POSurface.SurfaceType getType()
  {
    // Returns null when no POSurface is found.
    POSurface.SurfaceType type = null;
    if(getParametricObject() != null)
    {
      type = getParametricObject().surfaceType.get();
    }
    return type;
  }
}
