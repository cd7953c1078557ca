/*
 * Shows the categories of a model database as a tree above a scrollable panel of icons, and keeps
 * the two in step. Selecting a tree node runs readLibrary, which fills the icon panel with an
 * optional "up" icon, one icon per child category and, below the root, the models of that
 * category. It then notifies the ModelBankListeners. Clicking a category or "up" icon changes the
 * tree selection through CategorySelectedHandler, which runs the same path again. Model icons are
 * indexed by model URL so that the currently loaded model's icon can be marked. Subclasses supply
 * the icon objects and react after each read.
 */
package no.zenriro.hvrc.database.modeldb.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.util.SafeBundle;

/**
*
* Superclass for panel that contains icons of all the models in one category in the ModelDatabase
*/
public abstract class ModelBankPanel
    extends JPanel
{
    /**
     * Holds the icons in the order they are added: the "up" icon, then category icons, then model
     * icons. Its component count drives the size arithmetic in resizeTablePanel.
     */
    protected JMBPanel tablePanel;
    /**
     * The tree node last chosen by the selection listener. Its children become the category icons,
     * and readLibrary does nothing while it is null.
     */
    protected DefaultMutableTreeNode selectedNode;
    protected ModelBankTree modelbankTree;
    protected JSplitPane splitPane;
    protected JScrollPane topScrollPane;
    protected JScrollPane bottomScrollPane;
    /**
     * A slash-separated path built by getFullNodePath, or null when the root row is selected.
     */
    protected String selectedCategoryId;
    protected String selectedModelId;

    /**
     * Created at the end of initComponents and notified in registration order; the same listener
     * may be added more than once.
     */
    protected Vector<ModelBankListener> modelBankListeners;

    // Hash table for keeping references to the ModelIcons shown in the panel.
    // Key: model URL
    // Value: ModelIcon-object
    protected Model loadedModel;
    protected ModelIcon lastObjectMarkedAsLoaded;
    /**
     * Holds only the icons of the current view, because readLibrary clears it together with the
     * panel. If two models share a URL, the later icon replaces the earlier one.
     */
    protected Hashtable loadedModelsIconsHash = new Hashtable();

    /**
     * Chooses the icon width used for layout and for the "up" icon. A change takes effect at the
     * next read or resize.
     */
    protected boolean smallIcons = false;
    protected boolean iconText = true;

    protected CategorySelectedHandler categorySelectedHandler;
    protected TreeSelectionListener treeSelectionListener;
    /**
     * Guards updateTree and readLibrary. It is set at the start of initComponents, so the
     * updateTree call made during construction already runs.
     */
    protected boolean initialized = false;
    protected ModelDatabase modeldb;
    /**
     * Passed to getModels on each read. The boolean constructor assigns it only after the
     * delegated constructor has built the components.
     */
    protected boolean separateDateTaggedVersions;

    protected SafeBundle bundle = null;


    /**
     * Delegates with a null structure URL for the tree.
     */
    public ModelBankPanel(ModelDatabase db) {
        this(db,null);
    }


    public ModelBankPanel(ModelDatabase db, boolean separateDateTaggedVersions) {
        this(db);
        this.separateDateTaggedVersions = separateDateTaggedVersions;
    }


    public ModelBankPanel(ModelDatabase db, String url) {
        // The database must be stored before initComponents, because that method calls updateTree,
        // which reads modeldb.
        this.modeldb = db;
        initComponents(url);
    }


    public ModelDatabase getModelDatabase() { return modeldb; }


    /**
     * Set a resource bundle for obtaining internationalized strings for the categories
     * @param name Name of resource bundle file
     */
    public void setMBI18NResourceBundle(String name) {
        // A null name is ignored and keeps the previous bundle. The tree receives the name only
        // once it exists.
        if (name != null) {
            bundle = new SafeBundle(name);
            if (modelbankTree != null) {
                modelbankTree.setMBI18NResourceBundle(name);
            }
        }
    }


    public void updateTree() {
        if ( !initialized ) return;
        // When the database has a structure URL, the tree re-reads the text from its own URL
        // settings; otherwise the tree is built from the database's category structure text.
        if (modeldb.getCategoryStructureURL() != null) {
            modelbankTree.updateTree();
        } else {
            modelbankTree.updateTree(modeldb.getCategoryStructure());
        }
    }


    //===========================================================================
    // readLibrary()
    //===========================================================================
    public boolean readLibrary(String libraryId) {
        // Returns false without touching the panel until a node has been selected. Returns false,
        // and leaves the panel partly filled, when a step reports -1.
        if ( !initialized || selectedNode == null ) {
            return false;
        }
        // The panel and the URL index are cleared together, so lookups by URL only find icons that
        // are visible.
        tablePanel.removeAll();
        loadedModelsIconsHash.clear();
        int upCount = 0;
        // If top-level node selected, don't add 'up' icon for going up one level.
        if ( libraryId != null ) {
            upCount = addCategoryUpIcon();
            if (upCount == -1) {
                System.err.println("ModelBankPanel: readLibrary(): Cannot add categories");
                return false;
            }
        }
        int subCategoryCount = findSubCategories();
        if (subCategoryCount == -1) {
            System.err.println("ModelBankPanel: readLibrary(): Cannot find sub-categories");
            return false;
        }

        int modelCount = 0;
        if ( libraryId != null ) {
            modelCount = readModels( libraryId );
            if (modelCount == -1) {
                System.err.println("ModelBankPanel: readLibrary(): Failed to read models");
                return false;
            }
        }
        // For example, 1 up icon, 3 subcategories and 8 models give 12 icons to lay out.
        int iconCount = modelCount + subCategoryCount + upCount;
        resizeTablePanel(iconCount);

        // A left-aligned FlowLayout with zero gaps packs the icons at exactly the icon width,
        // which the row count in resizeTablePanel assumes.
        tablePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        libraryRead( modelCount );
        tablePanel.revalidate();
        tablePanel.repaint();
        // Keeps the root row expanded after the panel is rebuilt.
        modelbankTree.expandRow(0);
        return true;
    }



    /** Can be used by subclasses to revalidate, repaint, etc., after library has been read */
    protected abstract void libraryRead(int modelCount);


    private int getIconWidth() {
        return smallIcons ? ModelIcon.getSmallIconWidth() : ModelIcon.getLargeIconWidth();
    }


    private void resizeTablePanel(int noOfIcons) {
        // An empty view still gets a 1x1 preferred size, so the scroll pane shows no scrollbars.
        if (noOfIcons == 0) {
            tablePanel.setPreferredSize(new Dimension(1, 1));
            return;
        }
        // For example, a 500-pixel viewport with 100-pixel icons fits 5 per row, and 12 icons need
        // ceil(12/5) = 3 rows, giving 500x300. A viewport narrower than one icon still counts 1
        // per row.
        int iconsPerRow = Math.max(1, bottomScrollPane.getViewport().getWidth() / getIconWidth());
        int rows = (int)Math.ceil((double)noOfIcons / iconsPerRow);
        tablePanel.setPreferredSize( new Dimension(getIconWidth() * iconsPerRow, getIconWidth() * rows) );
    }



    private int findSubCategories()
    {
        // Counts and adds one icon per child node that carries an MBTreeNodeUserObject. Other
        // children are skipped and not counted. The MANIKIN and ROOM types get their own icon
        // kinds, and every other type gets the normal icon.
        if ( selectedNode == null ) return -1;

        int category_count = 0;

        Object userObject = null;
        Enumeration children = selectedNode.children();
        DefaultMutableTreeNode childNode = null;
        while ( children.hasMoreElements() ) {
            childNode = (DefaultMutableTreeNode) children.nextElement();
            if ( childNode.getUserObject() != null &&
                 ( childNode.getUserObject() instanceof MBTreeNodeUserObject ) ) {
                MBTreeNodeUserObject node = (MBTreeNodeUserObject)childNode.getUserObject();
                String categoryName = node.getName();
                int categoryIcon = CategoryIcon.NORMAL_CATEGORY;
                switch (node.getType()) {
                case Model.MANIKIN:
                    categoryIcon = CategoryIcon.MANIKIN_CATEGORY;
                    break;
                case Model.ROOM:
                    categoryIcon = CategoryIcon.ROOM_CATEGORY;
                    break;
                }
                addCategoryIcon(categoryName, categoryIcon);
                category_count++;
            }
        }
        return category_count;
    }



    private int addCategoryUpIcon() {
        // Add entry for going up one level in the hierarchy.....

        if ( selectedNode == null ) return -1;

        // A null name marks this as the "up" icon, which the handler turns into a move to the
        // parent path. It returns 1 so the caller can add it to the icon total.
        CategoryIcon categoryIcon = new CategoryIcon(
            null, // Null here means one level up
            CategoryIcon.UP_CATEGORY,
            smallIcons, false);
        categoryIcon.addCategoryIconListener(categorySelectedHandler);
        tablePanel.add(categoryIcon);
        return 1;
    }




    /**
     * Creates the icon for a model, or returns null if the model cannot be shown.
     */
    protected abstract ModelIcon createModelIcon(Model model);


    private int readModels(String id)
    {
        int models_count = 0;

        // A null array gives 0. Models for which createModelIcon returns null are skipped, so the
        // count can be lower than the array length.
        Model [] categorymodels = modeldb.getModels(id, separateDateTaggedVersions);

        if ( categorymodels == null ) {
            return models_count;
        }

        for ( int c = 0; c < categorymodels.length; c++ ) {
            boolean ok = addModelIcon(categorymodels[c]);
            if ( ok ) {
                models_count++;
            }
        }

        return models_count;
    }




    //======================================================
    // getSelectedLibrary()
    //======================================================
    public String getSelectedLibrary()
    {
        return selectedCategoryId;
    }



    //===========================================================
    /**
    *   getFullNodePath()
    *
    *   Return full identification string for a node in MB tree:
    *   e.g.:
    *   Humanmodels/Whole-body
    *
    *
    * @param treePath
    * @return String
     */
    public String getFullNodePath( TreePath treePath )
    {
        // Skips the root and joins the names below it with "/", replacing spaces with underscores.
        // For example, root > "Human models" > "Whole body" gives "Human_models/Whole_body". A
        // path holding only the root gives "".
        StringBuilder full_path =new StringBuilder();
        Object nodes[] = treePath.getPath();

        // Skip the top-level root node

        int c = 1;
        String nodeString = "";
        for ( ; c < nodes.length; c++ ) {
            nodeString = ((DefaultMutableTreeNode)nodes[c]).toString();
            if ( c > 1 ) full_path.append("/");
            full_path.append( nodeString.replace(' ', '_') );
        }
        return full_path.toString();
    }




    //=======================================================================
    // getSelectedTreePath()
    //
    // Return current tree path of selected item
    //=======================================================================
    public TreePath getSelectedTreePath()
    {
        // Returns null before the tree is built.
        if ( modelbankTree == null ) return null;
        return modelbankTree.getSelectedTreePath();
    }



    //=======================================================================
    // setSelectedTreePath()
    //
    // Set current tree path of selected item
    //=======================================================================
    public void setSelectedTreePath( TreePath treePath )
    {
        if ( modelbankTree == null ) return;
        // A null path is ignored and leaves the current selection as it is.
        if ( treePath != null ) {
            modelbankTree.setSelectionPath( treePath );
        }
    }





    public ModelBankTree getModelBankTree()
    {
        return modelbankTree;
    }


    //==================================================================
    // addModelBankListener()
    //==================================================================
    public void addModelBankListener( ModelBankListener listener )
    {
        modelBankListeners.add(listener);
    }


    //==================================================================
    // removeModelBankListener()
    //==================================================================
    public void removeModelBankListener( ModelBankListener listener )
    {
        // Walks backwards so that removing an element does not shift a later one past the index.
        // Every entry that is the same object is removed, duplicates included.
        for ( int i = modelBankListeners.size() - 1; i >= 0; i-- ) {
            if ( modelBankListeners.elementAt(i) == listener )
                modelBankListeners.removeElementAt(i);
        }
    }


    //=======================================================================
    // setModelBankListenerEventAtListeners()
    //=======================================================================
    public void setModelBankListenerEventAtListeners( ModelBankListener.ModelBankListenerEvent event ) {
        // Delivered in registration order on the calling thread.
        for ( int i = 0; i < modelBankListeners.size(); i++ )
            ( modelBankListeners.elementAt(i) ).setModelBankListenerEvent(event);
    }




    //========================================================================
    // setLoadedModel()
    //
    // Sets loaded model so that the appropriate icon gets marked
    //========================================================================
    public void setLoadedModel( Model model )
    {
        // The model is remembered even when its icon is not in the current view. In that case,
        // addModelIcon marks the icon when a library containing it is read.
        loadedModel = model;
        if ( loadedModel != null && loadedModel.getModelURL() != null ) {
            if ( loadedModelsIconsHash.containsKey(loadedModel.getModelURL()) ) {
                ModelIcon modelIcon = (ModelIcon) loadedModelsIconsHash.get(loadedModel.getModelURL());
                modelIcon.setLoaded(true);
                lastObjectMarkedAsLoaded = modelIcon;
            }
        }
    }


    //========================================================================
    // getLastObjectMarkedAsLoaded()
    //========================================================================
    public ModelIcon getLastObjectMarkedAsLoaded()
    {
        return lastObjectMarkedAsLoaded;
    }


    //========================================================================
    // getModelIconByURL()
    //========================================================================
    public ModelIcon getModelIconByURL( String modelURL )
    {
        // Only finds icons of the library currently shown. A null URL or an unknown URL gives
        // null.
        if ( modelURL != null ) {
            if ( loadedModelsIconsHash.containsKey(modelURL) ) {
                return (ModelIcon)loadedModelsIconsHash.get( modelURL );
            }
        }
        return null;
    }


    //========================================================================
    // smallIcons()
    //
    // Sets flag for showing small icons in table
    //========================================================================
    public void smallIcons( boolean flag )
    {
        smallIcons = flag;
    }



    //========================================================================
    // iconText()
    //
    // Sets flag for showing icon text in table
    //========================================================================
    public void iconText( boolean flag )                   { iconText = flag; }


    //=====================================================================
    // initComponents()
    //=====================================================================
    protected void initComponents(String url)
    {
        // Set first, so the updateTree call further down is not skipped by its guard.
        initialized = true;
        tablePanel = new JMBPanel();
        modelbankTree = new ModelBankTree( url );
        if ( bundle != null ) {
            modelbankTree.setMBI18NResourceBundle( bundle.getBaseName() );
        }
        tablePanel.setBackground( IconPanel.defaultIconBackgroundColor );
        // On macOS with the system look and feel, the tree gets a light grey background.
        if ( HostPlatform.isSystemLookAndFeel() && HostPlatform.isMacOSX() ) {
            modelbankTree.setBackground( new Color(230, 230, 230) );
        }
        treeSelectionListener =
            new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent event)
                {
                    // Removing the selection also fires this listener. That case has a null path
                    // and is ignored.
                    TreePath path = modelbankTree.getSelectionPath();
                    if (path == null) return;
                    selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                    selectedCategoryId = getFullNodePath(path);

                    // If top level is selected, use null as category --- for reading top-level objects only
                    if (modelbankTree.isRowSelected(0)) {
                        selectedCategoryId = null;
                    }
                    // Show we're waiting...
                    Cursor tempCursor = getCursor();
                    // The read runs on the event thread, so the wait cursor covers the whole call
                    // and the previous cursor is restored afterwards.
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    if ( !readLibrary( selectedCategoryId ) ) {
                        // The error messages come from a fixed resource bundle. Listeners are
                        // notified whether the read succeeded or failed.
                        JOptionPane.showMessageDialog(
                            ModelBankPanel.this,
                            ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString("Error_in_reading_library_on_server!")+"\n" +
                            ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString("Check_that_you_are_connected_to_a_valid_server!"),
                            ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString("Read_library_Error"),
                            JOptionPane.ERROR_MESSAGE );
                    }
                    setCursor( tempCursor );

                    // Create an event object for the MB event...
                    ModelBankListener.ModelBankListenerEvent event_out = new ModelBankListener.ModelBankListenerEvent( ModelBankListener.ModelBankListenerEvent.CATEGORY_SELECTED, selectedNode );
                    setModelBankListenerEventAtListeners( event_out );
                }
            };
        modelbankTree.addTreeSelectionListener(treeSelectionListener);

        // The selection listener is attached before the tree is first filled, so any selection
        // that the fill restores already goes through readLibrary.
        updateTree();

        topScrollPane = new JScrollPane( modelbankTree );

        bottomScrollPane = new JScrollPane(
            tablePanel,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        bottomScrollPane.getViewport().setBackground( IconPanel.defaultIconBackgroundColor );

        // On each resize, the row count is recalculated from the icons already in the panel, so
        // the flow layout wraps to the new width without a re-read.
        bottomScrollPane.addComponentListener(
            new ComponentAdapter()
            {
                public void componentResized(ComponentEvent e) {
                    resizeTablePanel( tablePanel.getComponentCount() );
                    tablePanel.revalidate();
                    tablePanel.repaint();
                }
            }
        );

        splitPane =  new JSplitPane( JSplitPane.VERTICAL_SPLIT, topScrollPane, bottomScrollPane );
        splitPane.setOneTouchExpandable(false);
        // The tree starts with 300 pixels of height above the icons.
        splitPane.setDividerLocation(300);

        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);

        modelBankListeners = new Vector<ModelBankListener>();

        // Created last. The add methods hand it to every category icon and to the "up" icon as
        // their listener.
        categorySelectedHandler = new CategorySelectedHandler();
    }



    protected abstract CategoryIcon createCategoryIcon(String name, int type);

    protected void addCategoryIcon( String categoryName, int categoryIcon )
    {
        // The subclass builds the icon. The shared handler is attached so that a click on it moves
        // the tree selection.
        CategoryIcon categoryIconObj = createCategoryIcon(categoryName, categoryIcon);
        categoryIconObj.addCategoryIconListener(categorySelectedHandler);
        tablePanel.add( categoryIconObj );
    }




    /// Add a ModelIcon to the panel
    protected boolean addModelIcon(Model modelObj)
    {
        // A model whose icon cannot be created is left out and reported on stderr. The caller
        // counts only models for which this returns true.
        ModelIcon modelIcon = createModelIcon(modelObj);
        if ( modelIcon == null ) {
            System.err.println("ModelBankPanel:addModelIcon: Skipped bad model ("+modelObj+")");
            return false;
        }
        // Gives the model a reference back to its icon.
        modelObj.setIcon(modelIcon);

        // Models without a URL are shown but cannot be found by getModelIconByURL or marked as
        // loaded.
        if (modelObj.getModelURL() != null) {
            loadedModelsIconsHash.put(modelObj.getModelURL(), modelIcon);
        }
        // if the icon represents the currently loaded model, mark it
        if (loadedModel != null && modelObj.getModelURL() != null && loadedModel.getModelURL() != null && loadedModel.getModelURL().equals(modelObj.getModelURL())) {
            modelIcon.setLoaded(true);
            lastObjectMarkedAsLoaded = modelIcon;
        }

        tablePanel.add( modelIcon );

        return true;
    }



    //############################################
    // Event handlers etc.
    //############################################


    //---------------------------------------------------
    // JMBPanel
    //---------------------------------------------------
    public class JMBPanel
        extends JPanel
        implements Scrollable
    {
        /**
         * Scrolls by one icon width in both directions, for both block and unit steps, so a scroll
         * step moves by whole icons.
         */
        public int getScrollableBlockIncrement(Rectangle r, int orientation, int dir)
        {
            return getIconWidth();
        }

        public int getScrollableUnitIncrement(Rectangle r, int orientation, int dir)
        {
            return getIconWidth();
        }

        /*
         * This determines whether the panel fits within
         * the viewport, and if not, it introduces a scroll bar.
         */
        public boolean getScrollableTracksViewportHeight()
        {
            // With neither dimension tracking the viewport, the preferred size set in
            // resizeTablePanel decides when scrollbars appear.
            return false;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            return false;
        }

        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

    }



    //==========================================
    // CategorySelectedHandler
    //==========================================
    public class CategorySelectedHandler
        implements CategoryIconListener
    {
        /**
         * Handles clicks on category icons by moving the tree selection. The selection listener
         * then reads the newly selected library and notifies the ModelBankListeners.
         */
        public void notifyCategoryIconEvent(CategoryIconEvent event)
        {
            if ( event == null ) return;
            if ( event.getCommand() == CategoryIconEvent.CATEGORY_SELECTED ) {
                if ( event.getCategoryName() != null ) {

                    // searching for a class representation of this object at the tree
                    DefaultMutableTreeNode selectededTreeNode = (DefaultMutableTreeNode)modelbankTree.getSelectionPath().getLastPathComponent();

                    // Go down one level...
                    DefaultMutableTreeNode childTreeNode = null;
                    for ( int i = 0; i < selectededTreeNode.getChildCount(); i++ ) {
                        childTreeNode = (DefaultMutableTreeNode)selectededTreeNode.getChildAt(i);
                        if ( childTreeNode.getUserObject() != null && childTreeNode.getUserObject() instanceof MBTreeNodeUserObject ) {
                            String test_name = ((MBTreeNodeUserObject) ( childTreeNode.getUserObject() )).getName();
                            // Names are compared exactly, using the name from the user object
                            // rather than the translated label.
                            if ( test_name.equals(event.getCategoryName()) ) {
                                break;
                            }
                        }
                    }

                    // Changing the selection fires the tree selection listener, which rebuilds the
                    // panel for that child.
                    setSelectedTreePath( modelbankTree.getSelectionPath().pathByAddingChild( childTreeNode ) );
                }

            // Command signifies change in hierarchy
            } else if ( event.getCommand() == CategoryIconEvent.CATEGORY_UP ) {
                // For the root, getParentPath returns null, and setSelectedTreePath ignores it.
                setSelectedTreePath( modelbankTree.getSelectionPath().getParentPath() );
            }
        }
    }



}
