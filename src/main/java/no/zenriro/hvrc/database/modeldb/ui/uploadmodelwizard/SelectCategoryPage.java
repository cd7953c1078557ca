package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ui.MBTreeNodeUserObject;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankTree;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * This page is a tree containing all the category names for the model type
 */
class SelectCategoryPage extends WizardPage {

    //The bundle
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
            "no/zenriro/hvrc/database/modeldb/ui/uploadmodelwizard/uploadmodelwizard");
    /**
     * The page title, which is also returned by getDescription.
     */
    private static final String description = BUNDLE.getString("SELECT CATEGORY");
    //the model database
    ModelDatabase modelDatabase;
    //the list of categories that should be hidden
    List<String> hiddenCategories;
    //The model bank tree which shows the category names
    ModelBankTree mbTree;

    public SelectCategoryPage(ModelDatabase modelDatabase) {
        super(description, false);
        this.modelDatabase = modelDatabase;
        // The tree starts empty and is filled from the database in renderingPage.
        mbTree = new ModelBankTree(null);
        mbTree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                // Every selection change sets or clears the page problem, which turns navigation
                // on or off.
                validateContents(mbTree, e);
            }
        });
        this.setLayout(new BorderLayout());
        JPanel jpComp = new JPanel();
        jpComp.setLayout(new BorderLayout());
        jpComp.add(mbTree);
        JScrollPane sp = new JScrollPane(jpComp,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jpComp.revalidate();
        this.add(sp, BorderLayout.CENTER);
    }

    /**
     * set a list of category names that should not show up in the tree
     * @param cats
     */
    public void setHiddenCategories(List<String> cats) {
        this.hiddenCategories = cats;
    }

    public static final String getDescription() {
        return description;
    }

    /**
     * Check if it's possible to go to the last page
     */
    public WizardPanelNavResult allowFinish(String stepName, Map data, Wizard wizard) {

        // Finish is allowed only when a category is selected. As a side effect, the selection is
        // stored on the shared MODEL, and ResultProducer uses it for the upload path.
        boolean allowFinish = false;
        if (mbTree.getSelectedCategory() != null) {
            allowFinish = true;

            Object modelObject = this.getWizardData("MODEL");
            //Remember selected category
            if (modelObject != null && modelObject instanceof Model) {
                Model modelSetting = (Model) modelObject;

                TreePath path = mbTree.getSelectedTreePath();
                if (path != null &&
                        path.getPathCount() > 0) {
                    //Convert this selected tree node object to a string containing the
                    //selected category.
                    String catId = "";
                    // Joins the names of path nodes that hold an MBTreeNodeUserObject with "/".
                    // For example, Models > Tools > Pumps gives "Models/Tools/Pumps". Nodes
                    // without such an object add nothing.
                    for (int i = 0; i < path.getPathCount(); i++) {
                        if (path.getPathComponent(i) != null &&
                                path.getPathComponent(i) instanceof DefaultMutableTreeNode &&
                                ((DefaultMutableTreeNode) path.getPathComponent(i)).getUserObject() != null &&
                                ((DefaultMutableTreeNode) path.getPathComponent(i)).getUserObject() instanceof MBTreeNodeUserObject) {
                            //Append the node name
                            catId += ((MBTreeNodeUserObject) ((DefaultMutableTreeNode) path.getPathComponent(i)).getUserObject()).getName();
                            //Append "/" if not last
                            if (i < path.getPathCount() - 1) {
                                catId += "/";
                            }
                        }
                    }
                    // Overwrites the model's category each time Finish is checked.
                    modelSetting.setCategoryId(catId);
                }

            }
        }

        WizardPanelNavResult allow =
                allowFinish ? WizardPanelNavResult.PROCEED : WizardPanelNavResult.REMAIN_ON_PAGE;
        return allow;
    }

    /**
     * Reports a problem unless a category is selected.
     */
    protected String validateContents(Component component, Object event) {
        //State of this page validity
        String errMsg = null;

        // A null problem enables navigation.
        if (mbTree.getSelectedCategory() != null) {
            this.setProblem(null);
        } else {
            errMsg = BUNDLE.getString("PLEASE SELECT A CATEGORY");
            setProblem(errMsg);
        }

        return errMsg;
    }

    /**
     * Update the category structure based on the model type and remove the hidden categories
     */
    protected void renderingPage() {

        // 'N' is the type used when the wizard data holds no Model.
        char modelType = Model.NORMAL_CHAR;
        Object modelObject = this.getWizardData("MODEL");
        if (modelObject != null && modelObject instanceof Model) {
            Model model = (Model) modelObject;
            modelType = Model.getTypeChar(model.getType());
        }
        String categoryStructure = null;
        if (modelDatabase != null) {
            categoryStructure = modelDatabase.getCategoryStructure(modelType);
            mbTree.updateTree(categoryStructure);

            // The tree is rebuilt on every rendering, so hidden categories are pruned again each
            // time and reloaded to show the change.
            if (hiddenCategories != null) {
                removeHiddenCategories();
                ((DefaultTreeModel) mbTree.getModel()).reload();
            }
        }
    }

    /**
     * Remove all the categories that should not show up based on the
     * hiddenCategories list of names.
     */
    private void removeHiddenCategories() {
        if (mbTree != null && hiddenCategories != null) {
            DefaultMutableTreeNode root = mbTree.getRoot();
            // Nodes are collected first and removed afterwards, so the children being enumerated
            // are not changed during traversal.
            List<DefaultMutableTreeNode> hiddenNodes = new ArrayList<DefaultMutableTreeNode>();
            findHiddenCategories(root, hiddenNodes);
            for (DefaultMutableTreeNode node : hiddenNodes) {
                // A duplicate entry can list a node twice. After the first removal it has no
                // parent and is skipped.
                if (node.getParent() != null) {
                    ((DefaultMutableTreeNode) node.getParent()).remove(node);
                }
            }
        }
    }

    /**
     * Find the categories that should not show up based on the
     * hiddenCategories list of names.
     *
     * @param node current node to add to the hidden categories list if it should be hidden
     * @param hiddenNodes the reference to populate
     */
    private void findHiddenCategories(DefaultMutableTreeNode node, List<DefaultMutableTreeNode> hiddenNodes) {
        // With no hidden list, nothing is collected.
        if (node != null && hiddenNodes != null && hiddenCategories != null) {
            Enumeration e = node.children();
            while (e.hasMoreElements()) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
                //Get the full path name of this node
                String nodePathName = child.toString();
                DefaultMutableTreeNode tmp = child;
                while (true) {
                    if (tmp.getParent() != null && tmp.getParent().getParent() != null) {
                        tmp = (DefaultMutableTreeNode) tmp.getParent();
                        nodePathName = tmp.toString() + "/" + nodePathName;
                    } else {
                        break;
                    }
                }

                //nodePathName is now the full path from the root node to this node

                //check if the path is in the prohibited list
                for (int i = 0; i < hiddenCategories.size(); i++) {
                    String hiddenPath = hiddenCategories.get(i);
                    // An exact match hides the node with its whole subtree. A prefix match
                    // descends to look for a deeper match.
                    if (nodePathName.equals(hiddenPath)) {
                        hiddenNodes.add(child);
                    } else if (hiddenPath.startsWith(nodePathName)) {
                        findHiddenCategories(child, hiddenNodes);
                    }
                }
            }
        }
    }
}
