/*
 * Asks the user to choose one of three model kinds through a group of radio buttons and exposes
 * the choice as a one-letter code. Each radio button's action listener overwrites the shared type
 * field. OK closes the dialog and keeps that value, while Cancel, the window close box and the
 * Escape key all set it to null before disposing. When the dialog is built as modal,
 * setVisible(true) blocks until one of those paths runs, so a caller can then read getModelType
 * and treat null as no choice. The title and labels come from the modelbank resource bundle.
 */
package no.zenriro.hvrc.create.modelbank.ui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class SelectModelTypeDialog extends javax.swing.JDialog {
    /**
     * Codes returned by getModelType: M for the manikin button, R for the room button and N for
     * the object button.
     */
    public final static String MANIKIN_TYPE = "M";
    public final static String ROOM_TYPE = "R";
    public final static String NORMAL_TYPE = "N";
    
    /**
     * Starts as N because the object button is preselected with setSelected, which fires no action
     * event; without this initializer, pressing OK without touching any button would return null
     * instead of N.
     */
    private String type = NORMAL_TYPE;
    
    /**
     * The component fields are package-private and are filled by initComponents, so they stay null
     * until the constructor has called it.
     */
    javax.swing.JButton cancelButton;
    javax.swing.JRadioButton objectRadioButton;
    javax.swing.JRadioButton manikinRadioButton;
    javax.swing.JButton okButton;
    javax.swing.JRadioButton roomRadioButton;
    javax.swing.ButtonGroup radioButtonsButtonGroup;
    javax.swing.JLabel jLabel1;
    javax.swing.JPanel radioButtonsPanel;
    
    /**
     * Creates new form SelectModelTypeDialog
     */
    public SelectModelTypeDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must come after initComponents, since okButton is null before it; it makes Enter trigger
        // OK, which keeps the current type.
        getRootPane().setDefaultButton(okButton);
        // Centres the dialog on the parent; with a null parent, Swing centres it on the screen.
        setLocationRelativeTo(parent);
    }
    
    /**
     * Returns M, R or N while the dialog is open or after OK, and null once the dialog was
     * cancelled, closed by its window frame or dismissed with Escape.
     */
    public String getModelType() {
        return type;
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        radioButtonsButtonGroup = new javax.swing.ButtonGroup();
        radioButtonsPanel = new javax.swing.JPanel();
        roomRadioButton = new javax.swing.JRadioButton();
        manikinRadioButton = new javax.swing.JRadioButton();
        objectRadioButton = new javax.swing.JRadioButton();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        // Disposal on close works alongside the windowClosing listener below, which clears type
        // first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // A missing key in this bundle throws MissingResourceException, and the dialog is then not
        // built.
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank");  
        setTitle(bundle.getString("Set_Model_Type"));
        setName("selectmodeltypedialog");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });


        // Adding all three buttons to one group makes them mutually exclusive, so once the user
        // has clicked a button, type mirrors the single selected one.
        radioButtonsButtonGroup.add(roomRadioButton);
        roomRadioButton.setText(bundle.getString("Room"));
        roomRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                roomRadioButtonActionPerformed(evt);
            }
        });

        radioButtonsButtonGroup.add(manikinRadioButton);
        manikinRadioButton.setText(bundle.getString("Manikin"));
        manikinRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                manikinRadioButtonActionPerformed(evt);
            }
        });

        radioButtonsButtonGroup.add(objectRadioButton);
        // The button is selected in code without firing an action event, which is why type is
        // initialized to N separately.
        objectRadioButton.setSelected(true);
        objectRadioButton.setText(bundle.getString("Object"));
        objectRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                objectRadioButtonActionPerformed(evt);
            }
        });

        // Stacks the three radio buttons vertically; the 145 pixel preferred width and the
        // Short.MAX_VALUE maximum let them stretch across the panel.
        org.jdesktop.layout.GroupLayout radioButtonsPanelLayout = new org.jdesktop.layout.GroupLayout(radioButtonsPanel);
        radioButtonsPanel.setLayout(radioButtonsPanelLayout);
        radioButtonsPanelLayout.setHorizontalGroup(
            radioButtonsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(objectRadioButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
            .add(manikinRadioButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
            .add(roomRadioButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
        );
        radioButtonsPanelLayout.setVerticalGroup(
            radioButtonsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(radioButtonsPanelLayout.createSequentialGroup()
                .add(objectRadioButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(manikinRadioButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(roomRadioButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        
        // The 75 by 22 minimum size keeps Cancel and OK from shrinking below a common size when
        // their labels are short.
        cancelButton.setText(bundle.getString("Cancel"));
        cancelButton.setMinimumSize(new java.awt.Dimension(75, 22));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(bundle.getString("OK"));
        okButton.setMinimumSize(new java.awt.Dimension(75, 22));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // The 5 pixel left empty border indents the prompt text, and the preferred size fixes its
        // row height at 22.
        jLabel1.setText(bundle.getString("Select_Model_Type"));
        jLabel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 0));
        jLabel1.setPreferredSize(new java.awt.Dimension(117, 22));
        jLabel1.setRequestFocusEnabled(false);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the prompt sits left of the radio panel with an 18 pixel gap, and a
        // trailing row below holds Cancel then OK, aligned to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE)
                        .add(18, 18, 18)
                        .add(radioButtonsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(okButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically, the prompt and the radio panel share the top row, followed by an 18 pixel
        // gap and then the buttons aligned on their text baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(radioButtonsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(okButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Sizes the dialog to its preferred layout; since setResizable(false) was called, this
        // packed size is final.
        pack();
    }

    /**
     * Runs when the window frame's close control is used; clearing type lets a caller tell
     * dismissal apart from OK.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        type = null;
        setVisible(false);
        dispose();
    }

    /**
     * Leaves type unchanged, so the last clicked radio button becomes the result, or N if none was
     * clicked.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    private void roomRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        type = ROOM_TYPE;
    }

    private void manikinRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        type = MANIKIN_TYPE;
    }

    private void objectRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        type = NORMAL_TYPE;
    }

    /**
     * Also reached from the Escape binding with a null event, so it must not use evt.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        type = null;
        setVisible(false);
        dispose();
    }

    /**
     * JDialog calls this from its own constructor, before this class's field initializers and
     * initComponents run; the Escape binding touches none of them until the key is actually
     * pressed.
     */
    protected JRootPane createRootPane() {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        // WHEN_IN_FOCUSED_WINDOW fires the binding no matter which component inside the dialog has
        // focus.
        rootPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                //  Close the window when the Escape key is pressed   
                cancelButtonActionPerformed(null);
            }
        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
            
        return rootPane;
    }
}
