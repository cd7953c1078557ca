package no.zenriro.hvrc.navigation.viewpoints;

import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * This class is basically a menu with the viewpoint actions present.
 */
public class ViewpointMenu extends JMenu
{
  /**
   * Items and actions stay null for any action not given to the constructor.
   */
  JMenuItem nextViewpointMenuItem;
  JMenuItem previousViewpointMenuItem;
  JMenuItem addViewpointMenuItem;
  JMenuItem removeViewpointMenuItem;
  JMenuItem editViewpointMenuItem;

  NextViewpointAction nextViewpointAction;
  PreviousViewpointAction previousViewpointAction;
  AddViewpointAction addViewpointAction;
  RemoveViewpointAction removeViewpointAction;
  EditViewpointAction editViewpointAction;

  /**
   * Constructor
   * @param nextViewpointAction NextViewpointAction option for the menu
   * @param previousViewpointAction PreviousViewpointAction option for the menu
   */
  public ViewpointMenu(NextViewpointAction nextViewpointAction,
    PreviousViewpointAction previousViewpointAction)
  {
    // Navigation-only menu: add, remove and edit are passed as null, so they get no menu items.
    this(nextViewpointAction, previousViewpointAction, null, null, null);
  }

  /**
   * Constructor
   * @param nextViewpointAction  NextViewpointAction option for the menu
   * @param previousViewpointAction PreviousViewpointAction option for the menu
   * @param addViewpointAction AddViewpointAction option for the menu
   * @param removeViewpointAction  RemoveViewpointAction option for the menu
   * @param editViewpointAction EditViewpointAction option for the menu
   */
  public ViewpointMenu(NextViewpointAction nextViewpointAction,
    PreviousViewpointAction previousViewpointAction,
    AddViewpointAction addViewpointAction,
    RemoveViewpointAction removeViewpointAction,
    EditViewpointAction editViewpointAction)
  {
    this.nextViewpointAction = nextViewpointAction;
    this.previousViewpointAction = previousViewpointAction;
    this.addViewpointAction = addViewpointAction;
    this.removeViewpointAction = removeViewpointAction;
    this.editViewpointAction = editViewpointAction;

    String name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
        .getString("Viewpoints");
    setText(name);
    // Each action is optional and a null one gets no item. Items always appear in the order next,
    // previous, add, remove, edit.
    if (nextViewpointAction != null){
      nextViewpointMenuItem = new JMenuItem();
      nextViewpointMenuItem.setAction(nextViewpointAction);
      // setAction copies the action's SMALL_ICON onto the item, so the icon is cleared only after
      // it. Clearing before setAction would be overwritten, and menu entries would show the
      // toolbar icons.
      nextViewpointMenuItem.setIcon(null);
      this.add(nextViewpointMenuItem);
    }
    if (previousViewpointAction != null){
      previousViewpointMenuItem = new JMenuItem();
      previousViewpointMenuItem.setAction(previousViewpointAction);
      previousViewpointMenuItem.setIcon(null);
      this.add(previousViewpointMenuItem);
    }
    if (addViewpointAction != null){
      addViewpointMenuItem = new JMenuItem();
      addViewpointMenuItem.setAction(addViewpointAction);
      addViewpointMenuItem.setIcon(null);
      this.add(addViewpointMenuItem);
    }
    if (removeViewpointAction != null){
      removeViewpointMenuItem = new JMenuItem();
      removeViewpointMenuItem.setAction(removeViewpointAction);
      removeViewpointMenuItem.setIcon(null);
      this.add(removeViewpointMenuItem);
    }
    if (editViewpointAction != null){
      editViewpointMenuItem = new JMenuItem();
      editViewpointMenuItem.setAction(editViewpointAction);
      editViewpointMenuItem.setIcon(null);
      this.add(editViewpointMenuItem);
    }
  }
}
