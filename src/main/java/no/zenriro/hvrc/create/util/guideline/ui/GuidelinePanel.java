package no.zenriro.hvrc.create.util.guideline.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.core.panel.HtmlPanel;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.guideline.FileGuidelinesDatabase;
import no.zenriro.hvrc.create.util.guideline.Guideline;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.guideline.GuidelinesDatabase;
import no.zenriro.hvrc.create.util.guideline.HttpGuidelinesDatabase;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.toolbar.ButtonFactory;
import no.zenriro.hvrc.utils.util.PrintUtilities;

/**
 * Shows a guideline set as HTML pages, with index, previous, next, reload and info controls in a
 * toolbar and a menu. initComponents must run before any method that touches the viewer or the
 * toolbar buttons.
 */
public class GuidelinePanel extends JPanel {

	// The parent frame that hosts this panel, used for modal dialogs and
	// message boxes
	private JFrame owner=null;
	// Resource bundle for menu and button text
	private ResourceBundle bundle=ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util");
	// Class used to retrieve guidelines
	private GuidelinesDatabase guidelinesDatabase=null;
	// Currently displayed guidelines
	private GuidelineSet guidelineSet = null;
	// Listener for receiving the expected function calls
	private GuidelinePanelListener subscriber = null;
	// Guideline id used when the index page is shown
	private static int GUIDELINE_INDEX_ID = -1;
	// Position of the current guideline in the guideline set
	private int guidelineId = GUIDELINE_INDEX_ID;
	// URL of guidelines index for this panel
	private URL defaultIndexURL=null;
	// Admin mode
	private boolean adminMode = false;
	// Override reviewer name
	private String reviewer = null;

	public final JToolBar rulesStatusToolBar = new JToolBar();

	private JPanel ruleResultInformationPanel = new JPanel();

	private JPanel documentPanel = new JPanel();
	// The browser panel
	private HtmlPanel documentViewer=null;
	private JSplitPane topSplit = new JSplitPane();
	private JSplitPane centerSplit = new JSplitPane();
	// The toolbar panel
	private JToolBar guidelineToolbar = new JToolBar();
	// The buttons in the toolbar
	private JButton nextButton=null,homeButton=null,previousButton=null,reloadButton=null,infoButton=null;

	// The menu items
	private JMenu menuGuideline = new JMenu();
	private JMenuItem menuGuidelineIndex = new JMenuItem();
	private JMenuItem menuGuidelinePrevious = new JMenuItem();
	private JMenuItem menuGuidelineNext = new JMenuItem();
	private JMenuItem menuGuidelineReload = new JMenuItem();

	/**
	 * Creates a new instance of GuidelinePanel,
	 * @param owner		 Parent java swing frame
	 * @param sub		 Subscriber class for call backs to GUI
	 * @param indexURL	 Default HTML file to display (relative to classpath) unless a different guideline index is specified
	 */
	public GuidelinePanel(JFrame owner,GuidelinePanelListener sub,String indexURL) {
		// Components are not built here; initComponents does that so its errors can reach the
		// caller.
		init(owner,sub,indexURL,new GuidelineSet());
	}

	// Creates a new instance of GuidelinePanel with the given guideline set
	public GuidelinePanel(JFrame owner,GuidelinePanelListener sub,String indexURL, GuidelineSet guidelines) {
		init(owner,sub,indexURL,guidelines);
	}

	private void init(JFrame owner,GuidelinePanelListener sub,String indexURL, GuidelineSet guidelines) {
		this.owner=owner;
		subscriber=sub;
		setDefaultHome(indexURL);
		guidelineSet = guidelines;
	}

	/**
	 * Called by the constructor
	 * @param relativePath Default file to use, will set default locale extension if available.
	 */
	private void setDefaultHome(String relativePath) {
		// The language code is inserted before the last dot. For example, "help/index.html" with
		// language "no" gives "help/index_no.html". relativePath must contain a dot, or substring
		// throws StringIndexOutOfBoundsException.
		String destURL = relativePath.substring(0,relativePath.lastIndexOf("."))+
				"_"+UserPreferences.getPrefs().getProperty("create.language")+
				relativePath.substring(relativePath.lastIndexOf("."));
		defaultIndexURL=ClassLoader.getSystemResource(destURL);
		// Fall back on the unlocalised page if there is no localised one
		if (defaultIndexURL==null) {
			defaultIndexURL=ClassLoader.getSystemResource(relativePath);
		}
		if (CREATEVersion.DEBUG) {
			System.out.println("GuidelinePanel: Looked for home "+destURL);
			System.out.println("GuidelinePanel: Using home  "+defaultIndexURL);
		}
	}

	/**
	 * Initialise all the components of the guideline panel.
	 * This is done after creation so that error can be thrown back to the user interface.
	 */
	public void initComponents() throws Exception{
		guidelineToolbar.setFloatable(false);
		guidelineToolbar.setLayout(new FlowLayout(FlowLayout.LEFT,2,2));

		rulesStatusToolBar.setFloatable(false);
		rulesStatusToolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0) );

		// The panel is replaced here, so anything passed to setRuleResultInformation before
		// initComponents is dropped.
		ruleResultInformationPanel = new JPanel();
		ruleResultInformationPanel.setMinimumSize(new Dimension(100,100));
		ruleResultInformationPanel.setPreferredSize(new Dimension(100,130));
		ruleResultInformationPanel.setLayout(new BorderLayout());
		ruleResultInformationPanel.setVisible(false);

		// Create the document viewer panel
		documentPanel.setMinimumSize(new Dimension(580, 220));
		documentPanel.setLayout(new BorderLayout());

		// Initialise the toolbar
		initGuidelineToolbar();

		// The subscriber is handed to the viewer, which reports followed links back through
		// linkActivated.
		documentViewer = new HtmlPanel(subscriber,defaultIndexURL);
		if (HostPlatform.isDarkLookAndFeel()) {
			documentViewer.getEditorPane().setBackground(Color.DARK_GRAY);
			documentViewer.getEditorPane().setForeground(Color.LIGHT_GRAY);
		} else {
			documentViewer.getEditorPane().setBackground(Color.WHITE);
			documentViewer.getEditorPane().setForeground(Color.BLACK);
		}
		documentViewer.setBorder(new EmptyBorder(0, 0, 0, 0));
		documentPanel.add(documentViewer);

		centerSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
		centerSplit.setBorder(BorderFactory.createEmptyBorder());
		// The original divider size is kept so setRuleResultInformationVisible can restore it. A
		// divider size of 0 hides the split until then.
		prevCenterSplitDividerSize = centerSplit.getDividerSize();
		centerSplit.setDividerSize(0);
		centerSplit.add(ruleResultInformationPanel, JSplitPane.TOP);
		centerSplit.add(documentPanel, JSplitPane.BOTTOM);

		// Create the topSplit panel
		topSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
		topSplit.setBorder(BorderFactory.createEmptyBorder());
		topSplit.setDividerSize(0);
		topSplit.add(guidelineToolbar, JSplitPane.TOP);
		topSplit.add(rulesStatusToolBar, JSplitPane.BOTTOM);

		setLayout(new BorderLayout());
		add(topSplit, BorderLayout.NORTH);
		add(centerSplit, BorderLayout.CENTER);

		validate();
	}

	public void setRuleResultInformation(JComponent ruleResultInformationComponent) {
		ruleResultInformationPanel.removeAll();
		ruleResultInformationPanel.add(ruleResultInformationComponent);
		ruleResultInformationPanel.revalidate();
	}

	private int prevCenterSplitDividerSize = 0;
	private boolean ruleResultInformationVisibility = false;
	/**
	 * Hiding removes the panel from the split rather than just making it invisible, and showing
	 * puts it back on top. The parent checks make repeated calls with the same value harmless.
	 */
	public void setRuleResultInformationVisible(boolean ruleResultInformationVisibility) {
		if (ruleResultInformationVisibility) {
			if (ruleResultInformationPanel.getParent() == null) {
				centerSplit.add(ruleResultInformationPanel, JSplitPane.TOP);
				ruleResultInformationPanel.setVisible(true);
			}
			centerSplit.setDividerSize(prevCenterSplitDividerSize);
		} else {
			if (ruleResultInformationPanel.getParent() != null) {
				centerSplit.remove(ruleResultInformationPanel);
			}
			centerSplit.setDividerSize(0);
		}

		this.ruleResultInformationVisibility = ruleResultInformationVisibility;

		revalidate();
	}

	public boolean isRuleResultInformationVisible() {
		return ruleResultInformationVisibility;
	}

	public void addStatusbarComponent(JComponent component) {
		rulesStatusToolBar.add(component);
	}

	public void setStatusbarColor(Color color) {
		rulesStatusToolBar.setBackground(color);
	}

	/**
	 * Like the rule result panel, the status bar is removed from and re-added to the split, and
	 * repeated calls are harmless.
	 */
	public void setStatusbarVisible(boolean statusbarVisible) {
		if (statusbarVisible) {
			if (rulesStatusToolBar.getParent() == null) {
				topSplit.add(rulesStatusToolBar, JSplitPane.BOTTOM);
			}
		} else {
			if (rulesStatusToolBar.getParent() != null) {
				topSplit.remove(rulesStatusToolBar);
			}
		}
		revalidate();
	}

	/**
	 * Return the menu to embed in the top level frame's JMenuBar object.
	 * The menu can only be generated once, any subsequent calls to the method
	 * return the original menu.
	 * @return JMenu The guideline menu.
	 */
	public JMenu getMenu() {
		// The item count marks the menu as already built. This keeps listeners and items from
		// being added twice.
		if (menuGuideline.getItemCount()>0) {
			if (CREATEVersion.DEBUG) {
				System.out.println("GuidelinePanel: Ignoring attempt to reinitalise menu");
			}
			return menuGuideline;
		}
		// This is a global Swing setting. It makes popups heavyweight, so menus are drawn above
		// heavyweight components such as the HTML viewer.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		menuGuideline.setText(bundle.getString("Guideline"));
		menuGuideline.add(menuGuidelineIndex);
		menuGuideline.add(new JSeparator());
		menuGuideline.add(menuGuidelinePrevious);
		menuGuideline.add(menuGuidelineNext);
		menuGuideline.add(new JSeparator());
		menuGuideline.add(menuGuidelineReload);
		menuGuideline.setVisible(true);

		menuGuidelineIndex.setText(bundle.getString("Guideline_Set_Index"));
		menuGuidelineIndex.setVisible(true);
		menuGuidelinePrevious.setText(bundle.getString("Previous"));
		menuGuidelinePrevious.setVisible(true);
		menuGuidelineNext.setText(bundle.getString("Next"));
		menuGuidelineNext.setVisible(true);
		menuGuidelineReload.setText(bundle.getString("Reload"));
		menuGuidelineReload.setVisible(true);

		int menuShortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

		KeyStroke homeAccelerator = null;

		// On macOS, Cmd+H hides the application, so Shift is added there. The masks are distinct
		// bits, so adding them equals OR-ing them.
		if (!HostPlatform.isMacOSX())
			homeAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_H,menuShortcut);
		else
			homeAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_H,menuShortcut+InputEvent.SHIFT_DOWN_MASK);

		KeyStroke prevAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET,menuShortcut);
		KeyStroke nextAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET,menuShortcut);
		KeyStroke reloadAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_U,menuShortcut);

		menuGuidelineIndex.setAccelerator(homeAccelerator);
		menuGuidelinePrevious.setAccelerator(prevAccelerator);
		menuGuidelineNext.setAccelerator(nextAccelerator);
		menuGuidelineReload.setAccelerator(reloadAccelerator);

		// The items start disabled; linkActivated enables navigation once a guideline page is
		// shown.
		menuGuidelineIndex.setEnabled(false);
		menuGuidelineNext.setEnabled(false);
		menuGuidelinePrevious.setEnabled(false);
		menuGuidelineReload.setEnabled(false);
		menuGuideline.setEnabled(true);

		menuGuidelineIndex.addActionListener((evt) -> jMenuGuidelineIndexActionPerformed(evt));
		menuGuidelinePrevious.addActionListener((evt) -> jMenuGuidelinePreviousActionPerformed(evt));
		menuGuidelineNext.addActionListener((evt) -> jMenuGuidelineNextActionPerformed(evt));
		menuGuidelineReload.addActionListener((evt) -> jMenuGuidelineReloadActionPerformed(evt));

		return menuGuideline;
	}

	/**
	 * Invoked by the component used to display the HTML. Updates buttons and menu items
	 * according to the URL, where appropriate.
     *
	 * @param pageURL
	 */
	public void linkActivated(URL pageURL) {
		if (CREATEVersion.DEBUG) {
			System.out.println("GuidelinePanel: linkActivated = " + pageURL.toString());
		}
		if (guidelineSet!=null && !guidelineSet.getGuidelines().isEmpty() && !isIndex(pageURL)) {
			// The position is resolved from the URL only when arriving from the index. Otherwise
			// it keeps the value set by next, previous or retrieveGuideline(int), so a page
			// reached by navigation is not looked up again by filename.
			if (guidelineId==GUIDELINE_INDEX_ID) {
				guidelineId=this.getGuidelineIdx(pageURL);
			}

			if (getPreviousGuideline()==null) {
				previousButton.setEnabled(false);
				menuGuidelinePrevious.setEnabled(false);
			} else {
				previousButton.setEnabled(true);
				menuGuidelinePrevious.setEnabled(true);
			}
			if (getNextGuideline()==null) {
				nextButton.setEnabled(false);
				menuGuidelineNext.setEnabled(false);
			} else {
				nextButton.setEnabled(true);
				menuGuidelineNext.setEnabled(true);				
			}
			homeButton.setEnabled(true);
			infoButton.setEnabled(true);
			menuGuidelineIndex.setEnabled(true);
			rulesStatusToolBar.setEnabled(true);
		} else {
			// Any page that is not a guideline resets the position, so the next guideline opened
			// by a link is resolved from its URL again.
			guidelineId=GUIDELINE_INDEX_ID;
			previousButton.setEnabled(false);
			homeButton.setEnabled(false);
			nextButton.setEnabled(false);
			menuGuidelineIndex.setEnabled(false);
			menuGuidelinePrevious.setEnabled(false);
			menuGuidelineNext.setEnabled(false);
			rulesStatusToolBar.setEnabled(false);
		}
	}

	/**
	 * filename names a GIF under the guideline images folder; for example, "home" loads home.gif.
	 * Returns the button as added to the toolbar.
	 */
	private JButton appendButton(JToolBar guidelineToolbar, String filename,String toolTipText) {
		JButton button = ButtonFactory.getButton(null,toolTipText,"no/zenriro/hvrc/create/util/guideline/images/"+filename+".gif");
		button.setBorderPainted(false);
		button.setOpaque(false);
		return (JButton) guidelineToolbar.add(button);
	}

	/**
	 * Initialises the toolbar buttons and attaches action listeners.
	 */
	private void initGuidelineToolbar() {
		homeButton = appendButton(guidelineToolbar,"home",bundle.getString("Guideline_Set_Index"));
		guidelineToolbar.addSeparator();

		previousButton = appendButton(guidelineToolbar,"back",bundle.getString("Previous_Guideline"));
		nextButton = appendButton(guidelineToolbar,"forward",bundle.getString("Next_Guideline"));
		guidelineToolbar.addSeparator();

		reloadButton = appendButton(guidelineToolbar,"reload",bundle.getString("Reload_Guideline"));
		guidelineToolbar.addSeparator();

		infoButton = appendButton(guidelineToolbar,"info",bundle.getString("Info"));

		guidelineToolbar.putClientProperty("JToolBar.isRollover",Boolean.FALSE);
		// Navigation stays disabled until a guideline page is shown.
		previousButton.setEnabled(false);
		homeButton.setEnabled(false);
		nextButton.setEnabled(false);
		infoButton.setEnabled(false);

		// Add the action listeners to the buttons
		homeButton.addActionListener((evt) -> retrieveIndexPage());
		reloadButton.addActionListener((evt) -> retrieveGuideline(getPage()));
		previousButton.addActionListener((evt) -> retrievePreviousGuideline());
		nextButton.addActionListener((evt) -> retrieveNextGuideline());
		infoButton.addActionListener((evt) -> getGuidelineInfo());
	}

	// Menu items
	private void jMenuGuidelineIndexActionPerformed(ActionEvent evt) { retrieveIndexPage(); }
	private void jMenuGuidelinePreviousActionPerformed(ActionEvent evt) { retrievePreviousGuideline(); }
	private void jMenuGuidelineNextActionPerformed(ActionEvent evt) {  retrieveNextGuideline(); }
	private void jMenuGuidelineReloadActionPerformed(ActionEvent evt) {  retrieveGuideline(getPage()); }

	public JToolBar getToolbar() { return guidelineToolbar; }

    /**
     * Called by subclass to initialise an empty guideline set
     * @param type Guideline type
     */
	public void initialiseGuidelineSet(int type) {
		guidelineSet = new GuidelineSet(null,null,type);
		initialiseGuidelineSet(guidelineSet);
	}

    /**
     * Called by subclass to initialise an empty guideline set
     * @param guidelineSetName Name of guideline set
     * @param type Guideline type
     */
	public void initialiseGuidelineSet(String guidelineSetName, int type) {
		guidelineSet = new GuidelineSet(guidelineSetName,guidelineSetName,type);
		initialiseGuidelineSet(guidelineSet);
	}

    /**
     * Called by subclass to initialise the given guideline set
     * @param guidelines Guideline set
     */
	public void initialiseGuidelineSet(GuidelineSet guidelines) {
		guidelineSet = guidelines;

		// Type 0 means no guideline set
		if (guidelineSet==null || guidelineSet.getType()==GuidelineSet.NONE) {
			initialiseDefaultPage();
		} else {
			// The database is created once, on first use. The user preferences decide whether it
			// reads from the local data directory or over HTTP.
			if (guidelinesDatabase==null) {
				if (UserPreferences.getPrefs().useLocalFilesystem()) {
					this.guidelinesDatabase = new FileGuidelinesDatabase(UserPreferences.getPrefs().getProperty("create.data.dir"));
				} else {
					this.guidelinesDatabase = new HttpGuidelinesDatabase();
				}
			}

			if(guidelineSet.getGuidelines() != null && guidelineSet.getGuidelines().size() > 0) {
				retrieveIndexPage();

				// Set info is fetched here only when the name equals the full name, as it does for
				// a set built by initialiseGuidelineSet(String, int).
				if (this.guidelineSet.getName().compareTo(this.guidelineSet.getFullName())==0) {
					// Try to retrieve guideline set info
					this.guidelinesDatabase.getInfo(guidelineSet);
				}
			} else {
				// Administration mode loads every guideline in the set. Otherwise only the
				// guidelines configured for the current project are loaded.
				if(adminMode) {
					// Always retrieve the guidelines in administration mode                
					guidelinesDatabase.getGuidelines(guidelineSet);
				} else {
					// Othwerwise only retrieve the associated guidelines
					this.guidelinesDatabase.getGuidelines(guidelineSet, ProjectDatabase.getInstance().getGuidelineConfiguration(ProjectDatabase.getInstance().getCurrentProject(), guidelineSet));
				}

				this.guidelinesDatabase.getInfo(guidelineSet);

				if (guidelineSet.getGuidelines() == null || guidelineSet.getGuidelines().isEmpty()) {
					// -1 means no warning is shown.
					int type = -1;

					if(adminMode) {
						type = JOptionPane.WARNING_MESSAGE;
					} else {
						if(CREATEVersion.DEBUG) {
							System.out.println("Guideline Viewer: No "+getGuidelineSetTypeName()+" guideline set found.");
						}

						// Only guideline sets of type 2 are warned about outside administration mode
						if(getGuidelineSetType() == 2) {
							type = JOptionPane.WARNING_MESSAGE;
						}
					}

					if(type != -1) {
						showWarning(bundle.getString("Sorry._No")+" "+getGuidelineSetTypeName()+" "+bundle.getString("guideline_set_is_available."),
								bundle.getString("Guideline_Set_Warning"));
					}
				}

				// Shows the index even when loading found nothing; with an empty set that is the
				// default home page.
				retrieveIndexPage();
			}
		}
	}

	/**
	 * Called by subclass to initialise the guideline panel to the current default page,
	 * with no guidelines loaded.
	 */
	public void initialiseDefaultPage() {
		guidelineSet = new GuidelineSet();
		retrieveIndexPage();
	}

	/** Prints out the html page using a printutilities class.
	 */
	public void printOut() {
		PrintUtilities printer = new PrintUtilities(documentViewer.getEditorPane());
		printer.print();
	}
	/**
	 * print selects print(); otherwise printComponent() is used on the same editor pane.
	 */
	public void printOut(PrintUtilities printer, boolean print){
		printer.setPrintableComponent(documentViewer.getEditorPane());
		if (print)
			printer.print();
		else
			printer.printComponent();
		return;
	}


	/**
	 * Retrieves the index page for the current guidelines
	 */
	public void retrieveIndexPage() {
		// Navigation is refused while the subscriber reports unsaved work.
		if (isLocked()) {
			showWarning(	bundle.getString("You_are_not_permitted_to_leave_the_current_guideline_until_you")+"\n"+
					bundle.getString("have_finished_working.")+"\n\n"+
					bundle.getString("Click_on_the_appropriate_Save_or_Reset_button_to_confirm_or_reject")+"\n"+
					bundle.getString("the_changes_you_have_made_and_try_again."),
					bundle.getString("Unsaved_Work_Warning"));
		} else {
			// With no guidelines loaded the panel falls back to the default home page, and there
			// is no set info to show.
			if (getNumberOfGuidelines()==0) {
				documentViewer.linkActivated(defaultIndexURL);
				infoButton.setEnabled(false);
			} else {
				URL indexPageToUse = null;
				try {
					// Generate or use guideline index ?
					if (adminMode==false && getGuidelineSetType()!=0){
						// Regenerate the index every time
						Project currentProject = ProjectDatabase.getInstance().getCurrentProject();
						// The returned name is parsed as a URI and turned into a File. It must
						// therefore be an absolute hierarchical file URI; otherwise the File
						// constructor throws IllegalArgumentException.
						String tmpFilename = ProjectDatabase.getInstance().getTmpGuidelineSetIndex(currentProject,currentProject.getCurrentLayout(),guidelineSet.getType(),getReviewer());
						try {
							URI tmpURI = new URI(tmpFilename);

							File fileProperties = new File(tmpURI);
							File parentDir = fileProperties.getParentFile();

							// The HTML index is written into the directory that holds the
							// temporary file. The URL is used only if that write succeeds.
							if (getGuidelineSet().saveHtmlIndex(parentDir,true)) {
								indexPageToUse = tmpURI.toURL();
								// The generated index is removed when the JVM exits.
								fileProperties.deleteOnExit();
							} else {
								System.err.println("Guideline Viewer: Failed to open generated index page.");
							}

						} catch (URISyntaxException er) {
							System.err.println("Guideline Viewer: Failed to open generated index page.");
						}

					} else {
						indexPageToUse = URLUtils.createURL(getIndex());
					}
				} catch (MalformedURLException e) {
					System.err.println("Guideline Viewer: Failed to open URL "+indexPageToUse);
				}
				if (indexPageToUse==null) {
					System.err.println("Guideline Viewer: Failed to create URL from index");
				}
				infoButton.setEnabled(true);
				documentViewer.linkActivated(indexPageToUse);
			}
		}
	}

	/**
	 * Is this URL the index of the current guideline set ?
	 * @param urlToTest
	 */
	public boolean isIndex(URL urlToTest) {
		// The comparison is a case-insensitive string match against either the set's index or the
		// default home. urlToTest must not be null.
		return ((urlToTest.toString().equalsIgnoreCase(getIndex()) ||
				(urlToTest.toString().equalsIgnoreCase(defaultIndexURL.toString()))) ? true : false);
	}

	/**
	 * Is the currently loaded page the index page?
	 * @return boolean
	 */
	public boolean isIndex() {
		return isIndex(getPage());
	}

	/**
     * @return the location of the index page of the current guideline set
     */
    private String getIndex() {
        if (adminMode) {
            URL dir = guidelinesDatabase.getLocation(guidelineSet);
            if (dir != null) {
                // The location must end with "/" because index.html is appended directly. For
                // example, ".../sets/abc/" gives ".../sets/abc/index.html".
                return dir.toString() + "index.html";
            } else {
                return defaultIndexURL.toExternalForm();
            }
        } else {
        	Project currentProject = ProjectDatabase.getInstance().getCurrentProject();
            return ProjectDatabase.getInstance().getTmpGuidelineSetIndex(currentProject,currentProject.getCurrentLayout(),guidelineSet.getType(),getReviewer());
        }
    }

	/**
	 * Retrieves the page at the given URL.
	 * @param page
	 */
	private void retrieveGuideline(URL page) {
		if (isLocked())	{
			showWarning(	bundle.getString("You_are_not_permitted_to_leave_the_current_guideline_until_you")+"\n"+
					bundle.getString("have_finished_working.")+"\n\n"+
					bundle.getString("Click_on_the_appropriate_Save_or_Reset_button_to_confirm_or_reject")+"\n"+
					bundle.getString("the_changes_you_have_made_and_try_again."),
					bundle.getString("Unsaved_Work_Warning"));
		} else if (page != null) {
			documentViewer.linkActivated(page);
		}
	}

	/**
	 * Retrieves the guideline at the requested index
	 */
	public void retrieveGuideline(int index) {
		if (isLocked())	{
			showWarning(	bundle.getString("You_are_not_permitted_to_go_to_a_different_guideline_until_you")+"\n"+
					bundle.getString("have_finished_working.")+"\n\n"+
					bundle.getString("Click_on_the_appropriate_Save_or_Reset_button_to_confirm_or_reject")+"\n"+
					bundle.getString("the_changes_you_have_made_and_try_again."),
					bundle.getString("Unsaved_Work_Warning"));
		} else {
			Guideline g=null;
			int i=0;
			for (i=0;i<getGuidelineSet().getGuidelines().size();i++) {
				if (getGuidelineSet().getGuidelines().get(i).getIndex()==index) {
					g=getGuidelineSet().getGuidelines().get(i);
					break;
				}
			}
			if (g==null) {
				System.err.println("Guideline Viewer: Guideline id #"+index+" not found.");
			} else {
				guidelineId=i;
				documentViewer.linkActivated(g.getURL());
			}
		}
	}

	/**
	 * Retrieves the next guideline in the set.
	 */
	protected void retrieveNextGuideline() {
		if (isLocked()){
			showWarning(	bundle.getString("You_are_not_permitted_to_go_to_the_next_guideline_until_you")+"\n"+
					bundle.getString("have_finished_working.")+"\n\n"+
					bundle.getString("Click_on_the_appropriate_Save_or_Reset_button_to_confirm_or_reject")+"\n"+
					bundle.getString("the_changes_you_have_made_and_try_again."),
					bundle.getString("Unsaved_Work_Warning"));
		} else {
			// The index page has no current position to step from, so the move is refused with a
			// beep and the control is disabled.
			if ((getPage()==null) || isIndex(getPage())) {
				getToolkit().beep();
				nextButton.setEnabled(false);
				menuGuidelineNext.setEnabled(false);
			} else {
				Guideline next=getNextGuideline();
				if (next!=null) {
					// indexOf gives the first matching position, so guidelineId stays a list
					// position as getNextGuideline expects.
					guidelineId=getGuidelineSet().getGuidelines().indexOf(next);
					documentViewer.linkActivated(next.getURL());
				} else {
					getToolkit().beep();
					nextButton.setEnabled(false);
					menuGuidelineNext.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Retrieves the previous guideline in the set.
	 */
	protected void retrievePreviousGuideline() {
		if (isLocked())	{
			showWarning(	bundle.getString("You_are_not_permitted_to_go_to_the_previous_guideline_until_you")+"\n"+
					bundle.getString("have_finished_working.")+"\n\n"+
					bundle.getString("Click_on_the_appropriate_Save_or_Reset_button_to_confirm_or_reject")+"\n"+
					bundle.getString("the_changes_you_have_made_and_try_again."),
					bundle.getString("Unsaved_Work_Warning"));
		} else {
			if ((getPage()==null) || isIndex(getPage())) {
				getToolkit().beep();
				previousButton.setEnabled(false);
				menuGuidelinePrevious.setEnabled(false);
			} else {
				Guideline previous=getPreviousGuideline();
				if (previous!=null) {
					guidelineId=getGuidelineSet().getGuidelines().indexOf(previous);
					documentViewer.linkActivated(previous.getURL());
				} else {
					getToolkit().beep();
					previousButton.setEnabled(false);
					menuGuidelinePrevious.setEnabled(false);
				}
			}
		}
	}

	// Finds the next active guideline that is not a header
	private Guideline getNextGuideline() {
		// guidelineId is a list position, with -1 for the index. At or past the last position
		// there is nothing to move to.
		if (guidelineId+1>=getNumberOfGuidelines()) {
			return null;
		}
		int idx=guidelineId;
		Guideline result=null;
		// Skips headers and inactive guidelines. For example, at position 2 in a list of 5 where
		// position 3 is a header, this returns position 4. It returns null if every remaining
		// entry is skipped.
		while ((idx<getNumberOfGuidelines()-1) && result==null) {
			idx++;
			result=getGuidelineSet().getGuidelines().get(idx);
			if (result.isHeader() || !result.isActive()) {
				result=null;
			}
		}
		if (result!=null) {
			return result;
		} else {
			return null;
		}
	}

	// Finds the previous active guideline that is not a header
	private Guideline getPreviousGuideline() {
		// True for position 0 and for the index (-1), so there is nothing before them.
		if (guidelineId-1<=GUIDELINE_INDEX_ID) {
			return null;
		}
		int idx=guidelineId;
		Guideline result=null;
		// Walks back to position 0 at most, skipping headers and inactive guidelines the same way
		// as getNextGuideline.
		while ((idx>0) && result==null) {
			idx--;
			result=getGuidelineSet().getGuidelines().get(idx);
			if (result.isHeader()||!result.isActive()) {
				result=null;
			}
		}
		if (result!=null) {
			return result;
		} else {
			return null;
		}
	}

	// Display a dialog giving guideline set information
	public void getGuidelineInfo() {
		// Requires a guidelines database, since the set location is read from it.
		final GuidelineSetInfoPanel panel = new GuidelineSetInfoPanel(guidelinesDatabase.getLocation(guidelineSet),getGuidelineSetName());

		JDialog dialog = new JDialog(owner) {
			@Override
			protected JRootPane createRootPane() {
				KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
				JRootPane rootPane = new JRootPane();
				rootPane.putClientProperty("Window.style", "small");
				// Escape hides the modal dialog, which lets setVisible(true) below return.
				rootPane.registerKeyboardAction(e -> this.setVisible(false), stroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
				return rootPane;
			}
		};
		
		panel.setReadOnly(true);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(panel,BorderLayout.CENTER);
		dialog.setModal(true);
		dialog.pack();
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(this);
		dialog.setTitle(bundle.getString("Guideline_Set_Info"));
		dialog.setVisible(true);
		dialog.dispose();
	}

	public boolean isLocked() {
		return subscriber.isLocked();
	}

	/**
	 * Sets the guideline retrieval class
	 * @param guidelinesDatabase
	 * @see no.zenriro.hvrc.create.util.guideline.GuidelinesDatabase
	 */
	public void setGuidelinesDatabase(GuidelinesDatabase guidelinesDatabase) {
		this.guidelinesDatabase=guidelinesDatabase;
	}

	/**
	 * Returns the guideline retrieval class.
	 */
	public GuidelinesDatabase getGuidelinesDatabase() {
		return guidelinesDatabase;
	}

	/**
	 * Returns the guideline set currently used by this panel.
	 */
	public GuidelineSet getGuidelineSet() {
		return guidelineSet;
	} 

	/**
	 * Returns the name of the guideline set currently in use.
	 */
	public String getGuidelineSetName() {
		return guidelineSet.getName();
	}

	/**
	 * Returns the full name of the guideline set currently in use.
	 */
	public String getGuidelineSetFullName() {
		return guidelineSet.getFullName();
	}

	/**
	 * Returns the type of the guideline set currently in use.
	 */
	private int getGuidelineSetType() {
		return guidelineSet.getType();
	}

	/**
	 * Returns the type name of the guideline set currently in use.
	 */
	public String getGuidelineSetTypeName() {
		return guidelineSet.getTypeName();
	}

	/**
	 * Requires a guideline set whose guideline list is not null.
	 */
	public int getNumberOfGuidelines() {
		return guidelineSet.getGuidelines().size();
	}

	/**
	 * Returns null while the index is shown.
	 */
	public Guideline getGuideline() {
		Guideline result=null;
		if (guidelineSet!=null && guidelineId!=GUIDELINE_INDEX_ID)
			result=guidelineSet.getGuidelines().get(guidelineId);
		return result;
	}

	/**
	 * Only valid while a guideline is shown; on the index getGuideline returns null.
	 */
	public String getGuidelineName() {
		return getGuideline().getId();
	}

	private int getGuidelineIdx(URL guideURL){
		// Only the last path segment is compared, e.g. a path ending "/set/g12.html" gives
		// "g12.html". A match returns its list position, and no match returns GUIDELINE_INDEX_ID,
		// which callers treat as the index page.
		String guideURLStr = guideURL.getFile().substring(guideURL.getFile().lastIndexOf("/")+1);
		for (int i=0; i<guidelineSet.getGuidelines().size(); i++){
			if(guideURLStr.equals(guidelineSet.getGuidelines().get(i).getFilename()))
				return i;
		}
		return GUIDELINE_INDEX_ID;
	}

	/**
	 * Flags whether the guideline panel is displaying guidelines for the purpose of
	 * administration or not.
	 * @param adminMode
	 */
	public void setAdministrationMode(boolean adminMode) {
		this.adminMode=adminMode;
	}

	public void setReviewer(String reviewer) {
		this.reviewer = reviewer;
	}

	public String getReviewer() {
		if (CREATEVersion.DEBUG) {
			if (this.guidelinesDatabase==null) {
				System.out.println("GuidelinePanel: getReviewer(): guidelineDatabase is null");
			} 
		}
		// The explicit reviewer wins. Otherwise the database user name is used, or "" when there
		// is no database yet.
		return (this.reviewer!=null ? this.reviewer : (this.guidelinesDatabase==null ? "" : this.guidelinesDatabase.getUsername()));
	}

	/**
	 * Return the URL of the currently visible HTML page in the editor pane.
	 * @return the URL of the current page
	 */
	public URL getPage() {
		return documentViewer.getPage();
	}

	/**
	 * Get the editor pane used to display html pages.
	 * @return the editor pane
	 */
	public JEditorPane getEditorPane() {
		return documentViewer.getEditorPane();
	}

	public final void showWarning(String message, String title) {
		JOptionPane.showMessageDialog(this,message,title,JOptionPane.WARNING_MESSAGE);
	}

	public void setHtmlBrowserEnabled(boolean browserEnabled) {
		documentViewer.setActive(browserEnabled);
	}

	public void setMenusEnabled(boolean enabled) {
		menuGuidelineIndex.setEnabled(enabled && homeButton.isEnabled());
		menuGuidelineNext.setEnabled(enabled && nextButton.isEnabled());
		menuGuidelinePrevious.setEnabled(enabled && previousButton.isEnabled());
		menuGuidelineReload.setEnabled(enabled);
	}
}
