/*
 * Lets the user pick one manikin from a newline-separated configuration string read as id, name
 * and URL triples. The constructor builds the widgets, parses the configuration into the combo box
 * and reselects the index kept in the static lastSelectedManikinIndex. Every selection change
 * updates the id, name and URL fields, loads a picture derived from the URL and reads a
 * description file two directories above it. OK keeps the chosen URL, while Cancel, closing the
 * window or pressing ESC set it to null before disposing. Callers read the result through the
 * getters once the dialog is hidden.
 */
package no.zenriro.hvrc.create.util.manikin.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import no.zenriro.hvrc.utils.util.TextUtils;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * ManikinDialog provides a dialog to choose a manikin. The dialog is built around a combo box displaying a list of
 * manikins, each manikin with a picture and text describing the manikin.
 * 
 */
public class ManikinDialog extends JDialog {

  /**
   * File name appended to the manikin's grandparent directory URL to fetch the description text.
   */
  protected static final String COMMENTS_FILE_NAME = "CREATE_ITEM_ATTRIBUTES";

  private String manikinConfig;
  private String selectedManikinURL;
  private String selectedManikinName;
  private String selectedManikinId;
  /**
   * Stays 0 when the configuration is null or empty, which leaves the combo box with no items.
   */
  private int    numberOfManikins       = 0;

  /**
   * Static, so the last choice carries over to the next dialog; every selection change writes it
   * and each constructor reads it.
   */
  public static int       lastSelectedManikinIndex = 0;

  // GUI variables
  private JPanel      buttonPanel;
  private JButton     cancelButton;
  private JComboBox   comboBox;
  private JScrollPane descriptionScrollPane;
  private JTextPane   descriptionTextArea;
  private JLabel      manikinPicture;
  private JButton     okButton;

  /**
   * Create a new ManikinDialog.
   * 
   * @param parent
   *          The parent frame on which this dialog should be based.
   * @param modal
   *          If true, the dialog will be modal (ie block input to other windows).
   * @param manikinConfig
   *          A string containing the manikin configuration info to display as a list.
   */
  public ManikinDialog(Frame parent, boolean modal, String manikinConfig) {

    super(parent, modal);
    this.manikinConfig = manikinConfig;
    // Read before the combo box is filled, because adding the first item selects it and fires the
    // item listener, which overwrites the static index with 0.
    int prevSelectedManikinIndex = lastSelectedManikinIndex;

    initComponents();
    
    // Make sure focus is passed from the combo box to the ok button 
    Container contentPane = getContentPane();

    // Only the step out of the combo box is redirected; every other focus move uses the normal
    // layout order.
    contentPane.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
      @Override
      public Component getComponentAfter(Container container, Component component) {
        if (component == comboBox) {
          return okButton;
        }
        return super.getComponentAfter(container, component);
      }
    });

    // Makes the content pane a focus cycle root so the custom traversal policy is used for its
    // components.
    contentPane.setFocusCycleRoot(true);

    setLocationRelativeTo(parent);
    // Pressing Enter triggers OK; this runs after pack inside initComponents, so the dialog is
    // centred at its final size.
    getRootPane().setDefaultButton(okButton);
    getManikinConfig();
    // Clamps a stale index, for example a stored 5 with only 3 manikins becomes 0; with no
    // manikins the limit is -1, so any index resets to 0.
    if (prevSelectedManikinIndex > numberOfManikins - 1)
      prevSelectedManikinIndex = 0;
    // Skipped on an empty list because JComboBox rejects index 0 when it has no items.
    if (numberOfManikins > 0) {
    	comboBox.setSelectedIndex(prevSelectedManikinIndex);
    }
    	
    validate();
  }

  /**
   * Initialize the dialog's components.
   */  
  private void initComponents() {

    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    descriptionScrollPane = new JScrollPane();
    descriptionTextArea = new JTextPane();
    comboBox = new JComboBox();
    manikinPicture = new JLabel();

    // Supplies the localized title and button texts; a missing key throws from getString.
    ResourceBundle res = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/manikin/manikin");

    setTitle(res.getString("Manikin_Chooser"));
    setResizable(false);
    // Closing the window goes through closeDialog, so it clears the URL just as Cancel does.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent evt) {
        closeDialog(evt);
      }
    });

    buttonPanel.setMaximumSize(new Dimension(256, 40));
    buttonPanel.setMinimumSize(new Dimension(256, 40));
    buttonPanel.setPreferredSize(new Dimension(256, 40));
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

    okButton.setText(res.getString("OK"));
    okButton.setMinimumSize(new Dimension(75, 22));
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        okButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(okButton);

    cancelButton.setText(res.getString("Cancel"));
    cancelButton.setMinimumSize(new Dimension(75, 22));
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(cancelButton);

    descriptionTextArea.setEditable(false);
    // Uses the default font one point smaller.
    descriptionTextArea.setFont(descriptionTextArea.getFont().deriveFont(descriptionTextArea.getFont().getSize()-1f));
    // Not focusable, so Tab moves only between the combo box and the buttons.
    descriptionTextArea.setFocusable(false);
    descriptionTextArea.setRequestFocusEnabled(false);
    descriptionTextArea.setVerifyInputWhenFocusTarget(false);
    descriptionScrollPane.setViewportView(descriptionTextArea);
    descriptionTextArea.getAccessibleContext().setAccessibleName("Manikin Description");
    descriptionTextArea.getAccessibleContext().setAccessibleDescription("text/html"); //$NON-NLS-1$

    comboBox.setMinimumSize(new Dimension(150, 26));
    comboBox.setPreferredSize(new Dimension(150, 26));
    // Swing fires this for the deselected item and then for the selected one, so a change from A
    // to B runs the handler twice and B's values win.
    comboBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent evt) {
        comboBoxItemStateChanged(evt);
      }
    });

    manikinPicture.setBackground(new Color(255, 255, 255));
    manikinPicture.setHorizontalAlignment(SwingConstants.CENTER);
    // Placeholder picture shown until a selection loads the manikin's own picture.
    manikinPicture.setIcon(new ImageIcon(getClass().getResource("/no/zenriro/hvrc/create/util/manikin/ui/images/ButtonManikin.gif")));
    manikinPicture.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("windowBorder")));
    manikinPicture.setDoubleBuffered(true);
    manikinPicture.setFocusable(false);
    manikinPicture.setHorizontalTextPosition(SwingConstants.CENTER);
    manikinPicture.setMaximumSize(new Dimension(128, 128));
    manikinPicture.setMinimumSize(new Dimension(128, 128));
    manikinPicture.setPreferredSize(new Dimension(128, 128));
    manikinPicture.setRequestFocusEnabled(false);
    manikinPicture.setVerifyInputWhenFocusTarget(false);
    manikinPicture.setVerticalTextPosition(SwingConstants.BOTTOM);

    // Combo box on top, picture and scrollable description side by side beneath it, and the button
    // row fixed at 40 pixels high at the bottom.
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout
        .setHorizontalGroup(layout
            .createParallelGroup(GroupLayout.LEADING)
            .add(buttonPanel,
                 GroupLayout.DEFAULT_SIZE,
                 450, Short.MAX_VALUE)
            .add(layout
                .createSequentialGroup()
                .add(12, 12, 12)
                .add(manikinPicture,
                     GroupLayout.PREFERRED_SIZE, -1,
                     GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(descriptionScrollPane)
                .addContainerGap())
            .add(layout
                .createSequentialGroup()
                .addContainerGap()
                .add(comboBox,
                     0, GroupLayout.DEFAULT_SIZE,
                     Short.MAX_VALUE)));
    layout.setVerticalGroup(layout
        .createParallelGroup(GroupLayout.LEADING)
        .add(layout
            .createSequentialGroup()
            .addContainerGap()
            .add(comboBox,
                 GroupLayout.PREFERRED_SIZE, -1,
                 GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.UNRELATED)
            .add(layout
                .createParallelGroup(GroupLayout.LEADING, false)
                .add(manikinPicture,
                     GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                     Short.MAX_VALUE)
                .add(descriptionScrollPane))
            .addPreferredGap(LayoutStyle.RELATED,
                             GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(buttonPanel,
                 GroupLayout.PREFERRED_SIZE, 40,
                 GroupLayout.PREFERRED_SIZE)
            .addContainerGap()));
    // Sizes the dialog to its preferred layout; the constructor's centring depends on this having
    // run first.
    pack();
  }

  // ************************************ Callbacks ******************************************/

  private void comboBoxItemStateChanged(ItemEvent evt) {
    // get the current manikin
    selectedManikinId   = ((ManikinInfo)evt.getItem()).getId();
    selectedManikinName = ((ManikinInfo)evt.getItem()).getName();    
    selectedManikinURL  = ((ManikinInfo)evt.getItem()).getUrl();

    // get the picture of the manikin
    try {

      String image = selectedManikinURL.substring(0, selectedManikinURL.lastIndexOf(".wrl")) + ".jpg";
      manikinPicture.setIcon(new ImageIcon(URI.create(image).toURL()));

      String instruction = selectedManikinURL.substring(0, selectedManikinURL.lastIndexOf('/'));
      instruction = instruction.substring(0, instruction.lastIndexOf('/'));
      String text = getComments(URI.create(instruction + "/" + COMMENTS_FILE_NAME).toURL());

      // write it on the description
      descriptionTextArea.setText(text);

    }
    catch (Throwable ioe) {
      // Catches any Throwable, so a failure only prints a message; the id, name and URL are
      // already stored, and the picture may already have changed while the description keeps its
      // old text.
      System.err.println("ManikinDialog: Missing manikin info:\n" + ioe.getMessage());
    }

    // Runs whether or not loading succeeded, so the next dialog reopens on this entry.
    lastSelectedManikinIndex = comboBox.getSelectedIndex();
  }

  /**
   * Reads the whole text at the URL and returns the trimmed part between the comment tags, or null
   * when neither tag spelling is present.
   */
  private String getComments(URL url) throws IOException {

    String comments = null;

    String text = TextUtils.getTextContentFromURL(url.openConnection());

    // The lowercase tag is tried first; the capitalized spelling is searched only when the
    // lowercase one is absent.
    int commentsIndex = text.indexOf("<comments>");
    if (commentsIndex >= 0) {
      // The offset 10 skips the 10-character tag; the trim below removes a following newline. A missing
      // closing tag makes substring throw, and the caller catches it.
      comments = text.substring(commentsIndex + 10, text.indexOf("</comments>"));
    }
    else {
      commentsIndex = text.indexOf("<Comments>");
      if (commentsIndex >= 0) {
        // The same offset of 10 works because "<Comments>" is also ten characters long.
        comments = text.substring(commentsIndex + 10, text.indexOf("</Comments>"));
      }
    }

    // Trim comments to remove leading and trailing newline
    if (comments != null)
      comments = comments.trim();

    return comments;
  }

  /*
   * Closes the dialog
   */
  private void closeDialog(WindowEvent evt) {
    // A null URL tells the caller that no manikin was chosen; the id and name keep their last
    // values.
    selectedManikinURL = null;
    setVisible(false);
    dispose();
  }

  /**
   * Leaves the URL set, so getSelectedManikin returns the current choice.
   */
  private void okButtonActionPerformed(ActionEvent evt) {
    setVisible(false);
    dispose();
  }

  private void cancelButtonActionPerformed(ActionEvent evt) {
    selectedManikinURL = null;
    setVisible(false);
    dispose();
  }

  /**
   * Get the URL of the manikin currently selected.
   * 
   * @return A URL pointing to the selected manikin.
   */
  public String getSelectedManikin() {

    return selectedManikinURL;
  }
  
  public String getSelectedManikinId() {

	    return selectedManikinId;
  }

  public String getSelectedManikinName() {

	    return selectedManikinName;
  }
  
 
  private void getManikinConfig() {
    // A null or empty configuration returns quietly without the error dialog that initCombobox
    // shows when it finds no complete triple.
    if (manikinConfig == null || manikinConfig.equals("")) {
      return;
    } else {
      initCombobox();
    }
  }

  /**
   * Init the manikin combo box.
   */
  private void initCombobox() {

    // Runs of newlines count as one delimiter, so blank lines never become empty tokens.
    StringTokenizer st = new StringTokenizer(manikinConfig, "\n");

    // Integer division drops an incomplete triple; for example, 7 lines give 2 manikins and the
    // seventh line is ignored.
    numberOfManikins = st.countTokens() / 3;

    if (numberOfManikins == 0) {
      JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("no/zenriro/hvrc/create/util/manikin/manikin")
          .getString("No_project_manikin_data_was_found_on_the_server"), ResourceBundle
          .getBundle("no/zenriro/hvrc/create/util/manikin/manikin").getString("Project_Manikin_Database_Error"),
          JOptionPane.ERROR_MESSAGE);

      // Resets the stored index so the next dialog starts from the first entry.
      lastSelectedManikinIndex = 0;

      return;
    }

    // Tokens are read in id, name, url order, each trimmed, which also removes a trailing carriage
    // return.
    for (int i = 0; i < numberOfManikins; i++) { // Reads all manikins from
      comboBox.addItem(new ManikinInfo(st.nextToken().trim(), // ...the list
                                       st.nextToken().trim(), st.nextToken().trim()));
    }
  }
  
  /*
   * Creates the root pane and adds the ESC key handler.
   */
  @Override
  protected JRootPane createRootPane() {
    // Registered for the whole focused window, so ESC closes the dialog from any component, with
    // the same effect as closing the window.
    KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    JRootPane rootPane = new JRootPane();
    ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        closeDialog(null);
      }
    };
    rootPane.registerKeyboardAction(actionListener, ESCAPE, JComponent.WHEN_IN_FOCUSED_WINDOW);
    return rootPane;
  }

  /**
   * Item stored in the combo box; toString returns the name, so the list shows names while the id
   * and URL travel with each entry.
   */
  private class ManikinInfo {
    private String id;
    private String name;
    private String url;

    public ManikinInfo(String id, String name, String url) {
      this.id = id;
      this.name = name;
      this.url = url;
    }

    public String toString() {
      return getName();
    }

    /**
     * @return Returns the id.
     */
    public String getId() {
      return id;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
      return name;
    }

    /**
     * @return Returns the url.
     */
    public String getUrl() {
      return url;
    }

  }
}
