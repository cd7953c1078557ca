package no.zenriro.hvrc.create.modelbank.ui.mbview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ui.CategoryDialogBox;
import no.zenriro.hvrc.database.modeldb.ui.CategoryIcon;
import no.zenriro.hvrc.database.modeldb.ui.IconPanel;
import no.zenriro.hvrc.database.modeldb.ui.MBTreeNodeUserObject;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankListener;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankPanel;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconListener;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * MBTModelBankPanel extends ModelBankPanel and implements cut, paste and
 * other non-setup oriented functionality,<br>
 * e.g. the popup menus for the categories tree, the category icons and the items panel.<br>
 * Use it as a drop-in replacement for ModelBankPanel for more functionality.
 */
public class MBTModelBankPanel extends ModelBankPanel{

  private static final String RESOURCES = "no/zenriro/hvrc/create/modelbank/modelbank";

  private JFrame owner;
  /**
   * getString throws MissingResourceException for a key that is not in this bundle, so every key
   * used below must exist in it.
   */
  private ResourceBundle bundle = ResourceBundle.getBundle(RESOURCES);

  private JPopupMenu mbTreeRootPopupMenu;

  private JMenuItem rootAddCategoryMenuItem;

  private JMenuItem rootPasteCategoryMenuItem;

  private MBTCategoryPopupMenu mbTreeItemPopupMenu;

  private MBTCategoryPopupMenu categoryIconPopupMenu;

  private JPopupMenu iconPanelPopupMenu;
  private JMenuItem iconPanelPasteMenuItem;

  private ClipboardObject clipboardObject; //possible the copied object or null

  /**
   * This holds ModelIconListener objects and is cast back on read in createModelIcon.
   */
  private Vector listeners; //for Model Icons

  /**
   * Creates a new MBTModelBankPanel.
   * @param owner the Frame owner of this JPanel.
   * @param modeldb the ModelDatabase connection
   */
  public MBTModelBankPanel(JFrame owner, ModelDatabase modeldb) {
    super(modeldb);
    this.owner=owner;
    initPopupMenus();
    listeners=new Vector();
    // These are static setters on IconPanel, so the widths apply at class level rather than to
    // this panel alone.
    IconPanel.setSmallIconWidth(60);
    IconPanel.setLargeIconWidth(100);
  }

  /**
   * Creates a new MBTModelBankPanel.
   * <p>
   * If a filename or url is set, it is used to set up the base categories of the library for new users on startup.<br>
   * @param owner the JFrame owning the modelbank panel.
   * @param modeldb the <code>no.zenriro.hvrc.database.modeldb.ModelDatabase</code> to present.
   * @param categorySetupFile the filename or url to the xml file containing base categories for the new users.
   */
  public MBTModelBankPanel(JFrame owner, ModelDatabase modeldb, String categorySetupFile) {
    super(modeldb, categorySetupFile);
    this.owner=owner;
    // This must come after super(), because the menus attach listeners to modelbankTree,
    // bottomScrollPane and tablePanel from the parent class.
    initPopupMenus();
    listeners=new Vector();
    IconPanel.setSmallIconWidth(60);
    IconPanel.setLargeIconWidth(100);
  }

  /**
   * Initializes the popup menus for the components in this panel
   */
  private void initPopupMenus() {
    initRootPopupMenu();
    initCategoryPopupMenu();
    initCategoryIconPopupMenu();
    // This runs last because its listeners use the root and tree item menus built by the calls
    // before it.
    initIconPanelPopupMenu();
  }

  /**
   * Initializes the popup menu for the ItemPanel
   */
  private void initIconPanelPopupMenu() {
    iconPanelPasteMenuItem=new JMenuItem(bundle.getString("Paste"));
    iconPanelPasteMenuItem.setEnabled(false);

    iconPanelPopupMenu=new JPopupMenu();
    // A heavyweight popup is used so the menu is not hidden behind any heavyweight component it
    // overlaps. The other popups in this class do the same.
    iconPanelPopupMenu.setLightWeightPopupEnabled(false);
    iconPanelPopupMenu.add(iconPanelPasteMenuItem);
    iconPanelPasteMenuItem.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                              pasteInSelectedCategory();
                            }
                          });

    // One listener instance serves both the scroll pane and the table panel, so right-clicking
    // empty space around the icons also offers Paste.
    MouseListener ml = new MouseListener() {
    //The same listener is used for both bottomScrollPane and iconPanel
      public void mouseClicked(MouseEvent e) {
        handlePastePopup(e);
      }
      public void mouseEntered(MouseEvent e) {}
      public void mouseExited(MouseEvent e) {}
      public void mousePressed(MouseEvent e) {
        handlePastePopup(e);
      }
      public void mouseReleased(MouseEvent e) {
        handlePastePopup(e);
      }
      private void handlePastePopup(MouseEvent e) {
        // Both press and release are routed here because the popup trigger arrives on press on
        // some platforms and on release on others. The click count of 1 keeps multi-click gestures
        // from opening the menu.
        if ((e.isPopupTrigger())&&(e.getClickCount()==1))
          iconPanelPopupMenu.show(e.getComponent(),e.getX(),e.getY());
      }
    };
    bottomScrollPane.addMouseListener(ml); //mouse listen to both scroll pane and icon panel
    tablePanel.addMouseListener(ml);

    MouseAdapter treeListener=new MouseAdapter() {
    //Listens to the model bank tree for popup menus.
      public void mouseClicked(MouseEvent e) {
        //select the row under the mouse before showing the popup
        TreePath temppath=modelbankTree.getPathForLocation(e.getX(),e.getY());
        // getRowForLocation returns -1 when no row lies under the pointer. In that case the
        // selection is left unchanged.
        if (modelbankTree.getRowForLocation(e.getX(),e.getY())!=-1){
          modelbankTree.setSelectionPath(temppath);
        }
        handlePopup(e);
      }
      public void mousePressed(MouseEvent e) {
        handlePopup(e);
      }
      public void mouseReleased(MouseEvent e) {
        handlePopup(e);
      }
      private void handlePopup(MouseEvent e) {
        if (e.isPopupTrigger()) { //Returns true if this mouse event is the popup menu trigger event for this platform.
          int row=modelbankTree.getRowForLocation(e.getX(),e.getY());
          if ((row!=-1)&&(e.getClickCount()==1)) {
            // Row 0 is the root node, which gets its own menu with only Add and Paste. All other
            // rows get the full category menu.
            if (row==0)
              mbTreeRootPopupMenu.show(e.getComponent(),e.getX(),e.getY());
            else
              mbTreeItemPopupMenu.show(e.getComponent(),e.getX(),e.getY());
          }
        }
      }
    };

    modelbankTree.addMouseListener(treeListener);

    addModelBankListener(new ModelBankListener (){
      // Only command 1 is handled. All three fixed paste items follow isPasteAllowed() for the
      // current selection. The category icon paste item is set when its own menu opens.
      public void setModelBankListenerEvent(ModelBankListenerEvent e) {
      // On command 1 the paste menu items are enabled or disabled according to isPasteAllowed().
        if (e==null) return;
        if (e.command==1) {
              if (isPasteAllowed()) {
                mbTreeItemPopupMenu.getPasteMenuItem().setEnabled(true);
                iconPanelPasteMenuItem.setEnabled(true);
                rootPasteCategoryMenuItem.setEnabled(true);
              } else {
                mbTreeItemPopupMenu.getPasteMenuItem().setEnabled(false);
                iconPanelPasteMenuItem.setEnabled(false);
                rootPasteCategoryMenuItem.setEnabled(false);
              }
        }
      }
    });
  }

  /**
   * Initializes the popup menu for the root component in the modelBankTree
   */
  private void initRootPopupMenu() {
    rootAddCategoryMenuItem = new JMenuItem(bundle.getString("Add_Category..."));
    rootPasteCategoryMenuItem = new JMenuItem(bundle.getString("Paste"));
    rootPasteCategoryMenuItem.setEnabled(false);

    mbTreeRootPopupMenu = new JPopupMenu();
    mbTreeRootPopupMenu.setLightWeightPopupEnabled(false);
    mbTreeRootPopupMenu.add(rootAddCategoryMenuItem);
    mbTreeRootPopupMenu.addSeparator();
    mbTreeRootPopupMenu.add(rootPasteCategoryMenuItem);

    rootPasteCategoryMenuItem.addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                      pasteInSelectedCategory();
                                   }
                                 });
    rootAddCategoryMenuItem.addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                      addCategory();
                                   }
                                 });
  }

  /**
   * Initializes the popup menu for items in the modelBankTree
   */
  private void initCategoryPopupMenu() {
    mbTreeItemPopupMenu = new MBTCategoryPopupMenu();
    mbTreeItemPopupMenu.setLightWeightPopupEnabled(false);
    mbTreeItemPopupMenu.getPasteMenuItem().setEnabled(false);

    mbTreeItemPopupMenu.getNewCategoryMenuItem().addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                      addCategory();
                                   }
                                 });
    mbTreeItemPopupMenu.getDeleteCategoryMenuItem().addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                      deleteCategory();
                                   }
                                 });
    mbTreeItemPopupMenu.getRenameCategoryMenuItem().addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                      renameCategory();
                                   }
                                 });
    mbTreeItemPopupMenu.getCutMenuItem().addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                      cutCategory();
                                   }
                                 });
    mbTreeItemPopupMenu.getPasteMenuItem().addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                      pasteInSelectedCategory();
                                    }
                                  });

  }

  /**
   * Initializes the popup menu for CategoryIcons in the IconPanel
   */
  private void initCategoryIconPopupMenu() {
    categoryIconPopupMenu = new MBTCategoryPopupMenu();
    categoryIconPopupMenu.setLightWeightPopupEnabled(false);
    categoryIconPopupMenu.getPasteMenuItem().setEnabled(false);

    // All category icons share this one menu, so the paste state is worked out for the invoking
    // icon each time the menu opens. It is not set when the clipboard changes.
    categoryIconPopupMenu.addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        if (categoryIconPopupMenu.getInvoker() instanceof MBTCategoryIcon) {
          String categoryPath = "/";
          int primaryCategoryType = 1;
          if (selectedCategoryId!=null)
            categoryPath = selectedCategoryId + "/";
          // The icon name is appended to the selected id after a "/" separator. With no
          // category selected, an icon named "b" gives "/b". The same path building is repeated in
          // every category icon menu action below, so keep them in step.
          categoryPath = categoryPath +
                    ((MBTCategoryIcon)categoryIconPopupMenu.getInvoker()).getName();
          // Manikin categories map to 2 and room categories to 4. Every other type keeps 1, the same
          // values the tree nodes use in cutCategory and addCategory.
          switch (((MBTCategoryIcon)categoryIconPopupMenu.getInvoker()).getCategoryType()) {
            case CategoryIcon.MANIKIN_CATEGORY:
              primaryCategoryType = 2;
              break;
            case CategoryIcon.ROOM_CATEGORY:
              primaryCategoryType = 4;
              break;
          }
          if (isPasteAllowed(categoryPath,primaryCategoryType)) {
            categoryIconPopupMenu.getPasteMenuItem().setEnabled(true);
          } else {
            categoryIconPopupMenu.getPasteMenuItem().setEnabled(false);
          }
        }
      }
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });

    categoryIconPopupMenu.getNewCategoryMenuItem().addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                        if (categoryIconPopupMenu.getInvoker() instanceof MBTCategoryIcon) {
                                          String categoryPath = "/";
                                          int primaryCategoryType = 1;
                                          if (selectedCategoryId!=null)
                                            categoryPath = selectedCategoryId + "/";
                                          categoryPath = categoryPath +
                                                    ((MBTCategoryIcon)categoryIconPopupMenu.getInvoker()).getName();
                                          int categoryType = 1;
                                          switch (((MBTCategoryIcon)categoryIconPopupMenu.getInvoker()).getCategoryType()) {
                                            case CategoryIcon.MANIKIN_CATEGORY:
                                              categoryType  = 2;
                                              break;
                                            case CategoryIcon.ROOM_CATEGORY:
                                              categoryType = 4;
                                              break;
                                          }
                                          doAddCategory(categoryPath, categoryType);
                                        }
                                      }
                                 });
    categoryIconPopupMenu.getDeleteCategoryMenuItem().addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                        if (categoryIconPopupMenu.getInvoker() instanceof MBTCategoryIcon) {
                                          String categoryPath = "/";
                                          if (selectedCategoryId!=null)
                                            categoryPath = selectedCategoryId + "/";
                                          categoryPath = categoryPath +
                                                    ((MBTCategoryIcon)categoryIconPopupMenu.getInvoker()).getName();
                                          // After a delete from an icon, only the current category
                                          // is reloaded, so the deleted icon disappears from the
                                          // panel.
                                          if (doDeleteCategory(categoryPath))
                                            readLibrary(selectedCategoryId);
                                        }
                                      }
                                 });
    categoryIconPopupMenu.getRenameCategoryMenuItem().addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                        if (categoryIconPopupMenu.getInvoker() instanceof MBTCategoryIcon) {
                                          String categoryPath = "/";
                                          if (selectedCategoryId!=null)
                                            categoryPath = selectedCategoryId + "/";
                                          String categoryId = ((MBTCategoryIcon)categoryIconPopupMenu.getInvoker()).getName();
                                          categoryPath = categoryPath + categoryId;
                                          // The icon's own name is passed as the current name, so
                                          // the rename dialog starts with it filled in.
                                          if (doRenameCategory(categoryPath, categoryId))
                                            readLibrary(selectedCategoryId);
                                        }
                                      }
                                 });
    categoryIconPopupMenu.getCutMenuItem().addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                        if (categoryIconPopupMenu.getInvoker() instanceof MBTCategoryIcon) {
                                          String categoryPath = "/";
                                          int primaryCategoryType = 1;
                                          if (selectedCategoryId!=null)
                                            categoryPath = selectedCategoryId + "/";
                                          categoryPath = categoryPath +
                                                    ((MBTCategoryIcon)categoryIconPopupMenu.getInvoker()).getName();
                                          switch (((MBTCategoryIcon)categoryIconPopupMenu.getInvoker()).getCategoryType()) {
                                            case CategoryIcon.MANIKIN_CATEGORY:
                                              primaryCategoryType = 2;
                                              break;
                                            case CategoryIcon.ROOM_CATEGORY:
                                              primaryCategoryType = 4;
                                              break;
                                          }
                                          doCutCategory(categoryPath,primaryCategoryType);
                                        }
                                      }
                                 });
    categoryIconPopupMenu.getPasteMenuItem().addActionListener(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                        if (categoryIconPopupMenu.getInvoker() instanceof MBTCategoryIcon) {
                                          String categoryPath = "/";
                                          if (selectedCategoryId!=null)
                                            categoryPath = selectedCategoryId + "/";
                                          categoryPath = categoryPath +
                                                    ((MBTCategoryIcon)categoryIconPopupMenu.getInvoker()).getName();
                                          doPaste(categoryPath);
                                        }
                                      }
                                 });
  }

  //copies a model to the clipboard, overwriting existing clipboard content
  /**
   * Converts a <code>no.zenriro.hvrc.database.modeldb.Model</code> into a ClipboardObject that
   * mirrors the model.
   * @param model the model saved with the clipboard
   */
  public void setClipboard(Model model) {
    clipboardObject = new ClipboardObject(model.getPath());
    clipboardObject.setCategoryType(model.getType());
    // Unlike the category overload, this turns on the tree and icon panel paste items at once. The
    // category icon paste item stays off until its menu is next shown.
    mbTreeItemPopupMenu.getPasteMenuItem().setEnabled(true);
    categoryIconPopupMenu.getPasteMenuItem().setEnabled(false);
    iconPanelPasteMenuItem.setEnabled(true);
  }

  /**
   * Sets the clipboard to the ClipboardObject constructed from the parameters given.
   * @param objectId the name of the object in the clipboard
   * @param categoryType the categoryType describing the objectId
   */
  public void setClipboard(String objectId, int categoryType) {
    // Every paste item is disabled here. They are enabled again by a command 1
    // ModelBankListenerEvent, or, for the category icon menu, when that menu becomes visible.
    clipboardObject = new ClipboardObject(objectId, categoryType);
    mbTreeItemPopupMenu.getPasteMenuItem().setEnabled(false);
    categoryIconPopupMenu.getPasteMenuItem().setEnabled(false);
    iconPanelPasteMenuItem.setEnabled(false);
  }

  /**
   * Clears the content of the ClipboardObject
   */
  private void clearClipboard() {
    clipboardObject=null;
    mbTreeItemPopupMenu.getPasteMenuItem().setEnabled(false);
    categoryIconPopupMenu.getPasteMenuItem().setEnabled(false);
    iconPanelPasteMenuItem.setEnabled(false);
  }

  /**
   * Returns true if the selected modelBankPanel  id pastable.<br>
   * A category or an item is pastable if there is a ClipboardObject and if this object can be pasted into the current category.<br>
   * When the clipboard object is a category, it is possible to paste it in the <i>root category</i>, which has categoryId null.
   * In all other cases the category has to be selected.
   * A category can only be pasted into a category of same type.<br>
   * @return whether the selected category can be pasted in according to the above rules.
   */
  public boolean isPasteAllowed() {
    int categoryType;
    if ((selectedNode!=null)&&(selectedNode.getUserObject() instanceof MBTreeNodeUserObject)) {
      categoryType=((MBTreeNodeUserObject)(selectedNode.getUserObject())).getType();
    } else {
      // A missing or foreign user object gives type -1. This matches a clipboard category type
      // only if that type is also -1.
      categoryType=-1;
    }
    return isPasteAllowed(selectedCategoryId,categoryType);
  }

  /**
   * Cuts the currently selected category to memory.<br>
   * If no category is selected, a dialog prompting for selection of a category is launched.
   */
  public void cutCategory() {
  // cuts the category to memory, and allows for pasting at a later stage
    if ((modelbankTree.getSelectionPath()!=null)&&(selectedCategoryId!=null)) {
      int type=1;
      if (selectedNode.getUserObject() instanceof MBTreeNodeUserObject) {
        // Only types 2 and 4 are carried over. Any other node type is cut as type 1.
        switch (((MBTreeNodeUserObject)selectedNode.getUserObject()).getType()) {
          case 2:
            type=2;
            break;
          case 4:
            type=4;
            break;
        }
      }
      doCutCategory(selectedCategoryId,type);
    }  else {
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("No_category_is_selected!"),
                                    bundle.getString("No_Category_Selected_Warning"),
                                    JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Deletes the currently selected Category from the Database.<br>
   * If no category is selected, a dialog prompting for selection of a category is launched.
   */
  public void deleteCategory() {
    if ((modelbankTree.getSelectionPath()!=null)&&(selectedCategoryId!=null)) {
      if (doDeleteCategory(selectedCategoryId)) {
        // The table panel is emptied because the category whose contents it showed no longer
        // exists.
        tablePanel.removeAll();
        tablePanel.repaint();
      }
    }  else {
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("No_category_is_selected!"),
                                    bundle.getString("No_Category_Selected_Warning"),
                                    JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Returns true if an item or category described by the categoryId and categoryType parameters is pastable.<br>
   * An item or category is pastable if there is a clipboardObject and if this clipboardObject can be pasted into the current category.<br>
   * When the clipboard object is a category, it is possible to paste it in the <i>root category</i>, which has categoryId null.
   * In all other cases the category has to be selected.
   * A category can only be pasted into a category of same type.<br>
   * Nothing can be pasted into a category whose id starts with the id of the clipboardObject.
   * @param categoryId the categoryId of the category in question
   * @param categoryType the categoryType of the category in question
   * @return whether a category or item is pastable according to the above rules.
   */
  public boolean isPasteAllowed(String categoryId, int categoryType) {
  //When the clipboard object is a category, it is possible to paste it in the root category, which has categoryId null.
  //In all other cases the category has to be selected.
    if (clipboardObject==null)
      return false;
    else if ((categoryId==null)&&(clipboardObject.isCategory()))
      return true;
    else if ((categoryId==null)&&(!clipboardObject.isCategory()))
      return false;
    else if ((categoryId!=null)&&(categoryId.startsWith(clipboardObject.getObjectId())))
      return false;
    else if (categoryType==clipboardObject.getCategoryType())
      return true;
    else
      return false;
  }

  /**
   * Pastes the object in the clipboard in the selected category.<br>
   * Returns true if the paste was successful.
   * @return whether a previously cut object was succesfully pasted in the selected category.
   */
  public boolean pasteInSelectedCategory() {
    boolean success=false;
    if (clipboardObject==null)
      return false;
    if ((modelbankTree.getSelectionPath()==null)||((!clipboardObject.isCategory())&&(selectedCategoryId==null))) {
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("No_category_is_selected!"),
                                    bundle.getString("No_Category_Selected_Warning"),
                                    JOptionPane.WARNING_MESSAGE);
      success=false;
    } else {
      // This writes a local copy, not the field itself, so selectedCategoryId keeps its value
      // after a category is pasted into the root.
      String destinationCategoryId=selectedCategoryId;
      if ((clipboardObject.isCategory())&&(selectedCategoryId==null))
        destinationCategoryId="/"; //paste in root category
      // The clipboard id is compared with the destination by exact equality only. Deeper nesting
      // is refused by isPasteAllowed, not here.
      if (clipboardObject.getObjectId().equals(destinationCategoryId)) {
        JOptionPane.showMessageDialog(owner,
                                  bundle.getString("Cannot_paste_category.")+"\n"+
                                  bundle.getString("The_destination_category_is_the_same_as_the_source_category."),
                                  bundle.getString("Paste_error"),
                                  JOptionPane.ERROR_MESSAGE);
        return false;
      } else {
        success=doPaste(destinationCategoryId);
      }
    }
    return success;
  }

  /**
   * Renames a selected category.<br>
   * If no category is selected a dialogbox to display that fact is launched.
   */
  public void renameCategory() {
  //renames the selected category, i.e. only changes it's own category_id part of the full_id.
    if ((modelbankTree.getSelectionPath()==null)||(selectedCategoryId==null)) {
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("No_category_is_selected!"),
                                    bundle.getString("No_Category_Selected_Warning"),
                                    JOptionPane.WARNING_MESSAGE);
    } else {
      // getSelectedCategory supplies the current name shown in the rename dialog.
      // selectedCategoryId is the full path that gets renamed.
      doRenameCategory(selectedCategoryId,modelbankTree.getSelectedCategory());
    }
  }

  /**
   * Adds a new Category.<br>
   * If no category is selected a dialogbox to display that fact is launched.
   */
  public void addCategory() {
  //adds a category to the selected category node
     if (modelbankTree.getSelectionPath()==null) {
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("No_category_is_selected!"),
                                    bundle.getString("No_Category_Selected_Warning"),
                                    JOptionPane.WARNING_MESSAGE);
    } else {
      String categoryId="";
      int categoryType=1;
      if (selectedNode.getUserObject() instanceof MBTreeNodeUserObject) {
        // Types other than 2 and 4 are added as type 1. A null selectedCategoryId below
        // leaves the parent as "", which is the root.
        switch (((MBTreeNodeUserObject)(selectedNode.getUserObject())).getType()) {
          case 2:
            categoryType=2;
            break;
          case 4:
            categoryType=4;
            break;
        }
      }
      if (selectedCategoryId!=null)
        categoryId=selectedCategoryId;
      doAddCategory(categoryId,categoryType);
    }
  }

  /**
   * Returns true if the clipboard content is a category.<br>
   * Returns false if the clipboard content is an object or if it is empty.
   * @return whether the object in the clipboard is a category.
   */
  public boolean isClipboardCategory() {
    // An empty clipboard reports false, the same as an item.
    if (clipboardObject!=null)
      return clipboardObject.isCategory();
    else
      return false;
  }

  /**
   * Adds a <code>no.zenriro.hvrc.database.modeldb.ui.ModelIconListener</code> listening for model icon on this modelbankpanel.
   * @param l the new ModelIconListener
   */
  public void addModelIconListener(ModelIconListener l){
    listeners.add(l);
  }

  /**
   * Removes a <code>no.zenriro.hvrc.database.modeldb.ui.ModelIconListener</code> from this modelbankpanel.
   * @param l the ModelIconListener to remove
   */
  public void removeModelIconListener(ModelIconListener l){
    // Vector.remove drops only the first match, so the loop repeats until every copy of a listener
    // added more than once is gone.
    while (listeners.contains(l))
      listeners.remove(l);
  }

  protected ModelIcon createModelIcon(Model model) {
    MBTModelIcon modelIcon = new MBTModelIcon(model,smallIcons,iconText);
    // Listeners are attached to each icon when it is created. A listener added later reaches only
    // icons created after it was added.
    for (int i=0;i<listeners.size();i++)
    modelIcon.addModelIconListener((ModelIconListener)listeners.elementAt(i));
  return modelIcon;
  }

  protected CategoryIcon createCategoryIcon(String title, int categoryType) {
    MBTCategoryIcon categoryIcon = new MBTCategoryIcon(title, categoryType, smallIcons, true);
    // Every category icon gets the same shared menu. The actions find the target through
    // getInvoker().
    categoryIcon.setPopupMenu(categoryIconPopupMenu);
  return categoryIcon;
  }

  /**
   * Greys out the selected tree node when it has no children and no models.
   * @param modelCount the total number of models to display.
   */
  protected void libraryRead(int modelCount) {
    if (selectedNode!=null) {
      // A node with children is never greyed out. A node is greyed out only when it is a leaf and
      // modelCount is below 1.
      if (selectedNode.getChildCount()>0) {
        modelbankTree.setSelectedNodeGreyedOut(false);
      } else {
        if (modelCount<1)
          modelbankTree.setSelectedNodeGreyedOut(true);
        else
          modelbankTree.setSelectedNodeGreyedOut(false);
      }
    }
  }

  /**
   * The category entered in the dialog is added to the ModelDatabase at the path 'categoryParentId/'.
   * Returns true if the add was succesfull or if the id gets restored.
   * @param categoryParentId the path where the category is to be added.
   * @param selectedCategoryType the category type of the category in question.
   * @return boolean - true if the category was added
   */
  private boolean doAddCategory(String categoryParentId, int selectedCategoryType) {
    if (categoryParentId==null)
      return false;
    CategoryDialogBox dialog=new CategoryDialogBox(owner,true);
    // Type 2 locks the dialog to manikin and type 4 to room. Any other type leaves the dialog's own default.
    if (selectedCategoryType==2) {
      dialog.setType((char) 2);
    } else if (selectedCategoryType==4) {
      dialog.setType((char) 4);
    }
    dialog.setVisible(true);

    // A null id means the dialog was closed without entering a name.
    if (dialog.getCategoryId()==null)
      return false; //user requests quit
    // Example: a parent of "/a" and an entered name of "b" give "/a/b". A root parent of "" gives
    // "/b".
    String newCategoryId=categoryParentId+"/"+dialog.getCategoryId();

    // Per the prompt, an existing id may be a hidden category. Answering yes still calls
    // addCategory with the same id, while answering anything else stops the add.
    if (modeldb.isCategory(newCategoryId)) {
      if (JOptionPane.showConfirmDialog(owner,
                                    bundle.getString("A_category_with_this_name_exists,_but_it_can_be_hidden_(deleted).")+"\n"+
                                    bundle.getString("If_it_is_a_hidden_category_you_can_choose_to_bring_it_back,_or_try_again_with_another_category_name.")+"\n"+
                                    bundle.getString("If_it_is_a_visible_category_nothing_will_happen!")+"\n"+
                                    bundle.getString("Do_you_want_to_bring_back_the_category_if_it_is_hidden?"),
                                    bundle.getString("The_category_exists."),
                                    JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
        return false;
    }
    // The type chosen in the dialog is stored, not the type passed in. A reply other than 1 means
    // no category was created.
    int reply=modeldb.addCategory(newCategoryId,dialog.getCategoryType());
    if (reply!=1) { //category was not created
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("Error_in_creating_new_category.")+"\n"+
                                    bundle.getString("The_category_was_not_created!"),
                                    bundle.getString("Category_create_Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    updateTree();
    modelbankTree.setSelectedNodeExpanded(true);
    return true;
  }

  /**
   * If the path is null or there is a problem deleting the catogory no action will be done.<br>
   * Returns true if the id delete was succesful.
   * @param categoryId the category in question.
   * @return whether the deletion was succesfull.
   */
  private boolean doDeleteCategory(String categoryId) {
    // A null id returns false before the user is asked anything.
    if (categoryId==null)
      return false;
    if (JOptionPane.showConfirmDialog(owner,
                                      bundle.getString("Are_you_sure_you_want_to_delete_this_category?"),
                                      bundle.getString("Delete_category?"),
                                      JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
      return false;
    int reply=modeldb.deleteCategory(categoryId);
    if (reply!=1) { //error deleting category
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("Error_in_deleting_category.")+"\n"+
                                    bundle.getString("The_category_was_not_deleted!"),
                                    bundle.getString("Category_delete_Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The tree is rebuilt only after the database reports success, with reply 1.
    updateTree();
    modelbankTree.setSelectedNodeExpanded(true);
  return true;
  }

  /**
   * The method renames the categoryId part of a category's full_id.
   * Returns true if the id was renamed.
   * @param categoryId the path to the category in question.
   * @param category the category in question
   * @return whether the rename was succesfull.
   */
  private boolean doRenameCategory(String categoryId, String category) {
    // Underscores are shown as spaces in the input dialog, and the replace below reverses this.
    if (category!=null)
      category=category.replace('_',' ');
    String newName=(String)JOptionPane.showInputDialog(owner,
                                        bundle.getString("Enter_a_new_name_for_the_category:"),
                                        bundle.getString("Rename_Category"),
                                        JOptionPane.PLAIN_MESSAGE,
                                        null,
                                        null,
                                        category);
    if (newName==null)
      return false; //user chooses to quit category rename dialog
    newName=newName.trim();
    // The input is compared with the name as shown, in its underscores-as-spaces form. So trimming
    // surrounding blanks without any other change counts as no change.
    if (newName.equals(category))
      return false; //user chooses to change nothing
    if (newName.equalsIgnoreCase("")) { //user failed to enter category name
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("You_must_enter_a_new_name_for_the_category.")+"\n"+
                                    bundle.getString("Please_try_again."),
                                    bundle.getString("Rename_warning"),
                                    JOptionPane.WARNING_MESSAGE);
      return false;
    }
    // Spaces are turned back into underscores before the legality check and the database calls.
    // For example, "big box" is stored as "big_box".
    newName=newName.replace(' ','_');

    if (!TextUtils.checkLegalFileName(newName)) { //name uses non-legal characters
        JOptionPane.showMessageDialog(owner,
                                      bundle.getString("You_entered_an_illegal_name_for_the_category.")+"\n"+
                                      bundle.getString("Please_use_only_english_letters_and_numbers.")+"\n"+
                                      bundle.getString("Please_try_again."),
                                      bundle.getString("New_Category_Warning"),
                                      JOptionPane.WARNING_MESSAGE);
        return false;
    }

    // The check uses the full path the category will have after the rename.
    if (modeldb.isCategory(categoryId.substring(0,categoryId.lastIndexOf('/')+1)+newName)) { //userentered newName alredy belongs to a category
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("Error_in_renaming_the_category.")+"\n"+
                                    bundle.getString("A_category_with_this_name_exists,_but_it_can_be_hidden_(deleted)."),
                                    bundle.getString("Category_rename_Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    int reply=modeldb.setCategoryId(categoryId,newName);
    if (reply!=1) { //error renaming category
      JOptionPane.showMessageDialog(owner,
                                    bundle.getString("Error_in_renaming_the_category.")+"\n"+
                                    bundle.getString("The_category_was_not_renamed!"),
                                    bundle.getString("Category_rename_Error"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    updateTree();
    return true;
  }

  /**
   * The categoryId and it's type are saved onto the clipboard.
   * Sends a ModelBankListenerEvent to all modelbanklisteners that the clipboard content has changed.
   * @param categoryId the path to the category in question.
   * @param categoryType the type of the category in question.
   */
  private void doCutCategory(String categoryId, int categoryType) {
  // cuts the category to memory, and allows for pasting at a later stage
    setClipboard(categoryId,categoryType);
    // Command 2 is sent to every registered ModelBankListener after the clipboard changes.
    setModelBankListenerEventAtListeners(new ModelBankListener.ModelBankListenerEvent(2,null));
  }

  /**
   * The clipboard content is pasted into the category defined by the destinationCategoryId, not recursively.
   * If the clipboard contains a category, the category is pasted at 'destinationCategoryId/'.
   * No renaming functionality or checking is provided for categories of the same name.<br>
   * On success the clipboard is cleared.<br>
   * @param destinationCategoryId the category to paste the clipboard contents into.
   * @return true if the paste succeeded.
   */
  private boolean doPaste(String destinationCategoryId) {
    boolean result;
    int reply;
    // Precondition: clipboardObject must not be null. Reply 1 means the entry was moved, 2 means
    // it was refused, and any other value is reported as a general error.
    reply=modeldb.moveEntry(clipboardObject.getObjectId(),destinationCategoryId);
    switch (reply) {
      case 1:
        //a paste of an item in a category only redraws the icons in destination category, not whole tree
        if ((clipboardObject.isCategory())||(destinationCategoryId==null)) {
          updateTree();
          modelbankTree.setSelectedNodeExpanded(true);
        } else {
          readLibrary(destinationCategoryId);
        }
        // The clipboard is cleared only after a successful move, so after a refusal or an error
        // the same object can be pasted again somewhere else.
        clearClipboard();
        result=true;
        break;
      case 2:
        JOptionPane.showMessageDialog(owner,
                                  bundle.getString("Paste_in_the_selected_category_was_denied!")+"\n"+
                                  bundle.getString("The_reason_is_probably_that_it_already_exists_a_category_of_another_type_with_the_same_name_(can_be_hidden_(deleted),")+"\n"+
                                  bundle.getString("or_an_item_with_the_same_name_in_the_selected_category_(can_be_hidden_(deleted)."),
                                  bundle.getString("Paste_Denied"),
                                  JOptionPane.WARNING_MESSAGE);
        result=false;
        break;
      default:
        JOptionPane.showMessageDialog(owner,
                                  bundle.getString("An_error_occured_trying_to_paste_in_the_category.")+"\n"+
                                  bundle.getString("Please_try_again."),
                                  bundle.getString("Paste_category_error"),
                                  JOptionPane.ERROR_MESSAGE);
        result=false;
    }
    return result;
  }
}
