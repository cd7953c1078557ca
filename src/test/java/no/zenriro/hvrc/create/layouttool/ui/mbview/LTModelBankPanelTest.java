/*
 * Checks that pressing a model icon made by LTModelBankPanel reaches the panel's attribute
 * listener. The listener records each call into one string so the order of calls can be asserted.
 */
package no.zenriro.hvrc.create.layouttool.ui.mbview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.layouttool.modelbank.ModelAttributeListener;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.database.modeldb.Model;

class LTModelBankPanelTest {

    @Test
    void pressingAModelIconReachesThePanelsAttributeListener() {
        StringBuilder heard = new StringBuilder();
        // The anonymous subclass sets selectedCategoryId before initFiltersHashtable runs.
        LTModelBankPanel panel = new LTModelBankPanel(null, new HttpModelDatabase()) {{ selectedCategoryId = "furniture"; }};
        panel.initFiltersHashtable();
        panel.addAttributeListener(new ModelAttributeListener() {
            public void attributeRequested(String attribute, String value) { heard.append(attribute).append(value); }
            public void updateCommentsPanelRequest() { }
            public void createDimension() { heard.append(" dimension"); }
        });
        // createModelIcon's result is cast, so the panel must build an LTModelIcon.
        LTModelIcon icon = (LTModelIcon) panel.createModelIcon(new Model("Chair", "chair", "furniture", null, "a/b/c/d/e/f"));
        // A single left-button press is delivered by calling the handler directly.
        icon.mousePressed(new MouseEvent(icon, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
        // The listener gets one attribute request whose attribute and value together read
        // furniture/chair, then createDimension.
        assertEquals("furniture/chair dimension", heard.toString());
    }
}
