/*
 * Coordinates the editor's input tools. It keeps a fixed list of general tools and builds editing
 * tools on demand for the components in the current selection. The InputTool property holds the
 * active general tool and the ComponentTool property holds the active tool for the selected
 * components; ownerPropertyChange reacts to changes of either by enabling, disabling or recording
 * tools. handleEvent passes each event down a priority chain of tools, and the first tool that
 * accepts it ends the search. Each frame, update swaps in the last navigation tool while Alt or
 * Shift is held, then advances the viewpoint, the active tool, the world and the compass.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.JMenu;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.editor.ToolUser;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.tools.boxeditor.BoxEditor;
import no.zenriro.hvrc.vred.tools.compass.Compass;
import no.zenriro.hvrc.vred.tools.navigation.ExamineAndFlyTool;
import no.zenriro.hvrc.vred.tools.navigation.InputController;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;
import no.zenriro.hvrc.vred.tools.viewpoint.Viewpoint;
import no.zenriro.hvrc.vred.tools.viewpoint.ViewpointTool;
import no.zenriro.hvrc.vreng.bullet.BoxCollider;
import no.zenriro.hvrc.vreng.bullet.CapsuleCollider;
import no.zenriro.hvrc.vreng.bullet.ConeCollider;
import no.zenriro.hvrc.vreng.bullet.CylinderCollider;
import no.zenriro.hvrc.vreng.bullet.SphereCollider;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.BoxTrigger;
import no.zenriro.hvrc.vreng.event.SphereTrigger;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.primitives.Box;
import no.zenriro.hvrc.vreng.primitives.Capsule;
import no.zenriro.hvrc.vreng.primitives.Cone;
import no.zenriro.hvrc.vreng.primitives.Cylinder;
import no.zenriro.hvrc.vreng.primitives.Plane;
import no.zenriro.hvrc.vreng.primitives.Sphere;
import no.zenriro.hvrc.vreng.primitives.Sweep;
import no.zenriro.hvrc.vreng.radiation.BoxShield;
import no.zenriro.hvrc.vreng.radiation.ConeShield;
import no.zenriro.hvrc.vreng.radiation.CylinderShield;
import no.zenriro.hvrc.vreng.radiation.LineSource;
import no.zenriro.hvrc.vreng.radiation.QuadSource;
import no.zenriro.hvrc.vreng.radiation.SphereShield;
import no.zenriro.hvrc.vreng.radiation.UniformVisualisationGrid;
import no.zenriro.hvrc.vreng.radiation.VisualisationGrid;
import no.zenriro.hvrc.vreng.room.CreateHoleTool;
import no.zenriro.hvrc.vreng.room.CreateHoleToolInstance;
import no.zenriro.hvrc.vreng.room.HoleTool;
import no.zenriro.hvrc.vreng.room.HoleToolInstance;
import no.zenriro.hvrc.vreng.room.LineStripsPath;
import no.zenriro.hvrc.vreng.room.Room;
import no.zenriro.hvrc.vreng.sg.Distance;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.Transform;

public class ToolManager extends DefaultPropertyOwner implements Tool {
	
  /**
   * The active general tool, chosen from the list built by createStaticToolsChoices. When this
   * property changes, ownerPropertyChange disables the old tool and enables the new one.
   */
  public final Property<Tool> inputTool = addObjectProperty("InputTool", Tool.class);
  /**
   * The active tool for the selected components. Its choices are rebuilt on every selection
   * change, and it is read-only while only the empty placeholder choice is offered.
   */
  public final Property<Tool> componentTool = addObjectProperty("ComponentTool", Tool.class);

  private final Editor editor;
  private final TrainingViewer viewer;
  public final InputState inputState;

  private final no.zenriro.hvrc.vred.tools.SelectTool selectTool;
  public final TransformTool transformTool;

  public final ViewpointTool viewpointTool;
  // FIXME: setting home viewpoint using scene viewpoints
  public Viewpoint home = new Viewpoint();

  public final DragTool dragTool;
  public final no.zenriro.hvrc.vred.input.MoveTool moveTool;
  public final no.zenriro.hvrc.vred.input.RotateTool rotateTool;
  public final no.zenriro.hvrc.vred.input.ScaleTool scaleTool;
  public final no.zenriro.hvrc.vred.input.MovePivotTool movePivotTool;
  public final ExamineAndFlyToolTool examineTool;
  public final ExamineAndFlyToolTool flyTool;
  public final PlayTool playTool;
  public final StaticBoxTool staticBoxTool;
  /**
   * Wraps the ComponentTool property so the component tools appear as one entry in the InputTool
   * list. The componentTool field is declared above, so it already exists when this initializer
   * runs.
   */
  public final ComponentTool componentInputTool = new ComponentTool(componentTool);
  /**
   * This initializer runs before the constructor body, while boxTool, editPathTool, lineStripsPath
   * and the other tool fields are still null. The registered lambdas read those fields only when
   * they are called, so they see the constructed tools.
   */
  public final ComponentToolConfiguration componentToolConfiguration = createComponentToolConfiguration();
  public final LineStripsPath lineStripsPath;
  public final HoleTool holeTool;
  public final CreateHoleTool createHoleTool;

  public final Tool popupTool;
  public final SelectTool selectInputTool;

  public final FallbackNavigationTool fallbackNavigation;

  /**
   * Set by handleEvent to the tool that accepted the latest event, or null when no tool did.
   */
  Tool lastToolToHandleEvent = null;
  /**
   * The examine or fly tool chosen most recently. Alt/Shift switches to it, and the fallback
   * navigation tool reads it through getLastNavigationTool.
   */
  Tool lastNavigationTool;
  /**
   * Non-null only while Alt or Shift temporarily replaces the chosen tool with navigation; it
   * holds the tool to restore on release.
   */
  Tool prevTool = null;
  private final ToolUser toolUser;

  public final ExamineAndFlyTool navigationTool;
  public final CompassTool compassInputTool;

  /**
   * Caches tool choices per component, so each selection of the same component gets the same Tool
   * instances. The equal-value lookups in selectionChanged and the per-object memory below depend
   * on that reuse. Weak keys let an entry go once its component is no longer referenced elsewhere.
   */
  private final WeakHashMap<SimulationComponent, PropertyChoices> componentChoicesCache = new WeakHashMap<>();

  /**
   * Remembers, per simulation object, the component tool last chosen for it, so reselecting the
   * object can restore that tool.
   */
  private final WeakHashMap<SimulationObject, Tool> lastSelectedToolPerObject = new WeakHashMap<>();
  /**
   * Maps each generated component tool back to the object that owns its component, so a
   * ComponentTool change can be recorded in lastSelectedToolPerObject.
   */
  private final WeakHashMap<Tool, SimulationObject> toolObjectMap = new WeakHashMap<>();

  /**
   * New tools goes here
   * ----------------------------------------------
   */
  public no.zenriro.hvrc.vred.input.BoxTool boxTool;
  public DragPathTool editPathTool;
  public CreatePathTool createPathTool;
  public MovePathTool movePathTool;

  List<Object> componentToolHistory = new ArrayList<>();


  public ToolManager(Editor editor, InputState inputState, Tool popupTool) {

    this.editor = editor;
    this.inputState = inputState;
    this.popupTool = popupTool;
    this.viewer = editor.getTrainingViewer();

    // The supplier returns the string form of whatever InputTool holds at the time it is asked, so
    // it follows tool switches.
    toolUser = new ToolUser(editor, () -> inputTool.get().toString());
    transformTool = new TransformTool(toolUser);
    selectTool = new no.zenriro.hvrc.vred.tools.SelectTool(editor, Selection.Type.MULTI);
    selectInputTool = new no.zenriro.hvrc.vred.input.SelectTool(selectTool);

    // The shared navigation tool must be fully set up before viewpointTool, compassInputTool,
    // examineTool and flyTool are built, because they all wrap it.
    this.navigationTool = new ExamineAndFlyTool(toolUser);
    navigationTool.enabled.set(true);
    navigationTool.widgetVisible.set(false);
    navigationTool.keyboardController = new InputController(inputState);
    // The starting navigation distance is measured between a default Mat4 and the viewer's current
    // navigation transform.
    navigationTool.distance.set(new Mat4().distance(new Mat4(viewer.getNavigationTG())));
    navigationTool.compass = new Compass(navigationTool);

    viewpointTool = new ViewpointTool(navigationTool);
    
    // FIXME: setting home viewpoint using scene viewpoints

    home = this.viewpointTool.createViewpoint();

    compassInputTool = new CompassTool(navigationTool);

    dragTool = new no.zenriro.hvrc.vred.input.DragTool(toolUser);
    moveTool = new no.zenriro.hvrc.vred.input.MoveTool(transformTool);
    rotateTool = new no.zenriro.hvrc.vred.input.RotateTool(transformTool);
    scaleTool = new no.zenriro.hvrc.vred.input.ScaleTool(transformTool);
    movePivotTool = new no.zenriro.hvrc.vred.input.MovePivotTool(transformTool);

    // isViewDetached is passed as a method reference, so examine and fly check the viewer's mode
    // on each use instead of once here.
    examineTool = new ExamineAndFlyToolTool(navigationTool, ExamineAndFlyTool.Mode.EXAMINE, inputState, this::isViewDetached);
    flyTool = new ExamineAndFlyToolTool(navigationTool, ExamineAndFlyTool.Mode.FLY, inputState, this::isViewDetached);
    playTool = new PlayTool(editor);
    
    boxTool = new no.zenriro.hvrc.vred.input.BoxTool(editor);
    editPathTool = new DragPathTool(editor);
    createPathTool = new CreatePathTool(editor);
    movePathTool = new MovePathTool(editor);
    
    
    // Examine is the starting navigation tool, so Alt/Shift and the fallback navigation have a
    // target before the user picks any navigation tool.
    lastNavigationTool = examineTool;
    fallbackNavigation = new FallbackNavigationTool(this::getLastNavigationTool, inputState, this::isViewDetached);

    lineStripsPath = new LineStripsPath(viewer);
    holeTool = new HoleTool(editor);
    createHoleTool = new CreateHoleTool(editor);

    staticBoxTool = new StaticBoxTool(editor);
    
    // Each creator below is keyed by a component class and turns that component into the box shape
    // StaticBoxTool works on. Cones and cylinders share the cylinder factory, using their radius,
    // height and center.
    StaticBoxTool.BoxCreator boxCreator;
    
    boxCreator =  component -> {
    	final Box box = (Box) component;
    	return BoxToolBoxFactory.createBoxComponentForBox(box, box.width, box.height, box.depth, box.center); 
    };
    staticBoxTool.boxCreatorMap.put(Box.class, boxCreator);
    
    boxCreator = component -> {
		final Model box = (Model) component; 
    	return BoxToolBoxFactory.createBoxComponentForModel(box); 
    };
    staticBoxTool.boxCreatorMap.put(Model.class, boxCreator);
    
    boxCreator =  component -> {
		final Cone box = (Cone) component; 
		return BoxToolBoxFactory.createBoxComponentForCylinder(box, box.radius, box.height, box.center);			
    };
    staticBoxTool.boxCreatorMap.put(Cone.class, boxCreator);

    boxCreator =  component -> {
		final Cylinder box = (Cylinder) component; 
		return BoxToolBoxFactory.createBoxComponentForCylinder(box, box.radius, box.height, box.center);			
    };
    staticBoxTool.boxCreatorMap.put(Cylinder.class, boxCreator);
    
    boxCreator = component -> {
      final Capsule capsule = (Capsule) component;
      return BoxToolBoxFactory.createBoxComponentForCapsule(capsule, capsule.radius, capsule.height, capsule.center);
    };
    staticBoxTool.boxCreatorMap.put(Capsule.class, boxCreator);
    
    boxCreator =  component -> {
		final Sphere box = (Sphere) component; 
		return BoxToolBoxFactory.createBoxComponentForSphere(box, box.radius, box.center);			
   };
   staticBoxTool.boxCreatorMap.put(Sphere.class, boxCreator);
   
   boxCreator =  component -> {
	  final CylinderShield box = (CylinderShield) component; 
	  // A standalone property holding (0, -1, 0) is passed as the center instead of a value read
	  // from the shield. The ConeShield creator below does the same.
	  final Property<Vec3> center = new Property<>(null, null, "", new ObjectSetGet<>(Vec3.class, new Vec3(0f,-1f,0f)));
	  return BoxToolBoxFactory.createBoxComponentForCylinder(box, box.radius, box.height, center);			
   };
   staticBoxTool.boxCreatorMap.put(CylinderShield.class, boxCreator);
   
   boxCreator =  component -> {
	  final ConeShield box = (ConeShield) component; 
	  final Property<Vec3> center = new Property<>(null, null, "", new ObjectSetGet<>(Vec3.class, new Vec3(0f,-1f,0f)));
	  return BoxToolBoxFactory.createBoxComponentForCylinder(box, box.radius, box.height, center);			
   };
   staticBoxTool.boxCreatorMap.put(ConeShield.class, boxCreator);
   
   boxCreator =  component -> {
	  final BoxShield box = (BoxShield) component; 
	  return BoxToolBoxFactory.createBoxComponentForPoint3f(box, box.size);			
   };
   staticBoxTool.boxCreatorMap.put(BoxShield.class, boxCreator);
   
   boxCreator =  component -> {
	  final SphereShield box = (SphereShield) component; 
	  // The sphere shield passes null as the center, unlike the Sphere creator above, which passes
	  // its own center property.
	  return BoxToolBoxFactory.createBoxComponentForSphere(box, box.radius, null);			
   };
   staticBoxTool.boxCreatorMap.put(SphereShield.class, boxCreator);
   
   boxCreator =  component -> {
	  final QuadSource box = (QuadSource) component; 
	  return BoxToolBoxFactory.createBoxComponentForQuad(box, box.width, box.height);
   };
   staticBoxTool.boxCreatorMap.put(QuadSource.class, boxCreator);

   boxCreator =  component -> {
	   final Plane plane = (Plane) component;
	   return BoxToolBoxFactory.createBoxComponentForQuad(plane, plane.width, plane.depth);
   };
   staticBoxTool.boxCreatorMap.put(Plane.class, boxCreator);
   
   boxCreator =  component -> {
	  final VisualisationGrid box = (VisualisationGrid) component;
	  return BoxToolBoxFactory.createBoxComponentForVisualisationGridCenter(box, box.center, box.size);
   };
   staticBoxTool.boxCreatorMap.put(VisualisationGrid.class, boxCreator);
   
   boxCreator =  component -> {
	  final UniformVisualisationGrid box = (UniformVisualisationGrid) component;
	  return BoxToolBoxFactory.createBoxComponentForVisualisationGridCenter(box, box.center, box.size);
   };
   staticBoxTool.boxCreatorMap.put(UniformVisualisationGrid.class, boxCreator);

    // The first choice in the fixed list, selectInputTool, becomes the starting tool.
    // ComponentTool starts with no choices and stays read-only until a selection supplies tools.
    inputTool.setChoices(createStaticToolsChoices());
    inputTool.set((Tool) inputTool.getChoices().getValue(0));
    componentTool.setChoices(new PropertyChoices());
    componentTool.setReadOnly(true);

  }

  /**
   * Use this method to distinguish between user view and editor view.
   */
  private boolean isViewDetached() {
	// Reads the viewer's mode on every call, so callers holding this as a supplier see each switch
	// into or out of EDITOR mode.
	return editor.getTrainingViewer().viewMode.get() == TrainingViewer.ViewMode.EDITOR;
  }

  public Tool getLastNavigationTool() {
    return lastNavigationTool;
  }

  public void goHome() {
    // Hands the home viewpoint to viewpointTool, whose update is called every frame from update
    // below.
    viewpointTool.transitionToViewpoint(home);
  }

  /**
   * Box editing tools
   */
  public ComponentToolConfiguration createComponentToolConfiguration() {
    // Maps component classes to suppliers of editing tools. getComponentChoices turns each
    // supplier returned for a component into one choice, so a class registered several times, such
    // as Room with four entries, offers several tools.
    ComponentToolConfiguration result = new ComponentToolConfiguration();
    // Each supplier builds a new box proxy for the component and pairs it with the BoxEditor mode
    // for its shape. Cones and capsules reuse CYLINDER.
    result.add(Box.class, component -> {
      final Box box = (Box) component;
      return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForBox(box, box.width, box.height, box.depth, box.center), BoxEditor.Mode.BOX);
    });
    
    result.add(Cylinder.class, component -> {
      final Cylinder cylinder = (Cylinder) component;
      return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForCylinder(cylinder, cylinder.radius, cylinder.height, cylinder.center), BoxEditor.Mode.CYLINDER);
    });
    
    result.add(Cone.class, component -> {
      final Cone cylinder = (Cone) component;
      return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForCylinder(cylinder, cylinder.radius, cylinder.height, cylinder.center), BoxEditor.Mode.CYLINDER);
    });

    result.add(Capsule.class, component -> {
      final Capsule capsule = (Capsule) component;
      return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForCapsule(capsule, capsule.radius, capsule.height, capsule.center), BoxEditor.Mode.CYLINDER);
    });

    result.add(Sphere.class, component -> {
      final Sphere sphere = (Sphere) component;
      return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForSphere(sphere, sphere.radius,sphere.center), BoxEditor.Mode.SPHERE);
    });
    
    result.add(CylinderShield.class, component -> {
        final CylinderShield shield = (CylinderShield) component;
        // The shield passes null as the center, unlike Cylinder above, which passes its own center
        // property.
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForCylinder(shield, shield.radius, shield.height, null), BoxEditor.Mode.CYLINDER);
     });
    
    result.add(BoxShield.class, component -> {
        final BoxShield shield = (BoxShield) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForPoint3f(shield, shield.size), BoxEditor.Mode.BOX);
     });
    
    result.add(VisualisationGrid.class, component -> {
        final VisualisationGrid box = (VisualisationGrid) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForVisualisationGridTransform(box, box.center, box.size), BoxEditor.Mode.BOX);
     });
    
    result.add(VisualisationGrid.class, component -> {
        final VisualisationGrid box = (VisualisationGrid) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForVisualisationGridCenter(box, box.center, box.size), BoxEditor.Mode.BOX);
     });
    
    result.add(UniformVisualisationGrid.class, component -> {
        final UniformVisualisationGrid box = (UniformVisualisationGrid) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForVisualisationGridTransform(box, box.center, box.size), BoxEditor.Mode.BOX);
     });
    
    result.add(UniformVisualisationGrid.class, component -> {
        final UniformVisualisationGrid box = (UniformVisualisationGrid) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForVisualisationGridCenter(box, box.center, box.size), BoxEditor.Mode.BOX);
     });

    
    // Collider tools are built from the collider's position and rotation properties instead of a
    // center property.
    result.add(BoxCollider.class, component -> {
        final BoxCollider box = (BoxCollider) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForBoxCollider(box, box.position, box.rotation), BoxEditor.Mode.BOX);
    });
    
    result.add(ConeCollider.class, component -> {
        final ConeCollider box = (ConeCollider) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForCylinderCollider(box, box.position, box.rotation, box.radius, box.height), BoxEditor.Mode.CYLINDER);
     });
    
    result.add(CylinderCollider.class, component -> {
        final CylinderCollider box = (CylinderCollider) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForCylinderCollider(box, box.position, box.rotation, box.radius, box.height), BoxEditor.Mode.CYLINDER);
     });
    
    result.add(CapsuleCollider.class, component -> {
        final CapsuleCollider box = (CapsuleCollider) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForCapsuleCollider(box, box.position, box.rotation, box.radius, box.height), BoxEditor.Mode.CYLINDER);
     });
    
    result.add(SphereCollider.class, component -> {
        final SphereCollider box = (SphereCollider) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForSphereCollider(box, box.position, box.radius), BoxEditor.Mode.SPHERE);
     });

    result.add(BoxTrigger.class, component -> {
        final BoxTrigger box = (BoxTrigger) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForVec3(box, box.size), BoxEditor.Mode.BOX);
    });
    
    result.add(SphereTrigger.class, component -> {
        final SphereTrigger box = (SphereTrigger) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForSphere(box, box.radius, null), BoxEditor.Mode.SPHERE);
     });
    /**
     * Path editing with EditPathTool and MovePathTool
     */

    result.add(LineSource.class,
            component -> new EditPathToolInstance(EditPathToolPathFactory.createPathForLine(component), editPathTool, false, false, false, VREditorI18N.get("Drag_line_endpoints"))); 
    // A second LineSource tool, this one moving the endpoints, sits alongside the dragging tool
    // above. Their translated labels tell them apart.
    result.add(LineSource.class,
            component -> new MovePathToolInstance(MovePathToolPathFactory.createPathForLine(component), movePathTool, false, VREditorI18N.get("Move_line_endpoints"))); 

    result.add(Sweep.class,
            component -> new MovePathToolInstance(MovePathToolPathFactory.createPathForVec3ListProperty(component, component.path), movePathTool, true, VREditorI18N.get("Edit_sweep_path")));
    // Sweep offers both path moving and cross-section editing. lineStripsPath is read when the
    // supplier runs, after the constructor has set it.
    result.add(Sweep.class,
            component -> new EditPathToolInstance(lineStripsPath.createPath(component, 0.1f), editPathTool, true, true, true, VREditorI18N.get("Edit_sweep_cross_section")));

    result.add(Distance.class,
            component -> new EditPathToolInstance(EditPathToolPathFactory.createPathForDistance(component), editPathTool, false, false, false, VREditorI18N.get("Drag_line_endpoints"))); 

    /**
     * Box editing
     */
    
    result.add(QuadSource.class, component -> {
        final QuadSource box = (QuadSource) component; 
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForQuad(box, box.width, box.height), BoxEditor.Mode.QUAD);
     });
    
    result.add(Plane.class, component -> {
        final Plane plane = (Plane) component;
        return new BoxToolInstance(boxTool, BoxToolBoxFactory.createBoxComponentForQuad(plane, plane.width, plane.depth), BoxEditor.Mode.QUAD);
    });

    /**
     * Room editing tools
     */
    result.add(Room.class,
            component -> new EditPathToolInstance(lineStripsPath.createPath(component, component.lineStrip, 0.2f), editPathTool, true, true, true, VREditorI18N.get("Edit_walls")));
    // Room registers four suppliers: wall editing and path creation on its lineStrip, plus two
    // hole tools that act on the room itself.
    result.add(Room.class,
            component -> new CreatePathToolInstance(lineStripsPath.createPath(component, component.lineStrip, 0.2f), createPathTool));
    result.add(Room.class,
            component -> new HoleToolInstance(holeTool, component));
    result.add(Room.class,
            component -> new CreateHoleToolInstance(createHoleTool, component));
    return result;
  }

  private PropertyChoices createStaticToolsChoices() {
    // The order sets the default, because the constructor picks index 0, selectInputTool.
    return new PropertyChoices()
            .add(new PropertyChoice(selectInputTool))
            .add(new PropertyChoice(dragTool))
            .add(new PropertyChoice(moveTool))
            .add(new PropertyChoice(rotateTool))
            .add(new PropertyChoice(scaleTool))
            .add(new PropertyChoice(movePivotTool))
            .add(new PropertyChoice(examineTool))
            .add(new PropertyChoice(flyTool))
            .add(new PropertyChoice(playTool))
            .add(new PropertyChoice(staticBoxTool))
            .add(new PropertyChoice(componentInputTool));
  }

  @Override
  protected void ownerPropertyChange(PropertyChangeEvent event) {
    // Only InputTool and ComponentTool changes are handled; changes to any other property name are
    // ignored.
    if (inputTool.getName().equals(event.getPropertyName())) {
      // The instanceof check also screens out null, so a change with no old tool disables nothing.
      if (event.getOldValue() instanceof Tool) {
        final Tool oldTool = (Tool) event.getOldValue();
        oldTool.setEnabled(false);
      }
      if (event.getNewValue() instanceof Tool) {
        final Tool newTool = (Tool) event.getNewValue();
        newTool.setEnabled(true);
        // Only navigation tools update lastNavigationTool, so Alt/Shift returns to whichever of
        // examine or fly was chosen last.
        if (newTool instanceof ExamineTool || newTool instanceof FlyTool || newTool instanceof ExamineAndFlyToolTool) {
          this.lastNavigationTool = newTool;
        }
      }
    } else if (componentTool.getName().equals(event.getPropertyName())) {
      if (event.getNewValue() instanceof Tool) {
        final Tool newTool = (Tool) event.getNewValue();
        // Tools not created by getComponentChoices, and the empty placeholder, have no owner
        // entry, so they are not remembered.
        final SimulationObject owner = toolObjectMap.get(newTool);
        if (owner != null) {
          lastSelectedToolPerObject.put(owner, newTool);
        }
      }
      // Forwarded even when the new value is not a Tool, so componentInputTool sees every change,
      // including a switch to the placeholder.
      componentInputTool.toolChanged(event);
    }
  }


  /**
   * Builds the priority order fresh for each event: compass, popup tool, the chosen tool,
   * selection, and finally fallback navigation.
   */
  private List<Tool> createActiveToolsList() {
    final List<Tool> activeTools = new ArrayList<>();
    final Tool localTool = inputTool.get();
    activeTools.add(compassInputTool);
    activeTools.add(popupTool);
    activeTools.add(localTool);
    // During a temporary Alt/Shift switch the select tool is left out, so only the navigation and
    // higher-priority tools can react.
    if (prevTool == null) { // not temporarily switched to navigation
      activeTools.add(selectInputTool);
    }
    activeTools.add(fallbackNavigation);
    return activeTools;
  }

  @Override
  public void selectionChanged(Selection selection) {
    // Example: a Room is selected with its wall tool active, and the user then selects a Sphere.
    // The wall tool is no longer offered, so the sphere's remembered tool, or else its first tool,
    // is set. Reselecting the Room later restores the wall tool from lastSelectedToolPerObject.
    final Tool oldComponentTool = componentTool.get();
    final PropertyChoices choices = createChoices(editor);
    componentTool.setChoices(choices);
    // The placeholder added by createChoices has a null value, which is how an empty tool list is
    // detected here.
    componentTool.setReadOnly(choices.get(0).value == null);
    // A tool still offered by the new choices stays active, because cached choices hold the same
    // tool instances.
    if (choices.getChoiceByEqualValue(oldComponentTool) == null) {
      final SimulationObject last = SelectionUtils.getLastObject(selection);
      final Tool savedTool = lastSelectedToolPerObject.get(last);
      if (choices.getChoiceByEqualValue(savedTool) != null) {
        componentTool.forceSet(savedTool);
      } else {
        componentTool.forceSet((Tool) choices.get(0).value); // choose default choice
      }
    }
    // The selection is passed to the chosen general tool only after the component tool has been
    // settled.
    inputTool.get().selectionChanged(selection);
  }

  private PropertyChoices createChoices(Editor editor) {
    PropertyChoices choices = new PropertyChoices();
    final Selection selection = editor.getSelection();
    Object last = selection.getLast();
    //if we select a single component, only use that one for the purpose of showing available tools
    if (last instanceof SimulationComponent && !(last instanceof Transform)) {
      choices = choices.add(getComponentChoices((SimulationComponent) last));
    } else {
      for (SimulationObject simulationObject : SelectionUtils.getAllSimulationObjects(selection)) {
        for (SimulationComponent simulationComponent : simulationObject) {
          choices = choices.add(getComponentChoices(simulationComponent));
        }
      }
    }
    // An empty list gets a single placeholder choice, so choices.get(0) in selectionChanged always
    // has an entry.
    if (choices.isEmpty()) {
      choices = choices.add(PropertyChoice.createEmpty());
    }
    return choices;
  }

  /**
   * Creates and caches tool instances that work on a specific SimulationComponent
   */
  private PropertyChoices getComponentChoices(SimulationComponent simulationComponent) {
    // Tool instances are created only on a cache miss. Later selections of the same component
    // reuse them, along with their toolObjectMap entries.
    PropertyChoices choices = componentChoicesCache.get(simulationComponent);
    if (choices == null) {
      choices = new PropertyChoices();
      for (ComponentToolConfiguration.ToolSupplier toolSupplier : componentToolConfiguration.getToolSuppliers(simulationComponent)) {
        final Tool newInputTool = toolSupplier.getTool(simulationComponent);
        final PropertyChoice choice = new PropertyChoice(newInputTool);
        // Records the owning object of each new tool, so ownerPropertyChange can remember the
        // choice for that object.
        toolObjectMap.put(newInputTool, simulationComponent.getSimulationObject());
        choices = choices.add(choice);
      }
      componentChoicesCache.put(simulationComponent, choices);
    }
    return choices;
  }

  @Override
  public void selectionContentChanged() {
    // Forwards only to the chosen general tool; component tools are not notified here.
    inputTool.get().selectionContentChanged();
  }

  @Override
  public JMenu createContextMenu(int modifiers, int eyepointIndex) {
    // The manager has no context menu of its own; createComponentContextMenu serves the component
    // tool's menu instead.
    return null;
  }

  /**
   * Enabling is done per tool in ownerPropertyChange, so the manager ignores this call.
   */
  @Override
  public void setEnabled(boolean enabled) {
  }

  @Override
  public void viewChanged() {
    // Forwards view changes only to the chosen general tool.
    inputTool.get().viewChanged();
  }


  @Override
  public boolean handleEvent(EventObject event) {
    final Tool editorInputTool = inputTool.get();
    // In play mode the play tool receives every event and the call always reports it as handled.
    // No other tool, not even the compass or popup tool, sees input.
    if(editorInputTool instanceof PlayTool) {
    	editorInputTool.handleEvent(event);
    	return true;
    }
    // Cleared first, so an event that no tool accepts leaves null instead of the previous event's
    // tool.
    lastToolToHandleEvent = null;
    // Stops at the first tool that returns true.
    for (Tool tool : createActiveToolsList()) {
      final boolean eventHandled = tool.handleEvent(event);
      if (eventHandled) {
        lastToolToHandleEvent = tool;
        break;
      }
    }

    // true if some tool handled the event
    return lastToolToHandleEvent != null;
  }

  /**
   * The Alt/Shift state seen on the previous update, so the switch happens only on the frame where
   * that state changes.
   */
  boolean wasAltDown = false;

  @Override
  public void update(float secs, InputState inputState) {
	  
	  // In play mode Alt/Shift does not switch tools, and wasAltDown is not updated.
	  if(!(inputTool.get() instanceof PlayTool)){
		  final boolean anyAltDown = isAltDown();
		  if (wasAltDown != anyAltDown) {
		    wasAltDown = anyAltDown;
		    // Example: with moveTool chosen and examineTool last used, pressing Shift stores
		    // moveTool in prevTool and chooses examineTool. Releasing Shift chooses moveTool again
		    // and clears prevTool.
		    if (anyAltDown) { 
		      prevTool = inputTool.get();
		      inputTool.set(lastNavigationTool);
		    } else  if (prevTool != null) {
		      inputTool.set(prevTool);
		      prevTool = null;
		    }
	    }
	  }
    // Per frame the order is: viewpoint tool, then the chosen tool, then the world when the editor
    // has one, then the compass.
    viewpointTool.update(secs);

    inputTool.get().update(secs, inputState);
    final World world = editor.getWorld();
    if (world != null) {
      world.update(secs);
    }
    navigationTool.compass.update(secs);
  }

  private boolean isAltDown() {
    // Shift counts the same as Alt; either key being down triggers the temporary navigation
    // switch.
    return inputState.isAnyKeysDown(new int[]{KeyEvent.VK_ALT, KeyEvent.VK_SHIFT});
  }

  public JMenu createComponentContextMenu(int modifiers, int eyepointIndex) {
    final Tool tool = componentTool.get();
    // With no component tool chosen there is no menu to offer.
    if(tool == null)return null;
    return tool.createContextMenu(modifiers, eyepointIndex);
  }
}
