/*
 * Builds a single-selection category tree from a text structure in which each trimmed line is
 * "level:type:empty:name". The text is read from a main URL and an optional room URL, or passed in
 * directly. Each rebuild replaces the root's children, reloads the model, and selects again the
 * path whose node labels match the old selection. Category types not covered by the built-in types
 * can be mapped to icon URLs through addCategoryType. A look-and-feel listener is registered only
 * while the tree is displayed, and it re-lays out the whole tree on each look-and-feel property
 * change.
 */
package no.zenriro.hvrc.database.modeldb.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.utils.util.TextUtils;

public class ModelBankTree
    extends JTree
{
   
    private DefaultTreeModel mbTreeModel;
    /**
     * Root label comes from a fixed resource bundle. Rebuilds replace only its children, so the
     * root node and the model stay the same objects.
     */
    private DefaultMutableTreeNode root;
    private String urlString;
    private String treeString;
    private String roomURL;
    /**
     * The selection captured just before a rebuild, used afterwards to select the matching new
     * nodes.
     */
    private TreePath treePath;

    private boolean disableEmptyCategories = true;
    private SafeBundle bundle = null;

    /**
     * Keyed by category type identifier. It is consulted only for type strings that match none of
     * the built-in model type characters.
     */
    private Map<String, CategoryType> categoryTypeMap = new HashMap<String, CategoryType>();

    /**
     * Look-and-feel changes alter the renderer's sizes, so the whole structure is marked changed.
     * This is deferred to the event thread.
     */
    private final PropertyChangeListener lafListener = (PropertyChangeEvent event) -> {
        if (mbTreeModel != null) {
            SwingUtilities.invokeLater(() -> mbTreeModel.nodeStructureChanged(root));
        }
    };

    public ModelBankTree(String url) {
        super();
        urlString = url;
        initTree();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Registered only while the tree is in a displayed hierarchy and removed in removeNotify,
        // so UIManager holds the listener only while the tree is shown.
        UIManager.addPropertyChangeListener(lafListener);
    }

    @Override
    public void removeNotify() {
        UIManager.removePropertyChangeListener(lafListener);
        super.removeNotify();
    }

    public ModelBankTree(String url, boolean disableEmptyCategories) {
        this(url);
        this.disableEmptyCategories = disableEmptyCategories;
    }

    /**
     * Set a resource bundle for obtaining internationalized strings for the categories
     * @param name Name of resource bundle file
     */
    public void setMBI18NResourceBundle(String name) {
        if (name != null) {
            bundle = new SafeBundle(name);
        }
    }

    /**
     * Register static mapping between category identifier and icon url
     * @param categoryType 
     */
    public void addCategoryType(CategoryType categoryType) {
    	// Entries missing an identifier or an icon URL are ignored. A later entry with the same
    	// identifier replaces the earlier one.
    	if (categoryType != null && categoryType.getIdentifier() != null && categoryType.getIconUrl() != null)
    		categoryTypeMap.put(categoryType.getIdentifier(), categoryType);
    }

    public void setDisableEmptyCategories(boolean b) { disableEmptyCategories = b; }

    // Url for room structures...
    public void setRoomURL(String url) { roomURL = url; }


    /// gets the tree from a specific site
    public void updateTree()
    {
        if (urlString != null) {
            treeString = readCategoryStructure(urlString);
        } else {
            treeString = null;
        }
        // ...and additional tree structures from a room
        if (roomURL != null) {
            // The room structure is placed before the main structure, separated by a newline. A
            // failed read yields "", which adds no categories.
            String localTreeString = readCategoryStructure( roomURL );
            treeString = treeString == null ? localTreeString : localTreeString + "\n" + treeString;
        }
        updateTree(treeString);
    }


    public void setMBStructureURL(String url) { urlString = url; }


    public String getSelectedCategory()
    {
        String str = null;
        // Returns the untranslated name of the selected node, or null when nothing is selected or
        // the root is selected.
        if (getLastSelectedPathComponent() != null) {
            Object userObject = (
                (DefaultMutableTreeNode) getLastSelectedPathComponent()).getUserObject();
            if ( userObject instanceof MBTreeNodeUserObject ) {
                str = ((MBTreeNodeUserObject)userObject).getName();
            }
        }
        return str;
    }

    public TreePath getSelectedTreePath() { return getSelectionPath(); }

    public void setSelectedTreePath( TreePath treePath )
    {
        if ( treePath != null ) {
            updateTreePath( treePath, this );
        }
    }

    public void setSelectedNodeGreyedOut(boolean empty)
    {
        TreePath treePath = getSelectionPath();
        if ( treePath == null ) return;
        // Sets the empty flag on the selected node and fires nodeChanged so the renderer repaints
        // it. The root is left unchanged because its user object is a plain string.
        Object lastPathComponent[] = treePath.getPath();
        DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode) lastPathComponent[lastPathComponent.length-1];
        if ( lastNode.getUserObject() instanceof MBTreeNodeUserObject ) {
            ((MBTreeNodeUserObject)lastNode.getUserObject()).setEmpty(empty);
            mbTreeModel.nodeChanged( lastNode );
        }
    }

    public void setSelectedNodeExpanded(boolean expanded)
    {
        if (expanded) {
            expandPath(getSelectionPath());
        } else {
            collapsePath(getSelectionPath());
        }
    }

    public String getTreeString() { return treeString; }
    public String getUrlString() { return urlString; }

    /**
     *  Update the 'real' tree with the String representing the tree.
     */
    public void updateTree( String treeStr )
    {
        // A null structure empties the tree and forgets the saved selection. An empty string still
        // goes through the rebuild and the restore.
        if ( treeStr == null ) {
            root.removeAllChildren();
            mbTreeModel.reload();
            treePath = null;
            return;
        }

        // The selection is captured before the children are removed, because removing them
        // invalidates the old path.
        treePath = getSelectedTreePath();

        root.removeAllChildren();

        /// Construct the category tree from this string....
        int level = 0;

        try
        {
            String str = "";
            String delimiter = new String(":");
            int oldLevel = 1;
            level = 1;
            boolean empty = false;
            DefaultMutableTreeNode catNode = root;
            int type = 0;
        
            DefaultMutableTreeNode currentNode = null;
            StringReader stringReader = new StringReader( treeStr );
            BufferedReader breader = new BufferedReader( stringReader );
            StringBuffer readInput = new StringBuffer();
            // Lines are trimmed and joined with ':', so line breaks act as field separators and
            // every entry must have exactly four fields. A name therefore cannot contain ':'.
            while((str = breader.readLine()) != null){
                readInput.append(str.trim()).append(":"); 
            }
        
            StringTokenizer stringTokenizer = new StringTokenizer(
                readInput.toString(),
                delimiter,
                false);

            while ( stringTokenizer.hasMoreTokens() ) {
                oldLevel = level;                   // level saved from before: 
                level = Integer.parseInt(stringTokenizer.nextToken().trim());
                String catType = stringTokenizer.nextToken().trim();
                String emptyString = stringTokenizer.nextToken().trim();
                String name = stringTokenizer.nextToken().trim();

                // The parent is chosen from the level change. For levels 1, 2, 2, 1: the first
                // entry goes under root, the second under the first, the third beside the second,
                // and the fourth climbs one parent back to root.
                if ( level > oldLevel ) {
                    catNode = currentNode;
                } else if ( level < oldLevel ) {
                    for (int levelUp = oldLevel; levelUp > level; levelUp--) {
                        catNode = (DefaultMutableTreeNode)catNode.getParent();
                    }
                }
            
                String iconUrl = null;
                // Built-in type characters match without regard to case. Mapped identifiers must
                // match exactly and keep type 0 while supplying their icon URL.
                type = 0;
                if ( catType.equalsIgnoreCase( String.valueOf(Model.NORMAL_CHAR) ) ) {
                    type = Model.NORMAL;
                } else if ( catType.equalsIgnoreCase( String.valueOf(Model.MANIKIN_CHAR) ) ) {
                    type = Model.MANIKIN;
                } else if ( catType.equalsIgnoreCase( String.valueOf(Model.ROOM_CHAR) ) ) {
                    type = Model.ROOM;
                } else if (categoryTypeMap.containsKey(catType)) {
                	CategoryType categoryType = categoryTypeMap.get(catType);
                	iconUrl = categoryType.getIconUrl();
                }

                // Only "0" marks a category as empty; any other value marks it as not empty.
                if ( emptyString.equalsIgnoreCase("0") ) {
                    empty = true;
                } else {
                    empty = false;
                }

                MBTreeNodeUserObject userObj = new MBTreeNodeUserObject(type, name, empty);
                userObj.setIconUrl(iconUrl);
                currentNode =  new DefaultMutableTreeNode(userObj);
                addToTree( currentNode, catNode );
            }
        } catch (IOException | RuntimeException ioe)  {
            System.err.println("mb: Error constructing category tree.");
            System.err.println(ioe.toString());
        }

        // Reloading notifies the view of the new children. The root is then expanded and the
        // previous selection matched against the new nodes.
        mbTreeModel.reload();
        expandRow(0);

        setSelectedTreePath( treePath );
    }


    public DefaultMutableTreeNode getRoot()
    {
        return root;
    }




    public String readCategoryStructure(String urlString) {
        String categoryStructure;
        try {
            // Any failure, such as a malformed URL or an I/O error, is printed and turned into "".
            // Callers therefore get an empty structure instead of an exception.
            categoryStructure =
                TextUtils.getTextContentFromURL(
                    (new URL(urlString)).openConnection() );
        } catch ( Exception e ) {
            System.err.println(
                "ModelBankTree: readCategoryStructure()"
                +"Failed to retrieve data from "+ urlString + "\n" + e );
            e.printStackTrace();
            categoryStructure = "";
        }
        return categoryStructure;
    }

    

    // Returns translated string id when available. Orig. string otherwise
    String getCategoryId(Object treeObject) {
        // When the bundle has an entry for the node's raw name, that translation is returned with
        // underscores shown as spaces. Otherwise the node's own string is returned.
        if (bundle != null && treeObject instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)treeObject).getUserObject() instanceof MBTreeNodeUserObject) {
            String treeNodeValue =  ((MBTreeNodeUserObject) ( ((DefaultMutableTreeNode)treeObject).getUserObject() )).getName();
            if (bundle.contains(treeNodeValue)) {
                String catId = bundle.getString(treeNodeValue);
                return catId != null ? catId.replace('_', ' ') : catId;
            }
        }
        return treeObject.toString();
    }



    private void initTree()
    {
        // Row heights are treated as fixed, which suits a renderer drawing rows of one height.
        setLargeModel(true);
        setCellRenderer(new MBTreeNodeRenderer(this));
        root = new DefaultMutableTreeNode(ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString("Model_Bank"));
        mbTreeModel = new DefaultTreeModel(root);
        setModel(mbTreeModel);
        getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
    }




    private void addToTree(DefaultMutableTreeNode node, DefaultMutableTreeNode root)
    {
        root.add(node);
    }



    private void updateTreePath( TreePath treePath, JTree tree )
    {
        // The new tree holds different node objects, so nodes are matched by their string form.
        // Walking all nodes in preorder, each old path element is matched to the next node with
        // the same string. For example, the old path Root/A/B selects the new Root, then the first
        // A after it, then the first B after that A. If only some elements match, the selection
        // stops at the deepest match; if none match, the selection is cleared.
        if ( treePath == null || tree == null ) return;

        TreePath newTreePath = null;
        Vector<Object> vTreePath = new Vector<Object>();
        Object treeObjects[] = treePath.getPath();
        TreeModel treeModel = tree.getModel();

        this.getNodes( treeModel, treeModel.getRoot(), vTreePath );

        int correctCount = 0;
        for ( int c = 0; c < vTreePath.size(); c++ ) {
            if ( correctCount == treeObjects.length ) {
                break;
            }

            if ( treeObjects[ correctCount ].toString().equals( vTreePath.elementAt(c).toString() ) ) {

                if ( newTreePath == null ) {
                    newTreePath = new TreePath( vTreePath.elementAt(c) );
                } else {
                    newTreePath = newTreePath.pathByAddingChild( vTreePath.elementAt(c) );
                }
                correctCount++;
            }
        }
        tree.setSelectionPath( newTreePath );
    }



    public void getNodes(TreeModel treeModel, Object node, Vector vTree)
        /*
         * Preorder traversal...
         */
    {
        // Adds the node before its children, in the model's child order, so the list matches the
        // top-down order of the tree.
        vTree.add(node);                    // Vector vTree is modified during recursion...
        for (int c = 0; c < treeModel.getChildCount(node); c++) {
            getNodes(treeModel, treeModel.getChild(node, c), vTree);
        }
    }




}
