/*
 * Builds a scene explorer that pairs the editor's transform tree with an object inspector. When
 * not embedded, it places them in a non-modal dialog next to the owner frame, with a View menu
 * and, in debug builds, a Debug menu. initComponents must run before setVisible, because the
 * constructor only stores the owner and editor. Debug actions wrap each selected SimulationObject
 * into a NeoObject through the editor's NeoWorld and act on it. A selection listener re-enables
 * items and rebuilds submenus, while objToManikinMap and the static lsdVisualisations list carry
 * state between actions.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDParser;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDWindow;
import no.zenriro.hvrc.create.util.rules.rule.NeoRuleData;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoComponent;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.neoviewer.NeoViewerI18N;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ModelDBTagFetcher;
import no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi.NeoObjectImpl;
import no.zenriro.hvrc.create.util.viewer.procsee.ProcSeeLSD;
import no.zenriro.hvrc.create.util.viewer.procsee.ProcSeeSystem;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.CompoundVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.InfoTextVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.LSDVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.SphereVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.create.vvtool.MainFrame;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.swing.Split;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.editor.InspectComponentOnEdit;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.ui.inspector.Inspector;
import no.zenriro.hvrc.vred.ui.inspector.ObjectInspector;
import no.zenriro.hvrc.vred.ui.transformtree.TransformTreePanel;
import no.zenriro.hvrc.vred.ui.transformtree.TransformTreePopup;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Object3D;
import no.zenriro.hvrc.vreng.parametric.Label;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Text;

import org.jogamp.java3d.Billboard;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * Owns the explorer's Swing parts and wires the debug menu actions to the editor's selection and
 * world; one instance serves one editor.
 */
public class SceneExplorer {

	/**
	 * Frame the dialog is owned by and positioned against; also passed as parent to the LSD load
	 * dialogs.
	 */
	private JFrame owner;
	/**
	 * Supplies the selection, the NeoWorld and the edit-transformer hook that every inspector part
	 * and debug action relies on.
	 */
	private NeoEditor editor;
	/**
	 * Created only by initComponents(false); stays null in embedded mode or before initComponents
	 * runs.
	 */
	private JDialog sceneExplorerDialog;
    
	private JMenuBar menuBar = new JMenuBar();
    private JMenu menuView = new JMenu();
    
    private JPanel panel;
	/**
	 * These three stay null if initComponents has not run or found the editor null.
	 */
	public Inspector inspector;
    public ObjectInspector objectInspector;
    public TransformTreePanel transformTreePanel;
    
    /**
     * Keys are the NeoObjects of spawned manikin visualisations and values are the objects they
     * were spawned for. The store-transform action uses this to find where a selected manikin's
     * world transform should be recorded.
     */
    private final HashMap<NeoObject, NeoObject> objToManikinMap = new HashMap<NeoObject, NeoObject>();
    
    // DEBUG
    private final JMenu menuDebug = new JMenu();
    
    private final JMenu menuDebugDynamicManikin = new JMenu();
    private final JMenuItem menuDebugDynamicManikinLimit = new JMenuItem();
    private final JCheckBoxMenuItem menuDebugManikinTypeMale = new JCheckBoxMenuItem();
    private final JMenu menuDebugManikinType = new JMenu();    
    private final JCheckBoxMenuItem menuDebugManikinTypeFemale = new JCheckBoxMenuItem();
    private final JMenuItem menuDebugSpawnManikin = new JMenuItem();
    private final JMenuItem menuDebugShowHideManikin = new JMenuItem();
    private final JMenu menuDebugListSpawnedManikins = new JMenu();
    private final JMenuItem menuDebugStoreSpawnedManikinTransform = new JMenuItem();
    private final JMenu menuDebugStoredManikinLocs = new JMenu();
    private final JMenuItem menuDebugClearStoredManikinLocs = new JMenuItem();
    
    private final JMenu menuDebugMisc = new JMenu();
    private final JMenuItem menuDebugSpawnText = new JMenuItem();
    private final JMenu menuDebugSpawnNeoVis = new JMenu();
    private final JMenuItem menuDebugSpawnSphere = new JMenuItem();
    private final JMenuItem menuDebugPrintModelDBTag = new JMenuItem();
    private final JMenuItem menuDebugDecorateManikin = new JMenuItem();
    
    private final JMenu menuDebugParametricObjects = new JMenu();
    private final JMenuItem menuDebugPORemoveAll = new JMenuItem();
    private final JMenuItem menuDebugPOBox = new JMenuItem();
    private final JMenuItem menuDebugPOCone = new JMenuItem();
    private final JMenuItem menuDebugPOCylinder = new JMenuItem();
    private final JMenuItem menuDebugPOPyramid = new JMenuItem();
    private final JMenuItem menuDebugPOSphere = new JMenuItem();
    private final JMenuItem menuDebugPOWedge = new JMenuItem();
    private final JMenuItem menuDebugPOImageSurface = new JMenuItem();
    private final JMenuItem menuDebugPOLabel = new JMenuItem();
    private final JMenuItem menuDebugPOMosaicSurface = new JMenuItem();
    private final JMenuItem menuDebugPOTextArea = new JMenuItem();
    private final JMenuItem menuDebugPOStairStraight = new JMenuItem();
    private final JMenuItem menuDebugPOStairSpiral = new JMenuItem();
    private final JMenuItem menuDebugPOScreen = new JMenuItem();
    
    
    private final JMenu menuDebugLSD = new JMenu();
    private final JMenuItem menuDebugLoadLSDConf = new JMenuItem();
    private final JMenuItem menuDebugUpdateLSD = new JMenuItem();
    private final JMenuItem menuDebugVisualiseLSDShapes = new JMenuItem();
    private final JMenuItem menuDebugClearLSDVisualisations = new JMenuItem();
    private final JMenuItem menuDebugLoadLSD = new JMenuItem();
    /**
     * Static, so the list is shared by every SceneExplorer instance. It holds every LSD
     * visualisation created by the visualise action until the clear action destroys and empties
     * it.
     */
    private static List<LSDVisualisation> lsdVisualisations = new ArrayList<>();

    
    /**
     * Only stores references; no Swing component exists until initComponents is called.
     */
    public SceneExplorer(JFrame owner, NeoEditor editor) {
		this.owner = owner;
		this.editor = editor;
	}

	/**
	 * With embedded true, only the panel and inspector parts are built and nothing is put in a
	 * window or positioned. The caller is then expected to place the panel itself.
	 */
	public void initComponents(boolean embedded) {

		// The panel is created before the null check, so it exists even when the method returns
		// early.
		panel = new javax.swing.JPanel();
		panel.setLayout(new java.awt.BorderLayout());
		
		// Without an editor, none of the inspector parts can be built, so they stay null.
		if (editor == null) {
			System.err.println("NeoEditor is null!");
			return;
		}
		
        inspector = new Inspector(editor);
        objectInspector = new ObjectInspector(editor, inspector, null);
        // Registers the object inspector as an edit transformer so that edits made through the
        // editor reach it.
        editor.addEditTransformer(new InspectComponentOnEdit(objectInspector));
        // The popup gets a NeoComponentCloner for its clone action, and the renderer replaces the
        // tree's default cell drawing.
        transformTreePanel = new TransformTreePanel(editor, new TransformTreePopup(new NeoComponentCloner()));
        transformTreePanel.getTree().setCellRenderer(new NeoTransformTreeRenderer());
        
		if (!embedded) {
			// Non-modal, so the main frame stays usable while the explorer is open.
			sceneExplorerDialog = new JDialog(owner, false);
			sceneExplorerDialog.setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/viewer/neoviewer/neoviewer").getString("Scene_Explorer"));
			sceneExplorerDialog.add(panel);
			sceneExplorerDialog.setSize(400, 925);
			sceneExplorerDialog.getRootPane().putClientProperty("Window.style", "small");

	    	sceneExplorerDialog.setJMenuBar(menuBar);
	    	menuBar.add(menuView);
	        menuView.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/viewer/neoviewer/neoviewer").getString("View"));
	    	
        	// The Debug menu is only added when CREATEVersion.DEBUG is set, and the selection
        	// listener that drives it is registered inside addDebugMenu. Non-debug builds
        	// therefore never react to selection here.
        	if (CREATEVersion.DEBUG) { // debug menu
        		addDebugMenu();
        	}
			
	            // Puts the transform tree at the top and the inspector below it; the border size
	            // of 275 sets the tree's initial share of the split.
	            Split split = new Split(sceneExplorerDialog, Split.Center.TOP, transformTreePanel, inspector);
	                    split.setBorderComponentSize(275);
	            panel.add(split, BorderLayout.CENTER);
            
            // location
			if (owner.isVisible()) {
				// Offsets the dialog by 2% of its own size from the owner's corner. With the
				// 400x925 size set above, that is (int) 8.0 = 8 pixels right and (int) 18.5 = 18
				// pixels down.
				Dimension size = sceneExplorerDialog.getSize();
				sceneExplorerDialog.setLocation(owner.getX() + (int) (size.width * 0.02f), owner.getY() + (int) (size.height * 0.02f));
			} else {
				// If the owner is not shown yet, its coordinates are not final. The same offset is
				// therefore applied on its first componentShown event, and the listener then
				// removes itself so later shows do not move the dialog again.
				owner.addComponentListener(new java.awt.event.ComponentAdapter() {
					public void componentShown(java.awt.event.ComponentEvent e) {
						Dimension size = sceneExplorerDialog.getSize();
						sceneExplorerDialog.setLocation(owner.getX() + (int) (size.width * 0.02f), owner.getY() + (int) (size.height * 0.02f));
						owner.removeComponentListener(this);
					}
				});
			}
			UIUtils.hideDialogOnEsc(sceneExplorerDialog);
		}
	}
	
    /**
     * Reads a boolean user preference. An absent key yields false, because Boolean.parseBoolean
     * returns false for null or any text other than "true" in any case.
     */
    private boolean getProperty(String key){
    	return Boolean.parseBoolean(UserPreferences.getPrefs().getProperty(key));
    }
    /**
     * Writes the preference and saves the preferences file immediately, so each call costs one
     * file write.
     */
    private void setProperty(String key, boolean value){
    	UserPreferences.getPrefs().setProperty(key, Boolean.toString(value));
    	UserPreferences.getPrefs().savePreferencesFile();
    }
	
	
/**
 * Requires an earlier initComponents(false), since only that call creates the dialog.
 */
public void setVisible(boolean visible) {
		
		sceneExplorerDialog.setVisible(visible);
	}

	/**
	 * The two items share a ButtonGroup and male starts selected. The result is therefore FEMALE
	 * only after the female item has been chosen.
	 */
	private ManikinSystem.ManikinId getManikinId() {
		
		if (menuDebugManikinTypeMale.isSelected()) {
			return ManikinSystem.ManikinId.MALE;
		} else {
			return ManikinSystem.ManikinId.FEMALE;
		}
	}

    ///////////////////////////////////////////
    // DEBUG menu
    ///////////////////////////////////////////
    
    private void addDebugMenu() {
    	
    	// Builds the menu tree first, then sets texts, initial enabled states and listeners below.
    	// Items that start disabled are enabled later by the selection listener or by the spawn
    	// action.
    	menuBar.add(menuDebug);
    	menuDebug.add(menuDebugLSD);
    	menuDebug.add(menuDebugDynamicManikin);
    	menuDebug.add(menuDebugMisc);
    	
    	menuDebugDynamicManikin.add(menuDebugDynamicManikinLimit);
    	menuDebugDynamicManikin.add(menuDebugManikinType);
    	menuDebugDynamicManikin.add(menuDebugSpawnManikin);
    	menuDebugDynamicManikin.add(menuDebugShowHideManikin);
    	menuDebugDynamicManikin.add(menuDebugListSpawnedManikins);
    	menuDebugDynamicManikin.add(menuDebugStoreSpawnedManikinTransform);
    	menuDebugDynamicManikin.add(menuDebugStoredManikinLocs);
    	menuDebugDynamicManikin.add(menuDebugClearStoredManikinLocs);
    	
    	menuDebugMisc.add(menuDebugSpawnText);
    	menuDebugMisc.add(menuDebugSpawnNeoVis);
    	menuDebugMisc.add(menuDebugSpawnSphere);
    	menuDebugMisc.add(menuDebugPrintModelDBTag);
    	menuDebugMisc.add(menuDebugDecorateManikin);
    	
    	menuDebugLSD.add(menuDebugLoadLSDConf);
    	menuDebugLSD.add(menuDebugLoadLSD);
    	menuDebugLSD.add(menuDebugVisualiseLSDShapes);
    	menuDebugLSD.add(menuDebugClearLSDVisualisations);
    	menuDebugLSD.add(menuDebugUpdateLSD);
    	
    	menuDebug.setText("Debug");
    	
    	//
    	// Dynamic manikins:
    	//
    	menuDebugDynamicManikin.setText("Dynamic manikin");
    	menuDebugDynamicManikinLimit.setText("Set dynamic manikin limit");
    	menuDebugDynamicManikinLimit.setEnabled(false);
    	// For each selected object that wraps to a NeoObjectImpl, opens an input dialog pre-filled
    	// with its current limit. A cancelled dialog returns null and is skipped. Input that
    	// Integer.parseInt rejects, such as "3.5", is printed to stderr and leaves the limit
    	// unchanged.
    	menuDebugDynamicManikinLimit.addActionListener(event -> {
    		List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    		for (SimulationObject simObj : selectedSimObjects) {
    			NeoObject neoObject = editor.getNeoWorld().wrap(simObj);
    			if (neoObject instanceof NeoObjectImpl) {
	    			NeoObjectImpl neoObj = (NeoObjectImpl) neoObject;
	    			Object input = JOptionPane.showInputDialog(null, "Enter new dynamic manikin limit", NeoViewerI18N.get("Edit"), JOptionPane.PLAIN_MESSAGE, null, null, neoObj.getDynamicManikinLimit());
	    			if (input != null && input instanceof String) {
	    				try {
		    				neoObj.setDynamicManikinLimit(Integer.parseInt((String)input));
	    				} catch (NumberFormatException nfe) {System.err.println(nfe);}
	    			}
    			}
    		}
    	});
    	
    	menuDebugManikinType.setText("Set manikin ID");
    	menuDebugManikinType.add(menuDebugManikinTypeMale);
    	menuDebugManikinType.add(menuDebugManikinTypeFemale);
    	// Radio buttons
    	ButtonGroup manikinTypeGroup = new ButtonGroup();
    	manikinTypeGroup.add(menuDebugManikinTypeMale);
    	manikinTypeGroup.add(menuDebugManikinTypeFemale);
    	menuDebugManikinTypeMale.setText(ManikinSystem.ManikinId.MALE.toString());
    	menuDebugManikinTypeFemale.setText(ManikinSystem.ManikinId.FEMALE.toString());
    	menuDebugManikinTypeMale.setSelected(true);
    	
    	menuDebugSpawnManikin.setText("Create dynamic manikin for selection");
    	menuDebugSpawnManikin.setEnabled(false);
    	// Spawns a dynamic manikin of the chosen ID for each selected NeoObjectImpl. Selecting the
    	// manikin's object inside the loop changes the editor selection, which also fires the
    	// selection listener below. The related menu items are enabled and the spawned-manikins
    	// submenu is rebuilt for the object just handled.
    	menuDebugSpawnManikin.addActionListener(event -> {
    		List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    		for (SimulationObject simObj : selectedSimObjects) {
    			NeoObject neoObject = editor.getNeoWorld().wrap(simObj);
    			if (neoObject instanceof NeoObjectImpl) {
	    			NeoObjectImpl neoObj = (NeoObjectImpl) neoObject;
	    			ManikinVisualisation manikinVisualisation = neoObj.getDynamicManikin(getManikinId());
	    			editor.getSelection().select(manikinVisualisation.neoObject.getSimulationObject());
	    			if (!objToManikinMap.containsKey(neoObj)) {
	    				objToManikinMap.put(manikinVisualisation.neoObject, neoObj);
	    			}
	    			menuDebugShowHideManikin.setEnabled(true);
	    			menuDebugListSpawnedManikins.setEnabled(true);
	    			updateDebugListSpawnedManikins(neoObj);
	    			menuDebugStoreSpawnedManikinTransform.setEnabled(true);
    			}
    		}
    	});

    	menuDebugShowHideManikin.setText("Show/hide all dynamic manikins");
    	menuDebugShowHideManikin.setEnabled(false);
    	// The anonymous class keeps one visibility flag shared by every object, starting at false,
    	// so the first click shows manikins and each later click flips the state. The flag is not
    	// read from the objects, so it can disagree with a manikin's actual visibility.
    	menuDebugShowHideManikin.addActionListener(new ActionListener(){
    		boolean visible = false;
    		public void actionPerformed(ActionEvent event){
        		visible = !visible;
    			List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    			for (SimulationObject simObj : selectedSimObjects) {
        			NeoObject neoObject = editor.getNeoWorld().wrap(simObj);
        			if (neoObject instanceof NeoObjectImpl) {
	        			NeoObjectImpl neoObj = (NeoObjectImpl) neoObject;
	        			neoObj.setAllDynamicManikinsVisible(visible);
        			}
    			}
    		}
    	});

    	menuDebugListSpawnedManikins.setText("List spawned manikins");
    	menuDebugListSpawnedManikins.setEnabled(false);
    	
    	menuDebugStoreSpawnedManikinTransform.setText("Store transform of dynamic manikin");
    	menuDebugStoreSpawnedManikinTransform.setEnabled(false);
    	// Only acts on selected objects that carry a ManikinInfoComponent and are keys in
    	// objToManikinMap. The manikin's current world transform is stored on the object the
    	// manikin was spawned for.
    	menuDebugStoreSpawnedManikinTransform.addActionListener(event -> {
    		List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    		for (SimulationObject simObj : selectedSimObjects) {
    			NeoObject neoObject = editor.getNeoWorld().wrap(simObj);
    		    ManikinInfoComponent manikinInfo = neoObject.getSimulationObject().getComponent(ManikinInfoComponent.class);
    			if (manikinInfo != null && objToManikinMap.containsKey(neoObject) && objToManikinMap.get(neoObject) instanceof NeoObjectImpl) {
    				((NeoObjectImpl) objToManikinMap.get(neoObject)).addManikinTransform(neoObject.getWorldTransform());
    			}
    		}
    	});
    	
    	menuDebugStoredManikinLocs.setText("Stored dynamic manikin transforms");
    	menuDebugStoredManikinLocs.setEnabled(false);
    	
    	menuDebugClearStoredManikinLocs.setText("Clear stored dynamic manikin transforms");
    	menuDebugClearStoredManikinLocs.setEnabled(false);
    	// Clears stored transforms on each selected NeoObjectImpl. The stored-transform submenu is
    	// then emptied and both related items disabled, because nothing remains to list or clear.
    	menuDebugClearStoredManikinLocs.addActionListener(event -> {
    		List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    		for (SimulationObject simObj : selectedSimObjects) {
    			NeoObject neoObject = editor.getNeoWorld().wrap(simObj);
    			if (neoObject instanceof NeoObjectImpl)	{
	    			NeoObjectImpl neoObj = (NeoObjectImpl) neoObject;
	    			neoObj.clearStoredManikinTransforms();
    			}
    			menuDebugStoredManikinLocs.removeAll();
    			menuDebugStoredManikinLocs.setEnabled(false);
    			menuDebugClearStoredManikinLocs.setEnabled(false);
    		}
    	});
    	
    	// Runs on every selection change and sets enabled states from each selected object in
    	// turn. Later objects overwrite earlier ones, so with several objects selected the last
    	// one decides. An object without a ManikinInfoComponent counts as decoratable, meaning
    	// manikins can be spawned for it. An object with one, that is a manikin, can have its
    	// transform stored.
    	editor.getSelection().addListener((Selection selection) -> {
    		List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(selection);
    		for (SimulationObject simObj : selectedSimObjects) {
    	    	NeoObject neoObject = editor.getNeoWorld().wrap(simObj);
                ManikinInfoComponent manikinInfo = neoObject.getSimulationObject().getComponent(ManikinInfoComponent.class);
                boolean canBeDecorated = manikinInfo == null;
		    	menuDebugDynamicManikinLimit.setEnabled(canBeDecorated && neoObject instanceof NeoObjectImpl);
		    	menuDebugSpawnManikin.setEnabled(canBeDecorated && neoObject instanceof NeoObjectImpl);
		    	
		    	// Example: selecting a manikin spawned through this menu gives canBeDecorated
		    	// false and a key found in objToManikinMap, so storing its transform becomes
		    	// possible.
		    	menuDebugStoreSpawnedManikinTransform.setEnabled(!canBeDecorated && objToManikinMap.containsKey(neoObject));
		    	if (neoObject instanceof NeoObjectImpl) {
			    	NeoObjectImpl neoObj = (NeoObjectImpl) neoObject;
			    	
			    	
			    	menuDebugShowHideManikin.setEnabled(canBeDecorated && neoObj.hasStoredDynamicManikins());
			    	menuDebugListSpawnedManikins.setEnabled(canBeDecorated && neoObj.hasStoredDynamicManikins());
			    	
			    	// Update the list of spawned manikins as long as menuDebugListSpawnedManikins is enabled
			    	if (menuDebugListSpawnedManikins.isEnabled())
			    		updateDebugListSpawnedManikins(neoObj);

			    	menuDebugClearStoredManikinLocs.setEnabled(canBeDecorated && neoObj.hasStoredManikinTransforms());
			    	menuDebugStoredManikinLocs.setEnabled(neoObj.hasStoredManikinTransforms());
			    	
			    	// Rebuilds the submenu from scratch so it never keeps items from a previously
			    	// selected object. Each item applies its stored transform to every dynamic
			    	// manikin of that object, whatever the manikin's ID.
			    	if (menuDebugStoredManikinLocs.isEnabled()) {
			    		menuDebugStoredManikinLocs.removeAll();
			    		for (Object storedTransform : neoObj.getStoredManikinTransforms()) {
			    			JMenuItem storedManikinTransformItem = new JMenuItem();
			    			storedManikinTransformItem.setText(storedTransform.toString());
			    			storedManikinTransformItem.addActionListener(event -> {
			    				for (ArrayList<ManikinVisualisation> dynamicManikins : neoObj.getAllDynamicManikins()) {
			    					for (ManikinVisualisation dynamicManikin : dynamicManikins) {			    				
				    					neoObj.applyTransformToManikin(storedTransform, dynamicManikin);
			    					}
			    				}
			    			});
			    			
			    			menuDebugStoredManikinLocs.add(storedManikinTransformItem);
			    		}
			    	}
			    	
		    	} // end if (neoObject instanceof NeoObjectImpl)
    		} // end for
	    });
    	
    	menuDebugMisc.setText("Misc");
    	menuDebugSpawnText.setText("Create Text3D");
    	// The listener's fields persist across clicks. Each confirmed click first removes the two
    	// objects from the last click and clears the widget's content, so only one set of test
    	// text exists at a time. A cancelled dialog changes nothing.
    	menuDebugSpawnText.addActionListener(new ActionListener() {
    		SimulationObject simObj0 = null;
    		SimulationObject simObj1 = null;
    		Widget3D j3dOnly = new Widget3D(null);
    		
			public void actionPerformed(ActionEvent event) {
				Object input = JOptionPane.showInputDialog(null, "Enter text:", NeoViewerI18N.get("Edit"), JOptionPane.PLAIN_MESSAGE, null, null, "Test123");
				if (input != null && input instanceof String) {
					editor.getNeoWorld().removeSimulationObject(simObj0);
					editor.getNeoWorld().removeSimulationObject(simObj1);
					
					j3dOnly.removeAllContent();
					String text = (String) input;

					// Two billboarded test objects are placed 4 units apart at height 2. One shows
					// the text as a Label and the other as a Text component, each with its own
					// billboard rotation.
					simObj0 = createSimObj("Text3DTest0",new Vec3(-2f, 2f, 0.0f), new Vec3(90f, 180f, 0.0f));
					simObj1 = createSimObj("Text3DTest1",new Vec3(2f, 2f, 0.0f), new Vec3(0.0f, 180f, 0.0f));
					// The widget is attached to the scene graph root only while it is not live.
					// Later clicks therefore reuse the same attached widget instead of adding it
					// again.
					if (!j3dOnly.isLive()) {
						editor.getNeoWorld().getWorld().getSystem(SceneGraphSystem.class).getRootBG().addChild(j3dOnly);
					}

					addLabel(simObj0, text);
					addText(simObj1, text);
					
					// A third rendering uses a plain Java 3D Billboard that rotates the group
					// about its origin. Infinite scheduling bounds keep the billboard active
					// wherever the viewer is.
					TransformGroup tg = SGUtils.createTransformGroup();
					Billboard billboard = new Billboard(tg, Billboard.ROTATE_ABOUT_POINT, new Point3f(0f, 0f, 0f));
					billboard.setSchedulingBounds(SGUtils.infiniteSphere);
					tg.addChild(billboard);
					Label label = new Label();
					// Label and Text heights are scaled to a quarter of their defaults, so the
					// test text stays small next to the scene.
					label.setTextHeight(label.getTextHeight() * .25f);
					label.setText(text);
					tg.addChild(SGUtils.createTransformGroup(
						new Mat4().rotateEulerDeg(90f, 0f, 0f), label));
					j3dOnly.addContent(SGUtils.wrapInBrancGroup(tg));
					
					// Places the raw Java 3D version at (0, 2, 0), between the two simulation
					// objects.
					j3dOnly.setTransform(j3dOnly.getTransform().setTranslation_(new Vec3(0f, 2f, 0f)));
				}
			}

    		// Creates an object with no components, names it, positions it and adds it to the
    		// world. Only then does it attach a Billboard component with the given Euler rotation.
    		// rotateAboutAxis is set to false.
    		private SimulationObject createSimObj(String name, Vec3 pos, Vec3 rot) {
				SimulationObject simObj = SimulationObject.create(new Class[] {});
				simObj.getTransform().name.set(name);
				simObj.getTransform().setWorldTranslation(pos);
				editor.getNeoWorld().addSimulationObject(simObj); // Just add to view
				no.zenriro.hvrc.vreng.sg.Billboard comp = simObj.addComponent(no.zenriro.hvrc.vreng.sg.Billboard.class);
				comp.rotation.set(rot);
				comp.rotateAboutAxis.set(false);
				return simObj;
			}

			// Wraps the Label in an Object3D at the object's local origin, so the text sits
			// exactly at the object's translation.
			private void addLabel(SimulationObject simObj, String txt) {
				Label label = new Label();
				label.setTextHeight(label.getTextHeight() * .25f);
				Object3D object3D = new Object3D(label);
				object3D.setWorldTranslation(new Vec3(0f, 0f, 0f));
				label.setText(txt);
				simObj.getTransform().addContent(object3D);
			}
			
    		// Adds a Text component and reduces its extrusion depth to a quarter of the default.
    		private void addText(SimulationObject simObj, String txt) {
				Text text = simObj.addComponent(Text.class);
				text.text.set(txt);
				text.depth.set(text.depth.get() * .25f);
			}
    	});

		menuDebugSpawnNeoVis.setText("Create NeoVisualisation");
    	
    	menuDebugSpawnSphere.setText("Create SphereVisualisation");
    	// Each click adds to the world again; nothing here removes earlier spheres.
    	menuDebugSpawnSphere.addActionListener(event -> {
			NeoWorld neoWorld = editor.getNeoWorld();
			Color3f col3f = new Color3f(0.7f, 0.9f, 0.7f);
    		// Each click makes one green sphere with an info text. Its position is random: x and z in
    		// [0, 5) and y in [1, 2). It also gets a distance visualisation from the origin to (0,
    		// 0, -1).
    		for (int i = 0; i < 1; i++) {
	    		// Rule data is created with an empty pair. The compound visualisation holds the
	    		// sphere at index 0 and the info text at index 1, and the two casts below rely on
	    		// that constructor order.
	    		NeoRuleData ruleData = NeoRuleData.createMinimalRuleData(new Pair<>(null, null));
	    		CompoundVisualisation compoundVis = new CompoundVisualisation(neoWorld.getVisualisationBg(),
	    				NeoRuleData.createSphereVisualisation(neoWorld, new Vec3(0,0,0), 1),
	    				new InfoTextVisualisation(neoWorld.getVisualisationBg()));
	    		ruleData.setToVisualisation(compoundVis);
	    		((SphereVisualisation) compoundVis.visualisations.get(0)).setColor(col3f);
	    		((InfoTextVisualisation) compoundVis.visualisations.get(1)).addTo(compoundVis.visualisations.get(0), "Text is readable within this sphere");
	    		compoundVis.setTransform(compoundVis.getTransform().setTranslation_(new Vec3(Math.random() * 5.0f, 1.0f + Math.random() * 1.0f, Math.random() * 5.0f)));
	    		
	    		DistanceResult result = new DistanceResult();
	    		result.set(new Vec3(0,0,0), new Vec3(0,0,-1));
	    		ruleData.setResultVisualisation(new DistanceVisualisation(result, neoWorld.getVisualisationBg()));
    		}
		});
    	
    	//////
    	// Large Screen Display (LSD)
    	////
    	menuDebugLSD.setText("Large Screen Display");

    	menuDebugUpdateLSD.setText("Update LSD for selection");
    	// Looks up the current RTM window at most once per click, on the first LSD component
    	// found, and reuses it for every LSD component of every selected object. Nothing happens
    	// when the world has no ProcSeeSystem.
    	menuDebugUpdateLSD.addActionListener(event -> {
    		System.out.println("" + getClass() + ".menuDebugUpdateLSD");
    		ProcSeeSystem procSeeSystem = editor.getNeoWorld().getSystem(ProcSeeSystem.class);
    		if (procSeeSystem != null) {
    			LSDWindow lsdWindow = null;
    			List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    			for (SimulationObject simObj : selectedSimObjects) {
    				List<LSDComponent> lsdComponents = simObj.getComponents(LSDComponent.class);
    				for (LSDComponent lsdComponent : lsdComponents) {
	    				if (lsdWindow == null) {
	    					lsdWindow = procSeeSystem.getCurrentRTMWindow();    			
	    				}
	    				procSeeSystem.setCurrentPictureForLSD(lsdWindow, lsdComponent);
    				} // end for LSDComponent
    			} // end for SimulationObject
    		} // end if procSeeSystem != null
    	});
    	
    	menuDebugVisualiseLSDShapes.setText("Visualise shapes for LSD");
    	// Creates one LSDVisualisation per LSD component that has a display set, attaching it to
    	// the wrapped object. Each is also recorded in the static list so the clear action can
    	// destroy it.
    	menuDebugVisualiseLSDShapes.addActionListener(event -> {
    		System.out.println("" + getClass() + ".menuDebugVisualiseLSDShapes");
    		NeoWorld neoWorld = editor.getNeoWorld();
			List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    		for (SimulationObject simObj : selectedSimObjects) {
				List<LSDComponent> lsdComponents = simObj.getComponents(LSDComponent.class);
				for (LSDComponent lsdComponent : lsdComponents) {
					if (lsdComponent.lsdDisplay.get() != null) {
						NeoObject neoObj = neoWorld.wrap(simObj);
						System.out.println(" create LSDVisualisation for "+neoObj);
						LSDVisualisation lsdVis = new LSDVisualisation();
						lsdVis.addTo(neoObj);
						lsdVisualisations.add(lsdVis);
					}
				} // end for LSDComponent
    		} // end for SimulationObject
    	});
    	
    	menuDebugClearLSDVisualisations.setText("Clear all LSD Visualisations");
    	// Destroys every recorded visualisation, then empties the list so a second clear does not
    	// destroy them again.
    	menuDebugClearLSDVisualisations.addActionListener(event -> {
    		System.out.println("" + getClass() + ".menuDebugClearLSDVisualisations");
    		for (LSDVisualisation lsdVis : lsdVisualisations) {
    			lsdVis.destroy();
    		}
    		lsdVisualisations.clear();
    	});    	

    	menuDebugLoadLSD.setText("Load LSD Data For Selection...");
    	// Calls LSDParser.load once for each selected object that has an LSD component. The loaded
    	// window is used only when that component's display is a ProcSeeLSD, and otherwise is
    	// dropped. A null window is only reported on stderr.
    	menuDebugLoadLSD.addActionListener(event -> {
    		List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    		for (SimulationObject simObj : selectedSimObjects) {
    			LSDComponent lsdComponent = simObj.getComponent(LSDComponent.class);
    			if (lsdComponent != null) {
	    			LSDWindow lsdWindow = LSDParser.load(owner);
	    			if (lsdWindow != null) {
	    				Object obj = lsdComponent.lsdDisplay.get();
	    				if (obj instanceof ProcSeeLSD) {
	    					ProcSeeLSD procSeeLSD = (ProcSeeLSD) obj;
	    					procSeeLSD.setProcSeeWindow(lsdWindow);
	    				}
	    			} else {
	    				System.err.println("Window is null.");
	    			}
    			}
    		}
    	});

    	menuDebugLoadLSDConf.setText("Load LSD Configuration...");
    	// Loads an LSD configuration into the editor's current world, with the owner frame as
    	// dialog parent.
    	menuDebugLoadLSDConf.addActionListener(event -> {
			LSDParser.loadLSDConfiguration(owner, editor.getNeoWorld());
		});
    	
    	menuDebugPrintModelDBTag.setText("Print ModelDB tag");
    	// For each selected object, fetches its ModelDB tag from the model database of the
    	// viewer's owner and prints it. The owner is cast to MainFrame, so this action expects the
    	// viewer to be hosted in one.
    	menuDebugPrintModelDBTag.addActionListener(event -> {

    		List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    		for (SimulationObject simObj : selectedSimObjects) {
    			ModelDBTagFetcher.TagResult tagResult = ModelDBTagFetcher.getModelDBTag(((MainFrame)editor.neoViewer.getOwner()).modelDatabase, simObj);
    			System.out.println("--------------");
    			System.out.println("ModelDB tags for "+simObj+":");
    			System.out.println(" "+tagResult.tag);
    			if (tagResult.fixUpAxis) {
    				System.out.println("Also contains 'FixUpAxis'");
    			}
    		}
    	});

    	menuDebugDecorateManikin.setText("Decorate manikin");
    	// For each selected manikin object, toggles reach-envelope decoration using the current
    	// unit. Selected objects without a ManikinInfoComponent, or whose info has no manikin, are
    	// skipped.
    	menuDebugDecorateManikin.addActionListener(event -> {
    		List<SimulationObject> selectedSimObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
    		for (SimulationObject simObj : selectedSimObjects) {
		    	ManikinInfoComponent mic = simObj.getComponent(ManikinInfoComponent.class);
		        if (mic != null) {
		        	Manikin manikin = mic.manikinInfo.get().manikin;
		        	if (manikin != null) {
		        		manikin.decorateReachEnvelope(!manikin.isReachEnvelopeDecorated(), UnitConverter.getUnit());
		        	}
		        }
	    	}
    	});
    	
    	menuDebugParametricObjects.setText("Parametric objects");
    	
    }
    
    /**
     * Rebuilds the spawned-manikins submenu for one object, with one item per manikin labelled by
     * its ID text and its index within that ID's list. Choosing an item selects that manikin in
     * the editor.
     */
    private void updateDebugListSpawnedManikins(NeoObjectImpl neoObj) {
		menuDebugListSpawnedManikins.removeAll();
		for (Pair<ManikinSystem.ManikinId, ArrayList<ManikinVisualisation>> spawnedManikins : neoObj.getStoredDynamicManikins()) {
			ManikinSystem.ManikinId id = spawnedManikins.getFirst();
			ArrayList<ManikinVisualisation> mansAccordingToID = spawnedManikins.getSecond();
			for (int i = 0; i < mansAccordingToID.size(); i++) {
				// The lambda needs an effectively final copy of the loop index. It also reads the
				// captured list when clicked, so it resolves whatever manikin is at that index at
				// click time.
				final int j = i;
				JMenuItem spawnedManikinItem = new JMenuItem();
				spawnedManikinItem.setText(id.toString() + " " + i);
				spawnedManikinItem.addActionListener(event -> {
					ManikinVisualisation man = mansAccordingToID.get(j);
					editor.getSelection().select(man.neoObject.getSimulationObject());
				});
				menuDebugListSpawnedManikins.add(spawnedManikinItem);
			}				
		}
    }
}
