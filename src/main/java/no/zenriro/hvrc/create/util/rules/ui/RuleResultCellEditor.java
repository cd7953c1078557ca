/*
 * Supplies a JTree cell editor whose component is a single shared panel holding a label and an
 * info button. The label shows the cell value's text with an "e-" prefix.
 * getTreeCellEditorComponent stores the value, which the label's mouse handler and
 * getCellEditorValue then read, so it must be called before either of them.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;

import no.zenriro.hvrc.create.util.rules.RulesI18N;
import no.zenriro.hvrc.utils.toolbar.ButtonFactory;

public class RuleResultCellEditor extends AbstractCellEditor implements TreeCellEditor, ActionListener
{

    private JButton button;
    private JLabel label;
    private JPanel panel;
    private Object value;
    private final JTree tree;

    public RuleResultCellEditor(final JTree tree)
    {
        this.tree = tree;
        panel = new JPanel(new BorderLayout());
        // This FlowLayout replaces the BorderLayout passed to the constructor: items are left
        // aligned with 2 pixel gaps between them and no vertical gap.
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
        panel.setBorder(BorderFactory.createRaisedBevelBorder());
        panel.setMinimumSize(new Dimension(200, 20));

        String icon = "no/zenriro/hvrc/create/util/guideline/images/info.gif";

        button = ButtonFactory.getButton(null, RulesI18N.get("Evaluation_Info"), icon);
        button.setBorderPainted(false);
        button.setOpaque(false);
        // Button clicks are reported to this editor's own actionPerformed.
        button.addActionListener(this);

        label = new JLabel("dummy");
        panel.add(label);
        panel.add(button);

        // UGLY HACK TO ENABLE EXPANDING OF TREE WHEN CLICKING ON THE ROW!!
        label.addMouseListener(new MouseListener(){
            // Alternates on each press, starting with expand. It follows its own count of presses
            // rather than the tree's actual expanded state, and it acts on the selected path
            // rather than on the pressed row.
            boolean toggle = true;
            public void mouseClicked(MouseEvent e) {

            }

            public void mousePressed(MouseEvent e)
            {
                System.out.println("abc");
                // Presses toggle only when the value is a DefaultMutableTreeNode.
                if (value instanceof DefaultMutableTreeNode)
                {
                    if (toggle)
                    {
                        tree.expandPath(tree.getSelectionPath());
                    }
                    else
                    {
                        tree.collapsePath(tree.getSelectionPath());
                    }
                    toggle = !toggle;
                }
            }

            public void mouseReleased(MouseEvent e) {

            }

            public void mouseEntered(MouseEvent e) {

            }

            public void mouseExited(MouseEvent e) {

            }
        });
    }

    /**
     * Returns the text of the last value passed to getTreeCellEditorComponent, without the prefix.
     */
    public Object getCellEditorValue()
    {
        return value.toString();
    }

    public void actionPerformed(ActionEvent e)
    {
        System.out.println("clicked!");
    }

    public Component getTreeCellEditorComponent(JTree tree,
                                                Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
    {
        this.value = value;

        String prefix = "e-";
        // Example: a value whose text is Wall height is shown as e-Wall height.
        label.setText(prefix + value.toString());

        // The same panel instance is returned for every cell.
        return panel;
    }

}
