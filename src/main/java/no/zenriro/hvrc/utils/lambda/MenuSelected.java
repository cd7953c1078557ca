package no.zenriro.hvrc.utils.lambda;

import java.util.function.Consumer;

import javax.swing.event.MenuEvent;

/**
 * Use like this:
 *  JMenu m = new JMenu("menu");
 *  m.addMenuListener(new MenuSelected(e -> {
 *      System.out.println("select");
 *    }));
 * Or alternatively combined with another lambda class:
 *  aJMenu = new JMenu(new MenuAction("menu", e -> {
 *    System.out.println("execute");
 *  }));
 *  aJMenu.addMenuListener(new MenuSelected(e -> {
 *    System.out.println("select");
 *  }));
 *  No pun intended
 */
public class MenuSelected extends MenuAdapter {

  private Consumer<MenuEvent> menuEventConsumer;
  
  public MenuSelected(Consumer<MenuEvent> menuEventConsumer) {
    this.menuEventConsumer = menuEventConsumer;
  }

  /**
   * The menu event is dropped, and the runnable runs on every selection.
   */
  public MenuSelected(Runnable runnable) {
    this.menuEventConsumer = e -> {
      runnable.run();
    };
  }

  /**
   * Only selection is forwarded here. Other menu events go to MenuAdapter.
   */
  @Override
  public void menuSelected(MenuEvent e) {
    this.menuEventConsumer.accept(e);
  }
  
}
