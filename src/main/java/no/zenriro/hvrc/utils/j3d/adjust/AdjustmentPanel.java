/*
 * Builds a form bound to an AdjustmentSettings: a row of labels, then an up-axis combo, a scale
 * text field with a unit-preset button, a Y-rotation combo and a bottom-origin checkbox, with the
 * model preview filling the space below. Each widget writes into a settings property through a
 * binding or action, so the panel has no separate apply step.
 */
package no.zenriro.hvrc.utils.j3d.adjust;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicArrowButton;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.BooleanAction;
import no.zenriro.hvrc.property.ui.EnumComboBox;
import no.zenriro.hvrc.property.ui.JTextFieldFloatBinding;

/**
 * Panel wrapper for AdjustmentSettings.
 */
public class AdjustmentPanel extends JPanel {

    public AdjustmentPanel(AdjustmentSettings settings, Component modelPreview) {
        JTextField scaleFactorTxt = new JTextField();
        JButton scaleFactorBtn = new BasicArrowButton(BasicArrowButton.SOUTH);
        // The arrow button opens the unit-preset popup just below the text field.
        scaleFactorBtn.setAction(createScaleAction(settings, scaleFactorTxt));

        NumberFormat floatFormat = NumberFormat.getInstance();
        floatFormat.setMaximumFractionDigits(6);
        floatFormat.setMinimumFractionDigits(1);
        // Uses the default locale's format with one to six decimals, so 1 is shown as 1.0 and
        // 0.0254 is shown in full.
        new JTextFieldFloatBinding(scaleFactorTxt, settings.scaleFactor, floatFormat);

        // Five columns with unrelated-size gaps: three fixed fill columns, a growing fourth one,
        // and a last one for anything after it.
        setLayout(new MigLayout("fill", "[fill]unrel[fill]unrel[fill]unrel[grow]unrel[]", ""));

        add(new JLabel(settings.up.getDisplayName() + ": "));
        add(new JLabel(settings.scaleFactor.getDisplayName() + ": "));
        // wrap ends the label row, so the controls start a new row.
        add(new JLabel(settings.rotationAroundY.getDisplayName() + ": "), "wrap");
        add(new EnumComboBox(settings.up).getComboBox(), "");
        // split 2 puts the text field and the arrow button in one cell, keeping that row aligned
        // with the labels above.
        add(scaleFactorTxt, "split 2, grow");      // text field and arrow button share one cell
        add(scaleFactorBtn, "");
        add(new EnumComboBox(settings.rotationAroundY).getComboBox());
        add(new JCheckBox(new BooleanAction(settings.centerOriginAtBottom)), "wrap");
        // The preview spans the first four columns and, with push and grow, takes all leftover
        // space.
        add(modelPreview, "span 4, push, grow, wrap");
    }


    /**
     * The popup is built on each click. Every entry sets the scale to that unit's size in metres,
     * for example inches gives 0.0254.
     */
    public static AbstractAction createScaleAction(AdjustmentSettings settings, JTextField scaleFactorTxt) {
        return new AbstractAction("...") {
            public void actionPerformed(ActionEvent e) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(createConvertAction("1 : 1", 1f, settings.scaleFactor));
            menu.add(createConvertAction(AdjustI18N.get("cm_to_meter"), 0.01f, settings.scaleFactor));
            menu.add(createConvertAction(AdjustI18N.get("mm_to_meter"), 0.001f, settings.scaleFactor));
            menu.add(createConvertAction(AdjustI18N.get("inches_to_meter"), 0.0254f, settings.scaleFactor));
            menu.add(createConvertAction(AdjustI18N.get("feet_to_meter"), 0.3048f, settings.scaleFactor));
            menu.show(scaleFactorTxt, 0, scaleFactorTxt.getHeight());
            }
        };
    }

    /**
     * Sets the property to a fixed value rather than multiplying it, so choosing the same preset
     * twice leaves the same scale.
     */
    public static AbstractAction createConvertAction(String txt, final float scaleFactor, final Property<Float> scaleFactorProperty) {
        return new AbstractAction(txt) {
            public void actionPerformed(ActionEvent e) {
                scaleFactorProperty.set(scaleFactor);
            }
        };
    }
}
