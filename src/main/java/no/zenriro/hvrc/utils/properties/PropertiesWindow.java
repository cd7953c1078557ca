/*
 * Non-modal dialog, titled from the "Properties" resource key, that shows a PropertySheetPanel in
 * a scroll pane. update hands a bean to that panel and then reapplies the current look and feel to
 * every component in the dialog.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class PropertiesWindow extends JDialog {

    private PropertySheetPanel propertySheet;
    
    public PropertiesWindow(Frame mainWindow) {
        super(mainWindow, ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Properties"), false /*modal */);
        propertySheet = new PropertySheetPanel();
        JScrollPane scrollPane = new JScrollPane(propertySheet);
        getContentPane().add(scrollPane);
    }
    
    public void update (Object bean) {
        propertySheet.update(bean);
        SwingUtilities.updateComponentTreeUI(this);
    }

    public PropertySheetPanel getPropertySheetPanel() {
        return propertySheet;
    }
}
