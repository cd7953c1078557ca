/*
 * Connects the guideline viewer to the review editing tools: it builds the split-pane layout, the
 * review status combo box, the procedure and reviewer-comment text panes, the snapshot panel and
 * the rule evaluation status bar. A link activation drives most of the work: it clears the panes
 * for the index page, or loads the guideline's procedure, notes, snapshots and status and then
 * evaluates its rule. Notes and status are written back into the displayed AnnotatedGuideline, and
 * saveReviewDocument serialises the whole Review to a temp file for the ProjectDatabase.
 * initSnapshotImageHandler must run before initComponents, because building the guideline menu and
 * the reviewer panel reads snapshotHandler. The rule set, the current rule and the status combo
 * listener are replaced each time a guideline set is initialised.
 */
package no.zenriro.hvrc.create.vvtool.guideline;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.TreeSelectionListener;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.panel.TextInputPanel;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.guideline.AnnotatedGuideline;
import no.zenriro.hvrc.create.util.guideline.Guideline;
import no.zenriro.hvrc.create.util.guideline.GuidelineRuleSet;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.guideline.HttpGuidelinesUtils;
import no.zenriro.hvrc.create.util.guideline.ui.GuidelinePanel;
import no.zenriro.hvrc.create.util.guideline.ui.GuidelinePanelListener;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.review.Review;
import no.zenriro.hvrc.create.util.project.review.report.ReportGenerator;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.ui.RuleResultTree;
import no.zenriro.hvrc.create.util.rules.ui.RuleResultTreeModel;
import no.zenriro.hvrc.create.util.rules.ui.RuleSetUI;
import no.zenriro.hvrc.create.util.viewer.CreateViewerInterface;
import no.zenriro.hvrc.create.util.viewer.snapshot.ui.SnapshotListener;
import no.zenriro.hvrc.create.vvtool.MainFrame;
import no.zenriro.hvrc.create.vvtool.snapshot.SnapshotImageHandler;
import no.zenriro.hvrc.utils.gui.TitledPanel;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.toolbar.ButtonFactory;
import no.zenriro.hvrc.utils.util.PrintUtilities;

import org.jogamp.vecmath.Color3f;

/**
 * Acts as the GuidelinePanel's listener for links and locking, and as the viewer's snapshot
 * listener, so it is called back both from the guideline pane and from the 3D viewer.
 */
public class GuidelineHandler implements GuidelinePanelListener, SnapshotListener {

	private final String iconDownFilePath = "no/zenriro/hvrc/create/util/guideline/images/down.gif";

	private final String iconUpFilePath = "no/zenriro/hvrc/create/util/guideline/images/up.gif";

	/**
	 * Both icons are loaded through the class loader at construction, so the image paths must be
	 * on the classpath or construction fails.
	 */
	private final ImageIcon imageIconDown = new ImageIcon(getClass().getClassLoader().getResource(iconDownFilePath));

	private final ImageIcon imageIconUp = new ImageIcon(getClass().getClassLoader().getResource(iconUpFilePath));

	private ResourceBundle bundle;

	private MainFrame mainFrame;

	private JComponent guidelineComponent;
	private JDialog guidelinesDialog;

	public GuidelinePanel guidelineViewerPane;

	private JComboBox guidelineStatus;
	private JLabel statusLabel;

	private TitledPanel procedureTitledPane;
	private TitledPanel reviewNotesTitledPane;

	private TextInputPanel procedurePane = new TextInputPanel();
	private TextInputPanel deviationPane = new TextInputPanel();
	private JPanel textInputPanelsPane = new JPanel();

	private JSplitPane leftSplitPane = new JSplitPane();
	private JSplitPane middleSplitPane = new JSplitPane();

	private final JButton ruleEvaluateButton = new JButton();
	private JButton showRuleResultButton;
	private JCheckBoxMenuItem showRuleEditPanel;

	public SnapshotImageHandler snapshotHandler;
	/** Undockable toolbar holding the review status combo box */
	JToolBar reviewStatusToolBar = null;
	/**
	 * Set by initComponents; when true the panes sit in middleSplitPane inside the main window,
	 * otherwise in a separate dialog that setVisible controls.
	 */
	boolean isDocked = false;

	private JMenuItem menuGuidelineClearManikins = new JMenuItem();
	private JMenuItem menuGuidelineClearMeasurements = new JMenuItem();

	private GuidelineRuleSet ruleSet = new GuidelineRuleSet();
	private RuleResultTree ruleResultTree;
	private JPanel ruleResultTreePanel;
	private JScrollPane ruleResultScrollPane;

	private String snapshotPath = null;

	/**
	 * Rule of the displayed guideline after the last evaluation, or null; setRuleResultVisible and
	 * the rule settings menu do nothing while it is null.
	 */
	private Rule currentRule = null;

	/** Listener to the guidelinesComboBox */
	private ActionListener guidelineStatusListener = null;

	/**
	 * Set just before the combo box is changed by code so that the next status event is consumed
	 * instead of written back into the guideline.
	 */
	private boolean updatingGuidelineStatus = false;

	public GuidelineHandler(MainFrame mainFrame) {
		this.mainFrame = mainFrame;
		this.bundle = mainFrame.getBundle();
	}

	/**
	 * Builds the layout: leftSplitPane holds the guideline viewer on top and, once a guideline is
	 * shown, the text input panes below. Docked, it is wrapped in middleSplitPane; undocked, it
	 * goes into a non-modal dialog. Only the snapshot handler must exist before this call.
	 */
	public void initComponents(boolean isDocked, int mainPanelWidth, int mainPanelHeight) throws Exception {

		this.isDocked = isDocked;

		guidelineViewerPane = new GuidelinePanel(mainFrame, this, "no/zenriro/hvrc/create/vvtool/about/index.html");
		// Must come before initTextPanes, which places the reviewStatusToolBar created here into
		// the reviewer notes panel.
		initGuidelineViewerPane(mainPanelWidth, mainPanelHeight);

		// the status combo box should be initialised by the server setup process.
		// Note that there is no change listener here as it is only needed in the initialse module,
		// where the listener is destroyed and re-added each time to prevent infinite looping.
		// here the listner is added later during the creation of the combobox.
		setStatusComboBoxVisible(false);

		// initialise procedure and review pane
		initTextPanes();

		// initialise rule handler
		initRuleHandler();

		leftSplitPane.setPreferredSize(new Dimension(650, mainPanelHeight));
		leftSplitPane.setMinimumSize(new Dimension(650, 350));
		leftSplitPane.setMaximumSize(new Dimension(100000, 10000));
		leftSplitPane.setVisible(true);
		leftSplitPane.setContinuousLayout(false);
		leftSplitPane.setOneTouchExpandable(false);
		// A resize weight of 1 gives all extra height to the top component, so the guideline
		// viewer grows and the editor panes keep their size.
		leftSplitPane.setResizeWeight(1);
		leftSplitPane.setDoubleBuffered(true);
		leftSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		leftSplitPane.add(guidelineViewerPane, JSplitPane.TOP);
		// initialise with blank/empty panel. Once a guideline has been selected, this should be replaced
		// with textInputPanelsPanel.
		JPanel blankPanel = new JPanel();
		blankPanel.setVisible(false);
		// The bottom slot needs some component until linkActivated swaps in textInputPanelsPane
		// for a real guideline.
		leftSplitPane.add(blankPanel, JSplitPane.BOTTOM);
		// disable until a guideline has been selected
		leftSplitPane.setEnabled(false);

		if (isDocked) {
			guidelineComponent = middleSplitPane;

			middleSplitPane.setPreferredSize(new Dimension(mainPanelWidth, mainPanelHeight));
			middleSplitPane.setVisible(true);
			middleSplitPane.setContinuousLayout(false);
			middleSplitPane.setDoubleBuffered(true);
			middleSplitPane.setOneTouchExpandable(false);
			middleSplitPane.add(leftSplitPane, JSplitPane.LEFT);
			middleSplitPane.setDividerSize(3);
			middleSplitPane.setEnabled(false); // no guideline has been selected
		} else {
			guidelineComponent = leftSplitPane;

			guidelinesDialog = new JDialog(mainFrame, false);
			guidelinesDialog.add(leftSplitPane);
			guidelinesDialog.setSize(650, mainPanelHeight - 200);
			guidelinesDialog.getRootPane().putClientProperty("Window.style", "small");
			// The window close button does nothing; the dialog is hidden only through setVisible.
			guidelinesDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // prevent auto-closing
		}
	}

	private void initGuidelineViewerPane(int mainPanelWidth, int mainPanelHeight) throws Exception {
		// add guideline viewer pane
		guidelineViewerPane.initComponents();

		// status items are built later in buildGuidelineStatusComboBox
		statusLabel = new JLabel(bundle.getString("Opinion"));
		statusLabel.setToolTipText(bundle.getString("Guideline_Status"));
		statusLabel.putClientProperty("JComponent.sizeVariant", "small");

		GuidelineStatusListCellRenderer renderer = new GuidelineStatusListCellRenderer();
		renderer.setPreferredSize(new Dimension(160, 24));

		// note that there is no listener yet.
		guidelineStatus = new JComboBox();
		statusLabel.setLabelFor(guidelineStatus);
		guidelineStatus.setRenderer(renderer);
		// A single placeholder item; the status renderer shows icons only when there is more than
		// one item, so this entry has no icon.
		guidelineStatus.addItem(bundle.getString("---_no_guidelines_---"));
		guidelineStatus.setEnabled(false); // no item selected
		guidelineStatus.putClientProperty("JComponent.sizeVariant", "small");

		reviewStatusToolBar = new JToolBar("Reviewer's Comments Tools", JToolBar.HORIZONTAL);
		reviewStatusToolBar.setFloatable(false);
		reviewStatusToolBar.add(statusLabel);
		reviewStatusToolBar.add(guidelineStatus);

		JMenu menu = guidelineViewerPane.getMenu();
		menu.add(new JSeparator());
		// Reads snapshotHandler, which is null unless initSnapshotImageHandler has already run.
		menu.add(snapshotHandler.getAddSnapshotMenuItem());
		menu.add(snapshotHandler.getRemoveSnapshotsMenuItem());
		menu.add(new JSeparator());
		menu.add(menuGuidelineClearManikins);
		menu.add(menuGuidelineClearMeasurements);
		menuGuidelineClearManikins.setText(bundle.getString("Remove_Manikins"));
		menuGuidelineClearMeasurements.setText(bundle.getString("Remove_Measurements"));
		menuGuidelineClearManikins.setEnabled(false); // no guidelines selected
		menuGuidelineClearMeasurements.setEnabled(false); // no guideline selected

		menuGuidelineClearManikins.addActionListener(e -> {
			mainFrame.getViewer().clearUserManikins();
		});

		menuGuidelineClearMeasurements.addActionListener(e -> {
			mainFrame.getViewer().clearUserMeasurements();
		});

		guidelineViewerPane.setVisible(true);
		guidelineViewerPane.setMinimumSize(new Dimension(650, 380));
		guidelineViewerPane.setPreferredSize(new Dimension(650, mainPanelHeight - 400));
		guidelineViewerPane.setMaximumSize(new Dimension(750, 10000));
	}

	/**
	 * Label and combo box are always shown or hidden together.
	 */
	private void setStatusComboBoxVisible(boolean visible) {
		guidelineStatus.setVisible(visible);
		statusLabel.setVisible(visible);
	}

	private void initTextPanes() {
		// add the reviewers notes pane (this includes procedural guidelines)
		procedureTitledPane = new TitledPanel(bundle.getString("Procedure"), procedurePane);
		procedureTitledPane.setVisible(false);
		procedurePane.setEditable(false);
		procedurePane.initComponents(mainFrame);
		procedurePane.setVisible(true);
		procedurePane.setMinimumSize(new Dimension(650, 108));
		procedurePane.setPreferredSize(new Dimension(650, 108));

		deviationPane.initComponents(mainFrame);
		deviationPane.setVisible(true);
		deviationPane.setMinimumSize(new Dimension(650, 108));
		deviationPane.setPreferredSize(new Dimension(650, 108));
		// Resetting the comment pane reloads the notes stored in the displayed guideline,
		// discarding the unsaved edits.
		deviationPane.addResetActionListener(actionEvent -> {
			// ensure that the appropriate value is set in place.
			deviationPane.getText(getDisplayedGuideline().getNotes());
		});

		JPanel reviewerNotesPanel = new JPanel();
		reviewerNotesPanel.setLayout(new BorderLayout(0, 4));
		reviewerNotesPanel.add(reviewStatusToolBar, BorderLayout.NORTH);
		reviewerNotesPanel.add(deviationPane, BorderLayout.CENTER);
		// Reads snapshotHandler, so this also depends on initSnapshotImageHandler having run
		// first.
		reviewerNotesPanel.add(snapshotHandler.getSnapshotsPanel(), BorderLayout.SOUTH);
		reviewNotesTitledPane = new TitledPanel(bundle.getString("Reviewer's_Comments"), reviewerNotesPanel);
		reviewNotesTitledPane.setVisible(false);

		textInputPanelsPane.setPreferredSize(new Dimension(650, 400));
		textInputPanelsPane.setMinimumSize(new Dimension(650, 280));
		textInputPanelsPane.setLayout(new BoxLayout(textInputPanelsPane, BoxLayout.Y_AXIS));
		textInputPanelsPane.setVisible(true);

		textInputPanelsPane.add(procedureTitledPane);
		textInputPanelsPane.add(reviewNotesTitledPane);
	}

	/**
	 * Copies the comment pane text into the displayed guideline and then, through
	 * setGuidelineNotes, clears the pane's unsaved-changes flag.
	 */
	private void saveGuidelineNotes() {
		getDisplayedGuideline().setNotes(deviationPane.getText());
		setGuidelineNotes(getDisplayedGuideline());
	}

	/**
	 * Creates this handler's snapshot image handler and points the viewer's snapshot handler at a
	 * fresh temp JPEG, so each snapshot the viewer takes is written there and reported back
	 * through createSnapshot.
	 */
	public void initSnapshotImageHandler(CreateViewerInterface cvi) throws IOException {

		// create snapshot handler
		snapshotHandler = new SnapshotImageHandler(this);
		snapshotHandler.initComponents();

		// create default temp file for snapshots
		File snapshotFile = File.createTempFile("create_snapshot", ".jpg");
		snapshotPath = snapshotFile.getCanonicalFile().getPath();
		cvi.getSnapShotHandler().setPath(snapshotPath);
		cvi.getSnapShotHandler().addSnapshotListener(this);
		cvi.getSnapShotHandler().setShowSnapshot(false); // screen displayed in app
		// A missing preference counts as true, so images are limited to 700 unless the property is
		// set to something other than "true" (compared case-insensitively).
		if ((UserPreferences.getPrefs().getProperty("create.vt.limitImageDimensions") == null)
				|| UserPreferences.getPrefs().getProperty("create.vt.limitImageDimensions")
						.equalsIgnoreCase("true")) {
			cvi.getSnapShotHandler().setMaxDimension(700);
		}

		snapshotFile.deleteOnExit();

		// let the viewer's snapshot handler listen to changes of the snapshot handler
		snapshotHandler.addSnapshotListener(cvi.getSnapShotHandler());
	}

	@Override
	public void createSnapshot() {
		try {
			addSnapshotFile(snapshotPath, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wires the status bar: the evaluate button runs the displayed guideline's rule, the details
	 * button toggles the result tree, and a right-click popup opens the rule settings editor.
	 */
	private void initRuleHandler() {

		ruleEvaluateButton.setText("Click here to evaluate rule");

		ruleEvaluateButton.setBorderPainted(false);
		ruleEvaluateButton.setOpaque(false);
		ruleEvaluateButton.addActionListener(e -> {

			Guideline displayedGuideline = guidelineViewerPane.getGuideline();

			if (displayedGuideline == null) {
				return;
			}

			if (CREATEVersion.DEBUG) {
				System.out.println("guidelineName: " + displayedGuideline.getFullName());
				System.out.println("guidelineBaseName: " + displayedGuideline.getId());
			}

			Rule rule = ruleSet.guidelineRuleHashMap.get(displayedGuideline);
			// Every rule in the set is deactivated first, so only the displayed guideline's rule
			// is active when evaluated.
			ruleSet.rules.get().setAllActive(false);

			if (rule != null) {
				rule.active.set(true);

				currentRule = rule;
				// Evaluation runs against the viewer's current world, and the resulting status
				// sets the text, colour and result tree visibility.
				setEvaluationStatus(ruleSet.rules.get().evaluate(rule, mainFrame.getViewer().getNeoWorld()));

				// lock the rule set
				ruleSet.isLocked.set(true);
			} else {
				System.err.println("Rule not implemented for guideline: " + displayedGuideline.getFullName());
				currentRule = null;
			}

			// Without a rule for the guideline, the status bar is hidden, and currentRule is null
			// so the details toggle does nothing.
			guidelineViewerPane.setStatusbarVisible(rule != null);
		});

		JPopupMenu popup = new JPopupMenu();

		showRuleEditPanel = new JCheckBoxMenuItem(bundle.getString("Show_Rule_Settings"));
		showRuleEditPanel.addActionListener(e -> {
			Rule rule = currentRule;

			if (rule != null) {
				RuleSetUI ruleSetUI = mainFrame.ruleViewer.getRuleSetUI(ruleSet);
				if (ruleSetUI != null && ruleSetUI.getRuleListEditor() != null) {

					ruleSetUI.getRuleListEditor().ruleEditor.showRuleInEditor(rule);
					ruleSetUI.getRuleListEditor().ruleEditor.getPanelInDialog(mainFrame).setVisible(true);
				}
			}
		});

		popup.add(showRuleEditPanel);
		// Only mousePressed acts, showing the popup on a right button press; this one listener is
		// shared by the status toolbar and both status bar buttons.
		MouseListener menuMouseListener = new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
		};

		showRuleResultButton = ButtonFactory.getButton(null, "Evaluation Details", iconUpFilePath);
		showRuleResultButton.setToolTipText("Click for information on issues identified.");
		showRuleResultButton.setBorderPainted(false);
		showRuleResultButton.setOpaque(false);
		// Passing false makes the call a toggle of the result tree rather than a forced hide.
		showRuleResultButton.addActionListener(e -> {
			setRuleResultVisible(false);
		});

		guidelineViewerPane.addStatusbarComponent(showRuleResultButton);
		guidelineViewerPane.addStatusbarComponent(ruleEvaluateButton);
		setEvaluationStatus(Rule.Status.UNKNOWN);
		guidelineViewerPane.setStatusbarVisible(false);

		guidelineViewerPane.rulesStatusToolBar.addMouseListener(menuMouseListener);
		showRuleResultButton.addMouseListener(menuMouseListener);
		ruleEvaluateButton.addMouseListener(menuMouseListener);
	}

	/**
	 * 
	 * @param state - true - force hide. false use stored value.
	 */
	private void setRuleResultVisible(boolean state) {
		// The new visibility is !isVisible && !state: with state false the tree toggles, with
		// state true it is always hidden. For example, hidden and state false gives visible with
		// the up icon; visible and state false gives hidden with the down icon.
		if (currentRule != null) {
			boolean isVisible = guidelineViewerPane.isRuleResultInformationVisible();

			if (!isVisible) {
				// The tree is refreshed from the rule set UI only when it is about to be shown.
				RuleSetUI ruleSetUI = mainFrame.ruleViewer.getRuleSetUI(ruleSet);

				if (ruleSetUI != null) {
					ruleSetUI.updateRuleResultTree(ruleResultTree);
					ruleResultTree.revalidate();
					ruleResultTreePanel.revalidate();
				}
			}

			// flip icon indicate pane will now be hidden if clicked
			showRuleResultButton.setIcon((!isVisible && !state) ? imageIconUp : imageIconDown);
			showRuleResultButton.setToolTipText(
					"Click to " + ((!isVisible && !state) ? "hide" : "show") + " layout evaluation results");

			guidelineViewerPane.setRuleResultInformationVisible(!isVisible && (!state));
		}
	}

	/**
	 * Maps a rule status to the status bar text and colour; a RED result toggles the result tree
	 * (showing it if it was hidden), while GREEN or UNKNOWN force it hidden.
	 */
	public void setEvaluationStatus(Rule.Status evaluationStatus) {
		String text = "";

		switch (evaluationStatus) {
		case GREEN:
			text = "No review issues identified.";
			break;
		case RED:
			text = "Review issues identified.";
			break;
		case UNKNOWN:
			text = "Unable to evalue layout.";
			break;
		}

		Color3f c = evaluationStatus.getStatusColor();

		setRuleResultVisible(evaluationStatus != Rule.Status.RED);

		ruleEvaluateButton.setText(text);

		// The Color(float, float, float) constructor expects each component in 0..1, so the status
		// colours must be in that range.
		guidelineViewerPane.setStatusbarColor(new Color(c.x, c.y, c.z));
	}

	public JComponent getGuidelineComponent() {
		return guidelineComponent;
	}

	public JDialog getGuidelinesDialog() {
		return guidelinesDialog;
	}

	/**
	 * Has no effect when docked, since the panes are then part of the main window.
	 */
	public void setVisible(boolean visible) {
		if (guidelinesDialog != null && !isDocked) {
			guidelinesDialog.setVisible(visible);
		}
	}

	public void initialiseDefaultPage() {
		guidelineViewerPane.initialiseDefaultPage();
		initialiseGuidelineStatusComboBox();
	}

	/**
	 * Draws each status item with the icon for its position; index -1 is the closed combo box,
	 * which uses the selected index instead.
	 */
	class GuidelineStatusListCellRenderer extends JLabel implements ListCellRenderer {
		public GuidelineStatusListCellRenderer() {
			setOpaque(true);
			setVerticalAlignment(CENTER);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {

			int status = guidelineStatus.getSelectedIndex();

			if (isSelected) {

				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());

			} else {

				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			ImageIcon icon = null;

			// For example, with status 2 selected the closed box shows icon 2, while the open list
			// shows icon n for row n.
			if (status != -1 && index == -1) {
				if (guidelineStatus.getItemCount() > 1) {
					icon = GuidelineSet.getGuidelineStatusIcon(status);
				}
			} else {

				if (guidelineStatus.getItemCount() > 1) {
					icon = GuidelineSet.getGuidelineStatusIcon(index);
				}
			}

			setIcon(icon);
			setText((String) value);
			setFont(list.getFont());

			return this;
		}
	}

	/**
	 * The print work is posted with invokeLater so the wait cursor is set before printing begins.
	 * The guideline page, procedure, comments and snapshots print in that order through one
	 * PrintUtilities, and the chain stops with the cursor restored as soon as a cancel is
	 * detected.
	 */
	public void performPrint(ActionEvent event) {

		// set cursor wait
		guidelineViewerPane.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		SwingUtilities.invokeLater(() -> {
			PrintUtilities pu = new PrintUtilities();
			guidelineViewerPane.printOut(pu, true);

			// if the printing has been cancelled then exit
			if (pu.isCancelled()) {
				guidelineViewerPane.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return;
			}

			procedurePane.printOut(pu, false);

			// if the printing has been cancelled then exit
			if (pu.isCancelled()) {
				guidelineViewerPane.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return;
			}

			deviationPane.printOut(pu, false);

			// if the printing has been cancelled then exit
			if (pu.isCancelled()) {
				guidelineViewerPane.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return;
			}

			snapshotHandler.printOut(pu, false);

			// if the printing has been cancelled then exit
			if (pu.isCancelled()) {
				guidelineViewerPane.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return;
			}

			// set cursor to default
			guidelineViewerPane.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		});
	}

	/**
	 * Only the comment pane is cut; a selection in the guideline or procedure pane is copied
	 * instead, since those panes are not edited here. All three selections are handled, and the
	 * system beeps only when none has any.
	 */
	public void cutAction(ActionEvent event) {
		boolean selected = false;

		if (guidelineViewerPane.getEditorPane().getSelectedText() != null) {
			guidelineViewerPane.getEditorPane().copy();
			selected = true;
		}

		if (procedurePane.getSelectedText() != null) {
			procedurePane.copy();
			selected = true;
		}

		if (deviationPane.getSelectedText() != null) {
			deviationPane.cut();
			selected = true;
		}

		// if nothing is select then beep
		if (!selected) {
			Toolkit.getDefaultToolkit().beep();
		}

	}

	public void copyAction(ActionEvent event) {
		boolean selected = false;

		if (guidelineViewerPane.getEditorPane().getSelectedText() != null) {
			guidelineViewerPane.getEditorPane().copy();
			selected = true;
		}

		if (procedurePane.getSelectedText() != null) {
			procedurePane.copy();
			selected = true;
		}

		if (deviationPane.getSelectedText() != null) {
			deviationPane.copy();
			selected = true;
		}

		// if nothing is select then beep
		if (!selected) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * The comment pane is the only paste target; when it is read-only the system beeps.
	 */
	public void pasteAction(ActionEvent event) {

		if (deviationPane.isEditable()) {
			deviationPane.paste();
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	public void generateReport() {
		new ReportGenerator(mainFrame, mainFrame.getCurrentReview());
	}

	public Review loadReviewDocument(URL url) {
		return ProjectDatabase.getInstance().loadReview(url);
	}

	/**
	 * Stores pending comment edits, stamps the modification time and serialises the review to a
	 * temp file that is uploaded and then deleted. Any status other than 1 from the database, or
	 * an I/O error, shows an error dialog and returns false.
	 */
	public boolean saveReviewDocument(Review review) {

		boolean saved = true;
		String errorMsg = "";

		// save note before exporting
		if (deviationPane.hasUnsavedChanges()) {
			saveGuidelineNotes();
		}

		try {
			File outFile = File.createTempFile("reviewdoc", "bin");
			outFile.deleteOnExit();

			ObjectOutputStream oos = null;

			try {
				FileOutputStream fis = new FileOutputStream(outFile);
				BufferedOutputStream bis = new BufferedOutputStream(fis);
				oos = new ObjectOutputStream(bis);

				// update review document modification date
				review.setLastModifiedDate(System.currentTimeMillis());
				oos.writeObject(review);
			} finally {
				if (oos != null) {
					// Closing the object stream also closes the buffered and file streams it
					// wraps; if the ObjectOutputStream constructor throws, oos stays null and
					// nothing is closed here.
					oos.close();
				}
			}

			int status = ProjectDatabase.getInstance().setReviewData(mainFrame.getCurrentProject(),
					mainFrame.getCurrentLayout(), review, outFile);
			outFile.delete();

			if (status != 1) {
				saved = false;
				errorMsg = bundle.getString("Failed_to_save_to_server");
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
			errorMsg = ioe.getLocalizedMessage();
			saved = false;
		}

		if (!saved) {
			mainFrame.showError(errorMsg, bundle.getString("Error"));
		}

		return saved;
	}

	/**
	 * Asks for confirmation, then reads the annotated guideline data on a background worker, with
	 * progress counted in guidelines. It returns true once the work has been started, not when it
	 * has finished.
	 */
	public boolean migrateReviewData() {

		if (JOptionPane.showConfirmDialog(mainFrame,
				"This operation may take a couple of minutes.\nAre you sure that you want to continue?",
				"Migrate Review Data Confirmation", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}

		final ProgressMonitor cachingProgress = new ProgressMonitor(mainFrame, "Retrieving data...",
				guidelineViewerPane.getGuidelineSet().getGuidelines().size());
		new SwingWorker() {
			@Override
			public Object construct() {
				Project currentProject = mainFrame.getCurrentProject();

				HttpGuidelinesUtils.readAnnotatedGuidelineSetData(cachingProgress,
						guidelineViewerPane.getGuidelineSet(), currentProject.getId(),
						currentProject.getCurrentLayout().getId(), guidelineViewerPane.getReviewer());

				return null;
			}

			@Override
			public void finished() {
				cachingProgress.setVisible(false);
			}
		}.start();

		cachingProgress.setVisible(true);

		return true;
	}

	public void exportReportData() {
		ProjectDatabase.getInstance().exportReportData(mainFrame, mainFrame.getCurrentProject(),
				mainFrame.getCurrentLayout(), mainFrame.getCurrentReview(), null);
	}

	// Local methods
	private AnnotatedGuideline getDisplayedGuideline() {
		// Assumes the viewer pane holds an AnnotatedGuideline; any other Guideline type throws a
		// ClassCastException.
		return (AnnotatedGuideline) guidelineViewerPane.getGuideline();
	}

	/**
	 * Marking the pane as saved is what stops later isLocked or saveReviewDocument calls from
	 * saving the same notes again.
	 */
	private void setGuidelineNotes(AnnotatedGuideline annotatedGuideline) {

		// set the reviewers comments
		annotatedGuideline.setNotes(deviationPane.getText());

		// set the flag for no unsaved changes
		deviationPane.saved(1);
	}

	/**
	 * Reset the entire guideline set for the given reviewer.
	 * 
	 * @param reviewer
	 */
	public void initialiseGuidelineSet(String reviewer) {

		// The old rule set is removed from the rule viewer before the new guideline set replaces
		// it.
		destroyRuleSets();

		guidelineViewerPane.setReviewer(reviewer);
		guidelineViewerPane.initialiseGuidelineSet(2);

		// reinitialise the status feedback
		initialiseGuidelineStatusComboBox(); // set listener and visible

		mainFrame.updateWindowTitle();

		// must come after resetting the info panel
		initManikinSet();

		// don't create a rule set if there aren't any guidelines in the file
		if (guidelineViewerPane.getGuidelineSet().getGuidelines().isEmpty()) {
			return;
		}

		initRuleSet();
	}

	/**
	 * Initialise viewer pane with contents from loaded review document
	 * 
	 * @param review review document to initialise from
	 */
	public void initialiseGuidelineSet(Review review) {

		destroyRuleSets();

		// reset review pane
		guidelineViewerPane.setReviewer(review.getReviewerId());
		guidelineViewerPane.initialiseGuidelineSet(review.getReview());

		// reinitialise the status feedback
		initialiseGuidelineStatusComboBox(); // set listener and visible

		mainFrame.updateWindowTitle();

		// must come after resetting the info panel
		initManikinSet();

		if (guidelineViewerPane.getGuidelineSet().getGuidelines().isEmpty())
			return;

		initRuleSet();
	}

	/**
	 * Uses the project's own manikin set when there is one; if it is empty, loads
	 * default.manikinset from the guideline set's location. If that location is null, the
	 * configuration is set to the empty string.
	 */
	private void initManikinSet() {
		String manikinSet = null;

		// this means that we have an appropriately named manikinset file.
		manikinSet = ProjectDatabase.getManikinSet(ProjectDatabase.getInstance().getCurrentProject());

		// this means that there was no manikinset file found.
		// download default from the server (used in the guidelines folder)
		if (manikinSet.isEmpty()) {
			URL guidelineURL = guidelineViewerPane.getGuidelinesDatabase()
					.getLocation(guidelineViewerPane.getGuidelineSet());

			if (guidelineURL != null) {
				manikinSet = ProjectDatabase
						.getContentFromUrl(guidelineURL.toExternalForm() + "default" + ".manikinset");
			}
		}

		guidelineViewerPane.getGuidelineSet().setManikinConfig(manikinSet);
	}

	/**
	 * Init rule set and result panel for the selected guideline set
	 */
	private void initRuleSet() {

		// Replaces the rule set with the one for the loaded guideline set and registers it with
		// the rule viewer as read-only.
		this.ruleSet = mainFrame.getRuleHandler().getRuleSetHandler().getGuidelineRuleSet(
				guidelineViewerPane.getGuidelineSet(), guidelineViewerPane.getGuidelinesDatabase());
		ruleSet.readOnly.set(true);
		mainFrame.ruleViewer.addRuleSet(ruleSet);

		RuleSetUI ruleSetUI = mainFrame.ruleViewer.getRuleSetUI(ruleSet);

		if (ruleSetUI != null && ruleSetUI.getRuleListEditor() != null) {
			// Closing the rule editor dialog unchecks the rule settings menu item so the two stay
			// in step.
			ruleSetUI.getRuleListEditor().ruleEditor.getPanelInDialog(mainFrame).addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent windowEvent) {
					showRuleEditPanel.setSelected(false);
				}
			});

			// tear down the previous result tree before creating a new one
			if (this.ruleResultTree != null) {

				Container parent = ruleResultTreePanel.getParent();

				// remove from the parent too
				if (parent != null) {
					parent.remove(ruleResultTreePanel);
				}

				ruleResultTreePanel.removeAll();
				ruleResultScrollPane.removeAll();
				ruleResultScrollPane.revalidate();

				RuleResultTreeModel ruleResultTreeModel = (RuleResultTreeModel) ruleResultTree.getModel();

				ruleResultTreeModel.destroy();
				ruleResultTree.clear();

				for (MouseListener l : ruleResultTree.getMouseListeners())
					ruleResultTree.removeMouseListener(l);

				for (TreeSelectionListener l : ruleResultTree.getTreeSelectionListeners())
					ruleResultTree.removeTreeSelectionListener(l);

				ruleResultTree.setCellRenderer(null);
				ruleResultTree.setModel(null);
				ruleResultTree.invalidate();
				ruleResultTree = null;

				ruleResultTreePanel.revalidate();
				ruleResultScrollPane = null;
				ruleResultTreePanel = null;
			}

			// A copy of the rule set UI's result tree is used, so the panel here is separate from
			// the one shown in the rule viewer.
			this.ruleResultTree = ruleSetUI.getResultTreeCopy();
			this.ruleResultTreePanel = new JPanel();

			this.ruleResultTreePanel.setMinimumSize(new Dimension(100, 100));
			this.ruleResultTreePanel.setPreferredSize(new Dimension(100, 130));
			this.ruleResultTreePanel.setLayout(new BorderLayout());
			this.ruleResultScrollPane = new JScrollPane(this.ruleResultTree);
			this.ruleResultScrollPane.revalidate();
			this.ruleResultTreePanel.add(this.ruleResultScrollPane);
			guidelineViewerPane.setRuleResultInformation(this.ruleResultTreePanel);
		}
	}

	/**
	 * Initialise the status combo box
	 */
	private void initialiseGuidelineStatusComboBox() {

		// The old listener is removed before the items are cleared and rebuilt, so these changes
		// are not written back as status changes into a guideline.
		if (guidelineStatusListener != null) {
			guidelineStatus.removeActionListener(guidelineStatusListener);
		}

		// clear out the combo box for the next guidelineset
		guidelineStatus.removeAllItems();

		if (guidelineViewerPane.getNumberOfGuidelines() == 0) {
			guidelineStatus.addItem(bundle.getString("---_no_guidelines_---"));

		} else {
			buildGuidelineStatusComboBox();
		}

		// note that the listener has to be recreated for the new guidelineset
		guidelineStatusListener = GuidelineHandler.this::guidelineStatusActionPerformed;

		guidelineStatus.addActionListener(guidelineStatusListener);
		// Capping the maximum size at the preferred size keeps the toolbar from stretching the
		// combo box.
		guidelineStatus.setMaximumSize(guidelineStatus.getPreferredSize());
		// Stays disabled until getGuidelineStatus shows a guideline's status.
		guidelineStatus.setEnabled(false); // no guideline is selected
	}

	private void guidelineStatusActionPerformed(ActionEvent event) {
		// Deferred with invokeLater, so it runs after the combo box has finished its own event
		// handling; the write then goes to whichever guideline is displayed at that time.
		SwingUtilities.invokeLater(() -> {

			AnnotatedGuideline guideline = getDisplayedGuideline();
			setGuidelineStatus(guideline);
		});
	}

	public void setGuidelineStatus(AnnotatedGuideline guideline) {

		// Consumes the one event caused by getGuidelineStatus selecting an item, so loading a
		// guideline does not rewrite its status.
		if (updatingGuidelineStatus) {
			updatingGuidelineStatus = false;
			return;
		}

		// set the status of the annoted guideline
		guideline.setStatus(guidelineStatus.getSelectedIndex());

		// isLocked() also stores any unsaved notes of the displayed guideline
		if (isLocked()) {
			saveGuidelineNotes();
		}
	}

	/**
	 * Adds one item per status label from the guideline set, so an item's index matches the status
	 * stored in a guideline; without labels, only an error dialog is shown and the box stays
	 * empty.
	 */
	private void buildGuidelineStatusComboBox() {
		String[] statuses = guidelineViewerPane.getGuidelineSet().getStatusLabels();

		if (statuses != null) {

			ImageIcon[] statusIcon = new ImageIcon[statuses.length];

			for (int i = 0; i < statusIcon.length; i++) {
				statusIcon[i] = GuidelineSet.getGuidelineStatusIcon(i);
				guidelineStatus.addItem(statuses[i]);
			}
		} else {
			JOptionPane.showMessageDialog(mainFrame,
					bundle.getString("Failed_to_retrieve_guideline_status_items_from_server."), bundle.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	// reset rule visualisation (should be defined elsewhere)
	private void hideCurrentRule() {
		// Turns off the visualisation of the rule evaluated for the previous guideline, hides its
		// editor and unlocks the rule set that the evaluate button locked.
		if (currentRule != null) {
			currentRule.visualise.forceSet(false);
			currentRule = null;
		}

		RuleSetUI ruleSetUI = mainFrame.ruleViewer.getRuleSetUI(ruleSet);

		if (ruleSetUI != null && ruleSetUI.getRuleListEditor() != null) {
			// hide rule editor
			ruleSetUI.getRuleListEditor().ruleEditor.getPanelInDialog(mainFrame).setVisible(false);
		}

		ruleSet.isLocked.set(false);
	}

	// Implement Interface methods
	@Override
	public final void hyperlinkUpdate(HyperlinkEvent event) {
		// Every hyperlink event is handled like a direct link activation.
		linkActivated(event.getURL());
	}

	@Override
	public void linkActivated(URL url) {
		hideCurrentRule();

		// use the guidelines viewer pane to display the page
		guidelineViewerPane.linkActivated(url);
		guidelineViewerPane.setRuleResultInformationVisible(false);
		showRuleEditPanel.setSelected(false); // rule settings menu item

		// load and view the guidelines.
		if (guidelineViewerPane.getNumberOfGuidelines() == 0 || guidelineViewerPane.isIndex(url)) {
			procedurePane.clearText();
			deviationPane.clearText();
			snapshotHandler.guidelineChanged(null);
			guidelineStatus.setEnabled(false);
			setStatusComboBoxVisible(false);
			guidelineViewerPane.setStatusbarVisible(false);
			procedureTitledPane.setVisible(false);
			reviewNotesTitledPane.setVisible(false);
			textInputPanelsPane.revalidate();

			// Removed only if it is actually the bottom component, so repeated index visits are
			// harmless.
			if (leftSplitPane.getBottomComponent() == textInputPanelsPane) {
				leftSplitPane.remove(textInputPanelsPane);
			}

			leftSplitPane.setEnabled(false);

			// On the index page of a non-empty set, the manikin and measurement clear items stay
			// enabled.
			if (guidelineViewerPane.getNumberOfGuidelines() == 0) {
				menuGuidelineClearManikins.setEnabled(false);
				menuGuidelineClearMeasurements.setEnabled(false);
			} else {
				menuGuidelineClearManikins.setEnabled(true);
				menuGuidelineClearMeasurements.setEnabled(true);
			}

		} else {
			// change to busy cursor
			Cursor previousCursor = mainFrame.getCursor();
			Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

			mainFrame.setCursor(waitCursor);

			AnnotatedGuideline guideline = getDisplayedGuideline();

			// load data from server
			procedurePane.getText(guideline.getProcedureURL());
			deviationPane.getText(guideline.getNotes());
			snapshotHandler.guidelineChanged(guideline);
			// Sets the updatingGuidelineStatus flag, so selecting the stored status is not written
			// back.
			getGuidelineStatus(guideline);

			// set any editors to read only
			if (mainFrame.isReadOnly()) {
				guidelineStatus.setEnabled(false);
				deviationPane.setReadOnly();
			}

			// display editors and enable divider
			if (procedurePane.isEmpty()) {
				procedureTitledPane.setVisible(false);
			} else {
				procedureTitledPane.setVisible(true);
			}

			reviewNotesTitledPane.setVisible(true);

			if (leftSplitPane.getBottomComponent() != textInputPanelsPane) {
				leftSplitPane.add(textInputPanelsPane, JSplitPane.BOTTOM);
			}

			leftSplitPane.setEnabled(true);
			textInputPanelsPane.revalidate();

			// position the divider based on the visible editor panes
			if (procedurePane.isEmpty()) {
				// Without a procedure, the viewer gets 65% of the height and the comments pane the
				// rest; with one, the height is split evenly.
				leftSplitPane.setDividerLocation(0.65); // deviation pane
			} else {
				leftSplitPane.setDividerLocation(0.5); // deviation pane
			}

			// display review status and evaluate button.
			setStatusComboBoxVisible(true);
			guidelineViewerPane.setStatusbarVisible(true);

			// evaluate current rule and initialise visualisation
			ruleEvaluateButton.doClick();

			menuGuidelineClearManikins.setEnabled(true);
			menuGuidelineClearMeasurements.setEnabled(true);

			// reset busy cursor
			mainFrame.setCursor(previousCursor);
		}
	}

	/**
	 * Shows the guideline's stored status as the selected combo item and enables the box; the
	 * stored status must be a valid item index.
	 */
	public void getGuidelineStatus(AnnotatedGuideline guideline) {

		updatingGuidelineStatus = true;
		guidelineStatus.setSelectedIndex(guideline.getStatus());
		guidelineStatus.setEnabled(true);
		guidelineStatus.repaint();
	}

	@Override
	public URL getPage() {
		return guidelineViewerPane.getPage();
	}

	@Override
	public boolean isIndex() {
		return guidelineViewerPane.isIndex();
	}

	@Override
	public boolean isLocked() {

		// store any unsaved notes in the displayed guideline
		if (!mainFrame.isReadOnly() && deviationPane.hasUnsavedChanges()) {
			saveGuidelineNotes();
		}

		return false;
	}

	/**
	 * Only removes the rule set from the rule viewer; the field keeps its reference until
	 * initRuleSet replaces it.
	 */
	private void destroyRuleSets() {
		// destroy old rule sets on load
		if (ruleSet != null) {
			mainFrame.ruleViewer.removeRuleSet(ruleSet);
		}
	}

	public SnapshotImageHandler getSnapshotHandler() {
		return snapshotHandler;
	}

	/**
	 * Does nothing on the index page or in read-only mode; otherwise uploads the image and
	 * refreshes the snapshot panel, or shows an error when addSnapshot reports an upload failure.
	 */
	public void addSnapshotFile(String filePath, boolean isTemporary) throws IOException {
		// do not do anything if we are on the index page or if we are only viewing
		if (isIndex() || mainFrame.isReadOnly()) {
			return;
		}

		// add a snapshot and update the display
		boolean error = addSnapshot(filePath, isTemporary);

		// update the current guideline set
		if (!error) {
			getSnapshotHandler().update();
		} else {
			String msg = "";
			String title = "";

			ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool");
			msg = bundle.getString("Failed_to_create_snapshot.");
			title = bundle.getString("Snapshot_Error");

			// inform of failure to add
			mainFrame.showError(msg, title);
		}
	}

	/**
	 * Returns true only when the upload threw. A file that does not load as an image with positive
	 * width and height shows its own error and returns false without uploading.
	 */
	private boolean addSnapshot(String filePath, boolean isTemporary) {
		// check that the file holds a valid image
		ImageIcon imageFile = new ImageIcon(filePath);
		if (imageFile.getImage() == null || imageFile.getIconWidth() <= 0 || imageFile.getIconHeight() <= 0) {
			// inform of failure to add
			mainFrame.showError(
					ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString("Failed_to_create_snapshot."),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString("Snapshot_Error"));
			return false;
		}

		boolean errorDetected = false;

		// set cursor wait
		Cursor previousCursor = mainFrame.getCursor();
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

		mainFrame.setCursor(waitCursor);

		try {

			// add the review document image to the server
			ProjectDatabase.getInstance().addReviewSnapshot(mainFrame.getCurrentProject(),
					mainFrame.getCurrentProject().getCurrentLayout(), mainFrame.getCurrentReview(),
					mainFrame.getCurrentGuideline(), filePath, isTemporary);
		} catch (Exception e) {
			errorDetected = true;
			e.printStackTrace();

			JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core")
					.getString("Failed_to_create_thumbnail_image_to_transfer_to_server"),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Error"),
					JOptionPane.ERROR_MESSAGE);
		}

		// reset cursor
		mainFrame.setCursor(previousCursor);

		return errorDetected;
	}

	/**
	 * Returns the database result code, or 0 when the call throws; each code other than 1 shows
	 * its own error or warning, and unknown codes fall into the default message.
	 */
	public int deleteSnapshot(String key) {
		int success = 1;

		try {
			success = ProjectDatabase.getInstance().deleteReviewSnapshot(mainFrame.getCurrentProject(),
					mainFrame.getCurrentLayout(), mainFrame.getCurrentReview(), mainFrame.getCurrentGuideline(), key);

			// report the outcome: 0 = database update failed, 1 = deleted, 2 = permission denied
			switch (success) {
			default:
				mainFrame.showError(bundle.getString("Failed_to_delete_image_(server_update_failed_but_reason_unknown)."),
						bundle.getString("Delete_Failed"));
				break;

			case 0:
				mainFrame.showError(bundle.getString("Failed_to_delete_image_(database_update_failed_on_server)."),
						bundle.getString("Delete_Failed"));
				break;

			case 2:
				mainFrame.showWarning(bundle.getString("Failed_to_delete_image_(permission_denied)."),
						bundle.getString("Delete_Failed"));
				break;

			case 1:
				setVisible(false);
				break;
			}
		} catch (Exception e) {
			success = 0;
			mainFrame.showError(bundle.getString("Failed_to_delete_image_(Could_not_access_server)."),
					bundle.getString("Delete_Failed"));
		}

		return success;
	}

	public void destroy() {
		destroyRuleSets();
	}

	public MainFrame getOwner() {
		return mainFrame;
	}

	/**
	 * Enables or disables the viewer pane's menus together with the manikin and measurement clear
	 * items.
	 */
	public void setMenuItemsEnabled(boolean enabled) {
		guidelineViewerPane.setMenusEnabled(enabled);
		menuGuidelineClearManikins.setEnabled(enabled);
		menuGuidelineClearMeasurements.setEnabled(enabled);
	}
}
