/*
 * Puts a RoomConfiguratorTree in a scrolling, non-modal dialog and serves
 * RoomConfiguratorTreeInterface by passing each call straight to that tree. The constructors take
 * the title from the utils resource bundle, build the tree and its scroll pane, and then center
 * the dialog on its parent. Pressing Escape anywhere in the dialog hides and disposes it.
 */
package no.zenriro.hvrc.utils.roominfo.ui.tree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.jogamp.java3d.Group;

/**
 * This class serves as a wrapper around RoomConfiguratorTree. The wrapper adds the possibility to spawn the tree 
 * as a window. 
 */
public class RoomConfiguratorTreeDialog extends JDialog implements RoomConfiguratorTreeInterface {

    /**
     * Created once in initComponents and never replaced, so the getter and every delegated call
     * act on the same tree.
     */
    private RoomConfiguratorTree roomConfigTree;
    private JScrollPane scrollPane;
    /**
     * Passed only to the tree's constructor, so its value at that moment decides the tree's
     * behaviour.
     */
    private boolean allowModeChange = true;        


    /**
     * Creates new form RoomConfiguratorTreeDialog
     */
    public RoomConfiguratorTreeDialog(javax.swing.JFrame parent) {
        // Mode changes are allowed when no flag is given.
        this(parent, true);
    }

    /**
     * Creates new form RoomConfiguratorTreeDialog
     */
    public RoomConfiguratorTreeDialog(javax.swing.JFrame parent, boolean allowModeChange) {
        super(parent, ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Room_Configuration"), false);
        // Must come before initComponents, which hands this flag to the new tree.
        this.allowModeChange = allowModeChange;
        initComponents();
        // Runs after initComponents so that the 220 by 350 size set there is used for placement.
        this.setLocationRelativeTo(parent);
    }

    private void initComponents() {
        roomConfigTree = new RoomConfiguratorTree(allowModeChange);
        scrollPane = new JScrollPane(roomConfigTree);

        // Scroll by the height of one checkbox row per unit increment.
        scrollPane.getVerticalScrollBar().setUnitIncrement(new JCheckBox("Aj").getPreferredSize().height);

        this.getContentPane().add(scrollPane);
        this.setSize(220, 350);
    }

    @Override
    public String[] getObjects() {
        return roomConfigTree.getObjects();
    }

    @Override
    public String[] getHiddenObjects() {
        return roomConfigTree.getHiddenObjects();
    }

    @Override
    public void hide(String path) {
        roomConfigTree.hide(path);
    }

    @Override
    public void show(String path) {
        roomConfigTree.show(path);
    }

    @Override
    public void updateTree(Hashtable hiddenObjects, Group sceneGroup, String stringPattern) {
        roomConfigTree.updateTree(hiddenObjects, sceneGroup, stringPattern);
    }

    public RoomConfiguratorTree getRoomConfiguratorTree() {
        return roomConfigTree;
    }

    /**
     * JDialog's own constructor calls this method before this class's fields are assigned, so it
     * must not use any of them. The Escape binding uses WHEN_IN_FOCUSED_WINDOW, so it fires
     * whichever child has the focus.
     */
    @Override
    protected JRootPane createRootPane() {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        rootPane.putClientProperty("Window.style", "small");
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
                dispose();
            }
        };
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
