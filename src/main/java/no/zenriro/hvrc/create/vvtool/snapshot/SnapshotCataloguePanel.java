/*
 * Shows snapshot thumbnails in a scrollable row or column and passes user actions on them to the
 * SnapshotImageHandler owner. initComponents must run before thumbnails are added, because it
 * creates the inner panel that addSnapshotToPanel, clearSnapshots and printing use. Each added
 * thumbnail gets a mouse listener that selects it, opens it on double click, or shows the shared
 * Delete popup. Delete/Backspace and that popup both go through deleteSnapshot, which asks for
 * confirmation and then calls owner.snapshotDeleted. Files dropped on the pane go to the owner's
 * owner through addSnapshotFile, and the owning frame's read-only state decides whether deleting
 * is allowed and which background is used.
 */
package no.zenriro.hvrc.create.vvtool.snapshot;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.utils.dnd.DndHandler;
import no.zenriro.hvrc.utils.dnd.DndListener;
import no.zenriro.hvrc.utils.util.PrintUtilities;

/******************************************************************************
 * Panel for displaying Thumbnails and associated popup menu.
 *
 ******************************************************************************/
public class SnapshotCataloguePanel extends JScrollPane implements DndListener {

    /**
     * Chosen at construction. HORIZONTAL gives a single row of thumbnails with a fixed height,
     * VERTICAL gives a column, and the choice also sets the value of getMaxDisplayedLabelLength.
     */
    public enum LayoutOrientation {VERTICAL, HORIZONTAL}

    /**
     * Receives selection, add, delete and display requests. Its getOwner().getOwner() chain
     * reaches the owning frame, which supplies the read-only flag and the root pane used here.
     */
    private SnapshotImageHandler owner;
    private LayoutOrientation layoutOrientation = LayoutOrientation.VERTICAL;
    private SnapshotPanel snapshotPanel;
    /**
     * Must stay declared before deleteMenuItem, because field initialisers run in textual order
     * and the menu item reads its label from this bundle.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool");

    private JPopupMenu popup = new JPopupMenu();
    private JMenuItem deleteMenuItem = new JMenuItem(bundle.getString("Delete"));

    /**
     * Only stores the arguments; no components exist until initComponents is called.
     */
    public SnapshotCataloguePanel(SnapshotImageHandler o, LayoutOrientation orientation) {
        owner = o;
        layoutOrientation = orientation;
    }

    public void initComponents() {

        // Create panel for snapshots to be added to:
        snapshotPanel = new SnapshotPanel();
        snapshotPanel.setOpaque(true);
        snapshotPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        // A horizontal row is held at 110 pixels high, with a maximum width of 10000 so it can
        // grow sideways. The vertical layout sets only a minimum size and leaves the height to the
        // thumbnails it holds.
        if (layoutOrientation == LayoutOrientation.HORIZONTAL) {
            snapshotPanel.setMinimumSize(new Dimension(400, 110));
            snapshotPanel.setPreferredSize(new Dimension(400, 110));
            snapshotPanel.setMaximumSize(new Dimension(10000, 110));
            snapshotPanel.setLayout(new BoxLayout(snapshotPanel, BoxLayout.X_AXIS));
        } else {
            snapshotPanel.setMinimumSize(new Dimension(400, 200));
            snapshotPanel.setLayout(new BoxLayout(snapshotPanel, BoxLayout.Y_AXIS));
        }
        snapshotPanel.setVisible(true);
        setViewportView(snapshotPanel);
        // Starts with the inactive background, the same colour resetSnapshotPanelBackground uses
        // for a read-only frame. clearSnapshots switches to white when editing is allowed.
        snapshotPanel.setBackground(UIManager.getColor("FormattedTextField.inactiveBackground"));
        getViewport().setBackground(UIManager.getColor("FormattedTextField.inactiveBackground"));

        // Drag'n'drop:
        DndHandler dndHandler = new DndHandler(this);
        dndHandler.setExtension("jpg");
        dndHandler.setFirstOnly(false);
        dndHandler.addDndListener(this);
        dndHandler.setRootPane(owner.getOwner().getOwner().getRootPane());

        // Keyboard shortcuts:
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
                    deleteSnapshot();
            }
        });

        // Listeners for popup menu & resizing:
        initPopupMenu();
        // On every resize, the visible viewport size becomes the inner panel's minimum size, and
        // revalidate makes the layout take the new value into account.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                Dimension viewportSize = getViewport().getSize();
                if (CREATEVersion.DEBUG)
                    System.out.println("SnapshotCataloguePanel: Resized to " + viewportSize);
                snapshotPanel.setMinimumSize(viewportSize);
                snapshotPanel.revalidate();
            }
        });
        // A press on the pane outside any thumbnail clears the selection.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                owner.setSelectedThumbnail(null);   // deselect all
            }
        });
    }

    /**
     * Builds the one popup that every thumbnail shares. Whether its item is enabled is decided
     * each time the popup is shown, in maybeShowPopup.
     */
    private void initPopupMenu() {
        popup.add(deleteMenuItem);
        deleteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                deleteSnapshot();
            }
        });
    }

    /**
     * Does nothing for a read-only frame. Otherwise the delete goes ahead only when the
     * confirmation dialog returns OK_OPTION, and the owner carries it out.
     */
    protected void deleteSnapshot() {
        if (owner.getOwner().getOwner().isReadOnly())
            return;
        String message = bundle.getString("Are_you_sure_that_you_want_to_delete_this_image_from_the_server?");
        String title = bundle.getString("Confirm_Delete");
        if (JOptionPane.showOptionDialog(getOwnerFrame(), message, title, JOptionPane.OK_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.OK_OPTION)
            return;
        owner.snapshotDeleted();
    }

    private JFrame getOwnerFrame() {
        return owner.getOwner().getOwner();
    }

    /**
     * Adds the thumbnail and notifies the owner before attaching the listener. In a double click,
     * the first press has click count 1 and selects the thumbnail; the second press has count 2
     * and opens it through iconMouse.
     */
    public void addSnapshotToPanel(Thumbnail thumb) {

        // When mouse on an icon, bring up a dialog containing the snapshot:
        snapshotPanel.add(thumb);
        owner.snapshotAdded();

        thumb.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A press while the popup is open only dismisses it, so it must not also select or
                // open a thumbnail.
                if (popup.isVisible())    // disregard if popup menu is open
                    return;
                if (maybeShowPopup(e))    // else popup:
                    return;
                if (e.getClickCount() == 2)
                    iconMouse(e);   // mouse was pressed twice, so show snapshot
                else
                    owner.setSelectedThumbnail((Thumbnail) e.getComponent());
            }

            private boolean maybeShowPopup(MouseEvent e) {
                // The thumbnail under the pointer is selected first. The item's enabled state is
                // set on each showing from the frame's current read-only flag.
                if (e.isPopupTrigger()) {
                    owner.setSelectedThumbnail((Thumbnail) e.getComponent());
                    if (owner.getOwner().getOwner().isReadOnly())
                        deleteMenuItem.setEnabled(false);
                    else
                        deleteMenuItem.setEnabled(true);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                    return true;
                }
                return false;
            }
        });
    }

    public void removeSnapshotFromPanel(Thumbnail thumb) {
        snapshotPanel.remove(thumb);
    }

    /**
     * Besides removing every thumbnail, this resets the preferred size to null. A horizontal panel
     * therefore drops the fixed 400x110 preferred size from initComponents, and its layout
     * computes the size from the children.
     */
    public void clearSnapshots() {
        snapshotPanel.removeAll();
        resetSnapshotPanelBackground();
    }

    private void resetSnapshotPanelBackground() {
        snapshotPanel.setPreferredSize(null);
        // A read-only frame gets the grey inactive background; otherwise the panel and viewport
        // turn white.
        if (owner.getOwner().getOwner().isReadOnly()) {
            snapshotPanel.setBackground(UIManager.getColor("FormattedTextField.inactiveBackground"));
            getViewport().setBackground(UIManager.getColor("FormattedTextField.inactiveBackground"));
        } else {
            snapshotPanel.setBackground(Color.white);
            getViewport().setBackground(Color.white);
        }
        snapshotPanel.repaint();
    }

    /**
     * Expects the event source to be a Thumbnail. If the owner cannot resolve the thumbnail's
     * location to a URL, an error message is shown and nothing is displayed.
     */
    public void iconMouse(MouseEvent e) {

        Thumbnail icon = (Thumbnail) e.getComponent();
        URL imageURL = owner.getImageUrl(icon.getThumbLoc());
        if (imageURL == null) {
            JOptionPane.showMessageDialog(this, bundle.getString("Unable_to_locate_image_on_server."), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Display snapshot in the SnapshotDisplay/Dialog:
        Cursor st = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        owner.displaySnapshot(imageURL, icon, owner.getOwner().getOwner().isReadOnly());

        setCursor(st);    // end wait
    }

    // Called when a file is drag'n'dropped on this panel:
    public void fileDropped(File file) {
        // getCanonicalPath resolves relative parts and links before the owner's owner receives the
        // path with a false flag. If resolving fails, the stack trace is printed and that file is
        // skipped.
        try {
            owner.getOwner().addSnapshotFile(file.getCanonicalPath(), false);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Prints the inner panel through a new PrintUtilities and its print method, without the
     * background change that the two-argument version makes.
     */
    public void printOut() {
        new PrintUtilities(snapshotPanel).print();
    }

    // Prints out the snapshot panel
    public void printOut(PrintUtilities printUtil, boolean isPrintFullsize) {

        // An empty panel prints nothing.
        if (snapshotPanel.getComponentCount() == 0)
            return;

        // The background is forced to white only for printing and restored afterwards.
        // isPrintFullsize chooses print() over printComponent() on the given utility.
        Color st = snapshotPanel.getBackground();
        snapshotPanel.setBackground(Color.white);
        printUtil.setPrintableComponent(snapshotPanel);
        if (isPrintFullsize)
            printUtil.print();
        else
            printUtil.printComponent();
        snapshotPanel.setBackground(st);
    }

    /**
     * The value depends only on the orientation chosen at construction: 10 for HORIZONTAL, -1 for
     * VERTICAL.
     */
    public int getMaxDisplayedLabelLength() {
        if (layoutOrientation == LayoutOrientation.HORIZONTAL)
            return 10;
        else
            return -1;  // no cutoff of snapshot names
    }

/**************************************************************************************
	 SNAPSHOT PANEL: Contains the thumbnail images.
	 
	 It is part of the JScrollPane.
	 If made too small, a scroll bar appears to allow scolling of other images.
**************************************************************************************/
    private static class SnapshotPanel extends JPanel implements Scrollable {

        /**
         * The viewport asks for the panel's own preferred size, so in horizontal mode it starts at
         * 400x110.
         */
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * Unit and block scrolling both move 55 pixels, in either orientation and direction.
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 55;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 55;
        }

        /**
         * Not tracking the viewport width or height keeps the panel at its own size, so scroll
         * bars appear once the viewport is smaller than the thumbnails need.
         */
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

    }
}
