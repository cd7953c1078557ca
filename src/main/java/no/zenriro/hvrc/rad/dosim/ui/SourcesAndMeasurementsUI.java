/*
 * Builds a Swing panel on first request, with a source table and a measurement table that both
 * read the lists given to set. Every edit, selection and button press is passed on to the User.
 * When a drag starts, the slider calls startScalingActivities once. It calls scaleActivities with
 * doRedo true on each move, then with doRedo false on release, and snaps back to the middle. The
 * calculated column and the ratio are asked of the User each time a cell is read, so Update and
 * every edit only need to redraw both tables.
 */
package no.zenriro.hvrc.rad.dosim.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Lists sources (name, activity) and measurements (name, measured, calculated, ratio) side by
 * side. Names, activities and measured values can be edited; a slider scales the selected
 * sources' activities from a factor of 0.1 to 10, applied live while dragging and kept as one
 * change on release; Adjust asks the user to fit the activities.
 */
public class SourcesAndMeasurementsUI {

    /**
     * One table row of sources; getName may return any object, which is shown through
     * String.valueOf.
     */
    public interface SourceWrapper {
        float getActivity();

        void setActivity(float activity);

        void setName(String name);

        Object getName();
    }

    public interface MeasurementWrapper {
        void setName(String name);

        void setMeasurement(float value);

        String getName();

        float getMeasurement();

        Vec3 getWorldTranslation();
    }

    /**
     * Receives what the person using the panel does and computes the calculated values.
     */
    public interface User {
        void selectSources(List<SourceWrapper> sources);

        void selectMeasurements(List<MeasurementWrapper> measurements);

        float calculateRadiationForMeasurement(MeasurementWrapper measurement);

        Scene getScene();

        void adjust();

        /**
         * Remembers the activities the following scaleActivities calls scale from.
         */
        void startScalingActivities(List<SourceWrapper> sources);

        /**
         * Sets the remembered activities times factor; doRedo applies them directly instead of
         * as an undoable change.
         */
        void scaleActivities(float factor, boolean doRedo);
    }

    private final User user;
    /**
     * These are the panel's own copies, filled by set. The table models read them by row index, so
     * they change only through set, which redraws both tables.
     */
    private final List<SourceWrapper> sources = new ArrayList<>();
    private final List<MeasurementWrapper> measurements = new ArrayList<>();
    private final SourceModel sourceModel = new SourceModel();
    private final MeasurementModel measurementModel = new MeasurementModel();
    private final JTable sourceTable = new JTable(sourceModel);
    private final JTable measurementTable = new JTable(measurementModel);
    /**
     * Positions run from -100 to 100, and 0 means a factor of 1.
     */
    private final JSlider scaleSlider = new JSlider(-100, 100, 0);
    private JPanel panel;

    public SourcesAndMeasurementsUI(User user) {
        this.user = user;
    }

    public void set(List<SourceWrapper> sources, List<MeasurementWrapper> measurements) {
        this.sources.clear();
        this.sources.addAll(sources);
        this.measurements.clear();
        this.measurements.addAll(measurements);
        sourceModel.fireTableDataChanged();
        measurementModel.fireTableDataChanged();
    }

    public JPanel getPanel() {
        if (panel == null) {
            panel = createPanel();
        }
        return panel;
    }

    private JPanel createPanel() {
        sourceTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            // Skips the events sent while the selection is still changing, so the User gets one
            // call per finished change.
            if (!e.getValueIsAdjusting()) {
                user.selectSources(selected(sourceTable, sources));
            }
        });
        measurementTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                user.selectMeasurements(selected(measurementTable, measurements));
            }
        });
        JLabel scaleLabel = new JLabel("x 1.0");
        // A one-element array lets the listener lambda change the flag; it is true from the first
        // drag event until the release.
        boolean[] scaling = {false};
        scaleSlider.addChangeListener(e -> {
            // Ten to the power of value / 100: -100 gives 0.1, 0 gives 1, 50 gives about 3.16 and
            // 100 gives 10.
            float factor = (float) Math.pow(10, scaleSlider.getValue() / 100.0);
            scaleLabel.setText(String.format("x %.2f", factor));
            if (scaleSlider.getValueIsAdjusting()) {
                // Activities are remembered once, at the start of a drag, so each later event
                // scales from them rather than from the last scaled value.
                if (!scaling[0]) {
                    scaling[0] = true;
                    user.startScalingActivities(selected(sourceTable, sources));
                }
                user.scaleActivities(factor, true);
            } else if (scaling[0] || scaleSlider.getValue() != 0) {
                if (!scaling[0]) {
                    user.startScalingActivities(selected(sourceTable, sources));
                }
                scaling[0] = false;
                user.scaleActivities(factor, false);
                // This fires one more change event. At that point the slider is not adjusting, the
                // flag is false and the value is 0, so the event passes both branches and does
                // nothing.
                scaleSlider.setValue(0);
                refresh();
            }
        });
        JButton adjust = new JButton("Adjust");
        adjust.addActionListener(e -> user.adjust());
        JButton update = new JButton("Update");
        update.addActionListener(e -> refresh());

        JPanel tables = new JPanel(new GridLayout(1, 2, 5, 5));
        JScrollPane sourceScroll = new JScrollPane(sourceTable);
        sourceScroll.setBorder(BorderFactory.createTitledBorder("Sources"));
        JScrollPane measurementScroll = new JScrollPane(measurementTable);
        measurementScroll.setBorder(BorderFactory.createTitledBorder("Measurements"));
        tables.add(sourceScroll);
        tables.add(measurementScroll);
        JPanel buttons = new JPanel(new BorderLayout(5, 5));
        buttons.add(scaleSlider, BorderLayout.CENTER);
        buttons.add(scaleLabel, BorderLayout.WEST);
        JPanel right = new JPanel();
        right.add(update);
        right.add(adjust);
        buttons.add(right, BorderLayout.EAST);
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(tables, BorderLayout.CENTER);
        p.add(buttons, BorderLayout.SOUTH);
        return p;
    }

    private void refresh() {
        sourceModel.fireTableDataChanged();
        measurementModel.fireTableDataChanged();
    }

    private static <T> List<T> selected(JTable table, List<T> items) {
        List<T> result = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            int i = table.convertRowIndexToModel(row);
            // View rows are turned into model indices to allow for any sorting, and an index
            // beyond the list is skipped.
            if (i < items.size()) {
                result.add(items.get(i));
            }
        }
        return result;
    }

    private class SourceModel extends AbstractTableModel {
        private final String[] columns = {"Name", "Activity (GBq)"};

        @Override
        public int getRowCount() {
            return sources.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Declaring the activity column as Float makes JTable edit it as a number and pass a
            // Float to setValueAt.
            return column == 1 ? Float.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            SourceWrapper s = sources.get(row);
            return column == 0 ? String.valueOf(s.getName()) : (Object) s.getActivity();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            SourceWrapper s = sources.get(row);
            if (column == 0) {
                s.setName(String.valueOf(value));
            } else if (value instanceof Float f && f > 0) {
                s.setActivity(f);
            }
            refresh();
        }
    }

    private class MeasurementModel extends AbstractTableModel {
        private final String[] columns = {"Name", "Measured", "Calculated", "Calculated / measured"};

        @Override
        public int getRowCount() {
            return measurements.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? String.class : Float.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column < 2;
        }

        @Override
        public Object getValueAt(int row, int column) {
            MeasurementWrapper m = measurements.get(row);
            switch (column) {
                case 0:
                    return m.getName();
                case 1:
                    return m.getMeasurement();
                case 2:
                    // Asked of the User on every read of the cell, for instance on each repaint.
                    return user.calculateRadiationForMeasurement(m);
                default:
                    // Calculated divided by measured, for example 3 / 2 = 1.5; it is NaN when the
                    // measured value is 0.
                    return m.getMeasurement() != 0 ? user.calculateRadiationForMeasurement(m) / m.getMeasurement() : Float.NaN;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            MeasurementWrapper m = measurements.get(row);
            if (column == 0) {
                m.setName(String.valueOf(value));
            } else if (value instanceof Float f) {
                m.setMeasurement(f);
            }
            refresh();
        }
    }
}
