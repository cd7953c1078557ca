/*
 * Shows a chosen VRML file in a Java 3D canvas beside a VrmlInspector panel, and lets its sensors
 * react to the mouse and to the frame clock through a SensorBehavior. The constructor keeps a
 * fixed order: the root goes live, the frame is shown, a file is loaded and the view placed, and
 * only then are the browser, the time sensor menu and the scene attached.
 */
package no.zenriro.hvrc.utils.vrmlsensor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.BooleanAction;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.swing.Split;

import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jdesktop.j3d.loaders.vrml97.impl.TimeSensor;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;

/**
 * This is example code for how to use the org.jdesktop.j3d.loaders.vrml97.VrmlScene and SensorBrowser class
 * to process VRML sensor nodes. 
 * <p> 
 * The most important part of the code example is the "SensorBehavior.processStimulus" method, which
 * checks what caused the Behavior to activate. If it's a clock tick, a call to "update()" is made,
 * which in turn calls "sensorBrowser.updateTimeSensors()". For mouse events, the "sensorBrowser.handleMouseEvent"
 * method is called.
 * </p>
 *  
 */
public class SensorBehaviorTestApp extends JFrame
{
	private SimpleUniverse simpleUniverse;
	private Canvas3D canvas3D;
	/**
	 * Created up front so the menu bar can hold it before any file is loaded; it is filled once
	 * the sensors are known.
	 */
	private JMenu timeSensorEnabledMenu = new JMenu("Time Sensors");
	
	/**
	 * Root of all content; it goes live in createUniverse, so the background, grid and behavior
	 * are wrapped in branch groups before they are added to it.
	 */
	private BranchGroup bg = SGUtils.createBranchGroup();
	private VrmlScene scene;
	
	private SensorBehavior sensorBehavior;
	private VrmlInspector vrmlInspector = new VrmlInspector();
	
	
		
	/**
	 * The frame is shown before the file chooser because the chooser is parented to it; the
	 * browser is built after loading because it scans the loaded scene, and before the menu, which
	 * reads its time sensors.
	 */
	public SensorBehaviorTestApp()
	{
		createUniverse();
		addGrayBackgroundGridAndIndoorLights();
		initialiseAndShowFrameWithMenuCanvasAndInspector();
		
		chooseAndLoadFileExitIfCancelled();
		moveViewBackSoTheWholeModelIsVisible();

		sensorBehavior = new SensorBehavior( new SensorBrowser(canvas3D, bg, scene) );
		vrmlInspector.setScene(scene);
		populateTimeSensorEnabledMenu( timeSensorEnabledMenu );
		
		// Capabilities cannot be set on live nodes, so they are enabled before the scene group
		// joins the live root.
		enableCapabilities(scene.getSceneGroup());
		bg.addChild( scene.getSceneGroup() );
		// Added last, so the behavior starts waking up only once the scene it drives is attached.
		bg.addChild( SGUtils.wrapInBrancGroup(sensorBehavior) );
	}



	private void createUniverse()
	{
		canvas3D = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		simpleUniverse = new SimpleUniverse(canvas3D);
		// A back clip distance of 10000 keeps far parts of large models from being clipped.
		simpleUniverse.getViewer().getView().setBackClipDistance(10000);
		simpleUniverse.addBranchGraph(bg);
	}
	
	
	
	private void addGrayBackgroundGridAndIndoorLights()
	{
		Background bgBegin = new Background( new Color3f(Color.LIGHT_GRAY.getColorComponents(null)) );
		bgBegin.setApplicationBounds( SGUtils.infiniteSphere );
		bg.addChild( SGUtils.wrapInBrancGroup(bgBegin) );
		bg.addChild( SGUtils.createIndoorLights() );
		Grid g = new Grid(80, 80, 1f, 0f, true);
		g.setVisible( true );
		bg.addChild( SGUtils.wrapInBrancGroup(g) );
	}
	
	
	
	private void chooseAndLoadFileExitIfCancelled()
	{
		JFileChooser fileChooser = new JFileChooser();
		// Cancelling exits the process, so later steps can count on scene having been assigned.
		if( fileChooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION )
		{
			scene = (VrmlScene)SGUtils.loadFile( fileChooser.getSelectedFile().getAbsolutePath() );
			if( !SensorBrowser.hasSensors(scene) )
				JOptionPane.showMessageDialog( this, "Scene has no sensors!" );
		}
		else
			System.exit(0);
	}


	
	private void moveViewBackSoTheWholeModelIsVisible()
	{
		TransformGroup tg = simpleUniverse.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
		BoundingSphere bs = (BoundingSphere)scene.getSceneGroup().getBounds();
		// Centres on the model's bounding sphere, tilts by the two Euler angles, then backs off
		// along z by four radii: a radius of 5 puts the eye 20 units from the centre.
		Mat4 mat = new Mat4()
			.translate(
				SGUtils.getCenter(bs).scale_(1)
			)
			.rotateEuler(-0.4f, 0.5f, 0)
			.translate(0, 0, (float)bs.getRadius() * 4);
		tg.setTransform( mat );
	}
	
	
	
	/**
	 * Wire up the JCheckBoxMenuItems in the JMenu to VRML time sensors
	 * @param menu
	 */
	private void populateTimeSensorEnabledMenu(JMenu menu)
	{
		// make a JCheckBoxMenuItem for each sensor
		menu.removeAll();
		for( TimeSensor sensor : sensorBehavior.sensorBrowser.getTimeSensors() )
		{
			BaseNodePropertyOwner bnpo = vrmlInspector.getNodeWrapper(sensor);
			Property enabledProp = bnpo.getProperty("enabled");
			// Each checkbox is bound to the wrapper's enabled property and labelled with the
			// wrapper's text.
			JCheckBoxMenuItem mi = new JCheckBoxMenuItem( new BooleanAction().bindTo(enabledProp) );
			mi.setText( bnpo.toString() );
			menu.add( mi );
		}		
	}
	
	
	
	/**
	 * Grants write access to every Material's components, every Appearance's transparency
	 * attributes and every TransformGroup's transform under bg; it must run before bg is live.
	 */
	public static void enableCapabilities(BranchGroup bg)
	{
		Material[] materials = SGUtils.getMaterials(bg);
		for( Material mat : materials )
		{
			mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		}
		
		Appearance[] appearances = SGUtils.getAppearances(bg);
		for( Appearance app : appearances )
		{
			app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		}
		
		TransformGroup[] tgs = SGUtils.getNodesByType(bg, TransformGroup.class);
		for( TransformGroup tg : tgs )
		{
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		}
	}


	
	private void initialiseAndShowFrameWithMenuCanvasAndInspector() 
	{
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(canvas3D, BorderLayout.CENTER);
		contentPane.setMinimumSize(new Dimension(1,1));
		
        Split split = new Split(this, Split.Center.LEFT, contentPane, vrmlInspector);
        split.setBorderComponentSize(300);
        
		// Heavyweight popups let the menus draw above the heavyweight Canvas3D instead of behind
		// it.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(timeSensorEnabledMenu);
		
		getContentPane().add(split, BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(1024, 768);
		setLocationRelativeTo(null);
		setJMenuBar(menuBar);
		setVisible(true);
	}
	
	
	
	public static void main(String[] args)
	{
		new SensorBehaviorTestApp();		
	}
}
