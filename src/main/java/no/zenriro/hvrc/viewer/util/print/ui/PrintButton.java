/*
 * Icon-only button that runs a PrintAction; a null action leaves a plain, unconfigured button.
 */
package no.zenriro.hvrc.viewer.util.print.ui;

import java.awt.Insets;

import javax.swing.JButton;

public class PrintButton extends JButton {

    private PrintAction printAction;

    public PrintButton(PrintAction printAction) {
      this.printAction = printAction;
      if (printAction != null) {
        setAction(printAction);
        // Clears the text taken from the action so only its icon shows, with no margin.
        setText("");
        setMargin(new Insets(0,0,0,0));
      }
    }

}
