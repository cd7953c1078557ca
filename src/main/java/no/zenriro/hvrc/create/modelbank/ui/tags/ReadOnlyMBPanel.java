/*
 * Shows the Model Bank tree and its model and category icons as a view in which models can only be
 * selected, not managed. Selection happens through left clicks on model icons and through popup
 * menus on the tree, category icons, model icons and the bottom scroll pane. Each change is
 * reported to SelectionListeners, and each created icon is reported to StructureListeners. One
 * shared popup menu serves the tree and every category icon. The tree listener records the node
 * under the click in tmp and tmpPath, and the menu action reads and clears them. When a tree
 * string is set, the tree is built from that string instead of from the database.
 */
package no.zenriro.hvrc.create.modelbank.ui.tags;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.create.modelbank.ModelBankI18N;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ui.CategoryIcon;
import no.zenriro.hvrc.database.modeldb.ui.MBTreeNodeUserObject;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankPanel;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankTree;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconEvent;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconListener;

/**
 * 
 * This specialised Model Bank panel is intended to present simulation model category tags in a tree view similar
 * to the package manager perspective, but is effectively a read only view of the Model Bank, it does not allow any management
 * of models or categories.
 * </br></br>
 * This panel provides a context menu on both category folders and models to allow easy selection of models.
 * </br></br>
 * To receive a notification when a user selects or deselects a model, please add implementers to <code>SelectionListener</code>
 * to this component using the <code>addSelectionListener</code> method.
 * 
 *
 */
public class ReadOnlyMBPanel extends ModelBankPanel {
   private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();	
   private List<StructureListener> structureListeners = new ArrayList<StructureListener>();

	
   private final JPopupMenu popupMenu = new JPopupMenu();
   /**
    * User object and path of the tree node under the latest tree popup trigger. Both are null when
    * that trigger was not over such a node or after the menu action has used them.
    */
   private MBTreeNodeUserObject tmp = null;
   private TreePath tmpPath = null;
   /**
    * When non-null, updateTree builds the tree from this exported tree text instead of from the
    * database.
    */
   private String treeString = null;


   /**
    * Creates a Model Bank panel component without any Model Bank data!
    * Methods from <code>ModelBankPanel</code> will most probably throw 
    * NullPointerExceptions!
    */
   private ReadOnlyMBPanel() {
      super(null);
   }

   
   /**
    * Creates a Model Bank panel component using the supplied Model Bank data.
    * @param modeldb
    * @param rootNodeLabel
    */
   public ReadOnlyMBPanel(ModelDatabase modeldb, String rootNodeLabel) {
      // Passes a null tree string, so the tree comes from the database.
      this(modeldb, rootNodeLabel, null);
   }   

   public void setTreeString(String treeString){
      this.treeString = treeString;
   }
   
   /**
    * Creates a Model Bank panel component using the supplied Model Bank data.
    * @param modeldb The Model Bank object.
    * @param rootNodeLabel
    * @param treeString A string in the same format as exported by the Model Bank Tool.
    */
   public ReadOnlyMBPanel(ModelDatabase modeldb, String rootNodeLabel, String treeString) {
      super(modeldb);
      this.treeString = treeString;

      // The popup and mouse listeners below use modelbankTree and bottomScrollPane, so this must
      // run first.
      initComponents(rootNodeLabel);

      // Add popup menu
      JMenuItem selectAllInFolder = new JMenuItem(ModelBankI18N.get("Select_All_In_Folder"));
      selectAllInFolder.addActionListener(event -> {
         if (!(event.getSource() instanceof JMenuItem)) {
            return;
         }
         Container parent = ((JMenuItem)event.getSource()).getParent();
         if (parent instanceof JPopupMenu) {
            Component invoker = ((JPopupMenu)parent).getInvoker();
            // For a category icon, the folder is the full path of the selected tree node with the
            // icon's name and a slash appended. A full path P and an icon named Cars give P +
            // "Cars/".
            if (invoker instanceof CategoryIcon) {
               CategoryIcon categoryIcon = (CategoryIcon)invoker;
               selectAllInFolder(getFullNodePath(getSelectedTreePath()) + categoryIcon.getName() + "/");
            } else if (invoker instanceof ModelBankTree && tmp != null) {
               // The path captured at the popup trigger is used and then cleared, so a later use
               // of the menu cannot select from a stale node.
               selectAllInFolder(getFullNodePath(tmpPath));
               tmp = null;
               tmpPath = null;
            }
         }
      });

      popupMenu.add(selectAllInFolder);

      popupMenu.addPopupMenuListener(new PopupMenuListener() {
         @Override
         public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
            if (pme.getSource() instanceof JPopupMenu ) {
               Object popupInvoker = ((JPopupMenu)pme.getSource()).getInvoker();
               if (popupInvoker instanceof CategoryIcon) {
                  // A category icon's popup is always enabled here, which undoes any disabling
                  // left by an earlier tree popup.
                  selectAllInFolder.setEnabled(true);
               }
            }
         }

         @Override
         public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
            
            // Hiding the menu re-enables the item, so the shared menu never stays disabled for the
            // next invoker.
            selectAllInFolder.setEnabled(true);

         }

         @Override
         public void popupMenuCanceled(PopupMenuEvent pme) {
         }
      });

      // Both press and release are checked because the popup trigger comes on different events on
      // different platforms. The consumed check keeps one gesture from opening the menu twice.
      modelbankTree.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent event) {
            handleEvent(event);
         }

         public void mouseReleased(MouseEvent event) {
            handleEvent(event);
         }

         private void handleEvent(MouseEvent event) {
            if (event.isPopupTrigger()) {
               if (event.isConsumed()) {
                  return;
               }

               tmp = null;
               tmpPath = null;

               // Enable popup menu item for selecting all models in a folder
      
               int row = modelbankTree.getRowForLocation(event.getX(), event.getY());
               TreePath path = modelbankTree.getPathForLocation(event.getX(), event.getY());
      
               // A click on empty space gives row -1 or a null path; tmp then stays null and the
               // item is disabled.
               if (row != -1 && path != null) {
                  Object node = path.getLastPathComponent();
                  if (node instanceof DefaultMutableTreeNode) {
                     Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
                     if (userObject instanceof MBTreeNodeUserObject) {
                        tmp = (MBTreeNodeUserObject)userObject;
                        tmpPath = path;
                     }
                  }
               }
               
               selectAllInFolder.setEnabled(tmp != null);
      
               popupMenu.show(modelbankTree, event.getX(), event.getY());
               event.consume();
            }
         }
      });


      // A right click on the bottom area builds a new menu each time; it acts on the tree's
      // selected path and does nothing when no node is selected.
      bottomScrollPane.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent event) {
            handleEvent(event);
         }

         public void mouseReleased(MouseEvent event) {
            handleEvent(event);
         }

         private void handleEvent(MouseEvent event) {
            if (event.isPopupTrigger()) {
               if (event.isConsumed()) {
                  return;
               }
      
               JPopupMenu popUp = new JPopupMenu();
               JMenuItem mi;
      
               mi = new JMenuItem(ModelBankI18N.get("Select_All_In_Folder"));
               mi.addActionListener(event2 -> {
                  TreePath rootPath =  modelbankTree.getSelectedTreePath();
                  if (rootPath != null) {
                     selectAllInFolder(getFullNodePath(rootPath));
                  }
               });
               popUp.add(mi);
      
               popUp.show(bottomScrollPane, event.getX(), event.getY());
               event.consume();
            }
         }
      });
   }
   
   @Override
   public void updateTree() {
      if(this.treeString == null) {
         super.updateTree();
      } else {
         // A tree string is applied only once the inherited initialized flag is set; before that
         // the call returns without building anything.
         if (!initialized) {
            return;
         }
         modelbankTree.updateTree(treeString);
         
      }
   }

   /**
    * Marks every model under the folder path as selected and notifies listeners with true. A model
    * that already has a ModelIcon is also shown as loaded; a model with no icon is reported only.
    * A model whose stored entry is not a ModelIcon is skipped. Already loaded models are reported
    * again.
    */
   void selectAllInFolder(String rootPath) {
      for (Model model : modeldb.getModels(rootPath, separateDateTaggedVersions)) {
         if (loadedModelsIconsHash.containsKey(model.getModelURL())) {
            if (loadedModelsIconsHash.get(model.getModelURL()) instanceof ModelIcon) {
               ModelIcon modelIcon = (ModelIcon)loadedModelsIconsHash.get(model.getModelURL());
               modelIcon.setLoaded(true);
               selectionListeners.forEach(listener -> listener.modelSelected(model, true));
            }
         } else {
            selectionListeners.forEach(listener -> listener.modelSelected(model, true));
         }

      }
   }
   
   /**
    * Returns null when the model has no icon in the loaded icon map.
    */
   public ModelIcon getModelIcon(Model model) {
      return loadedModelsIconsHash.containsKey(model.getModelURL()) ?
            (ModelIcon) loadedModelsIconsHash.get(model.getModelURL()) : null;
   }
	
	/**
	 * A {@code SelectionListener} receives notifications in the event of the user selecting or deselecting a model.
	 * 
	 *
	 */
   public static interface SelectionListener {
      public void modelSelected(Model model, boolean selected);      
   }
	
	/**
	 * A {@code StructureListener} receives notifications when model or category icons are created.
	 * 
	 *
	 */
   public static interface StructureListener {
      public void modelIconCreated(ModelIcon modelIcon);
      public void categoryIconCreated(CategoryIcon categoryIcon);
   }

   public void addSelectionListener(SelectionListener selectionListener) {
      selectionListeners.add(selectionListener);
	}
	
   public void addStructureListener(StructureListener structureListener) {
      structureListeners.add(structureListener);
	}
	
   /**
    * The created icon toggles selection on a plain left click and offers a popup for select,
    * deselect and showing the model in the main window.
    */
   protected ModelIcon createModelIcon(final Model model) {
      final ModelIcon modelIcon = new ModelIcon(model, smallIcons, iconText, false);
      modelIcon.showMouseOverHighlight(true);

      modelIcon.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent event) {
            // Only a left-button press that is not a popup trigger toggles; other presses go to
            // the popup handling.
            if (!event.isPopupTrigger() && event.getButton() == MouseEvent.BUTTON1) {
					// Left click toggles the selection
               modelIcon.setLoaded(!modelIcon.isLoaded());
               selectionListeners.forEach(listener -> listener.modelSelected(model, modelIcon.isLoaded()));

            } else {
               handleEvent(event);
            }
         }

         public void mouseReleased(MouseEvent event) {
            handleEvent(event);
         }
         
         private void handleEvent(MouseEvent event) {
            if (event.isPopupTrigger()) {
               if (event.isConsumed()) {
                  return;
               }
      
               JPopupMenu popUp = new JPopupMenu();
               JMenuItem mi;

               // The popup offers the opposite of the current state: Select when the icon is not
               // loaded, Deselect when it is.
               if (!modelIcon.isLoaded()) {
                  mi = new JMenuItem(ModelBankI18N.get("Select_Model"));
                  mi.addActionListener(event2 -> {
                     modelIcon.setLoaded(true);
                     selectionListeners.forEach(listener -> listener.modelSelected(model, modelIcon.isLoaded()));
                  });
                  popUp.add(mi);
               } else {
                  mi = new JMenuItem(ModelBankI18N.get("Deselect_Model"));
                  mi.addActionListener(event2 -> {
                     modelIcon.setLoaded(false);
                     selectionListeners.forEach(listener -> listener.modelSelected(model, false));
                  });
                  popUp.add(mi);
               }
      
					// Show model in main window
					mi = new JMenuItem(ModelBankI18N.get("Show_Model_In_Main_Window"));
					mi.addActionListener(event2 -> {
                  ModelIconEvent modelIconEvent = new ModelIconEvent(modelIcon, 10);
                  // Forwarded to the listeners added through addModelIconListener, not to the
                  // selection listeners.
                  modelIconListeners.forEach(listener -> listener.setModelIconEvent(modelIconEvent));
					});
					popUp.add(mi);
               
					popUp.show(modelIcon, event.getX(), event.getY());
					event.consume();
				}
			}
		});
      
      // Listeners are told about the icon only after its mouse handling is attached.
      structureListeners.forEach(listener -> listener.modelIconCreated(modelIcon));

      return modelIcon;
	}


   /**
    * Receives the events from the "show model in main window" item of each model icon's popup.
    */
   private List<ModelIconListener> modelIconListeners = new ArrayList<ModelIconListener>();
	
   public void addModelIconListener(ModelIconListener modelIconListener) {
      modelIconListeners.add(modelIconListener);
	}
	
   protected CategoryIcon createCategoryIcon(String category, int categoryPathIndex) {
      final CategoryIcon categoryIcon = new CategoryIcon(category, categoryPathIndex, smallIcons, true);
      // Every category icon shares the one popup menu, so the menu actions find the clicked icon
      // through the menu's invoker.
      categoryIcon.setComponentPopupMenu(popupMenu);
      structureListeners.forEach(listener -> listener.categoryIconCreated(categoryIcon));
		return categoryIcon;
	}

   /**
    * Greys out the selected tree node only when it has no child nodes and the library read found
    * no models. A leaf with 0 models is greyed, a leaf with 3 models is not, and a node with
    * children never is. Nothing changes when no node is selected.
    */
   protected void libraryRead(int modelCount) {
      if (selectedNode != null) {
         if (selectedNode.getChildCount() > 0) {
            modelbankTree.setSelectedNodeGreyedOut(false);
         } else {
            if (modelCount < 1) {
               modelbankTree.setSelectedNodeGreyedOut(true);
            } else {
               modelbankTree.setSelectedNodeGreyedOut(false);
            }
         }
      }

	}
}
