/*
 * Edits a grid's spacing, x/y/z offsets and colour in a panel with OK, Apply and Cancel buttons.
 * Spinners show lengths in feet when the converter's unit is imperial, and they convert to metres
 * before writing to the grid. Their change listeners write spacing and offsets at once. The chosen
 * colour waits in gridColor until apply, unless live update is on. update() copies the grid into
 * the controls and snapshots spacing and colour, which cancel restores; offsets are not part of
 * that snapshot.
 */
package no.zenriro.hvrc.utils.grid.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.text.UnitConverter;

import org.jogamp.vecmath.Color3f;

public final class GridUI extends JPanel {
    
    /**
     * May be null; spinner listeners and the getters then skip it, but apply, reset and the colour
     * button require it to be set.
     */
    private Grid grid;
    
    // Initialise JSpinners
    private JSpinner gridX = null;
    private JSpinner gridY = null;
    private JSpinner gridZ = null;
    private JSpinner gridDist;
    
    // Grid colour
    private JPanel colorPanel;
    
    // Control buttons
    private JButton okButton;
    private JButton applyButton;
    private JButton cancelButton;
    private final JButton colorButton;
    
    private JLabel gridLabel;
    private JLabel gridXLabel;
    private JLabel gridYLabel;
    private JLabel gridZLabel;
    
    // Grid distance and colour
    private Color3f gridColor = new Color3f();
    
    // Resources
    private static ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils");
    
    // Keep copies of the original values in case of cancelling
    private float oldSpacing;
    /**
     * Null until the first update(), which the constructor always calls; reset() checks it before
     * restoring.
     */
    private Color3f oldColor = null;
    
    public GridUI(Grid grid) {
        
        this(grid, false);
    }
    
    public GridUI(Grid grid, boolean showY) {
        
        this(grid, showY, false);
    }
    
    public GridUI(Grid grid, boolean showY, boolean addLiveUpdate) {
        
        // On this path the x and z offset rows stay hidden; only y can be shown.
        this(grid, false, showY, false, addLiveUpdate);
    }
    
    public GridUI(Grid grid, boolean showX, boolean showY, boolean showZ, boolean addLiveUpdate) {
        
        // Set the grid
        this.grid = grid;
        
        // Distance spinner
        SpinnerNumberModel doubleSpinnerModel = new SpinnerNumberModel();
        // Provisional value; the update() call at the end of the constructor replaces it with the
        // unit-converted spacing.
        doubleSpinnerModel.setValue(UnitConverter.convertDistance(getGridSpacing(), UnitConverter.METRIC));
        doubleSpinnerModel.setStepSize(0.01d);
        // Spacing cannot go negative; the offset spinners have no such bound.
        doubleSpinnerModel.setMinimum(0d);
        gridDist = new JSpinner(doubleSpinnerModel);
        gridDist.setPreferredSize(new Dimension(75, 24));
        // Fires for programmatic setValue as well. So when update() shows toFeet of the spacing,
        // this listener passes toMetres of that value back to updateSpacing.
        gridDist.addChangeListener(e -> {
            if (GridUI.this.grid == null)
                return;
            // The model holds Doubles because every value set into it is a double.
            double value = (Double)gridDist.getValue();
            // Unit 1 means the UI shows feet
            if (UnitConverter.getUnit() == UnitConverter.IMPERIAL)
                value = UnitConverter.toMetres(value);
            GridUI.this.grid.updateSpacing((float) value);
        });
        
        gridX = createSpinner(Axis.X);
        gridY = createSpinner(Axis.Y);
        gridZ = createSpinner(Axis.Z);
        
        gridLabel = new JLabel(bundle.getString("Grid_Distance") + ": ");
        gridXLabel = new JLabel(bundle.getString("Grid_x-value") + ": ");
        gridYLabel = new JLabel(bundle.getString("Grid_y-value") + ": ");
        gridZLabel = new JLabel(bundle.getString("Grid_z-value") + ": ");
        
        // Grid color
        colorButton = new JButton(bundle.getString("Set_Colour..."));
        // Colour components are floats from 0 to 1, as the float Color constructor requires. If
        // the chooser is cancelled it returns null and nothing changes. Without live update, the
        // choice reaches the grid only on apply.
        colorButton.addActionListener(e -> {

            // Set the color of the current grid
            float[] c = GridUI.this.grid.getGridColor();
            Color color = JColorChooser.showDialog(colorButton, bundle.getString("Choose_Colour"), new Color(c[0], c[1], c[2]));
            if (color != null) {
                colorPanel.setBackground(color);
                // Copies the chosen RGB into the pending colour; getColorComponents(null)
                // allocates the three-element array.
                gridColor.set(color.getColorComponents(null));
                
                // If live update, reset the colour
                if (addLiveUpdate) {
                    GridUI.this.grid.setGridColor(gridColor.x, gridColor.y, gridColor.z);
                }
            }
        });
        
        // Grid color
        colorPanel = new JPanel();
        colorPanel.setPreferredSize(new Dimension(25, 25));
        colorPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        
        // Set up buttons
        okButton = new JButton(bundle.getString("OK"));
        okButton.addActionListener(e -> ok());

        applyButton = new JButton(bundle.getString("Apply"));
        applyButton.addActionListener(e -> apply());
        
        cancelButton = new JButton(bundle.getString("Cancel"));
        cancelButton.addActionListener(e -> cancel());
        
        // Box laytout, center (default), flow layout
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel textPanel = new JPanel();
        textPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        textPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        
        // Grid distance
        JPanel l = new JPanel();
        l.setLayout(new FlowLayout(FlowLayout.LEFT));
        l.add(gridLabel);
        l.add(gridDist);
        
        // Grid x
        JPanel x = new JPanel();
        x.setLayout(new FlowLayout(FlowLayout.LEFT));
        x.add(gridXLabel);
        x.add(gridX);
        x.setVisible(showX);
        
        // Grid y
        JPanel y = new JPanel();
        y.setLayout(new FlowLayout(FlowLayout.LEFT));
        y.add(gridYLabel);
        y.add(gridY);
        y.setVisible(showY);
        
        // Grid z
        JPanel z = new JPanel();
        z.setLayout(new FlowLayout(FlowLayout.LEFT));
        z.add(gridZLabel);
        z.add(gridZ);
        z.setVisible(showZ);
        
        // Grid color
        JPanel c = new JPanel();
        c.setLayout(new FlowLayout(FlowLayout.LEFT));
        c.add(colorButton);
        c.add(colorPanel);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        // With live update the Apply button is never added, though it is still created, returned
        // by getApplyButton and toggled by setEnabled.
        if (!addLiveUpdate) {
            buttonPanel.add(applyButton);
        }
        buttonPanel.add(cancelButton);
        
        textPanel.add(l);
        textPanel.add(x);
        textPanel.add(y);
        textPanel.add(z);
        textPanel.add(c);
        
        // Each visible offset row adds 30 pixels to the base height of 132; for example, showY
        // alone gives 280 by 162.
        int extra = (showX ? 30 : 0) + (showY ? 30 : 0) + (showZ ? 30 : 0);
        textPanel.setPreferredSize(new Dimension(280, 132 + extra));
        
        add(textPanel);
        
        add(new JSeparator());
        
        add(buttonPanel);
        
        // Update values
        update();
    }
    
    /**
     * Builds an offset spinner with no minimum, so offsets may be negative. At this point the
     * initial value is the raw metre offset; the later update() converts it to the display unit.
     */
    private JSpinner createSpinner(Axis axis) {
        
        // Offset spinner
        SpinnerNumberModel doubleSpinnerModel = new SpinnerNumberModel();
        doubleSpinnerModel.setValue(getGridOffsetValue(axis));
        doubleSpinnerModel.setStepSize(0.01d);
        JSpinner spinner = new JSpinner(doubleSpinnerModel);
        spinner.setPreferredSize(new Dimension(75, 24));
        spinner.addChangeListener(e -> {
            if (grid == null)
                return;
            double value = (Double) spinner.getValue();
            // Same feet-to-metres conversion as the spacing spinner.
            if (UnitConverter.getUnit() == UnitConverter.IMPERIAL)
                value = UnitConverter.toMetres(value);
            switch(axis) {
                case X -> {
                    grid.setXValue((float) value);
                    // After each offset write, the current spacing is passed back unchanged to
                    // updateSpacing.
                    grid.updateSpacing(grid.getSpacing());
                }
                case Y -> {
                    grid.setYValue((float) value);
                    grid.updateSpacing(grid.getSpacing());
                }
                case Z -> {
                    grid.setZValue((float) value);
                    grid.updateSpacing(grid.getSpacing());
                }
            }
        });
        return spinner;
    }

    private enum Axis { X, Y, Z };

    /**
     * Returns 0 for every axis when there is no grid.
     */
    private double getGridOffsetValue(Axis axis) {
        double value = 0.0;
        if (grid != null) {
            switch(axis) {
                case X -> value = grid.getXValue();
                case Y -> value = grid.getYValue();
                case Z -> value = grid.getZValue();
            }
        }
        return value;
    }

    /**
     * Maps an axis to its spinner field; the result is null only if that field has not yet been
     * assigned.
     */
    private JSpinner getOffsetSpinner(Axis axis) {
        JSpinner value = null;
        switch(axis) {
            case X -> value = gridX;
            case Y -> value = gridY;
            case Z -> value = gridZ;
        }
        return value;
    }

    private double getGridSpacing() {
        
        // The float literal widens to a double slightly above 0.1; this default is used only when
        // no grid is set.
        double spacing = 0.1f;
        if (grid != null) {
            spacing = grid.getSpacing();
        }
        return spacing;
    }
    
    private Color getGridColor() {
        
        // Black when there is no grid; otherwise the grid's float components from 0 to 1.
        Color gridColor = Color.BLACK;
        if (grid != null) {
            float[] c = grid.getGridColor();
            gridColor = new Color(c[0], c[1], c[2]);
        }
        return gridColor;
    }
    
    public JButton getOKButton() {
        
        return okButton;
    }

    public JButton getApplyButton() {
        
        return applyButton;
    }

    public JButton getCancelButton() {
        
        return cancelButton;
    }
    
    /**
     * The update method resets all the values to the ones of the current grid.
     *
     */
    public void update() {
        
        // Set the grid grid distance
        double gridDistance = getGridSpacing();
        // The snapshot is taken in metres, before the feet conversion below, because reset()
        // passes it straight to updateSpacing.
        oldSpacing = (float) gridDistance;
        if (UnitConverter.getUnit() == UnitConverter.IMPERIAL)
            gridDistance = UnitConverter.toFeet(gridDistance);
        // Setting the value fires the spinner listeners, which write the converted value back to
        // the grid.
        gridDist.setValue(gridDistance);
        
        // Set grid offset values
        applyOffsetValue(Axis.X);
        applyOffsetValue(Axis.Y);
        applyOffsetValue(Axis.Z);

        // Set the grid color
        gridColor.set(getGridColor().getColorComponents(null));
        colorPanel.setBackground(getGridColor());
        
        // Set the old values
        oldColor = new Color3f(gridColor);
    }

    /**
     * Reads the grid's offset, converts it to the display unit and sets it into that axis's
     * spinner, which again fires its listener.
     */
    private void applyOffsetValue(Axis axis) {

        double value = getGridOffsetValue(axis);
        if (UnitConverter.getUnit() == UnitConverter.IMPERIAL)
            value = UnitConverter.toFeet(value);
        JSpinner spinner = getOffsetSpinner(axis);
        if (spinner != null) {
            spinner.setValue(value);
        }
    }
    
    /**
     * Only applies the values; closing a surrounding window is left to other listeners on the OK
     * button, as GridUIDialog adds.
     */
    private void ok() {
        
        apply();
    }
    
    /**
     * Spacing is read from the spinner again, converted to metres and pushed along with the
     * pending colour. Offsets are not written here because their spinners write them on every
     * change.
     */
    protected void apply() {
        
        // Set the distance
        double value = (Double) gridDist.getValue();
        if (UnitConverter.getUnit() == UnitConverter.IMPERIAL)
            value = UnitConverter.toMetres(value);
        grid.updateSpacing((float) value);
        
        // Set the grid colour
        grid.setGridColor(gridColor.x, gridColor.y, gridColor.z);
    }
    
    private void cancel() {
        
        reset();
    }
    
    /**
     * Restores the spacing and colour captured by the last update(). It then calls update() so the
     * controls match and a new snapshot is taken. Offsets keep their current values.
     */
    private void reset() {
        
        if (oldColor != null) {
            // Reset the values to the old values
            grid.updateSpacing(oldSpacing);
            grid.setGridColor(oldColor.x, oldColor.y, oldColor.z);
            
            // Update the value in the UI panel
            update();
        }
    }
    
    public void setGrid(Grid grid) {
        
        this.grid = grid;
        
        // Reloads the controls and takes a fresh snapshot, so a later cancel returns to this
        // grid's values.
        update();
    }
    
    public void addGridDistanceChangeListener(ChangeListener listener) {
        
        // Runs alongside the internal listener, including for changes made by update().
        gridDist.addChangeListener(listener);
    }
    
    /**
     * Sets to UI as enabled or disabled.
     *
     * @param e The flag to determine whether to disable or enable the UI.
     */
    public void setEnabled(boolean e) {
        
        // The Cancel button is not touched and keeps its current state.
        gridLabel.setEnabled(e);
        
        gridDist.setEnabled(e);
        
        colorButton.setEnabled(e);
        
        gridXLabel.setEnabled(e);
        gridX.setEnabled(e);
        gridYLabel.setEnabled(e);
        gridY.setEnabled(e);
        gridZLabel.setEnabled(e);
        gridZ.setEnabled(e);
        
        // Set enabled on the buttons
        okButton.setEnabled(e);
        applyButton.setEnabled(e);
    }
    
    /**
     * Sets the distance as enabled or disabled.
     *
     * @param e The flag to determine whether to disable or enable the distance text field.
     */
    public void setDistanceAdjustmentEnabled(boolean e) {
        
        // Leaves the offset spinners and colour controls as they are.
        gridLabel.setEnabled(e);
        gridDist.setEnabled(e);
    }
    
    public Grid getGrid() {
        return grid;
    }
}
