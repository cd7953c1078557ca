package no.zenriro.hvrc.utils.lambda;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A MenuListener that ignores every event; override the ones wanted.
 */
public abstract class MenuAdapter implements MenuListener {

  @Override
  public void menuSelected(MenuEvent e) {
  }

  @Override
  public void menuDeselected(MenuEvent e) {
  }

  @Override
  public void menuCanceled(MenuEvent e) {
  }
}
