package no.zenriro.hvrc.utils.lambda;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Lambda action for use with {@code JMenuItem::setAction} and similar.
 * <p>
 * Use like this:
 * <pre>
 *  m.add(new JMenuItem(new LambdaAction(e -> {
 *    System.out.println("action");
 *  })));
 * </pre>
 * Or like this:
 * <pre>
 *  JMenuItem action = new JMenuItem(new LambdaAction(() -> {
 *    System.out.println("action");
 *  }));
 *  menu.add(action);
 *  action.setEnabled(true);
 * </pre>
 * Or like one of the below examples:
 * <pre>
 *  new LambdaAction(() -> {
 *    System.out.println("action");
 *  })
 *  .setEnabled_(true)
 *  .put("ShortDescription", "Short tip")
 *  .setSmallIcon(new ImageIcon(Events.class.getResource("/screenshotClipboard.png")))
 * </pre>
 * This results in an action much like this example:
 * <pre>
 *  final JMenuItem action = new JMenuItem();
 *  action.setAction(new AbstractAction() {
 *    public void actionPerformed(ActionEvent e) {
 *      System.out.println("action");
 *    }
 *  });
 * </pre>
 */
public class LambdaAction extends AbstractAction {

  /**
   * Called once per action event. The Runnable constructors wrap the runnable and ignore the
   * event.
   */
  private Consumer<ActionEvent> actionEventConsumer;
  
  public LambdaAction(Consumer<ActionEvent> actionEventConsumer) {
    this.actionEventConsumer = actionEventConsumer;
  }

  public LambdaAction(String name, Consumer<ActionEvent> actionEventConsumer) {
    super(name);
    this.actionEventConsumer = actionEventConsumer;
  }

  public LambdaAction(Runnable runnable) {
    this.actionEventConsumer = e -> {
      runnable.run();
    };
  }

  public LambdaAction(String name, Runnable runnable) {
    super(name);
    this.actionEventConsumer = e -> {
      runnable.run();
    };
  }

  /**
   * Returns this so calls can be chained after the constructor.
   */
  public LambdaAction put(String key, Object value) {
    this.putValue(key, value);
    return this;
  }

  /**
   * The trailing underscore is needed because setEnabled returns void and an override cannot
   * change that to return this for chaining.
   */
  public LambdaAction setEnabled_(boolean enabled) {
    super.setEnabled(enabled);
    return this;
  }

  /**
   * Same as put with SHORT_DESCRIPTION, kept for readable chaining.
   */
  public LambdaAction setShortDescription(String text) {
    this.put(SHORT_DESCRIPTION, text);
    return this;
  }
  
  public LambdaAction setSmallIcon(ImageIcon icon) {
    this.put(SMALL_ICON, icon);
    return this;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.actionEventConsumer.accept(e);
  }
  
}
