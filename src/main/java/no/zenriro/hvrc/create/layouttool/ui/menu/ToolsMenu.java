/*
 * Builds the Tools menu with inventory report, reviewer report and design guidelines items, each
 * calling one controller command. All three start disabled and follow the NewSceneLoaded and
 * ClearScene events, and the reviewer report is further limited to published layouts.
 */
package no.zenriro.hvrc.create.layouttool.ui.menu;

import java.beans.PropertyChangeEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.LayoutToolController;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.layout.Layout;

class ToolsMenu extends JMenu implements AbstractView {

  private JMenuItem inventoryReport;
  private JMenuItem reviewReport;
  private JMenuItem designGuidelines;

  public ToolsMenu(LayoutToolController layoutToolController) {
    super();
    this.setText(LayoutToolI18N.getString("Tools"));
    createToolsMenu(layoutToolController);
  }

  private void createToolsMenu(LayoutToolController controller) {

    inventoryReport = new JMenuItem(LayoutToolI18N.getString("Inventory_Report"));
    inventoryReport.addActionListener(event -> controller.setInventoryReport());

    reviewReport = new JMenuItem(LayoutToolI18N.getString("Reviewer_Report"));
    reviewReport.addActionListener(event -> controller.setReviewerReport());

    designGuidelines = new JMenuItem(LayoutToolI18N.getString("Design_Guidelines"));
    designGuidelines.addActionListener(event -> controller.setDesignGuidelines());

    add(inventoryReport);
    add(reviewReport);
    add(new JSeparator());
    add(designGuidelines);
    setMenusEnabled(false);
  }

  /**
   * Looks up the current layout on every call, including the disabling call made from the
   * constructor. The reviewer report is on only when flag is true and the layout is published at
   * that moment.
   */
  private void setMenusEnabled(boolean flag) {
    inventoryReport.setEnabled(flag);
    Layout layout = ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout();
    reviewReport.setEnabled(flag && layout.isPublished());
    designGuidelines.setEnabled(flag);
  }

  @Override
  public void modelPropertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("NewSceneLoaded")) {
      setMenusEnabled(true);
    } else if (evt.getPropertyName().equals("ClearScene")) {
      setMenusEnabled(false);
    }
  }
}
