/*
 * Modal dialog that shows one image, from a URL, a local file or an in-memory image, in a scroll
 * pane above an editable name field. Each show method loads the icon and calls initComponents. If
 * the image has no size, initComponents reports an error and returns false; otherwise it sizes and
 * assembles the dialog without making it visible. A single SnapshotChangedListener is told about
 * renames, which are committed with Enter or on closing, and about deletions confirmed from the
 * image's popup menu; that menu also offers export to a file. Closing by the window button, Escape
 * or a delete always ends in thisWindowClosing, which flushes the image and disposes of the
 * dialog.
 */
package no.zenriro.hvrc.create.vvtool.snapshot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;

/******************************************************************************
 * Special Modal Dialog for displaying an image stand-alone.
 *
 * IMPROVE: Allow zoom-in and -out of displayed image.
 *
 ******************************************************************************/
public class SnapshotDialog extends JDialog {

    private static int imageNumber = 0;
    /**
     * Static, so the next export from any dialog opens its file chooser in the folder approved
     * last. It stays null until the first approved save.
     */
    private static File lastDirectory = null;
    private static ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool");

    private JPanel mainPanel = new JPanel();    // main content pane for this dialog
    private JLabel snapshotLabel = new JLabel();
    /**
     * Created anew in each initComponents call. The Enter and undo key actions from createRootPane
     * read it when they fire.
     */
    private JTextField nameField;

    /**
     * Holds the loaded image. initComponents checks its size, and both the export and close paths
     * read it.
     */
    private ImageIcon ic = null;
    /**
     * The name shown in the name field and the baseline for detecting a rename. Only showImageURL
     * sets it.
     */
    private String snapshotName = null;
    private URL imageURL = null;
    private ToolFrame owner = null;
    /**
     * Starts true, so unless showImageURL sets it, the name field is disabled and Delete is greyed
     * out.
     */
    private boolean isReadOnly = true;

    private JPopupMenu popup = new JPopupMenu();    // for this dialog
    private JMenuItem exportMenuItem = new JMenuItem(bundle.getString("Export..."));
    private JMenuItem deleteMenuItem = new JMenuItem(bundle.getString("Delete"));
    private SnapshotChangedListener listener = null;    // to inform interested parties about deletions

    /**
     * The parent ToolFrame also positions the dialog and shows the error when the image has no
     * size.
     */
    public SnapshotDialog(ToolFrame parent) {
        super(parent, true);  // "true" = modal dialog
        owner = parent;
    }

    /**
     * Holds only one listener; a second call replaces the first.
     */
    public void addSnapshotChangedListener(SnapshotChangedListener listener) {
        this.listener = listener;
    }

    // For displaying image referenced by URL, local or remote:
    public boolean showImageURL(URL url, String msg, boolean isReadOnly) throws Exception {
        imageURL = url;
        this.isReadOnly = isReadOnly;
        ic = new ImageIcon(imageURL);  // blocks until image loaded or exception
        snapshotName = msg;
        return initComponents();
    }

    // For displaying image stored in a local file:
    public boolean showImageFilename(String imageName) throws Exception {
        // Clears imageURL but leaves the read-only flag and name as they were.
        imageURL = null;
        ic = new ImageIcon(imageName);  // blocks until image loaded or exception
        return initComponents();
    }

    // For displaying image stored in memory.
    public boolean showImage(BufferedImage image) {
        // Leaves imageURL, the name and the read-only flag unchanged, so they keep earlier values
        // or their field defaults.
        ic = new ImageIcon(image);
        return initComponents();
    }

    // Once target image known, initialise dialog graphics:
    private boolean initComponents() {

        // Check image size:
        if (ic.getIconWidth() <= 0 || ic.getIconHeight() <= 0) {
            // For a non-positive size, the dialog is hidden, the error is reported through the
            // parent frame, and false is returned without building any components.
            setVisible(false);
            owner.showError(bundle.getString("Unable_to_locate_image_on_server."), bundle.getString("Error"));
            return false;
        }

        // Create panel and scroll pane:
        int NAME_FIELD_HEIGHT = 37;
        int TOP_AND_BOTTOM = 10 * 2;
        int HEADING_SIZE = NAME_FIELD_HEIGHT + TOP_AND_BOTTOM;    // height of name of snapshot
        int WINDOW_DECORATION = 19;
        int SCROLL_BAR_WIDTH = 15;

        SnapshotPanel snapshotPanel = new SnapshotPanel();
        snapshotPanel.add(snapshotLabel);
        JScrollPane scrollPane = new JScrollPane(snapshotPanel);
        snapshotLabel.setIcon(ic);

        // Create main panel and add components:
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Set suitable dimensions for scrollpane:
        int imageWidth = ic.getIconWidth();
        int imageHeight = ic.getIconHeight();

        // Scale down the snapshot window if that is the case:
        int MIN_WIDTH = 420;
        if (imageWidth < MIN_WIDTH)
            imageWidth = MIN_WIDTH;

        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        // The width is capped so the image plus a vertical scroll bar fits on the screen. The
        // height is capped 176 pixels short of the screen height, and anything larger is reached
        // by scrolling.
        if (imageWidth + SCROLL_BAR_WIDTH > ss.width)
            imageWidth = ss.width - SCROLL_BAR_WIDTH;
        if (imageHeight + WINDOW_DECORATION + HEADING_SIZE > ss.height - 176)
            imageHeight = ss.height - 176;

        // Allow name field to be edited:
        nameField = new JTextField(snapshotName);
        nameField.setHorizontalAlignment(JTextField.CENTER);
        nameField.setBorder(new EmptyBorder(11, 3, 11, 11));
        // Disabled in read-only mode. updateNameIfChanged also checks the flag, so no rename is
        // reported either way.
        if (isReadOnly)
            nameField.setEnabled(false);
        mainPanel.add(nameField, BorderLayout.SOUTH);

        // Set dimensions correctly:
        scrollPane.setMinimumSize(new Dimension(imageWidth, imageHeight + NAME_FIELD_HEIGHT));
        // Window.setMinimumSize also enlarges a smaller window, so this sets the dialog's size,
        // and setResizable(false) below then keeps it.
        setMinimumSize(new Dimension(imageWidth + SCROLL_BAR_WIDTH, imageHeight + WINDOW_DECORATION + HEADING_SIZE));

        initPopupMenu();
        setLocationRelativeTo(owner);
        setTitle(bundle.getString("Snapshot"));
        getContentPane().add(mainPanel);
        validate();
        setResizable(false);

        // Closing through the title bar takes the same path as Escape and deletion.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });
        return true;
    }

    private void initPopupMenu() {
        popup.add(deleteMenuItem);
        popup.add(new JPopupMenu.Separator());
        popup.add(exportMenuItem);

        // Delete follows the read-only flag, while export stays available for any image.
        deleteMenuItem.setEnabled(!isReadOnly);

        // The trigger is checked on both press and release because platforms differ in which of
        // the two is the popup trigger.
        snapshotLabel.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger())
                    popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
        deleteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                snapshotDeleted();
            }
        });
        exportMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                saveSnapshotToFile();
            }
        });
    }

    // Dispose of dialog and associated resources:
    void thisWindowClosing(WindowEvent event) {
        if (ic != null) {
            ic.getImage().flush();
            updateNameIfChanged();
        }
        setVisible(false);
        dispose();
    }

    /**
     * Reports a rename only when editing is allowed and the field text differs from snapshotName.
     * snapshotName is then updated, so a later Enter or close does not report the same name twice.
     */
    private void updateNameIfChanged() {
        if (!isReadOnly)
            if (!snapshotName.equals(nameField.getText())) { // changed
                snapshotName = nameField.getText();
                snapshotNameChanged(snapshotName);
                nameField.selectAll();
            }
    }

    private void snapshotNameChanged(String newName) {
        // Without a listener, the new name is kept only in the dialog.
        if (listener != null)
            listener.snapshotNameChanged(newName);
    }

    private void snapshotDeleted() {
        // The read-only flag is set before notifying and closing, so thisWindowClosing does not
        // report a rename of the deleted image.
        String message = bundle.getString("Are_you_sure_that_you_want_to_delete_this_image_from_the_server?");
        String title = bundle.getString("Confirm_Delete");
        if (JOptionPane.showOptionDialog(this, message, title, JOptionPane.OK_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.OK_OPTION)
            return;
        isReadOnly = true;    // so the name cannot be changed after deletion
        if (listener != null)
            listener.snapshotDeleted();
        thisWindowClosing(null);
    }

    /**
     * Writes the loaded image in memory, in the "jpg" format, into the chosen folder.
     */
    private void saveSnapshotToFile() {

        JFileChooser fileChooser;

        if (lastDirectory == null)
            fileChooser = new JFileChooser();
        else
            fileChooser = new JFileChooser(lastDirectory);

        int status = fileChooser.showSaveDialog(this);
        if (status != JFileChooser.APPROVE_OPTION)
            return;
        // Stored before the write is attempted, so a failed save still changes the starting folder
        // for next time.
        lastDirectory = fileChooser.getCurrentDirectory();

        String path = fileChooser.getSelectedFile().getAbsoluteFile().getParent();
        String filename = fileChooser.getSelectedFile().getName();
        // File names are completed case-sensitively. An empty name becomes UntitledImage.jpg,
        // "photo" becomes "photo.jpg", "photo.jpeg" is kept as it is, and "photo.png" becomes
        // "photo.png.jpg".
        if (filename.isEmpty())
            filename = "UntitledImage.jpg";
        else if (!filename.endsWith(".jpg") && !filename.endsWith(".jpeg"))
            filename += ".jpg";

        // image should be accurate here; otherwise error:
        try {
            if (CREATEVersion.DEBUG)
                System.out.println("saving image: " + path + File.separator + filename);
            ImageUtil.saveImage(ic.getImage(), path + File.separator + filename, "jpg");
            imageNumber++;
        } catch (IOException e) {
            // An IOException from writing is shown to the user, and the dialog stays open.
            JOptionPane.showMessageDialog(this, bundle.getString("An_error_occured_while_attempting_to_save_the_image."), bundle.getString("Save_Failed"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**************************************************************************************
     * Key handling.
     **************************************************************************************/
    protected JRootPane createRootPane() {

        // JDialog builds its root pane through this method during construction, before this
        // class's field initialisers run, so each action reads fields only when its key is
        // pressed. WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component in the dialog
        // has focus. Enter commits a rename without closing the dialog.
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        JRootPane rootPane = new JRootPane();
        ActionListener enterAction = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                updateNameIfChanged();
            }
        };
        rootPane.registerKeyboardAction(enterAction, enterKey, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Escape closes through the same path as the window's close button, so a pending rename is
        // still reported.
        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ActionListener escapeAction = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                thisWindowClosing(null);
            }
        };
        rootPane.registerKeyboardAction(escapeAction, escapeKey, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The platform menu-shortcut key plus Z restores the last committed name and selects it.
        KeyStroke undoKey = KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        ActionListener undoAction = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {    // disregard changes and start from original
                nameField.setText(snapshotName);
                nameField.selectAll();
            }
        };
        rootPane.registerKeyboardAction(undoAction, undoKey, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

/**************************************************************************************
	 SNAPSHOT PANEL: Contains the snapshot image.
	 
	 It is part of the JScrollPane.
	 If made too small, a scroll bar appears to allow scrolling of the image.
**************************************************************************************/
    private static class SnapshotPanel extends JPanel implements Scrollable {

        /**
         * Uses the panel's preferred size, which follows the image label it holds, so the scroll
         * pane first asks for room for the whole image.
         */
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * Unit and block scrolling both move 16 pixels.
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        /**
         * Not tracking the viewport width or height keeps the image at full size, so a capped
         * dialog shows scroll bars instead of shrinking the image.
         */
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

    }
}
