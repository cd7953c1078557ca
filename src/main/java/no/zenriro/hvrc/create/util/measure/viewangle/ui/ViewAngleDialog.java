package no.zenriro.hvrc.create.util.measure.viewangle.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

/**
 * Dialog with settings for the viewangle tool.
 *
 *
 */
public class ViewAngleDialog extends JDialog {
  protected ViewAnglePanel theViewAnglePanel;

  protected Vector viewConeSettingsListeners = new Vector();

  protected double angle = 0.0;
  protected double fieldOfView = 30.0;

  /** Creates new form ViewAngleDialog */
  public ViewAngleDialog(Frame parent, boolean modal) {
    super(parent, modal);

    theViewAnglePanel = new ViewAnglePanel();
    // after theViewAnglePanel is initiated ...
    initComponents();

    // add the new jpanel to the panel
    viewAnglePanel.add(theViewAnglePanel);

    // The preferred size is fixed at 300x280 in initComponents, so pack gives that size whatever
    // the content asks for.
    pack();

    // Centers the dialog over the parent; a null parent centers it on the screen.
    setLocationRelativeTo(parent);

  }

  /** This method is called from within the constructor to
     * initialize the form.
     */
  private void initComponents() {
    viewAngleDialogPanel = new JPanel();
    mainViewAnglePanel = new JPanel();
    viewAnglePanel = new JPanel();

    // The dialog ends up modal whatever the constructor's modal argument was.
    setModal(true);
    setPreferredSize(new Dimension(300, 280));
    setResizable(false);
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent evt) {
          // Closing only hides the dialog and does not dispose it, so it can be shown again with
          // the panel's values kept.
          closeDialog(evt);
        }
      });

    viewAngleDialogPanel.setLayout(new BorderLayout());

    mainViewAnglePanel.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
    mainViewAnglePanel.setLayout(new BorderLayout(10, 0));

    viewAnglePanel.setLayout(new BorderLayout());

    mainViewAnglePanel.add(viewAnglePanel, BorderLayout.CENTER);

    viewAngleDialogPanel.add(mainViewAnglePanel, BorderLayout.CENTER);

    getContentPane().add(viewAngleDialogPanel, BorderLayout.CENTER);

  }

  /** Closes the dialog */
  private void closeDialog(WindowEvent evt) {
    setVisible(false);
  }


  /**
   * Returns the ViewAnglePanel
   */
  public ViewAnglePanel getViewAnglePanel() {
    return theViewAnglePanel;
  }


  /**
   * Adds a ChangeListener to the ViewAngle value.
   */
  public void addViewAngleValueListener(ChangeListener listener) {
    // get the jSpinner and add ChangeListener
    theViewAnglePanel.getJSpinner().addChangeListener(listener);
  }

  /**
   * Removes a ChangeListener from the ViewAngle value.
   */
  public void removeViewAngleValueListener(ChangeListener listener) {
    // get the jSpinner and remove ChangeListener
    theViewAnglePanel.getJSpinner().removeChangeListener(listener);
  }

  /**
   * Adds a ChangeListener to the ViewAngle transparency value.
   */
  public void addViewAngleTransparencyListener(ChangeListener listener) {
    // get the checkbox and add ChangeListener
    theViewAnglePanel.getCheckBox().addChangeListener(listener);
  }

  /**
   * Removes a ChangeListener from the ViewAngle transparency value.
   */
  public void removeViewAngleTransparencyListener(ChangeListener listener) {
    // get the checkbox and remove ChangeListener
    theViewAnglePanel.getCheckBox().removeChangeListener(listener);
  }

    /**
     * Overrides createRootPane. To register a key event keyboard action
     * Register KeyStroke ESC - if pressed, closes dialog
     */
    @Override
  protected JRootPane createRootPane() {
    // JDialog calls createRootPane from its own constructor, before this class's fields are set,
    // so this method must not use instance fields.
    KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    JRootPane rootPane = new JRootPane();
    rootPane.registerKeyboardAction(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Esc hides the dialog the same way the window close button does.
          setVisible(false);
        }
      }, escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
    return rootPane;
  }

  private JPanel mainViewAnglePanel;
  private JPanel viewAngleDialogPanel;
  private JPanel viewAnglePanel;


}
