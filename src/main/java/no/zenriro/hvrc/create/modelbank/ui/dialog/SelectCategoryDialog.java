package no.zenriro.hvrc.create.modelbank.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.database.modeldb.ui.MBTreeNodeUserObject;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankTree;

/**
 * SelectCategoryDialog is used to select the the full path to the category in
 * the category tree.
 * 
 */
public class SelectCategoryDialog extends JDialog implements ActionListener {

    /*
     * 
     * @param parentFrame The parent frame for the dialog.
     * @param treeStructure The tree structure to show, or null for the default tree.
     * @param selectedTreePath The path selected initially.
     * @param type The kind of category that may be selected.
     * @param modal If set the dialog will be modal, if not it will not be.
     */
    public SelectCategoryDialog(Frame parentFrame, String treeStructure,
            TreePath selectedTreePath, int type, boolean modal) {
        // initComponents must run before setSelectedTreePath, since it creates mbTree.
        super(parentFrame, modal);
        this.treeStructure = treeStructure;
        this.type = type;
        initComponents();
        setResizable(false);
        setSelectedTreePath(selectedTreePath);
        setLocationRelativeTo(parentFrame);

        setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Select_Category"));
        // When modal this call blocks until the dialog closes, so getSelectedCategory can be read
        // right after the constructor returns.
        setVisible(true);
    }

    /**
     * @inheritdoc
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // OK keeps selectedCategory; cancel and closing the window both clear it to null.
        if (e.getSource() == okButton) {
            setVisible(false);
            dispose();
        }
        if (e.getSource() == cancelButton) {
            selectedCategory = null;
            setVisible(false);
            dispose();
        }
    }

    /**
     * Get method for variable selectedCategory
     * 
     * @return The category as a String
     */
    public String getSelectedCategory() {
        //return the selected category
        return selectedCategory;
    }

    /**
     * Sets the selected path in the ModelBankTree component.
     * 
     * @see ModelBankTree#setSelectedTreePath
     */
    public void setSelectedTreePath(TreePath path) {
        mbTree.setSelectedTreePath(path);
    }

    /**
     * Gets the selected path in the ModelBankTree.
     * 
     * @return the selected path.
     * @see ModelBankTree#getSelectedTreePath
     */
    public TreePath getSelectedTreePath() {
        return mbTree.getSelectedTreePath();
    }

    private void initComponents() {
        setSize(new java.awt.Dimension(320, 470));
        getRootPane().setBorder(new EmptyBorder(11, 11, 7, 11));
        JPanel modelBankPanel = new JPanel();
        JPanel scrollableHolder = new JPanel();
        mbTree = new ModelBankTree(null);
        // A null structure loads the default tree.
        if (treeStructure != null) {
            mbTree.updateTree(treeStructure);
        } else {
            mbTree.updateTree();
        }
        scrollableHolder.setLayout(new BorderLayout());
        scrollableHolder.add(mbTree);
        treeScrollPane = new JScrollPane(scrollableHolder,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        treeScrollPane.setPreferredSize(new Dimension(280, 380));
        scrollableHolder.revalidate();
        modelBankPanel.add(treeScrollPane);

        okCancelPanel = new JPanel();
        okCancelPanel.setPreferredSize(new Dimension(320, 40));
        okCancelPanel.setMinimumSize(new Dimension(320, 40));
        okCancelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        okButton = new JButton();
        okButton.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("OK"));
        // Stays disabled until a node of the accepted kind is selected.
        okButton.setEnabled(false);
        okButton.addActionListener(this);

        cancelButton = new JButton();
        cancelButton.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Cancel"));
        cancelButton.addActionListener(this);

        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);

        getContentPane().setLayout(
                new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(modelBankPanel);
        getContentPane().add(okCancelPanel);

        this.addWindowListener(new WindowAdapter() {

            @Override
			public void windowClosing(WindowEvent windowEvent) {
                selectedCategory = null;
                dispose();
            }
        });

        // mbTree tree listener
        mbTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath currentNode = mbTree.getSelectionPath();
                if (currentNode == null) {
                    return;
                }

                selectedCategory = getFullNodePath(currentNode);
                // Row 0 is the tree root, which is never accepted as a category.
                if (mbTree.isRowSelected(0)) {
                    selectedCategory = null;
                }

                Object[] nodeList = currentNode.getPath();
                DefaultMutableTreeNode currNode = (DefaultMutableTreeNode) nodeList[nodeList.length - 1];

                // only accept a node whose type matches the dialog type
                if (currNode.getUserObject() instanceof MBTreeNodeUserObject) {
                    int nodeType = ((MBTreeNodeUserObject) currNode.getUserObject()).getType();
                    // A MANIKIN_TYPE dialog accepts ROOM_TYPE nodes, a ROOM_TYPE dialog accepts
                    // NORMAL_TYPE nodes, and any other dialog type accepts MANIKIN_TYPE nodes.
                    switch (type) {
                        case MANIKIN_TYPE:
                            if (nodeType != ROOM_TYPE) {
                                selectedCategory = null;
                            }
                            break;
                        case ROOM_TYPE:
                            if (nodeType != NORMAL_TYPE) {
                                selectedCategory = null;
                            }
                            break;
                        default:
                            if (nodeType != MANIKIN_TYPE) {
                                selectedCategory = null;
                            }
                            break;
                    }
                }

                if (selectedCategory != null) {
                    okButton.setEnabled(true);
                    // The default button follows validity, so Enter confirms a valid selection and
                    // cancels otherwise.
                    getRootPane().setDefaultButton(okButton);
                } else {
                    okButton.setEnabled(false);
                    getRootPane().setDefaultButton(cancelButton);
                }
            }
        });
    }

    /**
     * Builds the path string for the selected node. The path for the selected
     * Node is traversed until each node is retrieved and it's name is added, 
     * separated with a '/'
     * @param currentNode selected current node
     * @return the path string for the selected node
     */
    private String getFullNodePath(TreePath currentNode) {
        String treePath = "";
        Object[] nodes =  currentNode.getPath();
        // Walks from the leaf up and prepends each name, stopping before the root; for root/A/B
        // the result is "A/B/", with a trailing slash. Selecting only the root gives "".
        for (int i=nodes.length-1;i>0;i--) {
        	DefaultMutableTreeNode defNode = (DefaultMutableTreeNode)nodes[i];
        	String nodeName = this.getNodeString(defNode);
        	treePath = nodeName + "/" + treePath;
        }
        return treePath;
    }

    /**
     * Returns the string which a node represents
     * 
     * @param node selected node
     * @return label for the selected node
     */
    private String getNodeString(DefaultMutableTreeNode node) {
        String nodeString = "";
        if (node.getUserObject() instanceof MBTreeNodeUserObject) {
            nodeString = ((MBTreeNodeUserObject) node.getUserObject()).getName();
        } else {
            nodeString = node.toString();
        }
        return nodeString;
    }
    public static final int MANIKIN_TYPE = 1;
    public static final int ROOM_TYPE = 2;
    public static final int NORMAL_TYPE = 4;
    private int type;
    private JScrollPane treeScrollPane;
    private String treeStructure;
    private ModelBankTree mbTree;
    private String selectedCategory;
    private JPanel okCancelPanel;
    private JButton okButton;
    private JButton cancelButton;
}
