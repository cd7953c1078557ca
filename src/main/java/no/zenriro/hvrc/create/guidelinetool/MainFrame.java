/*
 * Main window of the guideline administration tool. It builds the menus and a vertical split pane,
 * with a guideline viewer on top and an editable procedure panel below. Menu actions go to methods
 * that open, install, export and delete guideline sets through one GuidelinesDatabase. The
 * constructor picks that database once: a file-backed one when preferences ask for the local
 * filesystem, an HTTP one otherwise, and it is shared with the viewer. The constructor must run
 * before initComponents, which calls initMenu and wires the listeners. Loading a set or following
 * a link then updates the viewer, procedure panel, enabled menu items and window title together,
 * and both closing the window and Exit pass through menuFileQuitActionPerformed, which tries to
 * save pending procedure text and refuses to exit while changes remain.
 */
package no.zenriro.hvrc.create.guidelinetool;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.core.net.SetPasswordDialog;
import no.zenriro.hvrc.create.core.panel.TextInputPanel;
import no.zenriro.hvrc.create.core.preferences.HostChangedListener;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.guidelinetool.ui.GuidelineSetChooser;
import no.zenriro.hvrc.create.util.guideline.FileGuidelinesDatabase;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.guideline.GuidelinesDatabase;
import no.zenriro.hvrc.create.util.guideline.HttpGuidelinesDatabase;
import no.zenriro.hvrc.create.util.guideline.ui.GuidelinePanel;
import no.zenriro.hvrc.create.util.guideline.ui.GuidelinePanelListener;
import no.zenriro.hvrc.create.util.guideline.ui.GuidelineSetInfoPanel;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.gui.TitledPanel;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.util.PrintUtilities;
import no.zenriro.hvrc.utils.zip.ZipHelper;

/**
 * Listens for host changes, so a new server resets the menus and page, and acts as the
 * guideline-panel listener, receiving link activations from the viewer it owns.
 */
public final class MainFrame extends ToolFrame implements HostChangedListener, GuidelinePanelListener
{
   /**
    * Set once in the constructor and never replaced in this class; hostChanged only resets the
    * GUI, so a host change keeps using this same instance. It is also handed to the viewer and to
    * the set chooser.
    */
   private transient GuidelinesDatabase guidelinesDatabase;
   
   /**
    * Vertical split with the guideline viewer on top and the procedure holder at the bottom; its
    * divider is recomputed on every content resize.
    */
   private JSplitPane documentViewer = new JSplitPane();
   private GuidelinePanel guidelineViewer;
   /**
    * Procedure text for the guideline currently shown; its pending edits are written to the
    * database in isLocked and reloaded from the guideline's procedure URL on reset.
    */
   private TextInputPanel procedurePanel = new TextInputPanel();
   /**
    * Titled wrapper around procedurePanel; hidden while no guideline page is shown, and held at
    * 125 pixels high whenever the window is resized.
    */
   private TitledPanel textPanelsHolder;
   
   private JMenuBar mainMenubar = new JMenuBar();
   
   // Menus and associated items. Global (i.e. menus that are common across
   // tools) are declared in ToolFrame and initialised in ToolFrame.
   private JMenu menuFile = new JMenu();
      private JMenuItem menuFileOpenGuidelineSet = new JMenuItem();
      private JMenuItem menuFileInstallGuidelineSet = new JMenuItem();
      private JMenuItem menuFileReplaceGuideline = new JMenuItem();
      private JMenuItem menuFileDeleteGuidelineSet = new JMenuItem();
      private JMenuItem menuFileExportGuidelineSet = new JMenuItem();
      private JMenuItem menuFilePageSetup = new JMenuItem();
      private JMenuItem menuFilePrint = new JMenuItem();
      private JMenuItem menuFileQuit = new JMenuItem();
   private JMenu menuEdit = new JMenu();
      private JMenuItem menuEditUndo = new JMenuItem();
      private JMenuItem menuEditCut = new JMenuItem();
      private JMenuItem menuEditCopy = new JMenuItem();
      private JMenuItem menuEditPaste = new JMenuItem();
      private JMenuItem menuEditSetPassword = new JMenuItem();
      private JMenuItem menuEditPreferences = new JMenuItem();
   // end Menus
   
   public MainFrame()
   {
      // Starts with exit-on-close; initComponents later switches to do-nothing, so closing the
      // window is routed through the unsaved-work check instead of ending the program directly.
      super(JFrame.EXIT_ON_CLOSE);
      
      // bundle and prefs are not declared in this class; both must be set here, before the
      // database choice below reads prefs and before any menu text is looked up.
      bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/guidelinetool/guidelinetool");
      setUserPreferences(UserPreferences.getPrefs());
      setToolSplashLoc("no/zenriro/hvrc/create/guidelinetool/images/splash.gif");
      
      guidelineViewer = new GuidelinePanel(this, this, "no/zenriro/hvrc/create/guidelinetool/about/index.html");
      guidelineViewer.setAdministrationMode(true);
      
      // Local-filesystem mode builds the database on the directory named by the create.data.dir
      // property; any other setting uses the HTTP-backed database.
      if (prefs.useLocalFilesystem())
         guidelinesDatabase = new FileGuidelinesDatabase(UserPreferences.getPrefs().getProperty("create.data.dir"));
      else
         guidelinesDatabase = new HttpGuidelinesDatabase();
      
      // Viewer and frame share this single database instance.
      guidelineViewer.setGuidelinesDatabase(guidelinesDatabase);
   }
   
   public void initComponents()
   {
      // Menus are built first, so the bar, including the menu the viewer supplies, exists before
      // the frame is laid out.
      initMenu();
      
      setResizable(true);
      setJMenuBar(mainMenubar);
      setLocation(new Point(0, 0));
      
      // A 16- and a 32-pixel icon are supplied; the 32-pixel image is reused for system
      // notifications on the next lines.
      HostPlatform.setFrameIcons(this,
         new String[]{"no/zenriro/hvrc/create/guidelinetool/images/guidelinetool16.gif",
         "no/zenriro/hvrc/create/guidelinetool/images/guidelinetool32.gif"});
      updateWindowTitle();
      initSystemNotifications("no/zenriro/hvrc/create/guidelinetool/images/guidelinetool32.gif");
      
      // A viewer initialisation failure is only logged; initialisation continues so the rest of
      // the frame still appears.
      try { guidelineViewer.initComponents(); }
      catch (Exception e)
      {
         System.err.println("Error: Failed to initialise guideline viewer.");
         System.err.println(e);
         e.printStackTrace();
      }
      
      // Create text data bar and hide (until guideline display)
      textPanelsHolder = new TitledPanel(bundle.getString("Procedure"));
      
      // Editable, because procedure text typed here is written back through setProcedure when
      // isLocked runs.
      procedurePanel.setEditable(true);
      procedurePanel.initComponents(this);
      
      // The panel is 120 pixels high inside a 125-pixel holder; that 125 is the same figure
      // thisWindowResizing forces on every resize and uses in its divider calculation.
      procedurePanel.setPreferredSize(new Dimension(650, 120));
      procedurePanel.setMinimumSize(new Dimension(580, 120));
      procedurePanel.setMaximumSize(new Dimension(10000, 10000));

      textPanelsHolder.setPreferredSize(new Dimension(650, 125));
      textPanelsHolder.setMinimumSize(new Dimension(580, 125));
      textPanelsHolder.setMaximumSize(new Dimension(10000, 180));
      textPanelsHolder.add(procedurePanel);
      // Stays hidden until linkActivated receives a URL that is not the index page.
      textPanelsHolder.setVisible(false);
      
      // add guideline viewer and procedure panel to splitter
      documentViewer.setPreferredSize(new Dimension(700, 680));
      documentViewer.setMinimumSize(new Dimension(580, 300));
      documentViewer.setMaximumSize(new Dimension(100000, 10000));
      // Without continuous layout, the two panes are re-laid out only when a divider drag ends.
      documentViewer.setContinuousLayout(false);
      documentViewer.setOneTouchExpandable(false);
      documentViewer.setDoubleBuffered(true);
      documentViewer.setOrientation(JSplitPane.VERTICAL_SPLIT);
      // The holder is added while hidden; once shown it occupies the bottom pane under the viewer.
      documentViewer.add(textPanelsHolder, JSplitPane.BOTTOM);
      documentViewer.add(guidelineViewer, JSplitPane.TOP);
      
      getContentPane().add(documentViewer);
   
      // add listeners
      procedurePanel.addResetActionListener(new ActionListener()
      {
         // Reset discards local edits by fetching the text again from the current guideline's
         // procedure URL.
         public void actionPerformed(ActionEvent e)
         {
            // reset procedure pane to original text from server
            procedurePanel.getText(guidelineViewer.getGuideline().getProcedureURL());
         }
      });
      
      // closing is handled by thisWindowClosing
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      
      addWindowListener(new WindowAdapter()
      {
         // Any close request from the window manager is handled as Exit.
         public void windowClosing(WindowEvent e)
         {
            thisWindowClosing(e);
         }
      });
      // Listening on the content pane, not the frame, so every content resize pins the procedure
      // holder height and moves the divider.
      getContentPane().addComponentListener(new ComponentAdapter()
      {
         public void componentResized(ComponentEvent e)
         {
            thisWindowResizing(e);
         }
      });
      
      // Open and install start disabled in initMenu and are enabled here only when already logged
      // in; install stays off in local-filesystem mode. A first run without a login shows the
      // welcome hint instead, and any later run without a login shows nothing.
      if (guidelinesDatabase.isLoggedIn())
      {
         menuFileOpenGuidelineSet.setEnabled(true);
         menuFileInstallGuidelineSet.setEnabled(!prefs.useLocalFilesystem());
      }
      else if (prefs.isFirstRun())
         JOptionPane.showMessageDialog(this, bundle.getString("Please_enter_a_valid_CREATE_host_address_in_the_Preferences_window")
            + "\n" + bundle.getString("(access_to_the_Preferences_window_is_via_the_Edit_menu)"),
            bundle.getString("Welcome_to_CREATE"), JOptionPane.INFORMATION_MESSAGE);
   }
   
   /**
    * Builds File, Edit, the viewer's menu and the inherited Help menu in that order, then sets
    * texts, enabled states and shortcuts, and finally hooks each item to its handler method.
    */
   private void initMenu()
   {
      // Menu items (some common menus are defined in ToolFrame, all in separate methods)
      mainMenubar.add(menuFile);
      mainMenubar.add(menuEdit);
      // The viewer supplies its own menu, which sits between Edit and Help.
      mainMenubar.add(guidelineViewer.getMenu());
      mainMenubar.add(menuHelp);
      
      // File menu
      menuFile.setRequestFocusEnabled(false);
      menuFile.setText(bundle.getString("File"));
      menuFile.add(menuFileInstallGuidelineSet);
      menuFile.add(new JSeparator());
      menuFile.add(menuFileOpenGuidelineSet);
      menuFile.add(new JSeparator());
      menuFile.add(menuFileExportGuidelineSet);
      menuFile.add(new JSeparator());
      menuFile.add(menuFileDeleteGuidelineSet);
      menuFile.add(new JSeparator());
      menuFile.add(menuFilePageSetup);
      menuFile.add(menuFilePrint);
      
      // On MacOSX, menu incorporated into screen top menubar
      if (!HostPlatform.isMacOSX())
      {
         // On macOS Quit and Preferences are not added to these menus, though their accelerators
         // and listeners are still set further down.
         menuFile.add(new JSeparator());
         menuFile.add(menuFileQuit);
      }
      
      menuFileInstallGuidelineSet.setText(bundle.getString("New..."));
      // Install, open, replace, export and delete start disabled: open and install wait for a
      // login, while the set-specific items wait for updateMenus after a set loads.
      menuFileInstallGuidelineSet.setEnabled(false);
      menuFileOpenGuidelineSet.setText(bundle.getString("Open..."));
      menuFileOpenGuidelineSet.setEnabled(false);
      menuFileReplaceGuideline.setText(bundle.getString("Replace_Guideline..."));
      menuFileReplaceGuideline.setEnabled(false);
      menuFileExportGuidelineSet.setText(bundle.getString("Export..."));
      menuFileExportGuidelineSet.setEnabled(false);
      menuFileDeleteGuidelineSet.setText(bundle.getString("Delete"));
      menuFileDeleteGuidelineSet.setEnabled(false);
      menuFilePageSetup.setText(bundle.getString("Page_Setup..."));
      menuFilePrint.setText(bundle.getString("Print..."));
      menuFileQuit.setText(bundle.getString("Exit"));
      
      // Edit menu
      menuEdit.setRequestFocusEnabled(false);
      menuEdit.setText(bundle.getString("Edit"));
      menuEdit.add(menuEditUndo);
      menuEdit.add(new JSeparator());
      menuEdit.add(menuEditCut);
      menuEdit.add(menuEditCopy);
      menuEdit.add(menuEditPaste);
      menuEdit.add(new JSeparator());
      menuEdit.add(menuEditSetPassword);
      
      // On MacOSX, menu incorporated into screen top menubar
      if (!HostPlatform.isMacOSX())
      {
         menuEdit.add(menuEditPreferences);
      }
      
      menuEditUndo.setEnabled(false);
      menuEditUndo.setText(bundle.getString("Undo"));
      menuEditCut.setEnabled(true);
      menuEditCut.setText(bundle.getString("Cut"));
      menuEditCopy.setEnabled(true);
      menuEditCopy.setText(bundle.getString("Copy"));
      menuEditPaste.setEnabled(true);
      menuEditPaste.setText(bundle.getString("Paste"));
      menuEditSetPassword.setText(bundle.getString("Set_Password..."));
      menuEditPreferences.setText(bundle.getString("Preferences..."));
      
      // Help menu
      initCommonHelpMenu();

      // Set Keyboard equivalences for menu Shortcuts
      int keyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
      // The mask is the platform's menu shortcut modifier, Command on macOS and Control elsewhere,
      // so Open becomes Command-O or Ctrl-O.
      KeyStroke installGuidelineKey = KeyStroke.getKeyStroke(KeyEvent.VK_N, keyMask);
      KeyStroke openGuidelineKey = KeyStroke.getKeyStroke(KeyEvent.VK_O, keyMask);
      KeyStroke printKey = KeyStroke.getKeyStroke(KeyEvent.VK_P, keyMask);
      KeyStroke quitKey = KeyStroke.getKeyStroke(KeyEvent.VK_Q, keyMask);
      KeyStroke undoKey = KeyStroke.getKeyStroke(KeyEvent.VK_Z, keyMask);
      KeyStroke cutKey = KeyStroke.getKeyStroke(KeyEvent.VK_X, keyMask);
      KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, keyMask);
      KeyStroke pasteKey = KeyStroke.getKeyStroke(KeyEvent.VK_V, keyMask);
      KeyStroke preferencesKey = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, keyMask);
      
      menuFileInstallGuidelineSet.setAccelerator(installGuidelineKey);
      menuFileOpenGuidelineSet.setAccelerator(openGuidelineKey);
      menuFilePrint.setAccelerator(printKey);
      menuFileQuit.setAccelerator(quitKey);
      menuEditUndo.setAccelerator(undoKey);
      menuEditCut.setAccelerator(cutKey);
      menuEditCopy.setAccelerator(copyKey);
      menuEditPaste.setAccelerator(pasteKey);
      menuEditPreferences.setAccelerator(preferencesKey);
      
      // Add menu actionlisteners
      menuFileOpenGuidelineSet.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
        	{
         	menuFileOpenGuidelineSetActionPerformed(e);
         }
      });
      menuFileInstallGuidelineSet.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            menuFileInstallGuidelineSetActionPerformed(e);
         }
      });
      menuFileReplaceGuideline.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            menuFileReplaceGuidelineActionPerformed(e);
         }
      });
      menuFileDeleteGuidelineSet.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            menuFileDeleteGuidelineSetActionPerformed(e);
         }
      });
      menuFileExportGuidelineSet.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            menuFileExportGuidelineSetActionPerformed(e);
         }
      });
      menuFileQuit.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            menuFileQuitActionPerformed(e);
         }
      });
      menuFilePageSetup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            menuFilePageSetupActionPerformed(e);
         }
      });
      menuFilePrint.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            menuFilePrintActionPerformed(e);
         }
      });
      menuEditSetPassword.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            menuEditSetPasswordActionPerformed(e);
         }
      });
      menuEditPreferences.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            menuEditPreferencesActionPerformed(ae);
         }
      });
      menuEditCut.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            menuEditCutActionPerformed(ae);
         }
      });
      menuEditCopy.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            menuEditCopyActionPerformed(ae);
         }
      });
      menuEditPaste.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            menuEditPasteActionPerformed(ae);
         }
      });
      
      // Register application actions with the desktop, if supported
      if (Desktop.isDesktopSupported())
      {
         // Registration happens only when the AWT Desktop API is available on this platform.
         DesktopAdapter.registerDesktopApplication(this);
      }
   }
   
   /**
    * Closing is treated exactly like Exit with a null event, so the unsaved-procedure check
    * applies before the program ends.
    */
   private void thisWindowClosing(WindowEvent event)
   {
      menuFileQuitActionPerformed(null);
   }
   
   /**
    * Keeps the bottom pane at a fixed 125-pixel height whatever the window size, leaving all extra
    * space to the guideline viewer.
    */
   private void thisWindowResizing(ComponentEvent event)
   {
      // maintain preferred size for procedure panel when window resized
      Dimension size = textPanelsHolder.getSize();
      textPanelsHolder.setSize(new Dimension(size.width, 125));
      // resetToPreferredSizes runs first; the explicit divider location set next overrides where
      // it puts the divider.
      documentViewer.resetToPreferredSizes();
      // Divider sits 125 pixels plus its own thickness above the bottom; with a 700-pixel split
      // pane and a 5-pixel divider it goes to 700 - (125 + 5) = 570.
      documentViewer.setDividerLocation(documentViewer.getSize().height
         - (125 + documentViewer.getDividerSize()));
      validate();
   }
   
   /**
    * Local mode shows the tool name, or only the set's full name once a set is loaded. Online mode
    * shows the tool name with a not-logged-in note or with user @ host, and appends the full name
    * once a set is loaded; user u on host h gives tool name + ": (u @ h) " + full name.
    */
   public void updateWindowTitle()
   {
      if (prefs.useLocalFilesystem())
      {
         if (guidelineViewer.getNumberOfGuidelines() == 0)
            setTitle(bundle.getString("Guideline_Tool"));
         else
            setTitle(guidelineViewer.getGuidelineSetFullName());
      }
      else // not standalone, online mode
      {
         if (guidelineViewer.getNumberOfGuidelines() == 0)
            if (!guidelinesDatabase.isLoggedIn())
               setTitle(bundle.getString("Guideline_Tool")
                  + ": (" + bundle.getString("not_logged_in") + ")");
            else
               setTitle(bundle.getString("Guideline_Tool")
                  + ": (" + guidelinesDatabase.getUsername()
                  + " @ " + guidelinesDatabase.getHost() + ")");
         else
            setTitle(bundle.getString("Guideline_Tool")
               + ": (" + guidelinesDatabase.getUsername()
               + " @ " +  guidelinesDatabase.getHost() + ") "
               + guidelineViewer.getGuidelineSetFullName());
      }
   }
   
   /**
    * Exit is blocked while isLocked reports unsaved procedure text; isLocked first tries to save
    * that text, so exit is refused only when changes are still pending after the save attempt.
    */
   protected void menuFileQuitActionPerformed(ActionEvent event)
   {
      // check for unsaved work (procedure) before exit
      if (isLocked())
      {
         showWarning(bundle.getString("You_are_not_permitted_to_exit_this_application_until_you_have_finished") + "\n"
            + bundle.getString("working_on_a_procedure_or_comment.") + "\n\n"
            + bundle.getString("Click_on_the_appropriate_Save_or_Reset_button_to_confirm_or_reject") + " \n"
            + bundle.getString("the_changes_you_have_made_to_this_guideline_and_try_again."),
            bundle.getString("Unsaved_Work_Warning"));
         return;
      }
      
      doExit();
   }
   
   /**
    * Hides the window, then System.exit(0) ends the JVM, so nothing after this call in the caller
    * runs.
    */
   public void doExit()
   {
      setVisible(false);
      System.exit(0);
   }
   
   /**
    * Deferred with invokeLater so the chooser opens after the menu event has finished processing.
    */
   private void menuFileOpenGuidelineSetActionPerformed(ActionEvent e) 
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            selectGuidelineSet();
         }
      });
   }
   
   private void menuFileInstallGuidelineSetActionPerformed(ActionEvent e)
   {
      installGuidelineSet();
   }
   
   private void menuFileReplaceGuidelineActionPerformed(ActionEvent e)
   {
      replaceGuideline();
   }
   
   private void menuFileDeleteGuidelineSetActionPerformed(ActionEvent e)
   {
      deleteGuidelineSet();
   }

   private void menuFileExportGuidelineSetActionPerformed(ActionEvent e)
   {
      exportGuidelineSet();
   }

   private void menuFilePageSetupActionPerformed(ActionEvent e)
   {
      PrintUtilities.pageSetup();
   }
   
   // catch stroke for Print
   protected void menuFilePrintActionPerformed(ActionEvent event)
   {
      // The wait cursor goes on the viewer's editor pane rather than the frame, and is reset on
      // both the cancel path and the normal path below.
      guidelineViewer.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      // print later on the event thread, after the wait cursor is shown
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            PrintUtilities outputJob = new PrintUtilities();
            // The guideline page prints first; the same job object is then reused for the
            // procedure, so cancelling here also skips the procedure.
            guidelineViewer.printOut(outputJob, true);
            
            // if 'cancel' pressed, don't print procedure
            if (outputJob.isCancelled())
            {
               guidelineViewer.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               return;
            }
            
            // Procedure text is printed only while its panel is on screen, that is after a
            // non-index guideline link has been followed.
            if (procedurePanel.isShowing())
               procedurePanel.printOut(outputJob, false);
            
            // revert to default cursor
            guidelineViewer.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
      });
   }
   
   /**
    * Fetches the set list under a wait cursor, shows the modal chooser only when that list is
    * non-null and non-empty, and then loads whichever set the chooser reports as selected.
    */
   public void selectGuidelineSet()
   {
      GuidelineSetChooser choice = new GuidelineSetChooser(this, guidelinesDatabase);
      choice.setLocationRelativeTo(guidelineViewer);
      
      // load in guideline set query to database, while cursor is waiting
      guidelineViewer.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // The query runs on the calling thread, which is the event thread when reached from the
      // menu, so the interface waits for the database to answer.
      ArrayList guidelineSets = guidelinesDatabase.getGuidelineSets();
      
      // revert to default cursor
      guidelineViewer.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      
      // bypass popup if cannot connect to database or if there are no guideline sets installed
      if (guidelineSets != null && guidelinesDatabase.getGuidelineSets().size() > 0)
         choice.setVisible(true);
      
      // Checked even when the chooser was never shown; whatever getSelectedSet then returns
      // decides whether anything loads.
      if (choice.getSelectedSet() != null)
      {
         guidelineViewer.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         // Loading goes through initialiseGuidelineSet so the menus and title follow the new set.
         initialiseGuidelineSet(choice.getSelectedSet());
         guidelineViewer.getEditorPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
   }
   
   /**
    * Install flow: pick a zip or directory, unpack it if needed, and collect set info in a modal
    * dialog that is saved into the directory. A same-named set is replaced after confirmation,
    * then the set is added and the database result reported. Cancelling the file chooser or the
    * info dialog returns before any database call.
    */
   public void installGuidelineSet()
   {
      // database result: 1 = saved, 0 = failed, 2 = permission denied / set in use
      int method = 1;
      
      GuidelineSet guidelineSet;
      
      File guidelineSetDir = null;
      File guidelineSetArchive = null;
      
      // create new GuidelineSet, read the directory or zip selected by user and
      // display the panel for inputting guideline set info
      guidelineSet = new GuidelineSet();
      
      JFileChooser choice = new JFileChooser();
      javax.swing.filechooser.FileFilter[] initialFilters = choice.getChoosableFileFilters();
      
      choice.setDialogTitle(bundle.getString("Select_a_guideline_set"));
      choice.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      // Drops the first of the chooser's initial filters before the zip filter is made current.
      choice.removeChoosableFileFilter(initialFilters[0]);
      
      CustomFilter onlyZipsFilter = new CustomFilter("zip");
      onlyZipsFilter.setDescription("Guideline Set Data");
      choice.setFileFilter(onlyZipsFilter);
      
      int returnVal;
      
      // With the cross-platform look and feel on macOS the dialog gets a custom approve label;
      // every other case uses the standard Open dialog.
      if (HostPlatform.isMacOSX() && HostPlatform.isCrossPlatformLookAndFeel())
         returnVal = choice.showDialog(this, bundle.getString("Select"));
      else
         returnVal = choice.showOpenDialog(this);
      
      if (returnVal != JFileChooser.APPROVE_OPTION)
         return;
      
      guidelineSetArchive = choice.getSelectedFile();
      
      // A directory is used as it is; a zip is unpacked by ZipHelper, and a null result ends the
      // install without any message.
      if (guidelineSetArchive.isDirectory())
         guidelineSetDir = guidelineSetArchive;
      else
      {
         // read new guideline set data from zip file
         guidelineSetDir = ZipHelper.unzip(guidelineSetArchive, null);
         
         if (guidelineSetDir == null)
            return;
      }
      
      // The set name is the directory name with spaces turned into underscores, so a directory "My
      // Set" gives the name "My_Set".
      guidelineSet.setName(guidelineSetDir.getName().replace(' ','_'));
      
      final GuidelineSetInfoPanel infoPanel = new GuidelineSetInfoPanel(guidelineSetDir, guidelineSet.getName());
      
      // create JDialog containing both info-collector panel and it's buttons
      final JButton cancelButton = new JButton(bundle.getString("Cancel"));
      // cancelButton is created before the dialog because the overridden createRootPane, which
      // builds the root pane for the new dialog, captures it for the Escape binding.
      final JDialog labelDialog = new JDialog(this)
      {
         protected JRootPane createRootPane()
         {
            // Pressing Escape anywhere in the dialog acts like clicking Cancel.
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            JRootPane rootPane = new JRootPane();
            rootPane.registerKeyboardAction(new ActionListener()
            {
               public void actionPerformed(ActionEvent actionEvent)
               {
                  cancelButton.doClick();
               }
            }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
            return rootPane;
         }
      };
      JButton okButton = new JButton(bundle.getString("OK"));
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout());
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      
      // Cancel, not OK, is the default button, so pressing Enter closes the dialog without
      // confirming.
      labelDialog.getRootPane().setDefaultButton(cancelButton);
      
      okButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // OK hides the dialog only when the info panel accepts its input; otherwise the dialog
            // stays open for correction.
            if (infoPanel.confirm())
               labelDialog.setVisible(false);
         }
      });
      
      cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            labelDialog.setVisible(false);
         }
      });
      
      labelDialog.getContentPane().setLayout(new BorderLayout());
      labelDialog.getContentPane().add(infoPanel, BorderLayout.CENTER);
      // Modal, so the setVisible(true) below blocks until OK or Cancel hides the dialog; only then
      // is isConfirmed read.
      labelDialog.setModal(true);
      labelDialog.setSize(350, 360);
      labelDialog.setResizable(false);
      labelDialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      labelDialog.setLocationRelativeTo(this);
      labelDialog.setTitle(bundle.getString("Guideline_Set_Info"));
      labelDialog.setVisible(true);
      
      // save guideline set info
      if (infoPanel.isConfirmed())
      {
         // Set info is written into the chosen or unpacked directory before anything is sent to
         // the database; a write failure ends the install.
         try { infoPanel.saveInfo(guidelineSetDir); }
       	catch (Exception e)
         {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, bundle.getString("Failed_to_write_set_info_to_local_disk.") + "\n"
               + bundle.getString("Check_your_file_write_permissions_and_try_again."),
               bundle.getString("File_Write_Error"), JOptionPane.WARNING_MESSAGE);
            return;
         }
      }
      else
      {
         if (CREATEVersion.DEBUG) System.out.println("MainFrame: User aborted installation");
         return;
      }
      
      // Type and full name come from the dialog; the name was already taken from the directory.
      guidelineSet.setType(infoPanel.getGuidelineSetType());
      guidelineSet.setFullName(infoPanel.getGuidelineSetFullName());
      
      // Replacing an existing set means a delete followed by the normal add; answering no to the
      // first prompt ends the install with no database change.
      if (guidelinesDatabase.guidelineSetExists(guidelineSet))
      {
         // give option to delete existing guideline set (permission-dependent)
         if (JOptionPane.showOptionDialog(this, bundle.getString("A_guideline_set_with_the_same_name_as_the_selected_set_already_exists") + "\n"
            + bundle.getString("Do_you_want_to_replace_the_guideline_set_on_the_server"),
            bundle.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.YES_OPTION)
            
            return;
         else
         {
            // The delete result feeds method: 0 or an exception skips the add and reports failure,
            // 1 goes straight on, and 2 needs a second confirmation.
            try { method = guidelinesDatabase.deleteGuidelineSet(guidelineSet); }
            catch (Exception e)
            {
               System.err.println("MainFrame: Deleting existing guideline set failed during install");
               e.printStackTrace();
               method = 0;
            }
            
            // After a yes to the in-use prompt, method stays 2, which is not 0, so the add still
            // runs and its result replaces the 2.
            if (method == 2)
            {
               // guideline is in use by at least one project, confirm replacement
               if (JOptionPane.showOptionDialog(this,
                  bundle.getString("The_guideline_set_is_being_used_by_existing_projects") + "\n"
                  + bundle.getString("Replacing_the_set_may_invalidate_work_done_by_project_members") + "\n"
                  + bundle.getString("Do_you_want_to_replace_the_guideline_set_on_the_server"),
                  bundle.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.YES_OPTION)
               {
                  return;
               }
            }
         }
      }
      
      // add Guideline Set to database
      try
      {
         // Traced cases: a new set keeps method 1 and is added; a delete that returned 0 skips the
         // add and the switch shows the database-update error.
         if (method != 0)
            method = guidelinesDatabase.addGuidelineSet(guidelineSet, guidelineSetDir);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         // Any exception from the add is shown as an invalid server address, whatever its cause.
         showError(bundle.getString("Failed_to_install_guideline_set") + " "
            + bundle.getString("(invalid_server_address)"),
            bundle.getString("Invalid_Server_Address_Error"));
         return;
      }
      
      switch (method)
      {
         // Success loads the new set into the viewer, which also refreshes menus and title.
         case 1:
            // select new guideline Set
            initialiseGuidelineSet(guidelineSet);
            break;
         case 0:
            showError(bundle.getString("Failed_to_install_guideline_set") + " "
               + bundle.getString("(database_update_failed_on_server)"),
               bundle.getString("Install_Failed"));
            break;
         case 2:
            showWarning(bundle.getString("Failed_to_install_guideline_set") + " "
               + bundle.getString("(permission_denied)"),
               bundle.getString("Install_Failed"));
            break;
         // Any code other than 0, 1 or 2 from the database ends here.
         default:
            showError(bundle.getString("Failed_to_install_guideline_set")
               + bundle.getString("_")
               + bundle.getString("(server_update_failed_but_reason_unknown)"),
               bundle.getString("Install_Failed"));
      }
   }
   
   public void replaceGuideline()
   {
      System.err.println("MainFrame: replaceGuideline(): Not implemented");
   }
   
   /**
    * After confirmation, deletes the set shown in the viewer; success returns to the default page,
    * and the other codes show an error or warning.
    */
   public void deleteGuidelineSet()
   {
      // database result: 1 = deleted, 0 = failed, 2 = permission denied
      int method = 1;
      
      // confirm user wishes to delete this guideline set
      if (JOptionPane.showOptionDialog(this,
         bundle.getString("Are_you_sure_that_you_want_to_delete_this_guideline_set?"),
         bundle.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
         JOptionPane.QUESTION_MESSAGE, null, null, null)
         != JOptionPane.YES_OPTION)
         return;
      
      // delete on database
      try { method = guidelinesDatabase.deleteGuidelineSet(guidelineViewer.getGuidelineSet()); }
      catch (Exception e)
      {
         // Every exception from the delete call is shown as an invalid server address.
         showError(bundle.getString("Failed_to_delete_guideline_set") + bundle.getString("_")
            + bundle.getString("(invalid_server_address)"),
            bundle.getString("Invalid_Server_Address_Error"));
         return;
      }
      
      switch (method)
      {
         case 1:
            initialiseDefaultPage();
            break;
         case 0:
            showError(bundle.getString("Failed_to_delete_guideline_set") + " "
               + bundle.getString("(database_update_failed_on_server)"), bundle.getString("Delete_Failed"));
            break;
         case 2:
            showWarning(bundle.getString("Failed_to_delete_guideline_set") + " "
               + bundle.getString("(permission_denied)"), bundle.getString("Delete_Failed"));
            break;
         default:
            showError(bundle.getString("Failed_to_delete_guideline_set") + " "
               + bundle.getString("(server_update_failed_but_reason_unknown)"), bundle.getString("Delete_Failed"));
      }
   }
   
   /**
    * Exports the viewer's current set into a directory chosen by the user, creating that directory
    * when absent; only failures produce a message.
    */
   public void exportGuidelineSet()
   {
      // database result: 1 = exported, 0 = failed, 2 = permission denied
      int method;
      
      // select local directory to export into
      JFileChooser choice = new JFileChooser();
      choice.setDialogTitle(bundle.getString("Select_a_directory_to_export_guideline_set_to"));
      choice.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      
      int optionSelected;
      
      if (HostPlatform.isMacOSX() && HostPlatform.isCrossPlatformLookAndFeel())
         optionSelected = choice.showDialog(this, bundle.getString("Select"));
      else
         optionSelected = choice.showOpenDialog(this);
      
      if (optionSelected != JFileChooser.APPROVE_OPTION)
         return;
      
      File exportDir = choice.getSelectedFile();
      
      // A failed mkdir throws into the catch below, which shows the same message as a failed
      // database call.
      try
      {
         // create export directory if it doesn't exist
         if (!exportDir.exists())
            if (!exportDir.mkdir())
               throw new Exception("Failed to create temporary storage space");
         
         // The set exported is the one the viewer currently shows.
         method = guidelinesDatabase.exportGuidelineSet(guidelineViewer.getGuidelineSet(), exportDir);
      }
      catch (Exception e)
      {
         showError(bundle.getString("Failed_to_export_guideline_set")
            + bundle.getString("_")
            + bundle.getString("(invalid_server_address)"),
            bundle.getString("Invalid_Server_Address_Error"));
         return;
      }
      
      switch (method)
      {
         // A successful export shows no message.
         case 1:
            // do nothing
            break;
         case 0:
            showError(bundle.getString("Failed_to_export_guideline_set") + " "
               + bundle.getString("(request_failed_on_server)"), bundle.getString("Export_Failed"));
            break;
         case 2:
            showWarning(bundle.getString("Failed_to_export_guideline_set") + " "
               + bundle.getString("(permission_denied)"), bundle.getString("Export_Failed"));
            break;
         default:
            showError(bundle.getString("Failed_to_export_guideline_set") + " "
               + bundle.getString("(request_failed_but_reason_unknown)"), bundle.getString("Export_Failed"));
      }
      
   }
   
   /**
    * Replace, delete and export are enabled exactly when the viewer holds at least one guideline;
    * a count of zero, for example after a delete, disables all three.
    */
   private void updateMenus()
   {
      if (guidelineViewer.getNumberOfGuidelines() == 0)
      {
         menuFileReplaceGuideline.setEnabled(false);
         menuFileDeleteGuidelineSet.setEnabled(false);
         menuFileExportGuidelineSet.setEnabled(false);
      }
      else
      {
         menuFileReplaceGuideline.setEnabled(true);
         menuFileDeleteGuidelineSet.setEnabled(true);
         menuFileExportGuidelineSet.setEnabled(true);
      }
   }
      
   /**
    * Hides the procedure holder before loading, so no procedure text from the previous set stays
    * visible, then brings menus and title in line with the viewer and revalidates the layout.
    */
   public void initialiseGuidelineSet(GuidelineSet guidelineSet)
   {
      textPanelsHolder.setVisible(false);
      guidelineViewer.initialiseGuidelineSet(guidelineSet);
      updateMenus();
      updateWindowTitle();
      validate();
   }
   
   /**
    * Same sequence as initialiseGuidelineSet but returns the viewer to its default page; menus
    * then follow whatever guideline count the viewer reports.
    */
   public void initialiseDefaultPage()
   {
      textPanelsHolder.setVisible(false);
      guidelineViewer.initialiseDefaultPage();
      updateMenus();
      updateWindowTitle();
      validate();
   }
   
   public boolean isIndex()
   {
      return guidelineViewer.isIndex();
   }
   
   public URL getPage()
   {
      return guidelineViewer.getPage();
   }
   
   public final void hyperlinkUpdate(HyperlinkEvent event)
   {
      // Every hyperlink event from the viewer is handled as a link activation of its URL.
      linkActivated(event.getURL());
   }
   
   /**
    * The viewer navigates first; an index URL then clears and hides the procedure, while any other
    * page shows the holder and loads that guideline's procedure text under a wait cursor.
    */
   public void linkActivated(URL url)
   {
      guidelineViewer.linkActivated(url);
      
      // if we are in root, hide procedure panel, otherwise wait cursor,
      // display then load procedure text
      if (guidelineViewer.isIndex(url))
      {
         procedurePanel.clearText();
         textPanelsHolder.setVisible(false);
         validate();
      }
      else
      {
         Cursor oldCursor = getCursor();
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         
         if (!textPanelsHolder.isVisible())
         {
            textPanelsHolder.setVisible(true);
            // Only on first reveal is the divider placed 180 pixels above the frame's bottom, so
            // an 800-pixel-high frame gives 620; later links leave the divider where it is.
            documentViewer.setDividerLocation(this.getHeight() - 180);
         }
         
         validate();
         // The text is fetched on this thread; the previous cursor is restored only after it
         // returns.
         procedurePanel.getText(guidelineViewer.getGuideline().getProcedureURL());
         setCursor(oldCursor);
      }
   }
   
   private void menuEditSetPasswordActionPerformed(ActionEvent e)
   {
      // Changing the password requires a login; everything after that is handled by
      // SetPasswordDialog.
      if (guidelinesDatabase.isLoggedIn())
         new SetPasswordDialog(this, prefs, true);
      else
         showWarning(bundle.getString("You_must_log_onto_a_server_before_you_can_change_your_password"),
            bundle.getString("Set_Password_Denied"));
   }
   
   private void menuEditCutActionPerformed(ActionEvent e)
   {
      if (guidelineViewer.getEditorPane().getSelectedText() != null)
         guidelineViewer.getEditorPane().copy();
      
      // The procedure panel acts only when it has a selection.
      if (procedurePanel.getSelectedText() != null)
         procedurePanel.cut();
   }
   
   /**
    * Copies from whichever of the viewer and procedure panel has selected text; if both do, the
    * procedure copy runs last and its text ends up on the clipboard.
    */
   private void menuEditCopyActionPerformed(ActionEvent e)
   {
      if (guidelineViewer.getEditorPane().getSelectedText() != null)
         guidelineViewer.getEditorPane().copy();
      
      if (procedurePanel.getSelectedText() != null)
         procedurePanel.copy();
   }
   
   private void menuEditPasteActionPerformed(ActionEvent e)
   {
      try
      {
         // Paste works only when the focused component is a JTextArea; any other focus owner fails
         // the cast and is just logged.
         JTextArea paste = (JTextArea) getFocusOwner();
         paste.paste();
      }
      catch (ClassCastException ex)
      {
         System.err.println("MainFrame: Illegal paste attempted: " + ex);
      }
   }
   
   /**
    * Open needs a login and install also needs online mode. The viewer then returns to its default
    * page, which refreshes the set menus and the title as well.
    */
   public void resetGUI()
   {
      // if we are logged out, do not display controls for "installing" etc.
      if (!guidelinesDatabase.isLoggedIn())
      {
         menuFileOpenGuidelineSet.setEnabled(false);
         menuFileInstallGuidelineSet.setEnabled(false);
      }
      else
      {
         menuFileOpenGuidelineSet.setEnabled(true);
         if (prefs.useLocalFilesystem())
            menuFileInstallGuidelineSet.setEnabled(false);
         else
            menuFileInstallGuidelineSet.setEnabled(true);
      }
      
      initialiseDefaultPage();
   }
   
   public void hostChanged()
   {
      // A host change leads to a full GUI reset against the same database instance.
      resetGUI();
   }
   
   /**
    * Any unsaved procedure text is written to the database here, and the database result is passed
    * to procedurePanel.saved(). The method then returns true only if unsaved changes remain after
    * this save attempt.
    */
   public boolean isLocked()
   {
      // With no pending edits nothing is sent to the database, and the result comes straight from
      // the second hasUnsavedChanges call.
      if (procedurePanel.hasUnsavedChanges())
      {
         procedurePanel.saved(guidelinesDatabase.setProcedure(guidelineViewer.getGuidelineSet(),
            guidelineViewer.getGuideline(), procedurePanel.getText()));
      }
      
      return procedurePanel.hasUnsavedChanges();
   }
}
