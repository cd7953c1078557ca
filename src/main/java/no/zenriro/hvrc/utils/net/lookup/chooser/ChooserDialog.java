/*
 * A modal form for choosing a server. It has a list of found servers on the left, details of the
 * selected one on the right (host, port, description), and a bottom row with a search status panel
 * plus Login and Cancel. The constructor first builds and lays out every component in
 * initComponents, then overwrites label and button texts with localized strings from LookupI18N.
 * The public fields are how ServerChooser wires listeners, replaces the list model, fills the
 * detail fields and toggles the search panel; port() gives typed access to the port field.
 */
package no.zenriro.hvrc.utils.net.lookup.chooser;

import no.zenriro.hvrc.utils.swing.IntTextField;

class ChooserDialog extends javax.swing.JDialog {

    public ChooserDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // These calls must follow initComponents, which sets literal texts that they replace. The
        // search button is not relabelled here, so it keeps its literal text.
        setTitle(LookupI18N.get("Title"));
        hostLbl.setText(LookupI18N.get("Host"));
        portLbl.setText(LookupI18N.get("Port"));
        descriptionLbl.setText(LookupI18N.get("Description"));
        serversLbl.setText(LookupI18N.get("Servers"));
        selectedLbl.setText(LookupI18N.get("Selected"));
        login.setText(LookupI18N.get("Login"));
        cancel.setText(LookupI18N.get("Cancel"));
        searchLbl.setText(LookupI18N.get("Searching"));
    }

    /**
     * The field is declared as a JTextField but is always built as an IntTextField in
     * initComponents, which is what keeps this cast valid.
     */
    public IntTextField port() {
        return (IntTextField) port;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Every component is created before any is configured, because the layout groups below
        // refer to several of them at once.
        search = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        serversLbl = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        servers = new javax.swing.JList();
        jPanel2 = new javax.swing.JPanel();
        selectedLbl = new javax.swing.JLabel();
        hostLbl = new javax.swing.JLabel();
        portLbl = new javax.swing.JLabel();
        descriptionLbl = new javax.swing.JLabel();
        host = new javax.swing.JTextField();
        jScrollPane2 = new javax.swing.JScrollPane();
        name = new javax.swing.JTextArea();
        port = new no.zenriro.hvrc.utils.swing.IntTextField(3,0,65534);
        cancel = new javax.swing.JButton();
        login = new javax.swing.JButton();
        searchPnl = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        searchLbl = new javax.swing.JLabel();

        search.setText("Search");

        // Closing the window disposes the dialog rather than only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Keeps both side panels and the bottom row from being squeezed below a usable size; pack
        // below does not shrink the dialog under this minimum.
        setMinimumSize(new java.awt.Dimension(480, 216));
        serversLbl.setText("Found Servers:");

        // ServerChooser replaces this model through setModel, so these entries appear only when
        // the dialog runs alone through main.
        servers.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(servers);

        // jPanel1 puts the found-servers label above the scrolling list. The list may grow in both
        // directions up to Short.MAX_VALUE, while the label keeps its preferred size.
        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally, the label is followed by a gap of preferred width 87 that can stretch, and
        // the list starts at a preferred width of 161.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(serversLbl)
                .addContainerGap(87, Short.MAX_VALUE))
            .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE)
        );
        // Vertically, the label comes first, then a related-component gap, then the list at a
        // preferred height of 152 that can stretch.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(serversLbl)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE))
        );
        selectedLbl.setText("Selected Server Details:");

        hostLbl.setText("Host:");

        portLbl.setText("Port:");

        descriptionLbl.setText("Description:");

        // The host field starts read-only; ServerChooser makes it editable only while the manual
        // entry is selected.
        host.setEditable(false);
        host.setText("jTextField1");

        // With horizontal scrolling off and word wrap on, long descriptions wrap at word
        // boundaries to the area's width and scroll only vertically.
        jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        name.setColumns(20);
        name.setEditable(false);
        // The float cast picks deriveFont's size overload, giving an 11-point font; an int
        // argument would select the style overload instead.
        name.setFont(name.getFont().deriveFont((float)11));
        name.setLineWrap(true);
        name.setRows(5);
        name.setWrapStyleWord(true);
        // Not focusable, so keyboard focus traversal skips the read-only description.
        name.setFocusable(false);
        jScrollPane2.setViewportView(name);

        port.setText("0");

        // jPanel2 is a two-column grid: the labels sit in the left column, and the fields sit in
        // the right column, each stretching from a preferred width of 200.
        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The heading label sits in the field column group, so horizontally it starts where the
        // fields start rather than at the panel's left edge.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(descriptionLbl)
                    .add(portLbl)
                    .add(hostLbl))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(port, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(selectedLbl)
                        .addContainerGap())
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, host, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)))
        );
        // Vertically, the heading comes first. The host and port rows follow, each aligned with
        // its label on the text baseline. Then the description label is top-aligned beside the
        // text area, which takes the remaining height from a preferred 100.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(selectedLbl)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(hostLbl)
                    .add(host, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(portLbl)
                    .add(port, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(descriptionLbl)
                        .addContainerGap(86, Short.MAX_VALUE))
                    .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)))
        );
        cancel.setText("Cancel");
        // Cancel also gets ServerChooser's listener, so a click reaches both that listener and
        // this handler.
        cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });

        login.setText("Login");

        // Painting the string shows the bar's completion as text on the bar.
        progressBar.setStringPainted(true);

        searchLbl.setText("Searching for servers...");

        // In searchPnl, the label and the progress bar sit in one parallel group in both
        // directions, so they share the same area. The label is offset 155 pixels from the left,
        // and the bar starts at the left edge.
        org.jdesktop.layout.GroupLayout searchPnlLayout = new org.jdesktop.layout.GroupLayout(searchPnl);
        searchPnl.setLayout(searchPnlLayout);
        searchPnlLayout.setHorizontalGroup(
            searchPnlLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(searchPnlLayout.createSequentialGroup()
                .add(155, 155, 155)
                .add(searchLbl)
                .addContainerGap(22, Short.MAX_VALUE))
            .add(searchPnlLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(searchPnlLayout.createSequentialGroup()
                    .add(progressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(146, Short.MAX_VALUE)))
        );
        // Vertically, the label fills the panel from a preferred 21 pixels, and the bar starts 2
        // pixels below the top and stretches.
        searchPnlLayout.setVerticalGroup(
            searchPnlLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, searchLbl, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
            .add(searchPnlLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(searchPnlLayout.createSequentialGroup()
                    .add(2, 2, 2)
                    .add(progressBar, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        // The content pane puts the two panels side by side, 10 pixels apart, above a bottom row.
        // In that row the search panel stretches to the left of Login and Cancel.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(10, 10, 10)
                        .add(jPanel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(searchPnl, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(login)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(cancel)))
                .addContainerGap())
        );
        // Login and Cancel get the same width, the larger of their two preferred widths.
        layout.linkSize(new java.awt.Component[] {cancel, login}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        // Vertically, the two panels are top-aligned and fill the available height, followed by an
        // 8-pixel gap. In the bottom row, Cancel has a fixed height of 23 with Login on its
        // baseline, and the search panel is aligned to the row's bottom edge.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(8, 8, 8)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(cancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(login))
                    .add(searchPnl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // Sizes the dialog to the layout's preferred sizes.
        pack();
    }

    /**
     * The dialog's own Cancel handler; ServerChooser's listener on the same button is what hides
     * the dialog.
     */
    private void cancelActionPerformed(java.awt.event.ActionEvent evt) {
        }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // The dialog is built and shown on the event dispatch thread, where Swing components are
        // meant to be created.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // An unshown JFrame serves as owner, since no other window exists when the dialog
                // runs on its own.
                ChooserDialog dialog = new ChooserDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing the dialog through the window frame ends the process.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Public fields are the ones ServerChooser reads, fills or attaches listeners to; private ones
     * are only laid out here.
     */
    public javax.swing.JButton cancel;
    private javax.swing.JLabel descriptionLbl;
    public javax.swing.JTextField host;
    private javax.swing.JLabel hostLbl;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    public javax.swing.JButton login;
    public javax.swing.JTextArea name;
    /**
     * Declared as a JTextField but holding an IntTextField; port() returns it with that type.
     */
    private javax.swing.JTextField port;
    private javax.swing.JLabel portLbl;
    public javax.swing.JProgressBar progressBar;
    public javax.swing.JButton search;
    private javax.swing.JLabel searchLbl;
    public javax.swing.JPanel searchPnl;
    private javax.swing.JLabel selectedLbl;
    /**
     * Raw JList. Under ServerChooser its model holds ServerInfo entries, with the manual entry
     * first.
     */
    public javax.swing.JList servers;
    private javax.swing.JLabel serversLbl;

}
