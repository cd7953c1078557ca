/*
 * Shows a small borderless frame that is centred on screen and visible as soon as it is
 * constructed. It holds a label, a read-only text field naming the current item, and a progress
 * bar. Callers report each step through setProgress, which updates the name and the bar. The frame
 * hides and disposes itself once the reported count reaches the total passed to the constructor.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.inventory.ui;

public class InventoryProgress extends javax.swing.JFrame {

    /**
     * Creates new form InventoryProgress
     */
    public InventoryProgress(int slen) {
        initComponents();

        // The bar runs from 0 to slen, so slen is also the count at which setProgress closes the
        // frame.
        this.progressBar.setMaximum(slen);
        this.progressBar.setValue(0);

        int screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize().height;
        // pack has already run in initComponents, so getSize returns the real frame size; on a
        // 1920x1080 screen a 300x80 frame is placed at 810, 500.
        setLocation(java.awt.Toolkit.getDefaultToolkit().getScreenSize().width / 2 - this.getSize().width / 2, screenSize / 2 - this.getSize().height / 2);

        setVisible(true);
    }

    /**
     * @param outputString name of the object that will be displayed in the progress frame.
     */
    public void setProgress(int c, String outputString) {
        outputText.setText(outputString);
        progressBar.setValue(c);

        // Only an exact match with the maximum closes the frame: with slen 5, the call passing 5
        // disposes it, and with slen 0 the first call passing 0 does.
        if (c == progressBar.getMaximum()) {
            exitForm(null);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        reportLabel = new javax.swing.JLabel();
        outputText = new javax.swing.JTextField();
        progressBar = new javax.swing.JProgressBar();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        setResizable(false);
        // This has to come before pack, because setUndecorated throws once the frame is
        // displayable.
        setUndecorated(true);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        reportLabel.setText("Generating Report for:");
        java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
        gridBagConstraints14.insets = new java.awt.Insets(5, 0, 0, 5);
        gridBagConstraints14.anchor = java.awt.GridBagConstraints.WEST;
        getContentPane().add(reportLabel, gridBagConstraints14);

        outputText.setColumns(12);
        outputText.setEditable(false);
        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.insets = new java.awt.Insets(5, 0, 0, 0);
        getContentPane().add(outputText, gridBagConstraints11);

        progressBar.setStringPainted(true);
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 1;
        gridBagConstraints7.gridwidth = 2;
        gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.insets = new java.awt.Insets(5, 0, 5, 0);
        getContentPane().add(progressBar, gridBagConstraints7);

        pack();
    }

    /**
     * Closes the progress frame.
     */
    private void exitForm(java.awt.event.WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    private javax.swing.JTextField outputText;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel reportLabel;

}
