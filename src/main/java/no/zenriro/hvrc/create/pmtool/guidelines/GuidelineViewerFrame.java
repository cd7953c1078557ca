package no.zenriro.hvrc.create.pmtool.guidelines;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.guideline.GuidelinesDatabase;
import no.zenriro.hvrc.create.util.guideline.ui.GuidelinePanel;
import no.zenriro.hvrc.create.util.guideline.ui.GuidelinePanelListener;

/**
* The GuidelineViewerFrame class extends JDialog and is used to display guidelines in HTML format. 
* It is a dialog containing a GuidelinePanel in administration mode.
*/

public class GuidelineViewerFrame extends JDialog implements GuidelinePanelListener {  

    private GuidelinePanel guidelineViewer;
   
    /*=============  Constructor  =============*/

    /**
    * Creates a new HTML viewer window.
    */
    public GuidelineViewerFrame(JFrame guidelineViewerFrame, GuidelinesDatabase guidelinesDatabase) {
        // Non-modal, so the owner frame and other windows stay usable while the dialog is open.
        super(guidelineViewerFrame,false);
        guidelineViewer = new GuidelinePanel(guidelineViewerFrame, this, "no/zenriro/hvrc/create/pmtool/about/index.html");
        guidelineViewer.setGuidelinesDatabase(guidelinesDatabase);   
        // A failure here is only logged; the dialog is still built and the calls below still run.
        try {
            initComponents();
        } catch (Exception exception) {
            System.err.println("Failed to initialise guideline viewer");
            exception.printStackTrace();
        }
        guidelineViewer.getMenu();
		// Set after the panel's components and menu exist, so it applies to an initialised panel.
		guidelineViewer.setAdministrationMode(true);
    } 
    
    /*=============  Initialisation  =============*/

    /** 
    * Initialises all the GUI components.
    */
    private void initComponents() throws Exception {

        this.setResizable(true);
        updateWindowTitle();  
         
        guidelineViewer.initComponents();
        guidelineViewer.setVisible(true);
        // Set before pack() so that pack sizes the dialog to fit the 650x560 panel plus its
        // decorations.
        guidelineViewer.setPreferredSize(new Dimension(650,560));
        getContentPane().add(guidelineViewer);
        
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                thisWindowClosing(evt);
            }
        });        
        
        pack();
        
    }
    
    private void thisWindowClosing(WindowEvent evt) {
        // Closing only hides the dialog, so the same instance and its current page can be shown
        // again.
        setVisible(false);
    }
    
    /*=============  Accessors/Mutators  =============*/
    
    /**
    * Sets the title of the window to show the current guideline page.
    */
    public void updateWindowTitle() {
    	// With no guidelines the title omits the set name and type; otherwise it ends like ": Full
    	// Name (Type)".
    	if(guidelineViewer.getNumberOfGuidelines() == 0) {
        	setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Project_Management_Tool") + ": " + ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Guideline_Viewer"));
        } else {
         	setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Project_Management_Tool") + ": " + ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Guideline_Viewer") + ": " + guidelineViewer.getGuidelineSetFullName() + " (" + guidelineViewer.getGuidelineSetTypeName() + ")");
        }
    }
    
    public void initialiseGuidelineSet(GuidelineSet guidelineSet) {
        guidelineViewer.initialiseGuidelineSet(guidelineSet);
        // The title follows the displayed set, so it is refreshed after every change of set or
        // page.
        updateWindowTitle();
    }
    
    public void initialiseDefaultPage() {
        guidelineViewer.initialiseDefaultPage();
        updateWindowTitle();
    }
    
    /*=============  GuidelinePanelListener methods  =============*/
    
    /**
	* Determines if a guideline retrieved for display is an index page.
	* @return true if the guideline page is an index.
	*/
	public boolean isIndex() {
		return guidelineViewer.isIndex();
	}
	
    /**
    * Retrieves the current guideline page.
    * @return guideline page.
    **/
    public URL getPage() {
        return guidelineViewer.getPage();
    }
    
    /**
    * Displays the top-level index page of the guideline set currently being used.
    */
    public void retrieveIndex() {
        // Deferred to the event dispatch thread and run after pending events; the other retrieve
        // methods run at once on the caller's thread.
        SwingUtilities.invokeLater(
            new Runnable() { 
                public void run() {
                    guidelineViewer.retrieveIndexPage();
                }
            }
        );
    }

    /**
    * Retrieves the specified guideline page.
    * @param guidelineIndex index of guideline in guidelines table.
    **/
    public void retrieveGuideline(int guidelineIndex) {
    	guidelineViewer.retrieveGuideline(guidelineIndex);
    }
    
    public final void hyperlinkUpdate(HyperlinkEvent evt) {
        linkActivated(evt.getURL());
    } 
    
    public void linkActivated(URL url) {
    	guidelineViewer.linkActivated(url);
    }
    
    public URL getScriptURL(String fileName) {
    	// No script lookup is offered; this always returns null.
    	return null;
    }
    
    /**
	* Determines if this viewer has been locked from editing.
	* @return true if this viewer has been locked.
	*/
	public boolean isLocked() {
		// This viewer never reports itself as locked.
		return false;
	}

    /*
	* Allows the menu shortcut key with W to close the window.
	*/
	protected JRootPane createRootPane() {
        // W combined with the platform menu modifier, Ctrl on most systems and Cmd on macOS.
        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        JRootPane rootPane = new JRootPane();
        rootPane.putClientProperty("Window.style", "small");
        ActionListener escapeAction = new ActionListener() {
        	public void actionPerformed( ActionEvent e ) {
                // Passing null is fine because the close handler ignores its event.
                thisWindowClosing(null);
            }
        };
        // WHEN_IN_FOCUSED_WINDOW lets the shortcut work wherever the focus is inside the dialog.
        rootPane.registerKeyboardAction( escapeAction, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return( rootPane );
    }
         

}
