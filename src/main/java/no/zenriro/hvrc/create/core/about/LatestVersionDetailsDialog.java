package no.zenriro.hvrc.create.core.about;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.UrlUtils;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A simple dialog to report new version information to the user,
 * showing the release notes and offering a button to open the
 * download page.
 */
public final class LatestVersionDetailsDialog extends JDialog {

	/** OK / dismiss button. */
    private JButton cancelButton;
    /** Download button. */
	private JButton downloadButton;
    /** Scroll pane for text panel. */
	private JScrollPane versionDetailsScrollPane;
    /** Text panel to report information. */
	private JEditorPane versionDetailsTextPane;
    /** Label showing whether this is a new version or pre-release. */
	private JLabel versionMessageLabel;
	/** URL to launch when download button is pressed. */
	private URL downloadPageURL = null;

    /**
     * Constructor initialises a dialog showing version information.
     * 
     * @param parent parent frame of this dialog
     * @param versionMessage current version info message to show
     * @param versionPageUrl URL page containing information about versions
     * @param downloadPageUrl URL page to launch browser for download
     * @param modal true if this dialog is to be modal (otherwise non-modal)
     */
    public LatestVersionDetailsDialog(java.awt.Frame parent, String versionMessage, URL versionPageUrl, URL downloadPageUrl, boolean modal) {
        super(parent, modal);
        this.downloadPageURL  = downloadPageUrl;
        
        // createRootPane has already run inside the super constructor, before cancelButton
        // existed. That is why the default button is set again after this call.
        initComponents();
        
        try {
            versionMessageLabel.setText(versionMessage);
            // If the release notes page cannot be opened, the pane shows the exception message in
            // its place.
            versionDetailsTextPane.setPage(versionPageUrl);
        }
        catch (IOException ex) {
            versionDetailsTextPane.setText(ex.getMessage());
        }
        // This runs after pack in initComponents, so the dialog's final size is used when centring
        // it on the parent.
        setLocationRelativeTo(parent);
        
        // Enter triggers Dismiss rather than Download.
        getRootPane().setDefaultButton(cancelButton);
    }

    /**
     * Instantiate and layout each of the GUI components involved in this dialog.
     * All components are created, actions are attached and the contents are laid out.
     */
    private void initComponents() {
        downloadButton        = new javax.swing.JButton();
        cancelButton          = new javax.swing.JButton();
        versionDetailsScrollPane  = new javax.swing.JScrollPane();
        versionDetailsTextPane	  = new javax.swing.JEditorPane();
        versionMessageLabel       = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		
		ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core");
        setTitle(bundle.getString("Software_Update_Check"));
        setAlwaysOnTop(true);
        setFocusable(false);
        // The dialog is always made modal here, whatever value was passed to the constructor.
        setModal(true);
        setName("versionDetailsDialog");
        setResizable(false);

        downloadButton.setText(bundle.getString("Download"));
        // Download is enabled only when a URL is present and the host is macOS or Windows.
        downloadButton.setEnabled(this.downloadPageURL != null && (HostPlatform.isMacOSX() || HostPlatform.isWindows()));
        downloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                downloadPressed(evt);
            }
        });

        cancelButton.setText(bundle.getString("Dismiss"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dismissPressed(evt);
            }
        });

        versionDetailsScrollPane.setHorizontalScrollBar(null);
        versionDetailsTextPane.setEditable(false);
        // 0 is Font.PLAIN, giving a plain 11 point monospaced font for the release notes text.
        versionDetailsTextPane.setFont(new java.awt.Font("Monospaced", 0, 11)); 
        versionDetailsTextPane.setFocusable(false);
        versionDetailsScrollPane.setViewportView(versionDetailsTextPane);

        versionMessageLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        versionMessageLabel.setFocusable(false);

        // The label and the notes pane are 578 wide by default. The label is 55 high, and the
        // notes pane is fixed at 278 high with an 18 pixel gap above it.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, versionDetailsScrollPane, GroupLayout.DEFAULT_SIZE, 578, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(cancelButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(downloadButton))
                    .add(versionMessageLabel, GroupLayout.DEFAULT_SIZE, 578, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(versionMessageLabel, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
                .add(18, 18, 18)
                .add(versionDetailsScrollPane, GroupLayout.PREFERRED_SIZE, 278, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(downloadButton)
                    .add(cancelButton))
                .addContainerGap())
        );

        pack();
    }
    
    /**
     * Closes this dialog on button press.
     * 
     * @param evt action event containing information about the button.
     */
    private void dismissPressed(java.awt.event.ActionEvent evt) {
    	closeDialog();
    }
    
    /**
     * Launches the download page of the link specified on initialisation.
     * 
     * @param evt action event containing information about the button.
     */
    private void downloadPressed(java.awt.event.ActionEvent evt) {
    	// The dialog closes first. The browser is then launched on a worker thread, so waitFor
    	// blocks only that thread and not the event dispatch thread.
    	closeDialog();
    	new SwingWorker(){
    		public Object construct() {
                try {
                    final Process p = UrlUtils.openInExternalBrowser(downloadPageURL);
                    if (p != null) p.waitFor();
                }
                catch (InterruptedException | IOException ex) {
                    System.err.println("LatestVersionDetailsDialog: downloadPressed(): Failed to launch browser process");
                    ex.printStackTrace();
                }
                return this;
            }
    	}.start();
    }

    /** Closes the dialog */
    protected final void closeDialog() {
        setVisible(false);
        // dispose releases the window's native resources. The window close box gets the same
        // effect through DISPOSE_ON_CLOSE.
        dispose();
    }

    /**
     * Override to allow closure of dialog by pressing ESC.
     */
    protected @Override JRootPane createRootPane() {
        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) { closeDialog(); }
        };
        // cancelButton is always null at this point during construction, so the default button is
        // set later in the constructor.
        if (cancelButton!=null) rootPane.setDefaultButton(cancelButton); 
        // Escape closes the dialog whenever any component in it has focus.
        rootPane.registerKeyboardAction(actionListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
