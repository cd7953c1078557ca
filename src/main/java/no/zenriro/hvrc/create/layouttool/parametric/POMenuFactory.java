/*
 * Builds a Swing "Objects" menu whose submenus list kinds of parametric object (primitives, tools,
 * equipment and architectural items), with every label read from a resource bundle. The
 * constructor loads the bundle, then initMenu arranges and labels the items, and then
 * initActionListeners wires each item so that choosing it passes the matching class to the current
 * POHandler. The handler starts as a do-nothing implementation and is swapped by addPOHandler.
 * Each listener reads the poHandler field only when it fires, so a handler set after construction
 * still receives every later click. The viewpoint and large screen display items are placed and
 * wired only when CREATEVersion.DEBUG is true.
 */
package no.zenriro.hvrc.create.layouttool.parametric;

import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POBox;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POComputerDisplay;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POComputerMonitor;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POCone;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POCylinder;
import no.zenriro.hvrc.create.util.parametric.neoparametric.PODoor;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POFrame;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POImageSurface;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POLabel;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POLine;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POMonitorStand;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POMosaicSurface;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPlanView;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPyramid;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POSphere;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairLShape;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairSpiral;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairStraight;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairUShape;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POTextArea;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POTube;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POViewpoint;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POWedge;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSD;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.viewer.camera.CameraI18N;

public class POMenuFactory {
    private ResourceBundle bundle;
    /**
     * Default handler that ignores every callback, so a click before addPOHandler is called does
     * nothing instead of failing on a null field.
     */
    POHandler poHandler = new POHandler() {
        public void createParametricObject(java.lang.Class pobject) {
        }

        public void parametricObjectCreated(no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject pobj, no.zenriro.hvrc.create.layouttool.layout.input.Selection selection) {
        }

        public void parametricObjectCreated(TransformObject to, no.zenriro.hvrc.create.layouttool.layout.input.Selection selection) {
        }

        public void creatorFinished() {

        }
    };

    /**
     * The only public part of the factory; callers place this menu themselves, and every submenu
     * is attached to it during construction.
     */
    public final JMenu menuObjects = new JMenu();

    private JMenu menuPrimitive = new JMenu();
    private JMenuItem menuPrimitivePyramid = new JMenuItem();
    private JMenuItem menuPrimitiveCylinder = new JMenuItem();
    private JMenuItem menuPrimitiveTube = new JMenuItem();
    private JMenuItem menuPrimitiveBox = new JMenuItem();
    private JMenuItem menuPrimitiveSphere = new JMenuItem();
    private JMenuItem menuPrimitiveWedge = new JMenuItem();
    private JMenuItem menuPrimitiveCone = new JMenuItem();

    private JMenu menuTools = new JMenu();
    private JMenuItem menuToolsViewpoint = new JMenuItem();

    private JMenu menuEquipment = new JMenu();
    private JMenuItem menuEquipmentImageSurface = new JMenuItem();
    private JMenuItem menuEquipmentTextArea = new JMenuItem();
    private JMenuItem menuEquipmentLine = new JMenuItem();
    private JMenuItem menuEquipmentLabel = new JMenuItem();
    private JMenuItem menuEquipmentMosaicSurface = new JMenuItem();
    private JMenuItem menuEquipmentLSD = new JMenuItem();
    private JMenuItem menuEquipmentMonitorStand = new JMenuItem();
    private JMenuItem menuEquipmentComputerDisplay = new JMenuItem();
    private JMenuItem menuEquipmentComputerMonitor = new JMenuItem();

    private JMenu menuArchitectural = new JMenu();
    private JMenuItem menuArchitecturalSpiralStair = new JMenuItem();
    private JMenuItem menuArchitecturalStraightStair = new JMenuItem();
    private JMenuItem menuArchitecturalUShapeStair = new JMenuItem();
    private JMenuItem menuArchitecturalLShapeStair = new JMenuItem();
    private JMenuItem menuArchitecturalFrame = new JMenuItem();
    private JMenuItem menuArchitecturalWall = new JMenuItem();
    private JMenuItem menuArchitecturalWallGroup = new JMenuItem();
    private JMenuItem menuArchitecturalPlanView = new JMenuItem();
    private JMenuItem menuArchitecturalDoor = new JMenuItem();

    /**
     * The bundle must load first because initMenu calls getString on it. A missing bundle, or any
     * missing key, throws MissingResourceException and aborts construction.
     */
    public POMenuFactory() {
        bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/parametric/ParametricObject");
        initMenu();
        initKeybindings();
        initActionListeners();
    }

    private void initMenu() {
        // Clicking the menu then does not request keyboard focus, so focus stays on the component
        // the user was working in.
        menuObjects.setRequestFocusEnabled(false);
        menuObjects.setText(bundle.getString("Objects"));


        menuPrimitive.add(menuPrimitiveBox);
        menuPrimitive.add(menuPrimitiveCone);
        menuPrimitive.add(menuPrimitiveCylinder);
        menuPrimitive.add(menuPrimitivePyramid);
        menuPrimitive.add(menuPrimitiveSphere);
        menuPrimitive.add(menuPrimitiveTube);
        menuPrimitive.add(menuPrimitiveWedge);
        // With DEBUG false, menuTools stays empty, and the count check further down then leaves
        // the whole Tools submenu out of the Objects menu.
        if (CREATEVersion.DEBUG)
            menuTools.add(menuToolsViewpoint);

        // Menu order here differs from field order and from the order the labels are set;
        // separators split the items into surface, line and mosaic, text, and computer groups.
        menuEquipment.add(menuEquipmentImageSurface);
        menuEquipment.addSeparator();
        menuEquipment.add(menuEquipmentLine);
        menuEquipment.add(menuEquipmentMosaicSurface);
        menuEquipment.addSeparator();
        menuEquipment.add(menuEquipmentLabel);
        menuEquipment.add(menuEquipmentTextArea);
        menuEquipment.addSeparator();
        menuEquipment.add(menuEquipmentComputerDisplay);
        menuEquipment.add(menuEquipmentComputerMonitor);
        menuEquipment.add(menuEquipmentMonitorStand);
        if (CREATEVersion.DEBUG)
            menuEquipment.add(menuEquipmentLSD);

        menuArchitectural.add(menuArchitecturalDoor);
        menuArchitectural.add(menuArchitecturalFrame);
        menuArchitectural.addSeparator();
        menuArchitectural.add(menuArchitecturalSpiralStair);
        menuArchitectural.add(menuArchitecturalStraightStair);
        menuArchitectural.add(menuArchitecturalUShapeStair);
        menuArchitectural.add(menuArchitecturalLShapeStair);
        menuArchitectural.addSeparator();
        menuArchitectural.add(menuArchitecturalWall);
        menuArchitectural.add(menuArchitecturalWallGroup);
        menuArchitectural.addSeparator();
        menuArchitectural.add(menuArchitecturalPlanView);

        menuPrimitive.setText(bundle.getString("Primitive"));
        menuPrimitivePyramid.setText(bundle.getString("Pyramid"));
        menuPrimitiveCylinder.setText(bundle.getString("Cylinder"));
        menuPrimitiveTube.setText(bundle.getString("Tube"));
        menuPrimitiveBox.setText(bundle.getString("Box"));
        menuPrimitiveSphere.setText(bundle.getString("Sphere"));
        menuPrimitiveWedge.setText(bundle.getString("Wedge"));
        menuPrimitiveCone.setText(bundle.getString("Cone"));
        menuTools.setText(bundle.getString("Tools"));
        // This label comes from CameraI18N instead of this bundle, so its key lives with the
        // camera strings.
        menuToolsViewpoint.setText(CameraI18N.getString("Viewpoint"));
        menuEquipment.setText(bundle.getString("Equipment"));
        menuEquipmentImageSurface.setText(bundle.getString("ImageSurface"));
        menuEquipmentTextArea.setText(bundle.getString("TextArea"));
        menuEquipmentLine.setText(bundle.getString("Line"));
        menuEquipmentLabel.setText(bundle.getString("Label"));
        menuEquipmentMosaicSurface.setText(bundle.getString("MosaicSurface"));
        // Labels are set even for the debug-only items, so their keys must exist in the bundle in
        // every build, or getString throws.
        menuEquipmentLSD.setText(bundle.getString("Large_Screen_Display"));
        menuEquipmentMonitorStand.setText(bundle.getString("Monitor_Stand"));
        menuEquipmentComputerDisplay.setText(bundle.getString("Computer_Display"));
        menuEquipmentComputerMonitor.setText(bundle.getString("Computer_Monitor"));
        menuArchitectural.setText(bundle.getString("Architectural"));
        menuArchitecturalSpiralStair.setText(bundle.getString("SpiralStair"));
        menuArchitecturalStraightStair.setText(bundle.getString("StraightStair"));
        menuArchitecturalUShapeStair.setText(bundle.getString("UShapeStair"));
        menuArchitecturalLShapeStair.setText(bundle.getString("LShapeStair"));
        menuArchitecturalFrame.setText(bundle.getString("Frame"));
        menuArchitecturalWall.setText(bundle.getString("Wall"));
        menuArchitecturalWallGroup.setText(bundle.getString("WallGroup"));
        menuArchitecturalPlanView.setText(bundle.getString("FloorPlan"));
        menuArchitecturalDoor.setText(bundle.getString("Door"));


        // A submenu is attached only if it holds at least one item. Only Tools can be empty, so
        // with DEBUG false the Objects menu shows just Primitive, Equipment and Architectural, in
        // that order.
        if (menuPrimitive.getMenuComponentCount() > 0)
            menuObjects.add(menuPrimitive);
        if (menuTools.getMenuComponentCount() > 0)
            menuObjects.add(menuTools);
        if (menuEquipment.getMenuComponentCount() > 0)
            menuObjects.add(menuEquipment);
        if (menuArchitectural.getMenuComponentCount() > 0)
            menuObjects.add(menuArchitectural);
    }

    /**
     * No keyboard shortcuts are registered; the constructor still calls this between layout and
     * listener wiring.
     */
    private void initKeybindings() {
    }

    /**
     * Every item hands over a Class object, not an instance, so building the object is left to
     * whatever handler is installed when the click happens.
     */
    private void initActionListeners() {
        menuPrimitivePyramid.addActionListener(event -> poHandler.createParametricObject(POPyramid.class));

        menuPrimitiveCylinder.addActionListener(event -> poHandler.createParametricObject(POCylinder.class));

        menuPrimitiveTube.addActionListener(event -> poHandler.createParametricObject(POTube.class));

        menuPrimitiveBox.addActionListener(event -> poHandler.createParametricObject(POBox.class));

        menuPrimitiveSphere.addActionListener(event -> poHandler.createParametricObject(POSphere.class));

        menuPrimitiveWedge.addActionListener(event -> poHandler.createParametricObject(POWedge.class));

        menuPrimitiveCone.addActionListener(event -> poHandler.createParametricObject(POCone.class));

        // Guarded by the same flag that decides whether the item is placed, so an item that is
        // never shown never gets a listener either.
        if (CREATEVersion.DEBUG)
            menuToolsViewpoint.addActionListener(event -> poHandler.createParametricObject(POViewpoint.class));

        menuEquipmentImageSurface.addActionListener(event -> poHandler.createParametricObject(POImageSurface.class));

        menuEquipmentTextArea.addActionListener(event -> poHandler.createParametricObject(POTextArea.class));

        menuEquipmentLine.addActionListener(event -> poHandler.createParametricObject(POLine.class));

        menuEquipmentLabel.addActionListener(event -> poHandler.createParametricObject(POLabel.class));

        menuEquipmentMosaicSurface.addActionListener(event -> poHandler.createParametricObject(POMosaicSurface.class));

        menuEquipmentComputerDisplay.addActionListener(event -> poHandler.createParametricObject(POComputerDisplay.class));

        menuEquipmentComputerMonitor.addActionListener(event -> poHandler.createParametricObject(POComputerMonitor.class));

        if (CREATEVersion.DEBUG)
            menuEquipmentLSD.addActionListener(event -> poHandler.createParametricObject(LSD.class));

        menuEquipmentMonitorStand.addActionListener(event -> poHandler.createParametricObject(POMonitorStand.class));

        menuArchitecturalSpiralStair.addActionListener(event -> poHandler.createParametricObject(POStairSpiral.class));

        menuArchitecturalStraightStair.addActionListener(event -> poHandler.createParametricObject(POStairStraight.class));

        menuArchitecturalUShapeStair.addActionListener(event -> poHandler.createParametricObject(POStairUShape.class));

        menuArchitecturalLShapeStair.addActionListener(event -> poHandler.createParametricObject(POStairLShape.class));

        menuArchitecturalFrame.addActionListener(event -> poHandler.createParametricObject(POFrame.class));

        menuArchitecturalWall.addActionListener(event -> poHandler.createParametricObject(POWall.class));

        // The wall group passes WallGroupComponent from the layout tool's room package, while the
        // other items pass classes from the parametric packages; the handler's raw Class parameter
        // accepts both.
        menuArchitecturalWallGroup.addActionListener(event -> poHandler.createParametricObject(WallGroupComponent.class));

        menuArchitecturalPlanView.addActionListener(event -> poHandler.createParametricObject(POPlanView.class));

        menuArchitecturalDoor.addActionListener(event -> poHandler.createParametricObject(PODoor.class));
    }


    /**
     * Replaces the handler instead of adding to it, so only the last handler set receives clicks.
     * Passing null makes every later click throw NullPointerException.
     */
    public void addPOHandler(POHandler sh) {
        poHandler = sh;
    }
}
