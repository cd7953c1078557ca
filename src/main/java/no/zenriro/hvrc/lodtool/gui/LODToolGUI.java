package no.zenriro.hvrc.lodtool.gui;

import com.trapezium.chisel.ChiselSet;
import com.trapezium.factory.FactoryData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import no.zenriro.hvrc.lodtool.LODTool;
import no.zenriro.hvrc.lodtool.LODToolEngine;
import no.zenriro.hvrc.lodtool.ReduceResponseListener;
import no.zenriro.hvrc.lodtool.util.ExtensionFileFilter;
import no.zenriro.hvrc.lodtool.util.LODToolUtil;
import no.zenriro.hvrc.lodtool.util.ProjectTableRow;
import no.zenriro.hvrc.lodtool.vrml.LODInline;
import no.zenriro.hvrc.lodtool.vrml.LODInlineBox;
import no.zenriro.hvrc.lodtool.vrml.LODInlineList;
import no.zenriro.hvrc.lodtool.vrml.LODInlineURL;
import no.zenriro.hvrc.lodtool.vrml.LODToolVRMLUtil;
import no.zenriro.hvrc.lodtool.xml.LODToolAttributeList;
import no.zenriro.hvrc.lodtool.xml.LODToolBoundingBox;
import no.zenriro.hvrc.lodtool.xml.LODToolDocument;
import no.zenriro.hvrc.lodtool.xml.LODToolEmptyNode;
import no.zenriro.hvrc.lodtool.xml.LODToolProjectElement;
import no.zenriro.hvrc.lodtool.xml.LODToolProjectList;
import no.zenriro.hvrc.lodtool.xml.LODToolXmlWriter;
import no.zenriro.hvrc.utils.gui.AboutDialog;
import no.zenriro.hvrc.utils.gui.HTMLPanel;

public class LODToolGUI extends JFrame implements ReduceResponseListener, ProjectTableChangeListener, DistanceViewer {

	// Main base variables
	private LODTool tool;
	protected ReducePanel reduce;
	protected ProjectPanel projectPanel;
	protected ViewerControlPanel viewerControlPanel;
	protected Object[][] defaultReduceValues;
	protected ChiselSet[] sets;
	private boolean isMacOS = false;

	// Main GUI variables
	private JMenuBar menuBar;
	private JMenu fileMenu, editMenu, viewMenu, toolMenu, helpMenu;
	private JMenuItem loadVrml, loadLODcfg, saveVrml, saveLODcfg, saveLODcfgAs,
			exitProgram, addFile, replaceFile, moveUp, moveDown, insertItem,
			deleteItem, autoGenerate, reduceItem,
			lockAtSelected, lockAtDistance, unlock, setDistance,
			aboutItem;
	private JCheckBoxMenuItem goToDistance, lightModel, autoHighlight,
			toggleBoundaryBox, toggleEmptyNode;
	private JButton reduceButton;

	// Functional variables
	private boolean hasChanged = false;

	// Temporal variables
	private LODToolEngine engine;
	private File infile, outfile;
	protected ReduceIndicator indicate;
	private int indexOfRow;

	// Auto generation state
	protected boolean runningAutoGenerate = false;
	protected boolean loadingCfg = false;
	/** Number of reductions to run for auto generation */
	protected int numAutoReduceLevels;
	/**
	 * Total number of actual levels to create (greater than numAutoReduceLevels
	 * if empties or bounding box used)
	 */
	protected int numActualLevels = 1;
	/** Index of the level being reduced */
	protected int numAutoCurrentLevel;
	protected Object[][] defaultAutoReduceValues;
	protected boolean useAutoBoundingBox = false;
	protected boolean useAutoEmptyNode = false;
	protected float autoBBoxVolume = 0f;

	/** Counter used to generate new file names */
	int saveAsCounter = 0;

	/**
	 * LODToolGUI constructor
	 * 
	 * @param tool -
	 *            The owning LODTool
	 */
	public LODToolGUI(LODTool tool) {
		super("HVRC LOD Tool");
		this.tool = tool;

		// Runs before makeMenuBar, which reads isMacOS to decide whether the Exit item and the
		// mnemonics are set up, and before the menu bar exists so the screen menu bar property can
		// still take effect.
		configurePlatform();

		// disables lightweight popups
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		// The chisel sets must be loaded before the ReducePanel is built from sets[4].
		sets = tool.getChiselSets(); // IMPORTANT! Load chisels

		// Interception of Exit in order to save changes.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitLODTool();
			}
		});

		// Get screen size, set main window size to this size
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
		setSize(screenSize);

		// Getting contentPane from mainWindow
		Container c = this.getContentPane();

		// Main layout of mainWindow: BorderLayout
		c.setLayout(new BorderLayout());

		// Setting up menuBar & making all menus
		makeMenuBar();

		// Reduce Panel
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("Reduction Parameters", SwingConstants.CENTER),
				BorderLayout.NORTH);
		// The set at index 4 is the one used everywhere for reductions and for saving and loading
		// chisel attributes, so the same index has to be kept in every place; getChiselSets() must
		// return at least five sets.
		reduce = new ReducePanel(sets[4]);
		reduce.setActive(false);
		// The panel's untouched starting values become the defaults used for config rows without a
		// chiselled source and for non-custom auto generation.
		defaultReduceValues = reduce.getCurrentValues();
		reduce.setDefaultValues(defaultReduceValues);
		panel.add(new JScrollPane(reduce), BorderLayout.CENTER);

		reduceButton = new JButton("Reduce Selected Model As...");
		// Stays disabled until ProjectPanel enables it for a selected row that is a real model.
		reduceButton.setEnabled(false);
		reduceButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reduceCurrentModel();
			}
		});
		reduceButton.setBackground(new Color(204, 204, 255));

		panel.add(reduceButton, BorderLayout.SOUTH);

		// Project Panel
		projectPanel = new ProjectPanel(this); // Make panel, the constructor
												// will create all components.
		projectPanel.setReducePanel(reduce); // Give reducePanel to the
												// projectPanel.
		projectPanel.setReduceButton(reduceButton); // Give reduceButton to the
													// projectPanel.
		projectPanel.addListener(this);

		// Viewer Control Panel
		viewerControlPanel = new ViewerControlPanel(); // Make panel, the
														// constructors will
														// create all components.
		viewerControlPanel.setEnabled(false); // No model loaded yet, it needs
												// to be greyed out.
		viewerControlPanel.setDistanceViewer(this);

		// Left JSplitPPane.
		JSplitPane split = new JSplitPane(SwingConstants.HORIZONTAL, false,
				projectPanel, panel);
		split.setDividerLocation(250);
		split.setMinimumSize(new Dimension(0, 0)); // let program lay out

		viewerControlPanel.setMinimumSize(new Dimension(0, 0)); // let program
																// lay out

		// Main JSplitPane.
		JSplitPane superSplit = new JSplitPane(SwingConstants.VERTICAL, false,
				split, viewerControlPanel);
		superSplit.setOneTouchExpandable(true);
		superSplit.setDividerLocation(300);

		// Add the split panes to the window.
		c.add(superSplit, BorderLayout.CENTER);
	}

	/**
	 * Checks user's ability to write to a file. First provides general case for
	 * writing. Second provides case to check if a new file can be created, if
	 * it does not already exist.
	 * 
	 * @param file
	 *            to be checked.
	 * @return boolean true if can write, false otherwise.
	 */
	protected boolean checkIfCanWrite(File file) {
		// Always return true.
		if (1 == 1)
			return true;

		if (!file.exists())
			return true;

		boolean failure = false;
		File parent = file.getParentFile();
		if (!file.exists()) { // Check if parent directory is writable
			if (parent != null)
				failure = (!parent.exists() || !parent.canWrite());
		} else
			failure = !file.canWrite();
		if (failure) {
			JOptionPane.showMessageDialog(this, "Cannot write to "
					+ file.getAbsolutePath() + ".", "Write Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Checks if a file can be read from.
	 * 
	 * @param file
	 *            to be checked.
	 * @return boolean true if allowed to read it, false otherwise.
	 */
	protected boolean checkIfCanRead(File file) {
		if (!file.canRead()) {
			JOptionPane.showMessageDialog(this, "Cannot read "
					+ file.getAbsolutePath() + ".", "Read Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/** Checks to see if a file exists */
	protected boolean checkIfExists(File file) {
		if (!file.exists()) {
			JOptionPane.showMessageDialog(this, "The file "
					+ file.getAbsolutePath() + " does not exist.",
					"File existance Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/** Reduces selected model. */
	protected void reduceCurrentModel() {
		// The toolbar button and the menu accelerator can both reach this while the viewer is
		// locked, so the check has to be repeated here.
		if (viewerControlPanel.isLocked())
			return; // you never know when this can be called
		ProjectTableRow row = projectPanel.getRow(projectPanel
				.getSelectedIndex());
		// Boundary box and empty rows have no model file to reduce.
		if (row.isBoundaryBox() || row.isEmpty())
			return;
		if (reduce.getNumberSelectedRows() < 1) {
			JOptionPane.showMessageDialog(this,
					"You must select at least one chisel.",
					"Missing Parameters Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		infile = row.getFile();
		if (!checkIfExists(infile) || !checkIfCanRead(infile))
			return;
		// Finds the first counter value whose generated name does not already exist next to the
		// input file.
		saveAsCounter++;
		String newFilename = LODToolUtil.generateNewFile(infile,
				saveAsCounter);
		File f = new File(infile.getParent(), newFilename);
		while (f.exists()) {
			saveAsCounter++;
			newFilename = LODToolUtil
					.generateNewFile(infile, saveAsCounter);
			f = new File(infile.getParent(), newFilename);
		}
		outfile = LODToolUtil.getSaveAsFile(this, f,
				new ExtensionFileFilter("wrl", "VRML Models"));
		if (outfile == null || !checkIfCanWrite(outfile)) {
			// Cancelling gives back one step of the counter, so the next suggested name reuses
			// that number.
			saveAsCounter--;
			return;
		} // cancelled or cannot write

		indicate = new ReduceIndicator(this);
		indicate.setListener(this);
		indicate.setNumberIterationsBeforeOK(1);
		// Cleared before the engine starts so reductionDone takes the single-reduction path.
		runningAutoGenerate = false;
		indicate.setWindowTitle("Reducing...");
		engine = new LODToolEngine(infile, outfile, LODToolUtil.getChisels(
				sets[4], reduce.getCurrentValues()), indicate);
		// Every chisel set reports its progress to this indicator, not just the set at index 4.
		for (int i = 0; i < tool.getChiselSets().length; i++)
			ChiselSet.setProgressIndicator(i, indicate);
		engine.start();
		indicate.show();

	}

	/** Called when a reduction has finished. */
	public void reductionDone(FactoryData fd) {
		// Single reduction: the output is checked by existence because the engine gives no other
		// failure signal here.
		if (!runningAutoGenerate) {
			engine = null;
			if (!outfile.exists()) { // error
				if (indicate != null)
					indicate.dispose();
				JOptionPane.showMessageDialog(this, "Failed to generate "
						+ outfile.getName() + ".", "Generate Error",
						JOptionPane.ERROR_MESSAGE);
			} else {
				// The new row remembers infile as its source and the values used, starting at
				// distance 5, and goes directly after the row that was reduced.
				ProjectTableRow row = new ProjectTableRow(outfile, infile,
						reduce.getCurrentValues(), 5f, true);
				projectPanel.addRowAfter(row, projectPanel.getSelectedIndex(),
						true);
				hasChanged = true;
			}
		}
		// Auto generation: each finished level adds a row and either starts the next reduction or
		// finishes with the optional box and empty rows.
		if (runningAutoGenerate) {
			hasChanged = true;
			// Incremented before computing the distance, so the first generated level uses index
			// 1. For example, with 3 levels, a box and an empty node, numActualLevels is 5: the
			// levels use indices 1 to 3, the box 4 and the empty node 5.
			numAutoCurrentLevel++;
			float dist = LODToolVRMLUtil.getSuggestedDistance(autoBBoxVolume,
					numAutoCurrentLevel, numActualLevels);
			projectPanel.addLine(outfile, infile, defaultAutoReduceValues,
					dist, true);
			if (numAutoCurrentLevel >= numAutoReduceLevels) { // is done?
				engine = null;
				if (useAutoBoundingBox) {
					numAutoCurrentLevel++; // for suggested distance
					// shift out 1 to make room for bbox
					dist = LODToolVRMLUtil.getSuggestedDistance(autoBBoxVolume,
							numAutoCurrentLevel, numActualLevels);
					projectPanel.addBoundaryBox(dist, true);
				}
				if (useAutoEmptyNode) {
					numAutoCurrentLevel++; // for suggested distance
					// shift out 1 to make room for empty
					dist = LODToolVRMLUtil.getSuggestedDistance(autoBBoxVolume,
							numAutoCurrentLevel, numActualLevels);
					projectPanel.addEmpty(dist, true);
				}
				// Must be cleared before tableValuesChanged, which skips loading while auto
				// generation runs.
				runningAutoGenerate = false;
				tableValuesChanged(true); // load these in
				hasChanged = true;
				// Returns so the final tableValuesChanged call below does not load the files a
				// second time.
				return;
			} else {
				// create next file to process
				infile = outfile;
				saveAsCounter++;
				String newFilename = LODToolUtil.generateNewFile(infile,
						saveAsCounter);
				File newFile = new File(infile.getParent(), newFilename);
				while (newFile.exists()) {
					saveAsCounter++;
					newFilename = LODToolUtil.generateNewFile(infile,
							saveAsCounter);
					newFile = new File(infile.getParent(), newFilename);
				}
				outfile = newFile;
				indicate.setWindowTitle("Reducing file "
						+ (numAutoCurrentLevel + 1) + " of "
						+ numAutoReduceLevels + "...");
				engine = new LODToolEngine(infile, outfile, LODToolUtil
						.getChisels(sets[4], defaultAutoReduceValues), indicate);
				engine.start(); // reduce next
			}
		}
		// During auto generation this only marks the project changed, because tableValuesChanged
		// returns early while runningAutoGenerate is set.
		tableValuesChanged(true); // load to viewer
	}

	/** Updates LOD preview. */
	public void tableValuesChanged(boolean loadFiles) {
		// Set before the early return, so auto generation and config loading still mark the
		// project as changed.
		hasChanged = true; // for prompting save when exiting
		if (!loadFiles || runningAutoGenerate || loadingCfg)
			return;
		// this is really loading not updating
		File[] files = projectPanel.getIncludedFiles();
		float[] distances = projectPanel.getIncludedDistances();
		try {
			// A null distance array means only one file is included, and that file is loaded
			// alone.
			if (distances == null)
				viewerControlPanel.loadModifiedFile(files[0]);
			else
				viewerControlPanel.loadModifiedFiles(files, distances,
						projectPanel.isBoundaryBoxIncluded());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error while loading the modified models into the viewer.",
					"Loading Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Called whenever the selected row in the table changes. Moves the viewer
	 * to the distance of the selected row if "Activate Selected Level" is on.
	 * 
	 * @param index
	 *            index of row selected
	 */
	public void rowSelected(int index) {
		if (!goToDistance.getState())
			return;
		// Highlighting is switched off while the viewer moves, so displayDistance does not react
		// by selecting another row and calling back here.
		boolean autoTemp = autoHighlight.getState();
		autoHighlight.setState(false);
		ProjectTableRow row = projectPanel.getRow(index);
		if (row == null) {
			autoHighlight.setState(autoTemp);
			return;
		}
		// The 0.001 offset places the viewer just past the row's switch distance.
		viewerControlPanel.setModelDistance(row.getDistance() + 0.001f); // to
																			// prevent
																			// flip
																			// flopping
		autoHighlight.setState(autoTemp);
	}

	public void reorderTable(int rowBeingMoved) {
		// not yet implemented
	}

	/**
	 * Constructs the menu bar, listeners, menu items and mnemonics.
	 */
	private void makeMenuBar() {
		// One listener serves every menu, both for item actions and for recomputing enabled states
		// whenever a menu opens.
		GUIMenuListener ear = new GUIMenuListener();
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		// FILE
		fileMenu = new JMenu("File");
		fileMenu.addMenuListener(ear);
		// New Project
		loadVrml = new JMenuItem("New Project...");
		loadVrml.addActionListener(ear);
		fileMenu.add(loadVrml);
		// Open Project
		loadLODcfg = new JMenuItem("Open Project...");
		loadLODcfg.addActionListener(ear);
		fileMenu.add(loadLODcfg);
		fileMenu.add(new JSeparator());
		// Save Project
		saveLODcfg = new JMenuItem("Save Project");
		saveLODcfg.addActionListener(ear);
		fileMenu.add(saveLODcfg);
		// Save Project As...
		saveLODcfgAs = new JMenuItem("Save Project As...");
		saveLODcfgAs.addActionListener(ear);
		fileMenu.add(saveLODcfgAs);
		fileMenu.add(new JSeparator());
		// Export LODed Model...
		saveVrml = new JMenuItem("Export LODed Model...");
		saveVrml.addActionListener(ear);
		fileMenu.add(saveVrml);
		// Exit
		if (isMacOS)
			exitProgram = new JMenuItem("Quit"); // not added to the File menu
		else {
			fileMenu.add(new JSeparator());

			exitProgram = new JMenuItem("Exit");
			exitProgram.addActionListener(ear);
			fileMenu.add(exitProgram);
		}
		// Added to menuBar
		menuBar.add(fileMenu);

		// EDIT
		editMenu = new JMenu("Edit");
		editMenu.addMenuListener(ear);
		// Add Model
		addFile = new JMenuItem("Add Model...");
		addFile.addActionListener(ear);
		editMenu.add(addFile);
		// Replace Model
		replaceFile = new JMenuItem("Replace Model...");
		replaceFile.addActionListener(ear);
		editMenu.add(replaceFile);
		editMenu.add(new JSeparator());
		// Move Up
		moveUp = new JMenuItem("Move Up");
		moveUp.addActionListener(ear);
		editMenu.add(moveUp);
		// Move Down
		moveDown = new JMenuItem("Move Down");
		moveDown.addActionListener(ear);
		editMenu.add(moveDown);
		editMenu.add(new JSeparator());
		// Insert Level
		insertItem = new JMenuItem("Insert Level");
		insertItem.addActionListener(ear);
		editMenu.add(insertItem);
		// Delete Level
		deleteItem = new JMenuItem("Delete Level");
		deleteItem.addActionListener(ear);
		editMenu.add(deleteItem);
		// Added to menuBar
		menuBar.add(editMenu);

		// VIEW
		viewMenu = new JMenu("View");
		viewMenu.addMenuListener(ear);
		// Lights
		lightModel = new JCheckBoxMenuItem("Use Default Lights");
		lightModel.addActionListener(ear);
		viewMenu.add(lightModel);
		// Activate
		goToDistance = new JCheckBoxMenuItem("Activate Selected Level");
		viewMenu.add(goToDistance);
		// Autohighlight
		autoHighlight = new JCheckBoxMenuItem("Select Active Level");
		autoHighlight.setState(true);
		viewMenu.add(autoHighlight);
		// Added to menuBar
		menuBar.add(viewMenu);

		// TOOLS
		toolMenu = new JMenu("Tools");
		toolMenu.addMenuListener(ear);
		// Automatically Generate Levels
		autoGenerate = new JMenuItem("Automatically Generate Levels");
		autoGenerate.addActionListener(ear);
		toolMenu.add(autoGenerate);
		// Reduce Selected Model As...
		reduceItem = new JMenuItem("Reduce Selected Model As...");
		reduceItem.addActionListener(ear);
		toolMenu.add(reduceItem);
		toolMenu.add(new JSeparator());
		// Lock Selected Level
		lockAtSelected = new JMenuItem("Lock Selected Level");
		lockAtSelected.addActionListener(ear);
		toolMenu.add(lockAtSelected);
		// Lock at Current Distance
		lockAtDistance = new JMenuItem("Lock Level at Current Distance");
		lockAtDistance.addActionListener(ear);
		toolMenu.add(lockAtDistance);
		// Unlock
		unlock = new JMenuItem("Unlock Level");
		unlock.addActionListener(ear);
		toolMenu.add(unlock);
		toolMenu.add(new JSeparator());
		// Set Distance
		setDistance = new JMenuItem("Set Level to Current Distance");
		setDistance.addActionListener(ear);
		toolMenu.add(setDistance);
		toolMenu.add(new JSeparator());
		// Toggle Boundary Box
		toggleBoundaryBox = new JCheckBoxMenuItem("Use Boundary Box");
		toggleBoundaryBox.addActionListener(ear);
		toolMenu.add(toggleBoundaryBox);
		// Use Empty Node
		toggleEmptyNode = new JCheckBoxMenuItem("Use Empty Node");
		toggleEmptyNode.addActionListener(ear);
		toolMenu.add(toggleEmptyNode);
		// Added to menuBar
		menuBar.add(toolMenu);

		// HELP
		helpMenu = new JMenu("Help");
		// About
		aboutItem = new JMenuItem("About HVRC LOD Tool...");
		aboutItem.addActionListener(ear);
		helpMenu.add(aboutItem);
		// Added to menuBar
		menuBar.add(helpMenu);

		// Mnemonics
		if (!isMacOS) {
			aboutItem.setMnemonic(KeyEvent.VK_A);
			addFile.setMnemonic(KeyEvent.VK_A);
			autoGenerate.setMnemonic(KeyEvent.VK_A);
			autoHighlight.setMnemonic(KeyEvent.VK_H);
			deleteItem.setMnemonic(KeyEvent.VK_D);
			editMenu.setMnemonic(KeyEvent.VK_E);
			exitProgram.setMnemonic(KeyEvent.VK_X);
			fileMenu.setMnemonic(KeyEvent.VK_F);
			goToDistance.setMnemonic(KeyEvent.VK_G);
			helpMenu.setMnemonic(KeyEvent.VK_H);
			insertItem.setMnemonic(KeyEvent.VK_I);
			lightModel.setMnemonic(KeyEvent.VK_L);
			loadLODcfg.setMnemonic(KeyEvent.VK_O);
			loadVrml.setMnemonic(KeyEvent.VK_N);
			lockAtDistance.setMnemonic(KeyEvent.VK_D);
			lockAtSelected.setMnemonic(KeyEvent.VK_L);
			moveDown.setMnemonic(KeyEvent.VK_O);
			moveUp.setMnemonic(KeyEvent.VK_U);
			reduceItem.setMnemonic(KeyEvent.VK_R);
			replaceFile.setMnemonic(KeyEvent.VK_R);
			saveLODcfg.setMnemonic(KeyEvent.VK_S);
			saveLODcfgAs.setMnemonic(KeyEvent.VK_C);
			saveVrml.setMnemonic(KeyEvent.VK_V);
			setDistance.setMnemonic(KeyEvent.VK_S);
			toggleBoundaryBox.setMnemonic(KeyEvent.VK_B);
			toggleEmptyNode.setMnemonic(KeyEvent.VK_E);
			toolMenu.setMnemonic(KeyEvent.VK_T);
			unlock.setMnemonic(KeyEvent.VK_U);
			viewMenu.setMnemonic(KeyEvent.VK_V);
		}

		// Hotkeys
		int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		deleteItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_DELETE, shortcutMask));
		exitProgram
				.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, shortcutMask));
		insertItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
				shortcutMask));
		loadLODcfg.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				shortcutMask));
		loadVrml.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
				shortcutMask));
		moveDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
				shortcutMask));
		moveUp.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_UP, shortcutMask));
		saveLODcfg.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_S, shortcutMask));
		saveVrml.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				shortcutMask + InputEvent.SHIFT_MASK));
		lightModel.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		goToDistance.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_F4, 0));
		autoHighlight.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5,
				0));
	}

	/**
	 * Sets the GUI on the screen.
	 * 
	 */
	@Override
	public void show() {
		super.show();
		tool.closeSplashScreen(); // get rid of the splash screen
	}

	/**
	 * Asks the user whether to save the changes.
	 * 
	 * @return True if user requests either a "Yes" or "No", or false if a
	 *         "Cancel" clicked
	 */
	protected boolean saveChanges() {
		// Yes saves under the current name without a prompt; Yes and No both let the caller
		// continue, and only Cancel stops it.
		int response = JOptionPane.showConfirmDialog(this,
				"Do you want to save your changes?", "Save Changes?",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (response == JOptionPane.CANCEL_OPTION)
			return false;
		if (response == JOptionPane.YES_OPTION)
			saveLODConfigFile(); // must use override (process same way)
		return true;
	}

	/** Saves configuration file with current name. */
	protected void saveLODConfigFile() {
		// The flag is cleared only when saving under the current name, not for Save As.
		saveLODConfigFileAs(false);
		hasChanged = false;
	}

	/** Prompts for name to save configuration file. */
	protected void saveLODConfigFileAs() {
		saveLODConfigFileAs(true);
	}

	/**
	 * saveLODConfigFileAs is composite for saveLODConfigFile, and
	 * saveLODConfigFileAs.
	 * 
	 * @param saveAs
	 *            prompt for save filename (if true)
	 */
	protected void saveLODConfigFileAs(boolean saveAs) {
		// Row 0 is always the original model; callers require at least two rows before saving.
		File origFile = projectPanel.getRow(0).getFile();
		String xmlFilename = LODToolUtil.replaceExtension(origFile
				.getName(), "xml");
		File file;
		if (saveAs) {
			file = LODToolUtil.getSaveAsFile(this, new File(origFile
					.getParent(), xmlFilename), new ExtensionFileFilter("xml",
					"XML Files"));
			if (file == null)
				return; // cancelled
		} else
			file = new File(origFile.getParent(), xmlFilename);
		int numRows = projectPanel.getNumberRows();

		// start building XML file:
		ChiselSet chiselSet = sets[4];
		LODToolDocument origDoc = new LODToolDocument("filename.xml",
				origFile.getName());
		// Row 0 is skipped because the original is stored as the document's file name.
		for (int i = 1; i < numRows; i++) { // skip original
			ProjectTableRow row = projectPanel.getRow(i);
			if (row.isBoundaryBox() || row.isEmpty()) {
				if (row.isBoundaryBox()) {
					// The box size always comes from the original model's bounding box; only the
					// distance and used flag come from the row.
					float[] arr = LODToolVRMLUtil
							.getBoundingBoxSides(viewerControlPanel
									.getOriginalBoundingBox());
					origDoc.addBoundaryBox(new LODToolBoundingBox(arr[0],
							arr[1], arr[2], row.getDistance(), row.isUsed()));
				} else if (row.isEmpty())
					origDoc.addEmptyNode(new LODToolEmptyNode(row
							.getDistance(), row.isUsed()));
				continue; // skip to next row
			}
			File f = row.getOrigFile(); // references original
			LODToolAttributeList list;
			// A row without a source file is written with an empty attribute list and an empty
			// second name; loading reads an empty name back as "not chiselled" and gives the row
			// the default values.
			if (f == null)
				list = new LODToolAttributeList();
			else
				list = LODToolUtil.generateAttributeList(chiselSet, row
						.getValues());
			String[] name = { row.getFile().getName(),
					(f == null) ? "" : f.getName() };
			origDoc.addAttributeList(list, new LODToolProjectElement(row
					.getDistance(), row.isUsed(), name));
		}
		LODToolXmlWriter writer = new LODToolXmlWriter();
		writer.writeXml(origDoc.getDocument(), file.getAbsolutePath());
	}

	/** chooses a filename and saves the currently displayed modified model. */
	public void saveVrmlFile() {
		File f = projectPanel.getRow(0).getFile();
		String name = LODToolUtil.generateLODFilename(f.getName());
		File file = LODToolUtil.getSaveAsFile(this, new File(f.getParent(), name),
				new ExtensionFileFilter("wrl", "VRML Models"));
		if (file == null || !checkIfCanWrite(file))
			return; // cancelled or cannot write

		LODInlineList inlineList = new LODInlineList();
		int numRows = projectPanel.getNumberRows();
		// Unlike the project save, row 0 is included here when it is marked used, and unused rows
		// are left out.
		for (int i = 0; i < numRows; i++) {
			ProjectTableRow row = projectPanel.getRow(i);
			if (!row.isUsed())
				continue;
			LODInline inline;
			if (row.isBoundaryBox()) {
				float[] arr = LODToolVRMLUtil
						.getBoundingBoxSides(viewerControlPanel
								.getOriginalBoundingBox());
				inline = new LODInlineBox(row.getDistance(), arr[0], arr[1],
						arr[2]);
			} else if (row.isEmpty())
				inline = new LODInline(row.getDistance());
			else
				inline = new LODInlineURL(row.getDistance(), row.getFile()
						.getName());
			inlineList.addElement(inline);
		}
		try {
			inlineList.write(file);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Error while trying to save "
					+ file.getName() + ".", "Write Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * This method automatically generates LOD files from the original VRML
	 * model. It is linked to a button in the JMenuBar and responds to an action
	 * by offering a dialog window.
	 */
	protected void autoGenerate() {
		LODToolAutoDialog dialog = new LODToolAutoDialog(this);
		dialog.show();
		// Only a result of 1 starts generation; any other result just disposes the dialog.
		if (dialog.getButtonPressed() == LODToolAutoDialog.GENERATE_OPTION) {
			boolean custom = dialog.useCustom();
			// Only custom values need a selected chisel; the defaults are used as they are.
			if (custom && reduce.getNumberSelectedRows() < 1) {
				JOptionPane.showMessageDialog(this,
						"You must select at least one chisel.",
						"Missing Parameters Error", JOptionPane.ERROR_MESSAGE);
			} else {
				runAutoGenerate(dialog.getNumberLevels(), dialog
						.useBoundaryBox(), dialog.useEmptyNode(), custom);
			}
		}
		dialog.dispose();
	}

	/**
	 * Takes parameters, and runs auto generate with those settings.
	 * 
	 * @param customValues
	 *            The custom values, if True, use current values. If False use
	 *            default values.
	 */
	protected void runAutoGenerate(int numLevels, boolean boundaryBox,
			boolean empty, boolean customValues) {
		defaultAutoReduceValues = customValues ? reduce.getCurrentValues()
				: defaultReduceValues;
		numAutoReduceLevels = numLevels;
		// The box and empty node each add one level to the distance spread but are not reduced, so
		// they are not counted in numAutoReduceLevels.
		numActualLevels = numLevels;
		if (boundaryBox)
			numActualLevels++;
		if (empty)
			numActualLevels++;
		useAutoBoundingBox = boundaryBox;
		useAutoEmptyNode = empty;
		autoBBoxVolume = LODToolVRMLUtil.getBoundingBoxVolume(viewerControlPanel
				.getOriginalBoundingBox());
		indicate = new ReduceIndicator(this);
		indicate.setListener(this);
		// The indicator waits for one iteration per reduced level before its OK is offered.
		indicate.setNumberIterationsBeforeOK(numLevels);
		runningAutoGenerate = true;
		for (int i = 0; i < tool.getChiselSets().length; i++)
			ChiselSet.setProgressIndicator(i, indicate);

		infile = projectPanel.getRow(0).getFile();
		// Restarts at 1 because the Tools menu enables auto generation only when the table holds
		// just the original row.
		saveAsCounter = 1; // start modification
		String newFilename = LODToolUtil.generateNewFile(infile,
				saveAsCounter);
		File newFile = new File(infile.getParent(), newFilename);
		while (newFile.exists()) {
			saveAsCounter++;
			newFilename = LODToolUtil.generateNewFile(newFile,
					saveAsCounter);
			newFile = new File(newFile.getParent(), newFilename);
		}
		outfile = newFile;
		// reductionDone increments this before computing each level's distance.
		numAutoCurrentLevel = 0;
		engine = new LODToolEngine(infile, outfile, LODToolUtil.getChisels(
				sets[4], defaultAutoReduceValues), indicate);
		engine.start();
		indicate.setWindowTitle("Reducing file 1 of " + numLevels + "...");
		indicate.show();
	}

	/**
	 * This method will "lock" the model onto the selected level in the table.
	 */
	protected void lockAtSelected() {
		int level = projectPanel.getIndexOfSelectedLevel();
		// Kept in a field so setDistance can later change the distance of the row that was locked.
		indexOfRow = projectPanel.getSelectedIndex();
		if (level == -1 || indexOfRow == -1)
			return;
		projectPanel.setEnabled(false);
		viewerControlPanel.lockAtLevel(level);
		reduce.setActive(false);
		reduceButton.setEnabled(false);
	}

	/**
	 * This method will "lock" the model onto the current level.
	 */
	protected void lockAtDistance() {
		float currentDistance = (float) viewerControlPanel.getModelDistance();
		indexOfRow = projectPanel.getIndexOfRowAtDistance(currentDistance);
		// Row 0 is the original model and cannot be locked.
		if (indexOfRow == 0)
			return; // cannot sync w/original
		boolean goToTemp = goToDistance.getState();
		// Turned off so selecting the row does not make rowSelected move the viewer away from the
		// distance being locked.
		goToDistance.setState(false);
		projectPanel.selectRow(indexOfRow);
		goToDistance.setState(goToTemp);
		projectPanel.setEnabled(false);
		viewerControlPanel.lockAtCurrentLevel();
		reduce.setActive(false);
		reduceButton.setEnabled(false);
	}

	/** This method will "unlock" the model, allowing movement. */
	protected void unlock() {
		if (!viewerControlPanel.isLocked())
			return;
		viewerControlPanel.unlockViewer();
		projectPanel.setEnabled(true);
		int selectedRow = projectPanel.getSelectedIndex();
		boolean active = false;
		// Reduction is only available again when the selected row is a real model, not a box or
		// empty row.
		if (selectedRow >= 0) {
			ProjectTableRow r = projectPanel.getRow(selectedRow);
			active = !r.isBoundaryBox() && !r.isEmpty();
		}
		reduce.setActive(active);
		reduceButton.setEnabled(active);
	}

	/**
	 * This method will set the model to the current 'locked' distance.
	 */
	protected void setDistance() {
		if (!viewerControlPanel.isLocked())
			return;
		float currentDistance = (float) viewerControlPanel.getModelDistance();
		if (projectPanel.getIndexOfRowAtDistance(currentDistance) == 0) {
		}
		// Uses the row saved by lockAtSelected or lockAtDistance, not the current selection.
		projectPanel.changeRowDistance(indexOfRow, currentDistance);
		viewerControlPanel.unlockViewer(false); // still need to call
												// completeLocking
		tableValuesChanged(true); // only to reset the viewer list
		projectPanel.setEnabled(true);
		int selectedRow = projectPanel.getSelectedIndex();
		boolean active = false;
		if (selectedRow >= 0) {
			ProjectTableRow r = projectPanel.getRow(selectedRow);
			active = !r.isBoundaryBox() && !r.isEmpty();
		}
		reduce.setActive(active);
		reduceButton.setEnabled(active);
	}

	/**
	 * This method toggles the boundary box on or off
	 * 
	 * @param selected
	 *            selected the desired setting
	 */
	protected void toggleBoundaryBox(boolean selected) {
		if (selected)
			projectPanel.addBoundaryBox(50f, true);
		else
			projectPanel.removeBoundaryBox();
	}

	/**
	 * This method toggles the Empty Node on or off
	 * 
	 * @param selected
	 *            selected the desired setting
	 */
	protected void toggleEmptyNode(boolean selected) {
		if (selected)
			projectPanel.addEmpty(80f, true);
		else
			projectPanel.removeEmpty();
	}

	/**
	 * Shows AboutBox
	 */
	private void showAboutDialog() {
		AboutDialog dialog = new AboutDialog(this,
				"no/zenriro/hvrc/lodtool/images/splash.gif", "HVRC LOD Tool",
				"1.1.2", false);
		try {
			dialog
					.addTab(
							"Credits",
							new HTMLPanel(
									ClassLoader
											.getSystemResource("no/zenriro/hvrc/lodtool/html/Credits.html")));
			dialog.addTab("License", new HTMLPanel(ClassLoader.getSystemResource(
					"no/zenriro/hvrc/lodtool/html/License.html")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.show();
	}

	// LOAD FILES
	// ////////////////////////////////////////////////////////////////////////////////
	// LoadVrmlFile (load a model w/o LOD config file)
	/**
	 * This method is responsible for loading the VRML file into memory. It is
	 * linked to a button in the JMenuBar and responds to an action by offering
	 * a file chooser.
	 */
	private void loadVrmlFile() {
		if (viewerControlPanel.isLocked())
			return;
		// With only the original row loaded there is nothing to save, so no prompt is shown.
		if (hasChanged && projectPanel.getNumberRows() > 1) // no changes if
															// nothing loaded
			if (!saveChanges())
				return; // cancel clicked
		File file = LODToolUtil.getOpenFile(this, null, new ExtensionFileFilter(
				"wrl", "VRML Models"));
		if (file == null)
			return;
		if (file.exists()) {
			if (!file.canRead()) {
				JOptionPane.showMessageDialog(this, "No read access for "
						+ file.getName() + ".", "Read Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			} // cannot read
			// Clears any previous project before a config file adds rows to the table.
			reset(); // make sure there are no conflicts
			// check if file has Config File (user answers question)
			File xmlFile = new File(file.getParent(), LODToolUtil
					.replaceExtension(file.getName(), "xml"));
			if (xmlFile.exists()) { // there is config file for this...
				if (JOptionPane.showConfirmDialog(this,
						"There is already a configuration file for "
								+ file.getName() + ". Load it?",
						"Use Config File", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					// user wants to use config file
					if (!loadLODConfigFile(xmlFile)) {
						reset();
						return; // error reading config file
					}
					// loadLODConfigFile has already added row 0, so the line appended after the
					// plain load further down must not be reached.
					File origFile = projectPanel.getRow(0).getFile();
					try {
						viewerControlPanel.loadOriginalFile(file);
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(this, "Error while loading "
								+ file.getName() + ".", "Load Error",
								JOptionPane.ERROR_MESSAGE);
						return;
					} // error loading original model
					File[] files = projectPanel.getIncludedFiles();
					float[] distances = projectPanel.getIncludedDistances();
					try {
						if (distances == null)
							viewerControlPanel.loadModifiedFile(origFile);
						else
							viewerControlPanel.loadModifiedFiles(files, distances,
									projectPanel.isBoundaryBoxIncluded());
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(this,
								"Error while loading the levels into the \"modified\" viewer.",
								"Load Error", JOptionPane.ERROR_MESSAGE);
						reset();
						return;
					} // error loading LODed models
					viewerControlPanel.setEnabled(true);
					// tableValuesChanged sets hasChanged before it checks loadingCfg, so change
					// notices raised while rows were added are cleared here.
					hasChanged = false; // since just reloading
					return;
				}
			} // else just load original into both viewers
			try {
				viewerControlPanel.loadOriginalFile(file);
				viewerControlPanel.loadModifiedFile(file);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Error while loading "
						+ file.getName() + ".", "Load Error",
						JOptionPane.ERROR_MESSAGE);
				reset();
				return;
			} // error loading models
			viewerControlPanel.setEnabled(true);
			// Without a config the original becomes the only row, at distance 0.
			projectPanel.appendLine(file, null, reduce.getCurrentValues(),
					0f, true);
			hasChanged = false; // no differences
		}
	}

	/**
	 * This method is responsible for loading the LOD config file into memory.
	 * It is linked to a button in the JMenuBar and responds to an action by
	 * offering a file chooser.
	 */
	private void loadLODConfigFile() {
		if (viewerControlPanel.isLocked())
			return;
		if (hasChanged && projectPanel.getNumberRows() > 1) // no changes possible
			if (!saveChanges())
				return; // cancel clicked

		File file = LODToolUtil.getOpenFile(this, null, new ExtensionFileFilter(
				"xml", "XML Files"));
		if (file == null)
			return; // cancelled
		if (file.exists() && !file.canRead()) {
			JOptionPane.showMessageDialog(this, "No read access for "
					+ file.getName() + ".", "Read Error",
					JOptionPane.ERROR_MESSAGE);
			return; // cannot read
		}
		// The table must be empty before loading, because loadLODConfigFile appends row 0 itself.
		reset();
		if (!loadLODConfigFile(file)) {
			reset();
			return; // error reading config file
		}
		File origFile = projectPanel.getRow(0).getFile();
		try {
			// A missing original is not loaded into the original viewer; the levels are still
			// loaded.
			if (origFile.exists())
				viewerControlPanel.loadOriginalFile(origFile);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error while loading "
					+ origFile.getName() + ".", "Load Error",
					JOptionPane.ERROR_MESSAGE);
			reset();
			return; // finish with error
		} // error loading original model
		File[] files = projectPanel.getIncludedFiles();
		float[] distances = projectPanel.getIncludedDistances();
		try {
			if (distances == null)
				viewerControlPanel.loadModifiedFile(origFile);
			else
				viewerControlPanel.loadModifiedFiles(files, distances,
						projectPanel.isBoundaryBoxIncluded());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error while loading the levels into the \"modified\" viewer.",
					"Load Error", JOptionPane.ERROR_MESSAGE);
			reset();
			return;
		} // error loading LODed models
		viewerControlPanel.setEnabled(true);
		hasChanged = false; // since just reloading
	}

	/**
	 * Loads the given LOD config file into the project panel.
	 * 
	 * @param file
	 *            file to load
	 * @return boolean sucessfullness of load.
	 */
	protected boolean loadLODConfigFile(File file) {
		if (viewerControlPanel.isLocked())
			return true;
		try {
			// Stops tableValuesChanged from loading files into the viewer each time a row is
			// added; the finally block clears it on every exit, including the early false return.
			loadingCfg = true; // disable tableValueChanged() from loading files
			LODToolDocument doc = new LODToolDocument(file.getAbsolutePath());
			LODToolProjectList projectList = doc.getProjectList();
			final File origFile = new File(file.getParent(), projectList
					.getOrigFile());
			// The original always becomes row 0 with distance 0, so the loop starts at 1 to match.
			projectPanel
					.appendLine(origFile, null, defaultReduceValues, 0f, true);
			int numberLines = projectList.size();
			for (int i = 1; i < numberLines; i++) { // skip projectPanel line 0
				// (original), don't look for file
				LODToolProjectElement element = projectList
						.getProjectElementInList(i);
				String[] files = element.getFile();
				float distance = element.getDistance();
				boolean include = element.getInclude();
				File f = new File(file.getParent(), files[0]);
				// Returns false with a partly filled table; the callers reset on false.
				if (!f.exists()) { // missing requested file, start over
					JOptionPane
							.showMessageDialog(
									this,
									"One or more of the models was not found.\nTry running CLLODTool on the config file to generate these and try again later.",
									"Models Not Found",
									JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// An empty second name marks a row with no chiselled source; it gets the default
				// values.
				File chiseled = files[1].trim().equals("") ? null : new File(
						file.getParent(), files[1]);
				Object[][] values = null;
				if (chiseled == null)
					values = defaultReduceValues;
				else {
					LODToolAttributeList attributeList = element
							.getAttributeList();
					values = LODToolUtil.generateValues(sets[4],
							attributeList);
				}
				projectPanel.addLine(f, chiseled, values, distance, include);
				// Advances the counter once per loaded level so later generated names continue
				// past the loaded ones.
				saveAsCounter++; // track where we are
			}
			// deal with bounding box and empty node
			LODToolBoundingBox boundingBox = doc.getBoundingBox();
			// The menu check boxes are set to match whether the document has a box or empty node.
			toggleBoundaryBox.setState(boundingBox != null);
			if (boundingBox != null)
				projectPanel.addBoundaryBox(boundingBox.getDistance(),
						boundingBox.getInclude());
			LODToolEmptyNode emptyNode = doc.getEmptyNode();
			toggleEmptyNode.setState(emptyNode != null);
			if (emptyNode != null)
				projectPanel.addEmpty(emptyNode.getDistance(), emptyNode
						.getInclude());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error while reading configuration file.", "Read Error",
					JOptionPane.ERROR_MESSAGE);
			reset();
			return false;
		} finally {
			loadingCfg = false;
		}
		return true;
	}

	/**
	 * Allows DistanceViewer to reselect the correct Row. Called in
	 * ViewerControlPanel, and implemented to enable 2 way link between
	 * ViewerControlPanel and ProjectPanel.
	 * 
	 * @param distance
	 *            Current distance of ViewerControlPanel. Used to select the
	 *            appropriate row.
	 */
	public void displayDistance(float distance) {
		if (!autoHighlight.getState())
			return; // not activated
		// With only the original row there is no other row to highlight.
		if (projectPanel.getNumberRows() < 2)
			return;
		int selectedRow = projectPanel.getIndexOfRowAtDistance(distance,
				true);
		if (selectedRow == -1 || selectedRow == projectPanel.getSelectedIndex())
			return;
		boolean goToTemp = goToDistance.getState();
		// Turned off so selecting the row does not make rowSelected move the viewer, which would
		// call back here.
		goToDistance.setState(false);
		projectPanel.selectRow(selectedRow);
		goToDistance.setState(goToTemp);
	}

	/** Resets everything. */
	protected void reset() {
		projectPanel.reset();
		reduce.reset();
		reduce.setActive(false);
		viewerControlPanel.reset();
		viewerControlPanel.setEnabled(false);
		goToDistance.setState(false);
		// A new project starts numbering generated files again.
		saveAsCounter = 0;
		hasChanged = false; // doesn't need change because there's nothing to
							// change
		loadingCfg = false;
		runningAutoGenerate = false;
	}

	/**
	 * Exits the program after asking to save changes.
	 * 
	 */
	private void exitLODTool() {
		// A project holding only the original row has nothing to save, so it exits without a
		// prompt.
		if (hasChanged && projectPanel.getNumberRows() > 1)
			if (!saveChanges())
				return; // cancel clicked
		System.exit(0);
	}

	/**
	 * Configures platform-specific option
	 * 
	 */
	private void configurePlatform() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ignored) {
			System.err.println(ignored);
		}
		if (System.getProperty("mrj.version") != null) { // test if MacOS X
			isMacOS = true;
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name",
					"HVRC LOD Tool");
			System.setProperty("apple.j3d.CheckForContextUpdateEachFrame", "true");
			System.setProperty("apple.cmm.usecolorsync", "true");
			System.out.println("HVRC LOD Tool: Configured for Mac OS X.");
		}
	}

	class GUIMenuListener implements ActionListener, ItemListener, MenuListener {
		public void actionPerformed(ActionEvent ae) {
			// Accelerators fire these actions without the menu being opened, so the enabled states
			// set in menuSelected may be out of date; each handler checks its own condition again.
			JMenuItem source = (JMenuItem) ae.getSource();
			if (source == loadVrml) {
				loadVrmlFile();
				return;
			}
			if (source == loadLODcfg) {
				loadLODConfigFile();
				return;
			}
			if (source == saveVrml) {
				if (projectPanel.getNumberRows() < 2)
					return;
				saveVrmlFile();
				return;
			}
			if (source == saveLODcfg) {
				if (projectPanel.getNumberRows() < 2)
					return;
				saveLODConfigFile();
				return;
			}
			if (source == saveLODcfgAs) {
				if (projectPanel.getNumberRows() < 2)
					return;
				saveLODConfigFileAs();
				return;
			}
			if (source == exitProgram)
				exitLODTool();
			if (source == moveUp) {
				// findEnabledButtons bits: 1 add, 2 replace, 4 move up, 8 move down, 0x10 insert,
				// 0x20 delete, the same bits menuSelected uses.
				if ((projectPanel.findEnabledButtons() & ProjectPanel.MOVE_UP_BUTTON) == 0)
					return;
				projectPanel.moveUp();
				return;
			}
			if (source == moveDown) {
				if ((projectPanel.findEnabledButtons() & ProjectPanel.MOVE_DOWN_BUTTON) == 0)
					return;
				projectPanel.moveDown();
				return;
			}
			if (source == insertItem) {
				if ((projectPanel.findEnabledButtons() & ProjectPanel.INSERT_BUTTON) == 0)
					return;
				projectPanel.insertButton();
				return;
			}
			if (source == deleteItem) {
				if ((projectPanel.findEnabledButtons() & ProjectPanel.DELETE_BUTTON) == 0)
					return;
				projectPanel.deleteButton();
				return;
			}
			if (source == addFile) {
				if ((projectPanel.findEnabledButtons() & ProjectPanel.ADD_BUTTON) == 0)
					return;
				projectPanel.addButton();
				return;
			}
			if (source == replaceFile) {
				if ((projectPanel.findEnabledButtons() & ProjectPanel.REPLACE_BUTTON) == 0)
					return;
				projectPanel.replaceButton();
				return;
			}
			if (source == lightModel && viewerControlPanel != null)
				viewerControlPanel.enableLight(lightModel.getState());
			if (source == autoGenerate) {
				autoGenerate();
				return;
			}
			if (source == reduceItem) {
				reduceCurrentModel();
				return;
			}
			if (source == lockAtSelected) {
				lockAtSelected();
				return;
			}
			if (source == lockAtDistance) {
				lockAtDistance();
				return;
			}
			if (source == unlock) {
				unlock();
				return;
			}
			if (source == setDistance) {
				setDistance();
				return;
			}
			if (source == toggleBoundaryBox) {
				toggleBoundaryBox(toggleBoundaryBox.getState());
				return;
			}
			if (source == toggleEmptyNode) {
				toggleEmptyNode(toggleEmptyNode.getState());
				return;
			}
			if (source == aboutItem) {
				showAboutDialog();
			}
		}

		public void itemStateChanged(ItemEvent ie) {
			// not needed. only checkboxes, not radio buttons
		}

		public void menuCanceled(MenuEvent me) {
			// auto hides
		}

		public void menuDeselected(MenuEvent me) {
			// auto hides
		}

		/**
		 * Enabled states are recomputed every time a menu opens instead of being kept up to date.
		 */
		public void menuSelected(MenuEvent me) {
			if (me.getSource() == fileMenu && projectPanel != null) {
				boolean editable = viewerControlPanel.isLocked() ? false : true;
				boolean saveable = (projectPanel.getNumberRows() > 1 && editable) ? true
						: false;
				loadVrml.setEnabled(editable);
				loadLODcfg.setEnabled(editable);
				saveLODcfg.setEnabled(saveable);
				saveLODcfgAs.setEnabled(saveable);
				saveVrml.setEnabled(saveable);
			}
			if (me.getSource() == editMenu && projectPanel != null) {
				int enable = projectPanel.findEnabledButtons();
				addFile.setEnabled((enable & ProjectPanel.ADD_BUTTON) != 0);
				replaceFile.setEnabled((enable & ProjectPanel.REPLACE_BUTTON) != 0);
				moveUp.setEnabled((enable & ProjectPanel.MOVE_UP_BUTTON) != 0);
				moveDown.setEnabled((enable & ProjectPanel.MOVE_DOWN_BUTTON) != 0);
				insertItem.setEnabled((enable & ProjectPanel.INSERT_BUTTON) != 0);
				deleteItem.setEnabled((enable & ProjectPanel.DELETE_BUTTON) != 0);
			}
			if (me.getSource() == viewMenu) {
				if (viewerControlPanel != null)
					lightModel.setState(viewerControlPanel.isLit());
			}
			if (me.getSource() == toolMenu) {
				if (projectPanel != null) {
					boolean locked = viewerControlPanel.isLocked();
					if (reduceButton != null && reduce != null)
						reduceItem.setEnabled(reduceButton.isEnabled()
								&& !locked);
					int numberRows = projectPanel.getNumberRows();
					// Auto generation always starts from the original, so it is offered only when
					// the table holds just that row.
					autoGenerate.setEnabled(numberRows == 1);
					int selectedRow = projectPanel.getSelectedIndex();
					// Row 0, the original, and unused rows cannot be locked.
					if (selectedRow > 0) {
						ProjectTableRow row = projectPanel.getRow(selectedRow);
						if (row == null)
							lockAtSelected.setEnabled(false);
						else
							lockAtSelected.setEnabled(!locked && row.isUsed());
					} else
						lockAtSelected.setEnabled(false);
					float currentDistance = (float) viewerControlPanel
							.getModelDistance();
					// Locking at the current distance needs that distance to fall on a level after
					// the original.
					lockAtDistance.setEnabled(!locked
							&& (projectPanel
									.getIndexOfRowAtDistance(currentDistance) > 0));
					unlock.setEnabled(locked);
					setDistance.setEnabled(locked);
					toggleBoundaryBox.setState(projectPanel.hasBoundaryBox());
					toggleBoundaryBox.setEnabled(projectPanel.getNumberRows() > 0
							&& !locked);
					toggleEmptyNode.setState(projectPanel.hasEmpty());
					toggleEmptyNode.setEnabled(projectPanel.getNumberRows() > 0
							&& !locked);
				}
			}
		}
	}
}
