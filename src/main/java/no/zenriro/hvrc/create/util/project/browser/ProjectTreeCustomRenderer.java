/*
 * Chooses the icon for each node of the project tree from the type code in its
 * ProjectTreeUserObject. One instance draws every cell, so imageString, icon, userObj and
 * folderIcon are overwritten on each call. getTreeCellRendererComponent first lets
 * DefaultTreeCellRenderer set the text and default icon, then checkCategory picks a resource path
 * whose image replaces that icon.
 */
package no.zenriro.hvrc.create.util.project.browser;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/*****************************************************************************************
 * Tree cell renderer, Sets the icon depending on the node setting.
 *
 *****************************************************************************************/
class ProjectTreeCustomRenderer extends DefaultTreeCellRenderer
{
  private static final String LAYOUT_ICON = "no/zenriro/hvrc/create/util/project/browser/images/layout.gif";
  private static final String PUBLISHED_LAYOUT_ICON = "no/zenriro/hvrc/create/util/project/browser/images/published_layout.gif";
  private static final String REVIEW_ICON = "no/zenriro/hvrc/create/util/project/browser/images/review.gif";
  private static final String USER_ICON = "no/zenriro/hvrc/create/util/project/browser/images/user.gif";
  private static final String ROOT_ICON = "no/zenriro/hvrc/create/util/project/browser/images/iconRoot.gif";

  String imageString;
  Icon icon;
  ProjectTreeUserObject userObj;
  Icon folderIcon = null;

  /** Default constructor */
  public ProjectTreeCustomRenderer()
  {
    // Intentionally blank
  }

  /*****************************************************************************************
   * Checks whether icon is to be set for a given node.
   *****************************************************************************************/
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    checkCategory(value);
    if (imageString != null)
    {
      // A new ImageIcon is loaded through the system class loader on every call.
      icon = new ImageIcon(ClassLoader.getSystemResource(imageString));
      setIcon(icon);
    }
    else
    {
      setIcon(folderIcon);
    }
    return this;
  }

  /*****************************************************************************************
   * Sets the image string according to the catagory type found in the object
   *****************************************************************************************/
  protected void checkCategory(Object value)
  {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

    // The root node
    if (!(node.getUserObject() instanceof ProjectTreeUserObject))
    {
      // Only the root holds the plain heading string rather than a ProjectTreeUserObject; the
      // default icon chosen for it here is reused for project and unknown-type nodes, and is null
      // until the root has been drawn.
      folderIcon = getIcon();
      imageString = ROOT_ICON;
      return;
    }

    // Get the user Object here
    userObj = (ProjectTreeUserObject) node.getUserObject();
    // Codes match those returned by ProjectTree.getType; project nodes get no image of their own
    // and show folderIcon.
    switch (userObj.getType())
    {
    case 1: // project
      imageString = null;
      break;
    case 2: // layout
      imageString = LAYOUT_ICON;
      break;
    case 3: // published layout
      imageString = PUBLISHED_LAYOUT_ICON;
      break;
    case 4: // review
      imageString = REVIEW_ICON;
      break;
    case 5: // user
      imageString = USER_ICON;
      break;
    default:
      imageString = null;
      System.err.println("ProjectTree: Unknown node type encountered");
      break;
    }
  }

}
