/*
 * Builds the project selection tree from a line-based text listing fetched from a URL, and reports
 * the ids along the selected path to registered listeners. initComponents must be called first: it
 * fetches the text, calls createTree to parse it into DefaultMutableTreeNode objects holding
 * ProjectTreeUserObject values, and wraps the JTree in a scroll pane. When the single selection
 * changes, getInfoFromTreePath fills the four id fields from the path, and
 * notifyProjectTreeListeners passes them to every listener in project, layout, review, user order.
 * The id fields are shared state that each new selection overwrites.
 */
package no.zenriro.hvrc.create.util.project.browser;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.utils.util.TextUtils;

public class ProjectTree extends JPanel {
    JLabel headingLabel;
    JTree projectTree;
    DefaultTreeModel treeModel;
    DefaultMutableTreeNode root;
    JScrollPane treeScrollPane;

    /**
     * Ids taken from the current selection path; each is null when no node of that kind lies on
     * the path.
     */
    String projectString;
    String layoutString;
    String reviewString;
    String userString;

    String urlString;

    /**
     * Listeners are kept in registration order, and a listener added twice is notified twice.
     */
    Vector<ProjectTreeListener> projectTreeListeners;
    Component owner;

    public ProjectTree(Component owner, String urlString) {
        this.owner = owner;
        this.urlString = urlString;
        projectTreeListeners = new Vector<>();
    }

    /**
     * Returns false only when creating the URL, opening the connection or reading the text throws;
     * a warning dialog is then shown and no tree is built. A null URL is not an error: content
     * stays null, an empty tree holding just the root is built, and true is returned.
     */
    public boolean initComponents() {
        String content;
        URLConnection connection = null;
        headingLabel = new JLabel(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Select"));

        try {
            URL treeURL = URLUtils.createURL(urlString);
            if (treeURL != null) {
                connection = treeURL.openConnection();
                content = TextUtils.getTextContentFromURL(connection);
            } else {
                content = null;
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(owner, ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Sorry._Failed_to_access_project_data.") + "\n" +
            		ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("The_requested_server_is_either_offline_or_you_entered_incorrect_login_information.") + "\n" +
            		ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Please_set_a_different_server_address_or_restart_the_application_and_try_again."),
                    ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Access_Denied"),
                    JOptionPane.WARNING_MESSAGE);
            // connection is still null here if the failure happened before openConnection.
            HttpUtils.disconnect(connection);
            return false;
        }

        createTree(content);

        treeScrollPane = new javax.swing.JScrollPane(projectTree, javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        treeScrollPane.setPreferredSize(new Dimension(280, 360));
        add(treeScrollPane);
        return true;
    }

    private void createTree(String content) {
        root = new DefaultMutableTreeNode(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Projects"));
        treeModel = new DefaultTreeModel(root);
        projectTree = new JTree(treeModel);
        projectTree.setCellRenderer(new ProjectTreeCustomRenderer());
        projectTree.putClientProperty("JTree.lineStyle", "Angled");
        TreeSelectionModel selectionModel = projectTree.getSelectionModel();
        selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Selection mode is single, so the path always names one chain from the root to the chosen
        // node.
        projectTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                TreePath selPath = projectTree.getSelectionPath();
                // Clearing the selection gives a null path; listeners are then not called and keep
                // the previous ids.
                if (selPath == null) {
                    return;
                }
                getInfoFromTreePath(selPath);
                notifyProjectTreeListeners();
            }
        });

        try {
            final String delims = ":";
            int levelOld;
            int level = 1;
            int type;
            DefaultMutableTreeNode parent = null;
            DefaultMutableTreeNode currParent = root;
            // Null content reads as empty text, leaving only the root.
            StringReader stringReader = new StringReader(content == null ? "" : content);
            BufferedReader bufferedReader = new BufferedReader(stringReader);
            String input;

            // Each entry reads level:type:name
            while ((input = bufferedReader.readLine()) != null) {
                // A line may hold several entries back to back, since tokens are read three at a
                // time until the line runs out; a line with fewer than three fields, or a
                // non-numeric level, throws an exception that the IOException handler does not
                // catch.
                StringTokenizer stringTokenizer = new StringTokenizer(input, delims, false);
                while (stringTokenizer.hasMoreTokens()) {
                    // levelOld is the previous entry's level and parent is the previous entry's
                    // node; currParent is where the new node goes. For example, with 1:P:alpha,
                    // 2:L:v1, 1:P:beta, alpha goes under root; v1 is deeper, so currParent becomes
                    // alpha; beta is shallower, so one getParent step from alpha returns to root.
                    levelOld = level;
                    level = Integer.parseInt(stringTokenizer.nextToken());
                    String name = stringTokenizer.nextToken();
                    String nodeName = stringTokenizer.nextToken();

                    // If new child, add to tree depending on old node parent
                    if (level > levelOld) {
                        // Any deeper level moves down exactly one step, to the last node added.
                        currParent = parent;
                    }
                    // If new level above last level i.e a sibling node.
                    // Retract to that level and add a new branch
                    else if (level < levelOld) {
                        // Climbs one parent per level dropped, so a drop from 3 to 1 climbs two
                        // parents.
                        for (int i = levelOld; i > level; i--) {
                            currParent = (DefaultMutableTreeNode)currParent.getParent();
                        }
                    }
                    // Check the node type and assign appropriate label
                    type = getType(name);

                    ProjectTreeUserObject userObject = new ProjectTreeUserObject(type, nodeName);
                    parent = new DefaultMutableTreeNode(userObject);
                    addToTree(parent, currParent);
                }
            }
        } catch (IOException e) {
            System.err.println("ProjectTree: Error building project tree");
            e.printStackTrace();
        }

        int row = 0;
        // Row 0 is the root; expanding it shows the top-level projects.
        projectTree.expandRow(row);
    }

    /**
     * Maps the type field, ignoring case, to the numeric codes that getInfoFromTreePath and
     * ProjectTreeCustomRenderer switch on; any other text gives -1, which both treat as unknown.
     */
    private int getType(String type) {
        int typeNum = -1;
        if (type.equalsIgnoreCase("P")) {
            typeNum = 1; // project
        } else if (type.equalsIgnoreCase("L")) {
            typeNum = 2; // layout
        } else if (type.equalsIgnoreCase("PL")) {
            typeNum = 3; // published layout
        } else if (type.equalsIgnoreCase("R")) {
            typeNum = 4; // review
        }
        else if (type.equalsIgnoreCase("U")) {
            typeNum = 5; // user
        }

        return typeNum;
    }

    private void addToTree(DefaultMutableTreeNode newChild, DefaultMutableTreeNode parent) {
        parent.add(newChild);
    }

    /*****************************************************************************************
     * Response to an tree selection event. Seek out node ids (project/layout/review/user) from
     * selection node and it's parents.
     *****************************************************************************************/
    public void getInfoFromTreePath(TreePath selPath) {
        // Clear the old ids
        projectString = null;
        layoutString = null;
        reviewString = null;
        userString = null;

        // path runs from the root down to the selected node, so ancestors' ids are collected too:
        // selecting a review under a layout under a project sets all three of those strings.
        Object[] path = selPath.getPath();
        ProjectTreeUserObject userObj;
        DefaultMutableTreeNode node;

        // Start at path index 1 (ignore root node)
        int index = 1;
        // A later node of the same kind overwrites an earlier one, so the deepest one wins.
        while (index < path.length) {
            node = (DefaultMutableTreeNode) path[index++];
            userObj = (ProjectTreeUserObject) node.getUserObject();
            switch (userObj.getType()) {
                case 1: // project
                    projectString = userObj.getName();
                    break;
                // Published and plain layouts both fill layoutString; only the renderer tells them
                // apart.
                case 3: // published layout
                    layoutString = userObj.getName();
                case 2: // layout
                    layoutString = userObj.getName();
                    break;
                case 4: // review
                    reviewString = userObj.getName();
                    break;
                case 5: // user
                    userString = userObj.getName();
                    break;
                default:
                    System.err.println("ProjectTree: Unknown node type encountered");
                    break;
            }
        }
    }

    /*****************************************************************************************
     * if parent is selected the parents of the parent will also be returned
     *****************************************************************************************/
    public String getProjectString() {
        return projectString;
    }

    public String getLayoutString() {
        return layoutString;
    }

    public String getReviewString() {
        return reviewString;
    }

    public void setHeading(String headingString) {
        headingLabel.setText(headingString);
    }

    public void addProjectTreeListener(ProjectTreeListener listenerObj) {
        projectTreeListeners.add(listenerObj);
    }

    /**
     * Removes every entry identical to the argument, not only the first; i-- rechecks the index
     * that the next element shifted into.
     */
    public void removeProjectTreeListener(ProjectTreeListener listenerObj) {
        ProjectTreeListener currentObj;
        for (int i = 0; i < projectTreeListeners.size(); i++) {
            currentObj = projectTreeListeners.elementAt(i);
            if (currentObj == listenerObj) {
                projectTreeListeners.removeElementAt(i--);
            }
        }
    }

    /**
     * Sends the ids from the latest getInfoFromTreePath call; ProjectBrowser uses them to enable
     * its buttons and choose the info it shows.
     */
    public void notifyProjectTreeListeners() {
        for (int i = 0; i < projectTreeListeners.size(); i++) {
            ProjectTreeListener listener = projectTreeListeners.elementAt(i);
            listener.setProjectTreeInfo(projectString, layoutString, reviewString, userString);
        }
    }
}
