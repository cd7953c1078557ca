package no.zenriro.hvrc.create.pmtool.modelbank;

import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Constructing one turns off lightweight pop-ups for every JPopupMenu created afterwards, because
 * the setting is static.
 */
public class ModelDetailsPopup extends JPopupMenu {
    private JMenuItem modelDetailsMenuItem;
    
    /** Creates a new instance of ModelDetailsPopup */
    public ModelDetailsPopup() {
        // Set static variable to indicate *not* to use light weight pop-ups.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        modelDetailsMenuItem = new JMenuItem(ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Model_Info")); 
        add(modelDetailsMenuItem);
    }
    
    public JMenuItem getModelDetailsMenuItem() { return modelDetailsMenuItem; }
    
}
