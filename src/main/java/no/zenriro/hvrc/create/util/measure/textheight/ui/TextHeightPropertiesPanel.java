/*
 * Lets the user pick a minimum text height in minutes of arc with a slider plus three text fields:
 * the current value and the slider's lower and upper bounds. Pressing Enter in a field validates
 * the number, adjusts the slider's range or value, and rewrites the other fields to match; moving
 * the slider rewrites the value field and reports the value to the single optional
 * TextHeightPropertiesListener. Fields and slider are not bound to each other, so each handler
 * refreshes them by hand.
 */
package no.zenriro.hvrc.create.util.measure.textheight.ui;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * The TextHeightPropertiesPanel class is responsible for displaying the Text
 * Height Properties panel. In the panel you can adjust minimum text height in
 * minutes of arc.
 */
public class TextHeightPropertiesPanel extends JPanel {
    /**
     * Equals the initial minimum and value given to the slider and its fields in initComponents.
     */
    public static final int DEFAULT_VALUE = 16;

    private static final ResourceBundle BUNDLE =
        ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure");
    
    /**
     * Only one listener is held; setting another replaces it, and while it is null nobody is told
     * of changes.
     */
    private TextHeightPropertiesListener listener;

    private JLabel arcMinutesLabel;
    private JTextField arcMinutesTextField;
    private JLabel descriptionLabel;
    private JLabel maxLabel;
    private JTextField maxTextField;
    private JLabel minLabel;
    private JTextField minTextField;
    private JSlider slider;

    public TextHeightPropertiesPanel() {
        initComponents();
    }

    public void setTextHeightPropertiesListener(TextHeightPropertiesListener listener) {
        this.listener = listener;
    }

    public int getTextHeightMinutesOfArc() {        
        return slider.getValue();
    }

    /**
     * Writes the number into the value field and runs the same handler as pressing Enter there;
     * that handler ignores its event, so null is accepted. The slider's range widens if needed to
     * hold the value, and the listener hears of it when the slider value actually changes.
     */
    public void setTextHeightMinutesOfArc(int minutesOfArc) {
        arcMinutesTextField.setText("" + minutesOfArc);
        arcMinutesTextFieldActionPerformed(null);
    }

    /**
     * Check and correct the specified text.
     *
     * @param s a text.
     *
     * @return The value or -1 if the value is invalid.
     */
    private int validateValue(String s) {
        // Parses with Integer.valueOf, which rejects blanks, spaces and non-digits; those print a
        // stack trace and return -1. Any parsed value that is zero or negative becomes 1, so -1
        // only ever means unparsable. Examples: "20" gives 20, "0" or "-5" gives 1, "abc" gives
        // -1.
        int value = -1;

        try {
            value = Integer.valueOf(s);

            if (value <= 0) {
                value = 1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        slider = new JSlider();
        minTextField = new JTextField();
        maxTextField = new JTextField();
        descriptionLabel = new JLabel();
        minLabel = new JLabel();
        maxLabel = new JLabel();
        arcMinutesTextField = new JTextField();
        arcMinutesLabel = new JLabel();

        // The slider starts at 16 within 16 to 45, with ticks every unit and labels every 10; the
        // three text fields below start at the same numbers, which the handlers must keep
        // matching.
        setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
        slider.setMajorTickSpacing(10);
        slider.setMaximum(45);
        slider.setMinimum(16);
        slider.setMinorTickSpacing(1);
        slider.setPaintLabels(true);
        slider.setPaintTicks(true);
        slider.setSnapToTicks(true);
        slider.setValue(16);
        slider.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    sliderStateChanged(evt);
                }
            });

        // The bound fields and their labels use a font one point smaller than the default.
        minTextField.setFont(minTextField.getFont()
            .deriveFont(minTextField.getFont().getSize() - 1f));
        minTextField.setText("16");
        minTextField.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    minTextFieldActionPerformed(evt);
                }
            });

        maxTextField.setFont(maxTextField.getFont()
            .deriveFont(maxTextField.getFont().getSize() - 1f));
        maxTextField.setText("45");
        maxTextField.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    maxTextFieldActionPerformed(evt);
                }
            });

        descriptionLabel.setText(BUNDLE.getString("SET THE MINIMUM TEXT HEIGHT IN MINUTES OF ARC EITHER BY MOVING THE SLIDER OR ENTERING THE VALUE."));

        minLabel.setFont(minLabel.getFont().deriveFont(minLabel.getFont()
            .getSize() - 1f));
        minLabel.setLabelFor(minTextField);
        minLabel.setText(BUNDLE.getString("MIN:"));

        maxLabel.setFont(maxLabel.getFont().deriveFont(maxLabel.getFont()
            .getSize() - 1f));
        maxLabel.setLabelFor(maxTextField);
        maxLabel.setText(BUNDLE.getString("MAX:"));

        arcMinutesTextField.setText("16");
        arcMinutesTextField.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    arcMinutesTextFieldActionPerformed(evt);
                }
            });

        arcMinutesLabel.setText(BUNDLE.getString("MINUTES OF ARC:"));

        // Rows from the top: the description, the value label with a 40-pixel field, the min and
        // max labels, then the min field, a slider that stretches with the width, and the max
        // field. The fixed 546 gap keeps the max label at the right above its field.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(descriptionLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(arcMinutesLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(arcMinutesTextField, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(minTextField, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(slider, GroupLayout.DEFAULT_SIZE, 522, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(minLabel)
                                .addGap(546, 546, 546)))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(maxLabel)
                            .addComponent(maxTextField, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(descriptionLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(arcMinutesLabel)
                    .addComponent(arcMinutesTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(minLabel)
                    .addComponent(maxLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(minTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

    }


    /**
     * Moves the slider's lower bound. JSlider's model raises the maximum and the value when they
     * would fall below it, which is why the max field is rewritten afterwards. Example: range 16
     * to 45 with value 20, entering 50 makes min, max and value 50. An unparsable entry is left as
     * typed.
     */
    private void minTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        int value = validateValue(minTextField.getText());

        if (value != -1) {
            slider.setMinimum(value);
            minTextField.setText("" + value);
            maxTextField.setText("" + slider.getMaximum());
        }
    }

    /**
     * Mirror of the min handler: the model lowers the minimum and the value when they would exceed
     * the new maximum, so the min field is rewritten. Example: range 16 to 45, entering 10 makes
     * min, max and value 10.
     */
    private void maxTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        int value = validateValue(maxTextField.getText());

        if (value != -1) {
            slider.setMaximum(value);
            maxTextField.setText("" + value);
            minTextField.setText("" + slider.getMinimum());
        }
    }

    /**
     * Widens the range to include the entry instead of clamping it, then moves the slider.
     * Example: range 16 to 45, entering 60 sets max and value to 60; entering 0 is corrected to 1
     * and lowers min to 1.
     */
    private void arcMinutesTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        int value = validateValue(arcMinutesTextField.getText());

        if (value != -1) {
            if (value > slider.getMaximum()) {
                slider.setMaximum(value);
                maxTextField.setText("" + value);
            }

            if (value < slider.getMinimum()) {
                slider.setMinimum(value);
                minTextField.setText("" + value);
            }

            slider.setValue(value);

            // When the slider moved, sliderStateChanged has already written the value; this
            // rewrite covers entries that parse to a different text, such as 0 shown as 1, or 016
            // shown as 16 when the slider value does not change.
            if (!arcMinutesTextField.getText().equals("" + value)) {
                arcMinutesTextField.setText("" + value);
            }
        }
    }

    /**
     * Runs on every slider value change, including each step of a drag and changes forced by new
     * bounds, since the adjusting flag is not checked. The value field is refreshed first, then
     * the int value is sent to the listener as a double.
     */
    private void sliderStateChanged(javax.swing.event.ChangeEvent evt) {
        arcMinutesTextField.setText("" + slider.getValue());
        
        if (this.listener != null) {
            this.listener.setTextHeightMinutesOfArc(slider.getValue());
        }
    }
}
