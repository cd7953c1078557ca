package no.zenriro.hvrc.viewer.util.print.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.viewer.util.print.PrintListener;

/**
 * 
  PrintAction is an action that represents the print function.  The PrintAction
  may be used as a menu item or button.
 */

public class PrintAction extends AbstractAction {

  private static final String RESOURCE_BASE_NAME = "no/zenriro/hvrc/viewer/util/util";
  private static final String PRINT_BUTTON  = "no/zenriro/hvrc/viewer/util/print/ui/images/ButtonPrint.gif";
  private Vector printListeners;
  private boolean showPrintDialog = true;


  /**
   * Menu text and tooltip come from the util resource bundle. The accelerator is P with the
   * platform menu shortcut modifier.
   */
  public PrintAction() {
	ClassLoader cl = Thread.currentThread().getContextClassLoader();

	ImageIcon buttonImage = new ImageIcon(cl.getResource(PRINT_BUTTON));

	String text = ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Print...");

	String tooltipText = ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Print_3D_View");

    KeyStroke key =  KeyStroke.getKeyStroke(KeyEvent.VK_P,
		 Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    putValue(Action.NAME, text);
    putValue(Action.SMALL_ICON, buttonImage);
    putValue(Action.SHORT_DESCRIPTION, tooltipText);
    putValue(Action.ACCELERATOR_KEY, key);
	printListeners = new Vector();
  }


  public void actionPerformed(ActionEvent event) {
    notifyPrintListeners();
  }


  /**
   * Applies to every following notification.
   */
  public void setShowPrintDialog(boolean showPrintDialog) {
    this.showPrintDialog = showPrintDialog;
  }
  
  
  public boolean getShowPrintDialog() {
  	return showPrintDialog;
  }

  /**
   * Adds a print listener.
   * @param printListener  The print listener to be added
   */
  public void addPrintListener(PrintListener printListener) {
	    // Duplicates are kept, so a listener added twice prints twice.
	    printListeners.add(printListener);
  }


  /**
   * Removes a print listener.
   * @param printListener  The print listener to be removed
   */
  public void removePrintListener(PrintListener printListener) {
	    printListeners.remove(printListener);
  }


  /**
   * Tells the listeners that this action has been performed.
   */
  private void notifyPrintListeners() {
    // Listeners run in the order they were added, each with the same dialog flag. They must not
    // add or remove listeners from inside print, because the iterator then fails.
    Iterator iter = printListeners.iterator();
    while (iter.hasNext()) {
      ((PrintListener)iter.next()).print(showPrintDialog);
    }
  }

}
