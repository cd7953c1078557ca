package no.zenriro.hvrc.vred.ui.pathtree;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.inspector.Inspector;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * This class is a panel containing components which provide a file tree
 * browser.
 * <p>
 * Using it as a component does not bring Menu's and their listeners, instead
 * this component contains a JScrollPane and a PathTree.
 * 
 * @see PathTree
 * @see PathTreePopupPresenter
 */
public class PathTreePanel extends JPanel {
    // main component: a tree
    private PathTree pathTree;
    
    
    /**
     * public PathTreePanel(Editor, Inspector)
     * 
     * Creates the tree panel with the default popup menu.
     */
    public PathTreePanel(Editor editor, Inspector inspector) {
        // Uses the standard popup. Pass a different presenter to the other constructor, or null to
        // show no popup at all.
        this(editor, inspector, new PathTreePopup());
    }

    public PathTreePanel(Editor editor, 
                         Inspector inspector, 
                         final PathTreePopupPresenter popupPresenter) {
        pathTree = new PathTree(editor, inspector) {
            protected void handlePopupTrigger(MouseEvent e) {
                if (popupPresenter != null) {
                    RelativePath p = null;
                    // A negative row means the click missed every row. Then p stays null and the
                    // popup is still shown, for empty space.
                    if (getRowForLocation(e.getX(), e.getY()) >= 0) {
                        TreePath tp = getPathForLocation(e.getX(), e.getY());
                        // Selects the clicked row so the highlighted node is the one the popup
                        // acts on.
                        setSelectionPath(tp);
                        PathTreeNode node = (PathTreeNode) tp.getLastPathComponent();
                        p = node.getPath();
                    }
                    popupPresenter.show(e, editor, this, p);
                }
            }
        };
        pathTree.setDragEnabled(true);
        initComponents();
        // Gives the tree an empty project from the start, because popup and drag code read
        // pathTree.project without a null check.
        pathTree.setProject(new Project(null, null, new File[0]));
    }


    public PathTree getPathTree() {
        return pathTree;
    }


    public Dimension getMinimumSize() {
        // Minimum and preferred size are the same fixed 100x200.
        return new Dimension(100, 200);
    }


    public Dimension getPreferredSize() {
        return new Dimension(100, 200);
    }


    /**
     * private void initComponents()
     * 
     * Setup the file tree browser
     */
    private void initComponents() {
        // Create a scroller to hold the tree
        JScrollPane scroller = new JScrollPane(pathTree);
        scroller.setBorder(null);
        pathTree.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));

        // The tree starts with no model and shows nothing until a project is set.
        pathTree.setModel(null);

        setLayout(new MigLayout("fill, insets 0"));
        add(scroller, "grow");
    }
    
    
}
