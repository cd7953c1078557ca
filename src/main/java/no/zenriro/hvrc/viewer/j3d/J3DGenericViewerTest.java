/*
 * Builds a standalone Swing window around a J3DGenericViewer configured from a Java3D config file
 * on the classpath, loads a sphere scene into it and sets the clip, collision and avatar values.
 * Most features are wired the same way: one action object is shared by a toolbar button and a menu
 * item, and a coupling object is constructed with that action and the viewer. Navigation-mode
 * actions report to a listener group that forwards to the three mode buttons and to a coupling
 * built on the viewer. The static setCapabilities walks a scene graph that is not yet live and
 * enables the pick, read and write capabilities, so it must run before the graph is handed to the
 * viewer.
 */
package no.zenriro.hvrc.viewer.j3d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;

import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.navigation.tools.examine.ui.ExamineAction;
import no.zenriro.hvrc.navigation.tools.examine.ui.ExamineActionViewerCoupling;
import no.zenriro.hvrc.navigation.tools.examine.ui.ExamineButton;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.ui.ViewpointComboBox;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.ui.ViewpointComboBoxViewerCoupling;
import no.zenriro.hvrc.navigation.tools.ui.NavigationModeAction;
import no.zenriro.hvrc.navigation.tools.ui.NavigationModeButton;
import no.zenriro.hvrc.navigation.tools.ui.NavigationModeListenerGroup;
import no.zenriro.hvrc.navigation.tools.ui.NavigationModeListenerViewerCoupling;
import no.zenriro.hvrc.navigation.tools.ui.NavigationTools;
import no.zenriro.hvrc.navigation.tools.ui.NavigationToolsMenu;
import no.zenriro.hvrc.viewer.util.ambientlight.ui.AmbientLightAction;
import no.zenriro.hvrc.viewer.util.ambientlight.ui.AmbientLightActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.ambientlight.ui.AmbientLightButton;
import no.zenriro.hvrc.viewer.util.ambientlight.ui.AmbientLightMenuItem;
import no.zenriro.hvrc.viewer.util.backgroundcolor.ui.BackgroundColorAction;
import no.zenriro.hvrc.viewer.util.backgroundcolor.ui.BackgroundColorActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.backgroundcolor.ui.BackgroundColorButton;
import no.zenriro.hvrc.viewer.util.backgroundcolor.ui.BackgroundColorMenuItem;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.ui.BackgroundGeometryAction;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.ui.BackgroundGeometryActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.ui.BackgroundGeometryButton;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.ui.BackgroundGeometryMenuItem;
import no.zenriro.hvrc.viewer.util.backgroundimage.ui.BackgroundImageAction;
import no.zenriro.hvrc.viewer.util.backgroundimage.ui.BackgroundImageActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.backgroundimage.ui.BackgroundImageButton;
import no.zenriro.hvrc.viewer.util.backgroundimage.ui.BackgroundImageMenuItem;
import no.zenriro.hvrc.viewer.util.fieldofview.ui.FieldOfViewAction;
import no.zenriro.hvrc.viewer.util.fieldofview.ui.FieldOfViewActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.fieldofview.ui.FieldOfViewButton;
import no.zenriro.hvrc.viewer.util.fieldofview.ui.FieldOfViewMenuItem;
import no.zenriro.hvrc.viewer.util.fog.ui.FogAction;
import no.zenriro.hvrc.viewer.util.fog.ui.FogActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.fog.ui.FogButton;
import no.zenriro.hvrc.viewer.util.fog.ui.FogMenuItem;
import no.zenriro.hvrc.viewer.util.headlight.ui.HeadlightAction;
import no.zenriro.hvrc.viewer.util.headlight.ui.HeadlightActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.headlight.ui.HeadlightButton;
import no.zenriro.hvrc.viewer.util.headlight.ui.HeadlightMenuItem;
import no.zenriro.hvrc.viewer.util.hudcompass.ui.HUDCompassAction;
import no.zenriro.hvrc.viewer.util.hudcompass.ui.HUDCompassActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.hudcompass.ui.HUDCompassButton;
import no.zenriro.hvrc.viewer.util.hudcompass.ui.HUDCompassMenuItem;
import no.zenriro.hvrc.viewer.util.offscreenimage.ui.SnapshotDialog;
import no.zenriro.hvrc.viewer.util.print.ui.PrintAction;
import no.zenriro.hvrc.viewer.util.print.ui.PrintActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.print.ui.PrintButton;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.java3d.utils.picking.PickTool;
import org.jogamp.java3d.utils.universe.ConfigContainer;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Test harness whose constructor does all the setup; main only needs to instantiate it.
 */
public class J3DGenericViewerTest {

	/**
	 * The viewer, canvas and frame are fields because the anonymous snapshot listeners read them
	 * after the constructor has returned.
	 */
	private J3DGenericViewer genericViewer = null;
	private Canvas3D canvas3D;
	private JFrame frame;

	public J3DGenericViewerTest() {
		try {
			URL url;
			// The classpath resource is turned into a URL for ConfigContainer;
			// MalformedURLException is the only checked exception here, and it is caught at the
			// end of the constructor.
			url = new URL(J3DGenericViewerTest.class.getResource("/no/zenriro/hvrc/viewerextensions/viewer/j3d/config/single-screen-config.txt").toExternalForm());
			ConfigContainer config = new ConfigContainer(url);
			genericViewer = new J3DGenericViewer(config);
			// Both distances are in metres per GenericViewerInterface, so nothing nearer than 0.1
			// m or farther than 100 m is drawn, a far-to-near ratio of 1000.
			genericViewer.setFrontClipDistance(0.1);
			genericViewer.setBackClipDistance(100.0);

			// createScene has already set the capabilities, which must happen before the branch is
			// added and becomes live.
			genericViewer.addGeometry(createScene());

			genericViewer.setTerrainFollowingEnabled(true);
			// Collision is switched on for fly and walk only, so examine mode moves without it.
			genericViewer.setCollisionDetectionEnabled(true,
					NavigationMode.FLY_NAVIGATION);
			genericViewer.setCollisionDetectionEnabled(true,
					NavigationMode.WALK_NAVIGATION);
			// Per the interface docs these three calls size the collision cylinder: 0.25 m radius
			// (0.5 m wide), 1.8 m tall at eye level, with obstacles up to 0.3 m treated as steps
			// the avatar can walk over.
			genericViewer.setAvatarRadius(0.25);
			genericViewer.setAvatarStepHeight(0.3);
			genericViewer.setAvatarViewHeight(1.8);

			// getCanvas returns a plain AWT Canvas; the cast relies on this Java3D viewer handing
			// out a Canvas3D and would throw ClassCastException otherwise.
			canvas3D = (Canvas3D) genericViewer.getCanvas();
			TransformGroup viewerTG = genericViewer.getViewTG();
			Transform3D t3d = new Transform3D();
			t3d.setIdentity();
			t3d.lookAt(new Point3d(0d,5d,15d), // eye-position
					new Point3d(), // center-position
					new Vector3d(0d,1d,0d)); // up-direction
			// lookAt builds a world-to-eye matrix, while the view TransformGroup needs the eye's
			// placement in the world, so it is inverted: the camera then sits at (0, 5, 15)
			// looking at the origin with +y up.
			t3d.invert();
			viewerTG.setTransform(t3d);

			frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(640, 480);
			frame.setLayout(new BorderLayout());
			// The 3D canvas takes the centre of the BorderLayout; the toolbars are added around it
			// below.
			frame.add(BorderLayout.CENTER, canvas3D);

// use heavyweight popup menus and tooltips
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
			// Canvas3D is a heavyweight AWT component and paints over lightweight Swing popups, so
			// menus and tooltips are forced heavyweight to stay visible above it.
			ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
// add menu bar with "view-stuff"
			JMenuBar menuBar = new JMenuBar();
			frame.setJMenuBar(menuBar);
// add toolbar with "view-stuff" and "navigation-stuff"
			JToolBar toolPanel = new JToolBar();
			toolPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
// add some ViewerControllers to the menubar and toolbar:
			JMenu viewerMenu = new JMenu("View");
			menuBar.add(viewerMenu);
			HeadlightAction action =
				new HeadlightAction();
			HeadlightButton headlightButton = new HeadlightButton(action);
			HeadlightMenuItem headlightMenuItem = new HeadlightMenuItem(action);
			toolPanel.add(headlightButton);
			viewerMenu.add(headlightMenuItem);
				// The coupling's reference is not stored; only the object built with the action
				// and the viewer is needed here.
				new HeadlightActionViewerCoupling(action, genericViewer);
			
			AmbientLightAction ambientLightAction =
				new AmbientLightAction();
			AmbientLightButton ambientLightButton = new AmbientLightButton(ambientLightAction);
			AmbientLightMenuItem ambientLightMenuItem = new AmbientLightMenuItem(ambientLightAction);
			toolPanel.add(ambientLightButton);
			viewerMenu.add(ambientLightMenuItem);
				new AmbientLightActionViewerCoupling(ambientLightAction, genericViewer);			
			
			FogAction fogAction = new FogAction();
			FogButton fogButton = new FogButton(fogAction);
			FogMenuItem fogMenuItem = new FogMenuItem(fogAction);
			toolPanel.add(fogButton);
			viewerMenu.add(fogMenuItem);
				new FogActionViewerCoupling(fogAction, genericViewer);
			
			viewerMenu.addSeparator();
			toolPanel.addSeparator();
			
			HUDCompassAction compassAction = new HUDCompassAction();
			HUDCompassButton compassButton = new HUDCompassButton(compassAction); 
			HUDCompassMenuItem compassMenuItem =new HUDCompassMenuItem(compassAction);
			toolPanel.add(compassButton);
			viewerMenu.add(compassMenuItem );
				new HUDCompassActionViewerCoupling(compassAction, genericViewer);
						
			toolPanel.addSeparator();
	
			viewerMenu.addSeparator();
			// Unlike the other actions, FieldOfViewAction also receives the viewer in its
			// constructor, and its coupling is built before its widgets are added to the toolbar
			// and menu.
			FieldOfViewAction fieldOfViewAction = new FieldOfViewAction(genericViewer);
			FieldOfViewButton fieldOfViewButton = new FieldOfViewButton(fieldOfViewAction);
			FieldOfViewMenuItem fieldOfViewMenuItem = new FieldOfViewMenuItem(fieldOfViewAction);
				new FieldOfViewActionViewerCoupling(fieldOfViewAction, genericViewer);
			toolPanel.add(fieldOfViewButton);
			viewerMenu.add(fieldOfViewMenuItem);
			
			toolPanel.addSeparator();
	
			viewerMenu.addSeparator();
			// Float components run from 0 to 1; Color rounds each times 255, so this is RGB (128,
			// 128, 255), a light blue.
			Color defaultBackgroundColor=new Color(0.5f,0.5f,1.0f); 
			BackgroundColorAction backgroundColorAction = new BackgroundColorAction(defaultBackgroundColor);
			BackgroundColorButton backgroundColorButton = new BackgroundColorButton(backgroundColorAction);
			BackgroundColorMenuItem backgroundColorMenuItem = new BackgroundColorMenuItem(backgroundColorAction);

			toolPanel.add(backgroundColorButton);
			viewerMenu.add(backgroundColorMenuItem);
			new BackgroundColorActionViewerCoupling(backgroundColorAction, genericViewer);

			// The default color is pushed through the action only after the coupling has been
			// constructed, placing this first assignment after the action is tied to the viewer.
			backgroundColorAction.setBackgroundColor(defaultBackgroundColor);

			
			BackgroundImageAction backgroundImageAction = new BackgroundImageAction();
			BackgroundImageButton backgroundImageButton = new BackgroundImageButton(backgroundImageAction);
			BackgroundImageMenuItem backgroundImageMenuItem = new BackgroundImageMenuItem(backgroundImageAction);
			toolPanel.add(backgroundImageButton);
			viewerMenu.add(backgroundImageMenuItem);
			new BackgroundImageActionViewerCoupling(backgroundImageAction, genericViewer);
	
			BackgroundGeometryAction backgroundGeometryAction = new BackgroundGeometryAction();
			BackgroundGeometryButton backgroundGeometryButton = new BackgroundGeometryButton(backgroundGeometryAction);
			BackgroundGeometryMenuItem backgroundGeometryMenuItem = new BackgroundGeometryMenuItem(backgroundGeometryAction);
			toolPanel.add(backgroundGeometryButton);
			viewerMenu.add(backgroundGeometryMenuItem);
			new BackgroundGeometryActionViewerCoupling(backgroundGeometryAction, genericViewer);
	
			toolPanel.addSeparator();
	
			// The view toolbar is placed north; the print and snapshot buttons below are appended
			// to it after it is already in the frame.
			frame.add(BorderLayout.NORTH, toolPanel);
	
			PrintAction printAction =
				new PrintAction();
			PrintButton printButton =
				new PrintButton(printAction);
			new PrintActionViewerCoupling(
				printAction,
				genericViewer);
			toolPanel.add(printButton);

			// Asks the viewer for a 1200 by 800 image, a size independent of the 640 by 480 frame.
			JButton snapshotButton =
				new JButton("Snapshot");
			snapshotButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						genericViewer.create3DViewSnapshot(1200, 800);
					}
				});
			toolPanel.add(snapshotButton);

			JButton snapshotDialog =
				new JButton("SnapshotDialog");
			snapshotDialog.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						View view = genericViewer.getView();
						// The dialog is given the Java3D View and Canvas3D directly, with the
						// frame as owner, instead of going through create3DViewSnapshot.
						SnapshotDialog dialog =	new SnapshotDialog(view, canvas3D, frame, true);
						dialog.setVisible (true);
					}
				});
			toolPanel.add(snapshotDialog);

				// add navigation tool bar:
				JToolBar navigationPanel = new JToolBar();
				navigationPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
				
				ViewpointComboBox viewpointComboBox = 
					new ViewpointComboBox();
				// The combo box reaches the viewer only through this coupling, whose reference is
				// not kept.
				new ViewpointComboBoxViewerCoupling(
					viewpointComboBox,
					genericViewer);
				navigationPanel.add(viewpointComboBox);
				
				NavigationMode flyNavigationMode
					= NavigationMode.FLY_NAVIGATION;
				NavigationMode walkNavigationMode
					= NavigationMode.WALK_NAVIGATION;
				NavigationMode examineNavigationMode
					= NavigationMode.EXAMINE_NAVIGATION;
				NavigationModeAction flyNavigationModeAction
					= new NavigationModeAction(flyNavigationMode);
				NavigationModeAction walkNavigationModeAction
					= new NavigationModeAction(walkNavigationMode);
				NavigationModeAction examineNavigationModeAction
					= new NavigationModeAction(examineNavigationMode);
				NavigationModeButton flyNavigationModeButton
					= new NavigationModeButton(flyNavigationModeAction);
				NavigationModeButton walkNavigationModeButton
					= new NavigationModeButton(walkNavigationModeAction);
				NavigationModeButton examineNavigationModeButton
					= new NavigationModeButton(examineNavigationModeAction);
				navigationPanel.add(flyNavigationModeButton);
				navigationPanel.add(walkNavigationModeButton);
				navigationPanel.add(examineNavigationModeButton);
				// Each of the three mode actions reports to this one group, which forwards to
				// every button and to the viewer coupling, so the buttons and the viewer receive
				// the same mode change from a single listener.
				NavigationModeListenerGroup navigationModeListenerGroup
					= new NavigationModeListenerGroup();
				flyNavigationModeAction.addNavigationModeListener(
					navigationModeListenerGroup);
				walkNavigationModeAction.addNavigationModeListener(
					navigationModeListenerGroup);
				examineNavigationModeAction.addNavigationModeListener(
					navigationModeListenerGroup);
				navigationModeListenerGroup.addNavigationModeListener(
					flyNavigationModeButton);
				navigationModeListenerGroup.addNavigationModeListener(
					walkNavigationModeButton);
				navigationModeListenerGroup.addNavigationModeListener(
					examineNavigationModeButton);
				NavigationModeListenerViewerCoupling navigationModeListenerViewerCoupling
					= new NavigationModeListenerViewerCoupling(
						genericViewer);
				// This member, built on the viewer, is the group's route for mode changes to reach
				// the viewer.
				navigationModeListenerGroup.addNavigationModeListener(
					navigationModeListenerViewerCoupling);
				
				ExamineAction examineAction
					= new ExamineAction();
				ExamineButton examineButton
					= new ExamineButton(examineAction);
				// Examine gets its own action and coupling separate from the mode group, placed
				// after a 12 by 2 pixel separator.
				new ExamineActionViewerCoupling(
						examineAction,
						genericViewer);
				navigationPanel.addSeparator(new Dimension(12, 2));
				navigationPanel.add(examineButton);
				frame.add(BorderLayout.SOUTH, navigationPanel);
	
				JToolBar sideBar = new JToolBar(JToolBar.VERTICAL);
				frame.add(BorderLayout.WEST, sideBar);
	
				// flags of the navigation tool buttons to show
				int tools = NavigationTools.ALIGN_WITH_AVATAR | NavigationTools.ALIGN_WITH_CAMERA | NavigationTools.FIT_TO_VIEW | NavigationTools.STRAIGHTEN | NavigationTools.SEEK;
				// The flags are combined with bitwise OR, and the same mask is passed to the side
				// bar and the menu so both offer the same five tools.
				NavigationTools.addButtons(sideBar, genericViewer, tools);
				NavigationToolsMenu navigationMenu = new NavigationToolsMenu(genericViewer, tools);
				menuBar.add(navigationMenu);
	
				// The frame is shown only after every component has been added, and the readouts
				// below run after that.
				frame.setVisible(true);

				System.out.println("Back Clip Distance=" + genericViewer.getBackClipDistance());
				System.out.println("Front Clip Distance=" + genericViewer.getFrontClipDistance());
				System.out.println("Field Of View=" + genericViewer.getFieldOfView());
				// getLights returns an Object array; only its length is printed.
				System.out.println("Lights=" + genericViewer.getLights().length);
				double[] low = new double[]{-5,-5,-5};
				double[] hi = new double[]{5,5,5};
				// Fits a 10 m cube centred on the origin, from -5 to 5 on each axis, which
				// encloses the default unit-radius sphere built by createScene.
				genericViewer.fitObjectToView(low, hi);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	public static void main(String[] args) {
		new J3DGenericViewerTest();
	}
	/**
	 * The sphere has the default radius of 1 at the origin; capabilities are set here while the
	 * branch is still detached.
	 */
	private static BranchGroup createScene() {
		BranchGroup bg=new BranchGroup();
		Sphere sphere = new Sphere();
		bg.addChild(sphere);
		setCapabilities(bg);
		return bg;
	}
	// Sets, recursively, the capabilities needed for picking and for changing
	// appearances; live or compiled nodes are left untouched.
	public static void setCapabilities(Node node) {
		if (node == null) return;
		// Setting capabilities on a live or compiled node throws a RestrictedAccessException in
		// Java3D, so such a node and everything below it are skipped.
		if (node.isLive()){
			return;
		}
		if (node.isCompiled()) {
			return;
		}
		// Every node reached gets the pick and bounds capabilities and is made pickable,
		// overriding any earlier setPickable(false).
		node.setCapability(Node.ENABLE_PICK_REPORTING);
		node.setCapability(Node.ALLOW_PICKABLE_WRITE);
		node.setCapability(Node.ALLOW_BOUNDS_READ);
		node.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
		node.setPickable(true);
		// A Sphere is a Java3D Primitive, which is a Group, so its inner Shape3D is reached
		// through this branch's recursion rather than directly.
		if (node instanceof Group) {
			node.setCapability(Group.ALLOW_CHILDREN_READ);
			node.setCapability(Group.ALLOW_CHILDREN_WRITE);
			node.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			// A TransformGroup is not a BranchGroup, so at most one of these two checks adds
			// capabilities for a given node.
			if (node instanceof BranchGroup) {
				node.setCapability(BranchGroup.ALLOW_DETACH);
			}
			if (node instanceof TransformGroup) {
				node.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
				node.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			}
			// Recursion depth equals the depth of the graph; each child is visited once per path
			// that reaches it.
			for (int i = 0; i < ((Group)node).numChildren(); i++) {
				setCapabilities(((Group)node).getChild(i));
			}
		} else if (node instanceof Shape3D) {
			// Full intersection needs geometry read capabilities set by PickTool; any exception is
			// swallowed so the remaining capabilities on this shape are still set.
			try {PickTool.setCapabilities(node, PickTool.INTERSECT_FULL);
			} catch (Exception e) {
			}
		    node.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		    node.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		    node.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		    node.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			Shape3D shape = (Shape3D) node;
			Appearance app = shape.getAppearance();
			// A shape with no appearance gets only the node and geometry capabilities above.
			if (app != null) {
				// An appearance can be shared with a shape that is already live; such an
				// appearance cannot be changed, so it is skipped as a whole.
				if (!app.isLive()) {
					app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
					app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
					PolygonAttributes polyAtt = app.getPolygonAttributes();
					if (polyAtt != null) {
						polyAtt.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
					}
					app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
					app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
					RenderingAttributes renderAtt = app.getRenderingAttributes();
					if (renderAtt != null) {
						renderAtt.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
						renderAtt.setCapability(RenderingAttributes.ALLOW_VISIBLE_READ);
					}
					app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
					app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
					TransparencyAttributes transpAtt = app.getTransparencyAttributes();
					if (transpAtt != null) {
						transpAtt.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
						transpAtt.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
						transpAtt.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
						transpAtt.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
					}
					app.setCapability(Appearance.ALLOW_MATERIAL_READ);
					app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
					Material mat = app.getMaterial();
					if (mat != null) {
						mat.setCapability(Material.ALLOW_COMPONENT_READ);
						mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
					}
					Texture texture= app.getTexture();
					if (texture!=null){
						// NICEST asks the renderer for its best-quality filtering when the texture
						// is magnified or minified.
						texture.setMagFilter(Texture.NICEST);
						texture.setMinFilter(Texture.NICEST);
					}
					TextureAttributes textAtt =  app.getTextureAttributes();
					// When no TextureAttributes exist one is created, so MODULATE always applies:
					// the texture colour is multiplied by the lit material colour instead of
					// replacing it.
					if (textAtt==null) textAtt =  new TextureAttributes();
					textAtt.setTextureMode(TextureAttributes.MODULATE);
					app.setTextureAttributes(textAtt);
					// The same appearance object is set back on the shape after its attributes
					// have been adjusted.
					shape.setAppearance(app);
				}
			}
		} else if (node instanceof Link) {
			// A Link points to a SharedGroup outside the normal child list, so it is followed
			// explicitly; a SharedGroup used by several links is processed once per link, and
			// setCapability is repeatable.
			node.setCapability(Link.ALLOW_SHARED_GROUP_READ);
			setCapabilities(((Link)node).getSharedGroup());
		}
	}
}
