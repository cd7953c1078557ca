/*
 * Main window of the project-management tool. It builds a menu bar and nested tabs over seven
 * project panels, and runs new, open, save and delete of a project configuration against the
 * shared ProjectDatabase and the Server session. The panels array ties these together: loading,
 * saving, initialising, clearing, the unsaved-change check and window closing all walk it in one
 * fixed order, and updateProgress labels each step by that index. editMode, new or modify, decides
 * three things: whether a save first creates a project record, which menu items are enabled, and
 * what the title shows. Panel work runs in a SwingWorker while a ProgressMonitor is shown, and
 * initComponents must run before the frame is displayed.
 */
package no.zenriro.hvrc.create.pmtool;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.about.LatestVersionChecker;
import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.SetPasswordDialog;
import no.zenriro.hvrc.create.core.preferences.HostChangedListener;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.pmtool.details.InfoPanel;
import no.zenriro.hvrc.create.pmtool.guidelines.GuidelineConfigPanel;
import no.zenriro.hvrc.create.pmtool.modelbank.ModelBankConfigPanel;
import no.zenriro.hvrc.create.pmtool.users.UserPanel;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.browser.ProjectBrowser;
import no.zenriro.hvrc.create.util.project.browser.ProjectSelectedListener;
import no.zenriro.hvrc.create.util.project.ui.MessageWindow;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 *  CREATE Project Management Tool main GUI window.
 */
public final class MainFrame extends ToolFrame
    implements HostChangedListener, ProjectSelectedListener
  {

    //--- Constants ---//

    /** menu enable modes */
    private static final int EDIT_NEW = 0;
    /**
     * EDIT_NEW means the current project has no database record yet, so saving must first create
     * one under a name the user enters. EDIT_MODIFY means an existing project was opened or has
     * just been saved, which also enables Delete and Project Messages.
     */
    private static final int EDIT_MODIFY = 1;

    /**
     * Starts as EDIT_NEW. doOpen and doSave move it to EDIT_MODIFY, and doOpen as template and
     * resetGUI set it back to EDIT_NEW. updateWindowTitle, doSave and doDelete all branch on it.
     */
    private int editMode = EDIT_NEW;

    /** panels */
    private InfoPanel infoPanel;
    private UserPanel userPanel;
    /**
     * Nested tab panes placed inside mainPanel. A tab change in these two, or in mainPanel, closes
     * the secondary windows of every panel.
     */
    private JTabbedPane guidelinePanel;
    private JTabbedPane modelbankPanel;
    private GuidelineConfigPanel designGuidelinePanel;
    private GuidelineConfigPanel reviewGuidelinePanel;
    private ModelBankConfigPanel manikinPanel;
    private ModelBankConfigPanel roomPanel;
    private ModelBankConfigPanel modelPanel;

    /**
     * Created on first use of the Project Messages item and reused after that. closeWindows
     * disposes it and sets it back to null, so the next request builds a fresh window.
     */
    private MessageWindow messageWindow = null;

    /** menus */
    private JMenuBar mainMenubar = new JMenuBar();
    private JMenu menuFile = new JMenu();
    private JMenuItem menuFileNewProjectConfig = new JMenuItem();
    private JMenuItem menuFileOpenProjectConfig = new JMenuItem();
    private JMenuItem menuFileOpenAsNewProjectConfig = new JMenuItem();
    private JMenuItem menuFileSaveProjectConfig = new JMenuItem();
    private JMenuItem menuFileDeleteProjectConfig = new JMenuItem();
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
    private JMenu menuWindow = new JMenu();
    private JMenuItem menuWindowProjectMessages = new JMenuItem();

    private JTabbedPane mainPanel;

    /** true once the frame size has been adjusted for the menu bar */
    private boolean mShown = false;

    public MainFrame()
     {
      super( 5 );
      // Every label and message in this frame is looked up in this bundle, so it must be loaded
      // before initComponents or initMenu run.
      bundle = ResourceBundle.getBundle( "no/zenriro/hvrc/create/pmtool/pmtool" );
      setUserPreferences( UserPreferences.getPrefs() );
      setToolSplashLoc( "no/zenriro/hvrc/create/pmtool/images/splash.gif" );
     }


    //--- GUI ---//

    public void initComponents()
     {
      // menu
      initMenu();

      // window
      setSize( new Dimension( 704, 560 ) );
      setLocation( new Point( 0, 0 ) );  // force to top-left
      setResizable( false );
      // The frame does nothing on its own when closed. The window listener added below routes
      // closing through the quit path, so the unsaved-change confirmation always gets a chance to
      // cancel.
      setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
      HostPlatform.setFrameIcons( this, 
        new String[] { "no/zenriro/hvrc/create/pmtool/images/pmtool16.gif", "no/zenriro/hvrc/create/pmtool/images/pmtool32.gif" } );
      updateWindowTitle();

      initSystemNotifications( "no/zenriro/hvrc/create/pmtool/images/pmtool32.gif" );

      // panel
      infoPanel = new InfoPanel();
      userPanel = new UserPanel();
	    designGuidelinePanel = new GuidelineConfigPanel( 1 );
	    reviewGuidelinePanel = new GuidelineConfigPanel( 2 );
      guidelinePanel = new JTabbedPane();
      guidelinePanel.addTab( bundle.getString("Design_Set"), designGuidelinePanel );
      guidelinePanel.addTab( bundle.getString("Review_Set"), reviewGuidelinePanel );
      designGuidelinePanel.setOwner( this );
      reviewGuidelinePanel.setOwner( this );

	    manikinPanel = new ModelBankConfigPanel( "manikins" );
      manikinPanel.setLabels( bundle.getString("Available_Manikins:"), bundle.getString("Project_Manikins:") );
      manikinPanel.setOwner( this );
	    roomPanel = new ModelBankConfigPanel( "rooms" );
      roomPanel.setLabels( bundle.getString("Available_Rooms:"), bundle.getString("Project_Rooms:") );
      roomPanel.setOwner( this );
	    modelPanel = new ModelBankConfigPanel( "models" );
      modelPanel.setLabels( bundle.getString("Available_Models:"), bundle.getString("Project_Models:") );
      modelPanel.setOwner( this );
      modelbankPanel = new JTabbedPane();
      modelbankPanel.addTab( bundle.getString("Manikins"), manikinPanel );
      modelbankPanel.addTab( bundle.getString("Models"), modelPanel );
      modelbankPanel.addTab( bundle.getString("Rooms"), roomPanel );

	    mainPanel = new JTabbedPane();
	    mainPanel.addTab( bundle.getString("Details"), infoPanel );
	    mainPanel.addTab( bundle.getString("Users"), userPanel );
      mainPanel.addTab( bundle.getString("Guidelines"), guidelinePanel );
	    mainPanel.addTab( bundle.getString("Models"), modelbankPanel );

	    getContentPane().add( mainPanel );

	    // The order here is the order of loading, saving and initialising, and it must match the
	    // step labels in updateProgress (0 users through 6 details). Each ProgressMonitor is sized
	    // by this array's length, so adding a panel also needs a new label case there.
	    panels = new PMPanel[7];
	    panels[0] = userPanel;
	    panels[1] = designGuidelinePanel;
	    panels[2] = reviewGuidelinePanel;
	    panels[3] = manikinPanel;
	    panels[4] = roomPanel;
	    panels[5] = modelPanel;
	    panels[6] = infoPanel;

	    // event listener
	    addWindowListener( new WindowAdapter()
		    {
		      public void windowClosing( WindowEvent event )
		       {
 	            thisWindowClosing( event );
		       }
		    } );

	    getContentPane().addComponentListener( new ComponentAdapter()
		    {
		      public void componentResized( ComponentEvent event )
		       {
			        thisWindowResizing( event );
		       }
		    } );

	    // Switching tabs at any of the three levels closes the pop-up windows that the panels
	    // opened, so none stays attached to a panel that is no longer visible.
	    guidelinePanel.addChangeListener( new ChangeListener()
		    {
		      public void stateChanged( ChangeEvent event )
		       {
			        mainPanelStateChanged( event );
		       }
		    } );

	    modelbankPanel.addChangeListener( new ChangeListener()
		    {
		      public void stateChanged( ChangeEvent event )
		       {
			        mainPanelStateChanged( event );
		       }
		    } );

	    mainPanel.addChangeListener( new ChangeListener()
		    {
		      public void stateChanged( ChangeEvent event )
		       {
			        mainPanelStateChanged( event );
		       }
		    } );

      // Marks the shared ProjectDatabase for admin use before any project is created or opened
      // from this frame.
      ProjectDatabase.getInstance().setIsAdmin( true );
     }

    private void initMenu()
     {
      // The menu bar must be installed here, before the frame becomes displayable, because
      // addNotify reads it to grow the frame height.
      setJMenuBar( mainMenubar );
	    mainMenubar.add( menuFile );
	    mainMenubar.add( menuEdit );
      mainMenubar.add( menuWindow );
	    mainMenubar.add( menuHelp );

	    // Makes popup menus heavyweight windows, so menus are not hidden behind heavyweight
	    // components in the content area.
	    JPopupMenu.setDefaultLightWeightPopupEnabled( false );

      // File menu
      menuFile.setRequestFocusEnabled( false );
      menuFile.setText( bundle.getString("File") );
      menuFile.add( menuFileNewProjectConfig );
      menuFile.add( new JSeparator() );
	    menuFile.add( menuFileOpenProjectConfig );
      menuFile.add( menuFileOpenAsNewProjectConfig );
      menuFile.add( new JSeparator() );
	    menuFile.add( menuFileSaveProjectConfig );
      menuFile.add( new JSeparator() );
      menuFile.add( menuFileDeleteProjectConfig );
      menuFile.add( new JSeparator() );
	    menuFile.add( menuFilePageSetup );
	    menuFile.add( menuFilePrint );
	    // On macOS the Exit item and its separator are left out of the File menu; Preferences is
	    // likewise left out of the Edit menu below.
	    if( !HostPlatform.isMacOSX() )
       {
        menuFile.add( new JSeparator() );
	      menuFile.add( menuFileQuit );
       }

      menuFileNewProjectConfig.setEnabled( true );
	    menuFileNewProjectConfig.setText( bundle.getString("New") );
	    menuFileOpenProjectConfig.setEnabled( true );
	    menuFileOpenProjectConfig.setText( bundle.getString("Open...") );
      menuFileOpenAsNewProjectConfig.setEnabled( true );
      menuFileOpenAsNewProjectConfig.setText( bundle.getString("Open_As_Template...") );
	    // Save and Delete start disabled because no project exists yet. resetGUI and doOpen enable
	    // them once a new or opened project is loaded into the panels.
	    menuFileSaveProjectConfig.setEnabled( false );
	    menuFileSaveProjectConfig.setText( bundle.getString("Save") );
      menuFileDeleteProjectConfig.setEnabled( false );
      menuFileDeleteProjectConfig.setText( bundle.getString("Delete") );
	    menuFilePageSetup.setEnabled( false );
	    menuFilePageSetup.setText( bundle.getString("Page_Setup...") );
	    menuFilePrint.setEnabled( false );
	    menuFilePrint.setText( bundle.getString("Print...") );
	    menuFileQuit.setText( bundle.getString("Exit") );

      // Edit menu
	    menuEdit.setRequestFocusEnabled( false );
	    menuEdit.setText( bundle.getString("Edit") );
	    menuEdit.add( menuEditUndo );
	    menuEdit.add( new JSeparator() );
	    menuEdit.add( menuEditCut );
	    menuEdit.add( menuEditCopy );
	    menuEdit.add( menuEditPaste );
	    menuEdit.add( new JSeparator() );
	    menuEdit.add( menuEditSetPassword );
      if( !HostPlatform.isMacOSX() )
       menuEdit.add( menuEditPreferences );

      menuEditUndo.setEnabled( false );
      menuEditUndo.setText( bundle.getString("Undo") );
	    menuEditCut.setEnabled( false );
	    menuEditCut.setText( bundle.getString("Cut") );
      menuEditCopy.setEnabled( false );
      menuEditCopy.setText( bundle.getString("Copy") );
      menuEditPaste.setEnabled( false );
      menuEditPaste.setText( bundle.getString("Paste") );
      menuEditSetPassword.setText( bundle.getString("Set_Password...") );
      menuEditPreferences.setText( bundle.getString("Preferences...") );

      // Window menu
      menuWindow.setRequestFocusEnabled( false );
      menuWindow.setText( bundle.getString("Window") );
      menuWindow.add( menuWindowProjectMessages );
      menuWindowProjectMessages.setText( bundle.getString("Project_Messages") );
      menuWindowProjectMessages.setEnabled( false );

      // Help option(s)
      initCommonHelpMenu();

      // set shortcuts
      int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

      KeyStroke kNew = KeyStroke.getKeyStroke( KeyEvent.VK_N, mask );
      KeyStroke kOpen = KeyStroke.getKeyStroke( KeyEvent.VK_O, mask );
      KeyStroke kSave = KeyStroke.getKeyStroke( KeyEvent.VK_S, mask );
      KeyStroke kPrint = KeyStroke.getKeyStroke( KeyEvent.VK_P, mask );
      KeyStroke kQuit = KeyStroke.getKeyStroke( KeyEvent.VK_Q, mask );

      KeyStroke kUndo = KeyStroke.getKeyStroke( KeyEvent.VK_Z, mask );
      KeyStroke kCut = KeyStroke.getKeyStroke( KeyEvent.VK_X, mask );
      KeyStroke kCopy = KeyStroke.getKeyStroke( KeyEvent.VK_C, mask );
      KeyStroke kPaste = KeyStroke.getKeyStroke( KeyEvent.VK_V, mask );
      KeyStroke kPrefs = KeyStroke.getKeyStroke( KeyEvent.VK_COMMA, mask );

      menuFileNewProjectConfig.setAccelerator( kNew );
      menuFileOpenProjectConfig.setAccelerator( kOpen );
      menuFileSaveProjectConfig.setAccelerator( kSave );
      menuFilePrint.setAccelerator( kPrint );
      menuFileQuit.setAccelerator( kQuit );

      menuEditUndo.setAccelerator( kUndo );
      menuEditCut.setAccelerator( kCut );
      menuEditCopy.setAccelerator( kCopy );
      menuEditPaste.setAccelerator( kPaste );
      menuEditPreferences.setAccelerator( kPrefs );

      // Events
	    menuFileNewProjectConfig.addActionListener( new ActionListener()
		    {
		      public void actionPerformed( ActionEvent event )
		       {
			        doNew();
		       }
		    } );

	    menuFileOpenProjectConfig.addActionListener( new ActionListener()
		    {
		      public void actionPerformed( ActionEvent event )
		       {
			        // Opens an existing project for editing, which ends in EDIT_MODIFY.
			        doOpen( false );
		       }
		    } );

      menuFileOpenAsNewProjectConfig.addActionListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent event )
           {
            // Opens an existing project as a template, which loads its content but clears its id,
            // so the next save asks for a new name.
            doOpen( true );
           }
        } );

	    menuFileSaveProjectConfig.addActionListener( new ActionListener()
		    {
		      public void actionPerformed( ActionEvent event )
		       {
			        doSave();
		       }
		    } );

	    menuFileDeleteProjectConfig.addActionListener( new ActionListener()
		    {
		      public void actionPerformed( ActionEvent event )
		       {
			        doDelete();
		       }
		    } );

	    menuFileQuit.addActionListener( new ActionListener()
		    {
		      public void actionPerformed( ActionEvent event )
		       {
              menuFileQuitActionPerformed( event );
		       }
		    } );

      menuEditSetPassword.addActionListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent event )
           {
            menuEditSetPasswordActionPerformed( event );
           }
        } );

      menuEditPreferences.addActionListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent event )
           {
            menuEditPreferencesActionPerformed( event );
           }
        } );

      // edit events
      menuEditCut.addActionListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent event )
           {
            menuEditCutActionPerformed( event );
           }
        } );

      menuEditCopy.addActionListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent event )
           {
            menuEditCopyActionPerformed( event );
           }
        } );

      menuEditPaste.addActionListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent event )
           {
            menuEditPasteActionPerformed( event );
           }
        } );

      // Window events
	    menuWindowProjectMessages.addActionListener( new ActionListener()
		    {
		      public void actionPerformed( ActionEvent event )
		       {
			        menuWindowProjectMessagesActionPerformed( event );
		       }
		    } );

      // register desktop handlers where supported
      if( Desktop.isDesktopSupported() )
       {
        // Desktop handlers are registered only when java.awt.Desktop is supported on the running
        // platform.
        DesktopAdapter.registerDesktopApplication( this );
       }

     }

    public void addNotify()
     {
      super.addNotify();
 
      // addNotify can run more than once, for example when the frame is made displayable again.
      // The flag stops the menu-bar height from being added a second time.
      if( mShown )
        return;
 
      // adjust for menu bar
      // in order for this code to work properly, menu must already be set
      JMenuBar mb = getJMenuBar();
      if( mb != null )
       {
        // The menu bar's preferred height is added to the fixed window size. For example, the
        // 704x560 size set in initComponents becomes 704x580 with a 20-pixel bar, so the content
        // area keeps its intended height.
        int h = mb.getPreferredSize().height;
        Dimension size = getSize();
        size.height += h;
        setSize( size );
       }
 
      mShown = true;
     }


    /** WINDOW EVENTS */

    private void thisWindowClosing( WindowEvent e )
     {
      // Passes a null event, which the quit handler ignores, so closing and Exit share one
      // confirmation path.
      menuFileQuitActionPerformed( null );
     }

    private void thisWindowResizing( ComponentEvent e )
     {
      if( CREATEVersion.DEBUG )
        System.out.println( "PMT: MainFrame: thisWindowResizing()" );
     }

    /**
     * Picks one of three title forms. EDIT_MODIFY shows user, host and the current project.
     * Without a session it shows the not-logged-in text. Otherwise it shows user, host and the
     * new-project label. The modify branch is tested first, so an opened project's title never
     * falls back to the not-logged-in form.
     */
    public void updateWindowTitle()
     {
      // set window title
      if( editMode == EDIT_MODIFY )
        setTitle( bundle.getString("Project_Management_Tool") + ": (" + Server.getUsername() + " @ " + Server.getHost() + ") " + ProjectDatabase.getInstance().getCurrentProject() );
      else if( !Server.isLoggedIn() )
        setTitle( bundle.getString("Project_Management_Tool") + ": " + bundle.getString("not_logged_in") );
      else
        setTitle( bundle.getString("Project_Management_Tool") + ": (" + Server.getUsername() + " @ " + Server.getHost() + ") " + bundle.getString("<New_Project>") );
     }

    /** MENU EVENTS */

    protected void menuFileQuitActionPerformed( ActionEvent e )
     {
      // The dialog is shown only when some panel needs saving. Option 0 is Yes; No or closing the
      // dialog returns another value, so the application keeps running.
      if( (!hasUnsavedChanges()) || (JOptionPane.showOptionDialog( this,
        bundle.getString("Do_you_really_want_to_quit?"), 
        bundle.getString("Confirmation_Request"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null)) == 0 )
        doExit();
     }

    public void doExit()
     {
      setVisible( false );
      // The JVM ends with status 0 straight after hiding the frame. Nothing is saved here, so
      // callers must confirm first.
      System.exit( 0 );
     }

    private void menuEditSetPasswordActionPerformed( ActionEvent e )
     {
      // A null username is taken to mean no server session. In that case a warning is shown
      // instead of the password dialog.
      if( Server.getUsername() != null )  // check logged in
        new SetPasswordDialog( this, prefs, true );
      else
        showWarning( 
          bundle.getString("You_must_log_onto_a_server_before_you_can_change_your_password"),
          bundle.getString("Set_Password_Denied") );
     }

    private void menuEditCutActionPerformed( ActionEvent e )
     {
      if( CREATEVersion.DEBUG )
        System.out.println( "PMT: MainFrame: menuEditCutActionPerformed(): Ignored" );
     }

    private void menuEditCopyActionPerformed( ActionEvent e )
     {
      if( CREATEVersion.DEBUG )
        System.out.println( "PMT: MainFrame: menuEditCopyActionPerformed(): Ignored" );
     }

    private void menuEditPasteActionPerformed( ActionEvent e )
     {
      if( CREATEVersion.DEBUG )
        System.out.println( "PMT: MainFrame: menuEditPasteActionPerformed(): Ignored" );
     }

    private void menuWindowProjectMessagesActionPerformed( ActionEvent e )
     {
      // The window is built once, limited to messages for the current project, and centred on this
      // frame. Later calls just show it again.
      if( messageWindow == null )
       {
        messageWindow = new MessageWindow( this );
        messageWindow.setProjectOnly( true );
        messageWindow.setLocationRelativeTo( this );
       }
      messageWindow.setVisible( true );
     }

    private void menuHelpCheckVersionActionPerformed( ActionEvent e )
     {
      new LatestVersionChecker( this );
     }

    /** OTHER EVENTS */

    private PMPanel panels[];

    /**
     * Any tab change, at any nesting level, closes every panel's secondary windows.
     */
    private void mainPanelStateChanged( ChangeEvent event )
     {
	    closeSecondaryWindows();
     }

    private void closeSecondaryWindows()
     {
	    // Needs panels to be set up, so it is valid only after initComponents has run.
	    for( int i=0; i<panels.length; i++ )
        panels[i].closeWindows();
     }


    //-- new, save, open, delete ---//

    public void doNew()
     {
      // check if unsaved changes
      if( hasUnsavedChanges() &&
          JOptionPane.showOptionDialog( this,
            bundle.getString("Do_you_really_want_to_create_a_new_project_configuration?") + "\n" + bundle.getString("All_unsaved_work_will_be_lost."), 
            bundle.getString("Confirmation_Request"),
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null) != 0 ) return;

      // Runs only after any unsaved-change prompt got Yes; any other answer returns with nothing
      // changed. The result of this login check is not read here. resetGUI below tests
      // Server.isLoggedIn and either initialises the panels or only clears them.
      Server.loginCheck( Server.getHost(), "CREATEscripts", 5 );

      // create new empty project
      ProjectDatabase.getInstance().setCurrentProject( new Project( null ) );

      // init/clear project and user database info, then clear GUI
      resetGUI();
     }

    /**
     * openAs true loads a copy meant for a new project; false opens the selected project for
     * editing. A refused confirmation, failed login, empty project list or cancelled browser each
     * leaves the current state as it was, except that a failed login also resets the GUI.
     */
    public void doOpen( boolean openAs )
     {
      // checks
      if( hasUnsavedChanges() &&
          JOptionPane.showOptionDialog( this,
            bundle.getString("Do_you_really_want_to_open_a_project_configuration?") + "\n" + bundle.getString("All_unsaved_work_will_be_lost."), 
            bundle.getString("Confirmation_Request"),
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null) != 0 ) return;
      // The login check is tried only when there is no session. If it fails, the GUI is reset to
      // its logged-out form before returning.
      if( !Server.isLoggedIn() && !Server.loginCheck( Server.getHost(), "CREATEscripts", 5 ) )
        { resetGUI(); return; }

      // change cursor to wait
      setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

      // close open windows
      closeWindows();

      // display project list from which user can select a project to open
      ProjectBrowser browser = new ProjectBrowser( this, this, 0, 1000, true );
      // A failure while building the browser is only printed. The retrievedList check below then
      // decides whether to go on.
      try
       {
        browser.initComponents();
        browser.setLocationRelativeTo( this );
       }
      catch( Exception e ) { e.printStackTrace(); }

      // If no project list could be fetched, the wait cursor is cleared and a warning shown before
      // returning.
      if( !browser.retrievedList() )
       {
        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        showWarning( bundle.getString("no_projects_message"), bundle.getString("no_projects_title") );
        return;
       }

      // isCancelled is read after setVisible returns. On cancel the cursor is restored and nothing
      // is loaded; otherwise the browser is disposed and loading starts.
      browser.setVisible( true );
      if( browser.isCancelled() ) 
       {
        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        return;
       }
      else
        browser.dispose();

      // load project with progress monitor
      final ProgressMonitor busy = new ProgressMonitor( this, bundle.getString("Loading..."), panels.length );

      // Each panel loads its part of the project off the event thread in panels order. After each
      // panel, updateProgress posts a labelled step back to the event thread, and finished hides
      // the monitor.
      SwingWorker worker = new SwingWorker()
       {
        private boolean asNew;
        public Object construct()
         {
          // openAs is copied into a worker field so construct passes the same flag to every panel.
          asNew = openAs;
          for( int i=0; i<panels.length; i++ )
           {
            panels[i].loadProject( asNew );
            updateProgress( busy, i );
           }
          return null;
         }

        // now done on main thread
        public void finished()
         {
          busy.setVisible( false );
         }
       };
      worker.start();

      // Shows the monitor from this thread while the worker runs. The mode and menu changes below
      // take effect once setVisible returns.
      busy.setVisible( true );

      // set title & button enable
      if( openAs )
       {
        editMode = EDIT_NEW;
        menuFileSaveProjectConfig.setEnabled(true);
        menuFileDeleteProjectConfig.setEnabled(false);
        menuWindowProjectMessages.setEnabled(false);
        // Clearing the id after loading makes the next save take the EDIT_NEW path, which asks for
        // a name and creates a new record instead of overwriting the template.
        ProjectDatabase.getInstance().getCurrentProject().setId( null );
       }
      else
       {
        // Opening for editing enables Delete and Project Messages, which need an existing database
        // record.
        editMode = EDIT_MODIFY;
        menuFileSaveProjectConfig.setEnabled(true);
        menuFileDeleteProjectConfig.setEnabled(true);
        menuWindowProjectMessages.setEnabled(true);
       }
      updateWindowTitle();

      // change cursor back
      setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
     }


    /**
     * Save runs in three phases. First it confirms handing the project to another manager. Then,
     * in EDIT_NEW only, it checks the model-bank selections, asks for a name and creates the
     * record. Finally it saves every panel under a progress monitor. A refused prompt, failed
     * check, cancelled name or failed creation returns before anything is saved.
     */
    public void doSave()
     {
      // Warning if not Project Manager
      boolean reset = false;
      // The comparison ignores case, so a selected manager "pm1" matches the user "PM1" and no
      // prompt appears. Answering Yes sets reset, which closes the project after saving because
      // this user may no longer edit it.
      if( userPanel.getSelectedProjectManager() != null && 
          userPanel.getSelectedProjectManager().compareToIgnoreCase( Server.getUsername() ) != 0 )
       {
			  if( (JOptionPane.showOptionDialog( this,
				  "You have selected another user as project manager.\n" +
          "You will no longer be permitted to modify this project configuration.\n" +
          "Are you sure that you want to continue?",
				  "Assign Other User as Project Manager?",
				  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null)) == 0 )
        reset = true;
        else
        return;
       }

      // Create New Project
      if( editMode == EDIT_NEW )
       {
        // verify minimum project requirements
        if( !manikinPanel.isOK() || !roomPanel.isOK() || !modelPanel.isOK() )
         {
          // A new project needs a valid selection in each of the manikin, room and model panels.
          // Otherwise it warns and returns without asking for a name.
          showWarning( bundle.getString("You_must_select_at_least_one_manikin,_room,_and_model_category") + "\n" +
                       bundle.getString("before_a_new_project_can_be_saved.") + "\n" + 
                       bundle.getString("Please_check_your_selections_and_try_again"),
                       bundle.getString("Incomplete_Project_Configuration") );
          return;
         }

        // get project name/ID
        String projectName = null;
        boolean pnOK = false;
        // The loop repeats until the name is legal or the dialog is cancelled. Cancel returns
        // null, which ends the loop and the save. A blank or all-space entry trims to empty and
        // re-prompts with no warning. A non-empty name has its spaces replaced and must pass the
        // file-name check; otherwise a warning is shown and the user is asked again.
        while( !pnOK )
         {
          projectName = JOptionPane.showInputDialog( this, bundle.getString("Please_enter_a_project_name") + ":" );
          if( projectName == null )
           pnOK = true;  
          else
           {
            projectName = projectName.trim();
		        if( !projectName.equalsIgnoreCase("") )
             {
              projectName = TextUtils.replaceSpaces( projectName );
              if( TextUtils.checkLegalFileName( projectName ) )
                pnOK = true;
              else
                showWarning( bundle.getString("The_name_supplied_is_not_a_legal_project_name") + "\n" +
                             bundle.getString("Please_enter_a_new_name_and_try_again"),
                             bundle.getString("Illegal_Project_Name") );
             }
           }
         }

        // Save
        if( projectName == null )
          return;
        else
          ProjectDatabase.getInstance().getCurrentProject().setId( projectName );

        // create new project in database, or issue warning
        if( !createNewProject( projectName ) )
          return;
       }

      // save with progress monitor
      Cursor wait = this.getCursor();
      // The previous cursor is kept so it can be restored after saving, rather than forcing the
      // default cursor.
      this.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

      final ProgressMonitor busy = new ProgressMonitor( this, bundle.getString("Saving..."), panels.length );
      SwingWorker worker = new SwingWorker()
       {
        public Object construct()
         {
          for( int i=0; i<panels.length; i++ )
           {
            // Panels save in array order on the worker thread, and each finished panel advances
            // the monitor by one labelled step.
            panels[i].save();
            updateProgress( busy, i );
           }
          return null;
         }

        // now done on main thread
        public void finished()
         {
          busy.setVisible( false );
         }
       };
      worker.start();

      busy.setVisible( true );

      // set title & button enable
      this.setCursor( wait );
      // A first save of a new project switches to EDIT_MODIFY, since a record now exists. When
      // reset is set, the project is closed later on the event thread instead, so the save is
      // already done before the panels are cleared.
      if( editMode == EDIT_NEW && !reset )
       {
        editMode = EDIT_MODIFY;
        menuWindowProjectMessages.setEnabled(true);
	      menuFileDeleteProjectConfig.setEnabled(true);
        updateWindowTitle();
       }
      else if( reset )
       {
        // invokeLater queues closeProject behind the pending progress updates, so the panels are
        // cleared after those updates have run.
        SwingUtilities.invokeLater( new Runnable()
          {
           public void run() { closeProject(); }
          } );
       }

     }


    public void doDelete()
     {
      boolean deleted = false;  // flag if deleted

      // Only a project opened in EDIT_MODIFY may be deleted. In EDIT_NEW, or with no current
      // project, the call is logged and ignored.
      Project oldProject = ProjectDatabase.getInstance().getCurrentProject();

      // only an opened, existing project can be deleted
      if( editMode == EDIT_NEW || oldProject == null )
       {
        System.err.println( "PMT: MainFrame: doDelete() Unexpectedly called (ignored)" );
        return;
       }

      // Only option 0 (Yes) goes on to delete. No or closing the dialog returns with nothing
      // changed.
      if( (JOptionPane.showOptionDialog( this,
        bundle.getString("Are_you_sure_you_want_to_delete") + " " + oldProject + "?", 
        bundle.getString("Confirm_Deletion"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null)) != 0 ) return;

      // Project deletion
      switch( ProjectDatabase.getInstance().deleteProject( oldProject ) )
       {
        // The database returns 1 on success and 2 when the server refuses, for example because the
        // project holds saved work. Any other value is shown as a communications error. Only
        // success goes on to resetGUI.
        case 1:  // success
          deleted = true; break;
        case 2:  // permission denied
          showError( bundle.getString("The_server_denied_permission_to_delete") + " " + oldProject + ".\n" +
                     bundle.getString("The_project_contains_saved_work_and_cannot_be_deleted."),
                     bundle.getString("Delete_Project_Denied") ); break;
        default:
          showError( bundle.getString("An_error_occurred_while_attempting_to_delete_project") + " " + oldProject,
                     bundle.getString("Communications_Error") );
       }

      // Clean up
      if( deleted )
       {
        resetGUI();
       }
     }

	  /**
	   * Returns true only when initNewProject reports a new record (1). An existing name (2) or
	   * any other result shows an error and returns false, so doSave stops before any panel is
	   * saved.
	   */
	  public boolean createNewProject( String projectName )
     {
      boolean created = false;
      // create new project in database
      switch( ProjectDatabase.getInstance().initNewProject( projectName ) )
       {
        case 1:  // new project
          created = true; break;
        case 2:  // existing project
          showError( bundle.getString("Project") + " " + projectName + " "
                     + bundle.getString("already_exists_so_nothing_has_been_saved.") + "\n"
                     + bundle.getString("Try_saving_again_with_a_different_name."),
                     bundle.getString("Create_New_Project_Denied") ); break;
        default:
          showError( bundle.getString("An_error_occurred_while_attempting_to_create_new_project") + " " + projectName,
                     bundle.getString("Communications_Error") );
       }
      return created;
     }

    private void closeWindows()
     {
      // The message window is disposed and forgotten, not just hidden, so a later open builds one
      // for the new project.
      if( messageWindow != null )
       {
        messageWindow.setVisible( false );
        messageWindow.dispose();
        messageWindow = null;
       }
      closeSecondaryWindows();
     }

    // close current project and return to empty GUI
    private void closeProject()
     {
      // Clears every panel and leaves only New, Open and Open As enabled. The title keeps user and
      // host but names no project. Unlike resetGUI, it neither changes editMode nor starts a new
      // project.
      closeWindows();

      // removed fields and signal panels that there isn't a project
      for( int i=0; i<panels.length; i++ )
       panels[i].clear();

      // set title & button enable
      menuFileNewProjectConfig.setEnabled(true);
	    menuFileSaveProjectConfig.setEnabled(false);
	    menuFileDeleteProjectConfig.setEnabled(false);
	    menuFileOpenProjectConfig.setEnabled(true);
	    menuFileOpenAsNewProjectConfig.setEnabled(true);
	    menuWindowProjectMessages.setEnabled(false);
      // The title is set directly here instead of through updateWindowTitle, so it shows no
      // project label even when editMode is still EDIT_MODIFY.
      this.setTitle( bundle.getString("Project_Management_Tool") + ": (" + Server.getUsername() + " @ " + Server.getHost() + ")" );
    }

    // resets clears GUI and re-initialises panels if logged in
    public void resetGUI()
     {
      // change cursor to wait
      Cursor wait = this.getCursor();
      // The current cursor is saved so both exits of this method can restore it after the wait
      // cursor.
      this.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

      // close open windows
      closeWindows();

      // reset title & edit mode
      editMode = EDIT_NEW;
      // Returning to EDIT_NEW before the title update makes the title show either not-logged-in or
      // the new-project label.
      updateWindowTitle();

      // no user logged in
      if( !Server.isLoggedIn() )
       {
        // clear panels
        for( int i=0; i<panels.length; i++ )
         {
          // Without a session the panels are only cleared and Save stays disabled, since nothing
          // can be stored.
          panels[i].clear();
         }

        // enable menu items for log-in
        menuFileNewProjectConfig.setEnabled(true);
        menuFileSaveProjectConfig.setEnabled(false);
        menuFileDeleteProjectConfig.setEnabled(false);
        menuFileOpenProjectConfig.setEnabled(true);
        menuFileOpenAsNewProjectConfig.setEnabled(true);
        menuWindowProjectMessages.setEnabled(false);
        this.setCursor( wait );
        return;
       }

      // initialise GUI
      final ProgressMonitor busy = new ProgressMonitor( this, bundle.getString("Initialising..."), panels.length );
      // With a session, each panel prepares an empty new project off the event thread in panels
      // order, reporting progress by index as load and save do.
      SwingWorker worker = new SwingWorker()
       {
        public Object construct()
         {
          for( int i=0; i<panels.length; i++ )
           {
            panels[i].newProject();
            updateProgress( busy, i );
           }
          return null;
         }

        // now done on main thread
        public void finished()
         {
          busy.setVisible( false );
         }
       };
      worker.start();

      busy.setVisible( true );

      // initialise menus
      menuFileNewProjectConfig.setEnabled(true);
      menuFileOpenProjectConfig.setEnabled(true);
      menuFileOpenAsNewProjectConfig.setEnabled(true);
      // Save is enabled at once so a new project can be saved. Delete and Project Messages stay
      // off until a record exists.
      menuFileSaveProjectConfig.setEnabled(true);
      menuFileDeleteProjectConfig.setEnabled(false);
      menuWindowProjectMessages.setEnabled(false);

      // change cursor back
      this.setCursor( wait );
     }

    public void hostChanged()
     {
      // Any host change discards the current project and rebuilds the GUI for the new server
      // state, without any unsaved-change prompt.
      resetGUI();
     }

    private boolean hasUnsavedChanges()
     {
      boolean ans = false;
      // Every panel is checked; a single panel that needs saving is enough to make the result
      // true.
      for( int i=0; i<panels.length; i++ )
       if( panels[i].needsSave() ) ans = true;

      return ans;
     }

    /* ProjectSelectedListener interface */
    public void projectSelected() { if( prefsWindow != null ) prefsWindow.updateFields(); }


    /** Progress Bar Update Runnables */

    private void updateProgress( final ProgressMonitor monitor, int step )
     {
      // Maps a panel index to the next progress value and a label, posted to the event thread with
      // invokeLater because the callers run on worker threads. Step i reports i+1, so the last
      // panel (6) sets 7, which equals panels.length, the monitor's maximum.
      switch( step )
       {
        case 0:
          SwingUtilities.invokeLater( new Runnable()
            {
             // The label order follows the panels array: users, design guidelines, review
             // guidelines, manikins, rooms, models, details.
             public void run() { monitor.setProgress( 1, bundle.getString("Users...") ); }
            } ); break;
        case 1:
          SwingUtilities.invokeLater( new Runnable()
            {
             public void run() { monitor.setProgress( 2, bundle.getString("Design_Guidelines...") ); }
            } ); break;
        case 2:
          SwingUtilities.invokeLater( new Runnable()
            {
             public void run() { monitor.setProgress( 3, bundle.getString("Review_Guidelines...") ); }
            } ); break;
        case 3:
          SwingUtilities.invokeLater( new Runnable()
            {
             public void run() { monitor.setProgress( 4, bundle.getString("Manikins...") ); }
            } ); break;
        case 4:
          SwingUtilities.invokeLater( new Runnable()
            {
             public void run() { monitor.setProgress( 5, bundle.getString("Rooms...") ); }
            } ); break;
        case 5:
          SwingUtilities.invokeLater( new Runnable()
            {
             public void run() { monitor.setProgress( 6, bundle.getString("Models...") ); }
            } ); break;
        case 6:
          SwingUtilities.invokeLater( new Runnable()
            {
             public void run() { monitor.setProgress( 7, bundle.getString("Details...") ); }
            } ); break;
        default:
          // An index outside 0 to 6 posts no progress and only logs an error. The monitor then
          // stays at its last step, for example after more panels are added without new cases
          // here.
          System.err.println( "PMT: updateProgress: Unknown type" );
       }
     }

  }
