/*
 * A modal dialog, titled from the adjust bundle, that shows an AdjustmentPanel for the given
 * settings and preview; it is 640 by 500, centered on its owner and closable with Escape.
 */
package no.zenriro.hvrc.utils.j3d.adjust;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JDialog;

import no.zenriro.hvrc.utils.swing.UIUtils;

public class AdjustmentDialog extends JDialog {
    public AdjustmentDialog(Frame owner, AdjustmentSettings settings, Component modelPreview) {
        super(owner, AdjustI18N.get("Model_Import"), true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setBounds(0, 0, 640, 500);
        UIUtils.hideDialogOnEsc(this);

        add(new AdjustmentPanel(settings, modelPreview));
        setLocationRelativeTo(owner);
    }
}
