/*
 * A tree cell renderer that draws each cell as a bevelled panel holding a text label and an info
 * button. The same panel instance is refilled and returned for every cell, with the node's user
 * object text prefixed by "r-". The main method opens a small editable demo tree that uses this
 * renderer together with RuleResultCellEditor.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import no.zenriro.hvrc.create.util.rules.RulesI18N;
import no.zenriro.hvrc.utils.toolbar.ButtonFactory;

public class RuleResultTreeCellRenderer
    extends JPanel
    implements TreeCellRenderer
{

    /**
     * Created once and reused for every cell the tree paints, so only their contents change per
     * call.
     */
    JLabel  label;
    JButton button;

    public RuleResultTreeCellRenderer()
    {
        setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
        setBorder(BorderFactory.createRaisedBevelBorder());
        // Keeps the panel at least 200 by 20 pixels wide and high, whatever the label text.
        setMinimumSize(new Dimension(200, 20));

        label = new JLabel("dummy");
        add(label);

        // The button is built by ButtonFactory from a localised text and an image path, then drawn
        // without border or background so it blends into the panel.
        button = ButtonFactory.getButton(null, RulesI18N.get("Evaluation Info"),
            "no/zenriro/hvrc/create/util/guideline/images/" + "info.gif");
        button.setBorderPainted(false);
        button.setOpaque(false);
        add(button);
    }

    /**
     * Expects a DefaultMutableTreeNode; any other value throws ClassCastException, and a null user
     * object throws NullPointerException. Example: a node holding "Child" shows "r-Child".
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
            boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        String stringValue = ((DefaultMutableTreeNode) value).getUserObject().toString();
        label.setText("r-" + stringValue);

        return this;
    }

    /**
     * Opens a 400 by 400 demo window with a root node and one child.
     */
    public static void main(String[] args)
    {
        JFrame frame = new JFrame("Frame");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        frame.setMinimumSize(new Dimension(400, 200));
        frame.setPreferredSize(new Dimension(400, 400));
        frame.setMaximumSize(new Dimension(800, 600));
        frame.getRootPane().putClientProperty("Window.style", "small");

        frame.add(panel);

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("ROOT_NODE");
        JTree tree = new JTree(rootNode);
        // Editing is turned on so clicks on a cell go to the RuleResultCellEditor rather than to
        // the painted button.
        tree.setEditable(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(false);

        // Registers an empty selection listener that does nothing with the events.
        tree.addTreeSelectionListener(e -> {});

        tree.setCellRenderer(new RuleResultTreeCellRenderer());
        tree.setCellEditor(new RuleResultCellEditor(tree));

        rootNode.add(new DefaultMutableTreeNode("Child"));

        final JScrollPane scrollPane = new JScrollPane(tree);
        panel.add(scrollPane, BorderLayout.CENTER);

        panel.revalidate();
        scrollPane.revalidate();

        frame.pack();
        frame.setVisible(true);
    }
}
