/*
 * Icon-only button bound to a SnapshotAction that is either created here or passed in. Listener
 * add and remove calls are forwarded to that action, so listeners hear presses of this button and
 * of any other control sharing the action.
 */
package no.zenriro.hvrc.viewer.util.snapshot.ui;

import java.awt.Insets;

import javax.swing.JButton;

import no.zenriro.hvrc.viewer.util.snapshot.SnapshotListener;

/**
 *  Button for snapshot.
 */

public class SnapshotButton extends JButton  {

  SnapshotAction snapshotAction;

  public SnapshotButton()  {
   snapshotAction = new SnapshotAction();
   initButton();
  }


  /**
   * A null action skips setup and leaves the button without an action.
   */
  public SnapshotButton(SnapshotAction snapshotAction) {
    this.snapshotAction = snapshotAction;
    if (snapshotAction != null)  {
      initButton();
    }
  }


  private void initButton() {
    setAction(snapshotAction);
    setText("");
    setMargin(new Insets(0,0,0,0));
  }


  public void addSnapshotListener(SnapshotListener snapshotListener) {
    snapshotAction.addSnapshotListener(snapshotListener);
  }


  public void removeSnapshotListener(SnapshotListener snapshotListener) {
    snapshotAction.removeSnapshotListener(snapshotListener);
  }


  public SnapshotAction getSnapshotAction() {
    return snapshotAction;
  }


}
