package no.zenriro.hvrc.viewer.util.snapshot.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.viewer.util.print.PrintUtilities;

/**
 * This is a dialog for viewing a snapshot image. The dialog contains buttons
 * for printing the image and saving the image as a file.
 */
public class SnapshotViewer extends JDialog {

    /**
     * Location of non-java resources
     */
    private static final String RESOURCE_BASE_NAME = "no/zenriro/hvrc/viewer/util/util";
    /**
     * Keeps track of the number of snapshots which are stored to files.
     * Since users may save multple snapshots.
     */
    protected static int imageNumber = 0;
    /**
     * This variable keeps track of the latest directory in which
     * some image was saved.
     */
    private static File lastDirectory = null;
    private JPanel jPanel1 = new JPanel();
    private JLabel jLabel = new JLabel();
    /**
     * Icon holding the image displayed in the dialog.
     */
    private ImageIcon icon = null;
    /**
     * The snapshot that is saved to a file.
     */
    private BufferedImage snapshot;

    /**
     * Constructor which starts up the viewer.
     * It the image is displayable the dialog starts up.
     * @param snapshot BufferedImage that it is an image displayed in dialog.
     */
    public SnapshotViewer(BufferedImage snapshot) {
        // The dialog has no owner and is always modal here. Because the constructor itself calls
        // setVisible(true), it does not return until the user closes the dialog.
        super((JFrame) null, ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Snapshot"), true);
        this.snapshot = snapshot;
        this.icon = new ImageIcon(snapshot);

        // When initComponents returns false it has already shown an error and disposed the dialog,
        // so the dialog is never made visible.
        if (initComponents()) {
            setVisible(true);
        }
    }//end SnapshotViewer(BufferedImage)

    /**
     * Constructor which starts the viewer.
     * If the image is displayable the dialog is visible.
     *
     * @param frame JFrame that it is the parent of this dialog.
     * @param image Image to be displayed in dialog.
     * @param modal whether the dialog is modal.
     */
    public SnapshotViewer(JFrame frame, BufferedImage image, boolean modal) {
        // The modal flag is passed straight through. When it is true, this constructor blocks in
        // setVisible until the dialog is closed.
        super(frame, ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Snapshot"), modal);
        this.snapshot = image;
        this.icon = new ImageIcon(image);

        if (initComponents()) {
            setVisible(true);
        }
    }//end SnapshotViewer(JFrame, BufferedImage, boolean)

    /**
     * Initializes the swing components.
     * @return false if the image in icon is not displayable, true otherwise.
     */
    protected final boolean initComponents() {
        // This height is added below the image to make room for the button panel. For example, a
        // 300 pixel high image gives a 365 pixel high panel and dialog.
        int buttonBarHeight = 65;
        // Non-positive icon dimensions mean the image cannot be shown. A null or empty snapshot
        // ends here instead of producing a zero-sized dialog.
        if (icon == null
                || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            //the image is not displayable. Notice the user.
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Failed_to_read_image"), ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Error"), JOptionPane.ERROR_MESSAGE);
            setVisible(false);
            this.dispose();
            return false;
        }
        //adjust jPanel1 to fit the size of the image
        jPanel1.setLocation(new Point(0, 0));
        jPanel1.setVisible(true);
        // Centered flow with no gaps keeps the image flush at the top. The button panel added
        // later flows onto the row below the label.
        jPanel1.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        jPanel1.add(jLabel);

        //insert image into jLabel
        jLabel.setIcon(icon);
        jLabel.setVisible(true);
        this.setLocation(new Point(50, 50));
        // The content pane uses no layout manager, so the explicit location and size set on
        // jPanel1 are kept rather than recomputed.
        this.getContentPane().setLayout(null);
        this.setResizable(false);

        // Resize dialog to image size. Ensures enough space for buttons
        int iconWidth = icon.getIconWidth();
        int buttonBarWidth = 420;
        // The dialog is never narrower than the button bar. A 300 pixel wide image gives a 420
        // pixel wide dialog, while an 800 pixel wide image keeps 800.
        if (iconWidth < buttonBarWidth) {
            iconWidth = buttonBarWidth;
        }
        this.setSize(new Dimension(iconWidth, icon.getIconHeight() + buttonBarHeight));
        jPanel1.setSize(new Dimension(iconWidth, icon.getIconHeight() + buttonBarHeight));

        this.getContentPane().add(jPanel1);

        //add components to and initialize a panel for the image operation buttons such as print and save
        JPanel buttonPanel = new JPanel();
        JButton saveButton = new JButton(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Save..."));
        JButton printButton = new JButton(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Print..."));
        JButton dismissButton = new JButton(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Dismiss"));
        buttonPanel.setPreferredSize(new Dimension(buttonBarWidth, 40));
        saveButton.setText(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Save..."));
        printButton.setText(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Print..."));
        dismissButton.setText(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Dismiss"));
        dismissButton.requestFocus();
        buttonPanel.add(saveButton);
        buttonPanel.add(printButton);
        buttonPanel.add(dismissButton);
        jPanel1.add(buttonPanel);

        saveButton.addActionListener(new ActionListener(){
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            saveButtonActionPerformed(e);
                        }
                    });

        printButton.addActionListener(new ActionListener(){
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            printButtonActionPerformed(e);
                        }
                    });

        dismissButton.addActionListener(new ActionListener(){
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            doDismiss();
                        }
                    });

        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });

        // Enter triggers Dismiss. Escape is bound separately in createRootPane.
        this.getRootPane().setDefaultButton(dismissButton);

        // the image is displayable
        return true;
    }//end initComponents

    /**
     * This tries to free the memory used by the snapshot image before calling
     * the method for closing/hiding this Dialog
     */
    private void doDismiss() {
        if (icon != null) {
            // Flushes the displayed image before disposing. This matches thisWindowClosing, and
            // the two close paths should be kept in step.
            icon.getImage().flush();
        }
        setVisible(false);
        this.dispose();
    }

    /**
     * Save the snapshot to a file.
     * @param e Action
     */
    private void saveButtonActionPerformed(ActionEvent e) {
        saveSnapshotToFile();
    }

    /**
     * print the snapshot to a printer.
     * @param e Action
     */
    private void printButtonActionPerformed(ActionEvent e) {
        // Set cursor to wait cursor
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Printing runs on the calling thread, and the wait cursor stays until print returns.
        PrintUtilities p = new PrintUtilities(jLabel);
        p.print();
        // Reset cursor
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        this.repaint();
    }

    @Override
    public void addNotify() {
        super.addNotify();
    }//end addNotify

    /**
     * This tries to free the memory used by the snapshot image before calling
     * the method for closing/hiding this Dialog
     * @param e WindowEvent
     */
    void thisWindowClosing(WindowEvent e) {
        if (icon != null) {
            icon.getImage().flush();
        }
        setVisible(false);
        this.dispose();
    }//end thisWindowClosing

    /**
     *   Save the image to a file.
     */
    private void saveSnapshotToFile() {
        JFileChooser jf = null;

        if (lastDirectory == null) {
            // This is the first time a file is being saved in this session
            jf = new JFileChooser();
        } else {
            // Not the first time, start from last directory
            jf = new JFileChooser(lastDirectory);
        }

        // Roll on image1.jpg, image2.jpg etc
        if (imageNumber == 0) {
            jf.setSelectedFile(new File(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("UntitledImage") + ".jpg"));
        } else {
            jf.setSelectedFile(new File(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("UntitledImage") + imageNumber + ".jpg"));
        }

        int ret = jf.showSaveDialog(this);
        if (ret != JFileChooser.APPROVE_OPTION) {
            // The user cancelled
            return;
        }
        // Both the directory and the counter are static, so they are shared by every viewer in the
        // session. The directory is updated only when the user approves the save.
        lastDirectory = jf.getCurrentDirectory();
        String dirPath = jf.getSelectedFile().getAbsoluteFile().getParent();

        String filename = jf.getSelectedFile().getName();
        if (filename == null) {
            if (imageNumber == 0) {
                jf.setName(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("UntitledImage") + " .jpg");
            } else {
                jf.setName(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("UntitledImage") + imageNumber + ".jpg");
            }
        } else if (!filename.endsWith(".jpg") && !filename.endsWith(".jpeg")) {
            // Not ending with .jpg or .jpeg
            filename = filename + ".jpg";
        }

        try {
            saveImageAsJPG(snapshot, dirPath + java.io.File.separator + filename);
            // The counter advances only after a successful write, so failed or cancelled saves do
            // not skip numbers.
            imageNumber++;
        } catch (IOException x) {
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("An_error_occured_while_attempting_to_save_the_image"), ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Save_Failed"), JOptionPane.ERROR_MESSAGE);
        }

    }//end saveSnapshotToFile

    /**
     * Method for saving images as JPG files.
     * @param image Snapshot image to be saved.
     * @param filePath Absolute path to the file.
     * @throws IOException
     */
    private void saveImageAsJPG(BufferedImage image, String filePath)
            throws IOException {
        ImageWriter writer = null;

        // Get suitable writer. This part could use some fail safety?
        Iterator iterator = ImageIO.getImageWritersByFormatName("jpg");
        // The first registered JPEG writer is used. If none exists, an IOException is thrown, and
        // the caller reports it as a failed save.
        if (iterator.hasNext()) {
            writer = (ImageWriter) iterator.next();
        }
        if (writer == null) {
            throw new IOException("Suitable image writer not found on this Java system.");
        }

        ImageOutputStream outputStream = ImageIO.createImageOutputStream(new File(filePath));
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        try {
            // Explicit mode must be set before a quality can be set. A quality of 1.0 asks for the
            // least compression.
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(1.0f);
            writer.setOutput(outputStream);
            writer.write(null, new IIOImage(image, null, null), writeParam);
        } catch (UnsupportedOperationException x) {
            System.out.println(x);
            ImageIO.write(image, "jpg", outputStream);
        } finally {
            writer.dispose();
            // The stream is flushed and closed after either write path.
            try (outputStream) {
                outputStream.flush();
            }
        }
    }//end saveImageAsJPG

    /**
     * Override of JDialog to allow the ESC key to close the window.
     * @return JRootPane
     */
    @Override
    protected JRootPane createRootPane() {
        // JDialog calls this during its own construction, before this class's fields are set. The
        // Escape binding works whatever component has focus, because it is registered for the
        // whole focused window.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(new ActionListener() {
                                            @Override
                                            public void actionPerformed(ActionEvent actionEvent) {
                                                doDismiss();
                                            }
                                        },
                                        stroke,
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
