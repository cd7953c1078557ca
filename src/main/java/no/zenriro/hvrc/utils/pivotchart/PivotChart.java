/*
 * Shows a FactTable as a JavaFX pie, bar or stacked bar chart inside a Swing window, with a side
 * panel for choosing the chart type, dimensions, measure and filters. set builds one ChartConfig
 * that every control shares. Each control listener changes a field of it and calls update, which
 * asks the FactTable for a fresh Cube and replaces the chart node. Scene setup and all chart and
 * control work are posted with Platform.runLater so they run on the JavaFX application thread,
 * while the frame is built through UIUtils.invokeInEDT.
 */
package no.zenriro.hvrc.utils.pivotchart;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.utils.pivotchart.FactTable.ColumnMeta;
import no.zenriro.hvrc.utils.pivotchart.FactTable.Cube;
import no.zenriro.hvrc.utils.pivotchart.FactTable.CubeDimension;
import no.zenriro.hvrc.utils.pivotchart.FactTable.CubeElement;
import no.zenriro.hvrc.utils.pivotchart.FactTable.MeasureMeta;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class PivotChart {
    public JFrame frame = new JFrame("Dose-Rate analysis");
    /**
     * chartRoot sits in the centre of borderPane and holds only the current chart. set puts the
     * control panel in the left slot.
     */
    private Group chartRoot = new Group();
    private BorderPane borderPane = new BorderPane(chartRoot);

    public static void main(String[] args) {
        UIUtils.invokeInEDT(() -> {
            PivotChart dialog = new PivotChart();
            // Replaces the constructor's DISPOSE_ON_CLOSE, so closing this demo window ends the
            // program.
            dialog.frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            dialog.set(TestData.createTestFactTable());
            dialog.setVisible(true);
        });
    }

    public PivotChart() {
        UIUtils.invokeInEDT(() -> {
            // Creating the JFXPanel starts the JavaFX runtime. The Scene is then built on the FX
            // thread through Platform.runLater and attached to the panel.
            JFXPanel fxPanel = new JFXPanel();
            frame.setLayout(new BorderLayout());
            frame.add(fxPanel, BorderLayout.CENTER);
            frame.setSize(1024,  768);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            Platform.runLater(() -> {
                Scene scene = new Scene(borderPane);
                fxPanel.setScene(scene);
            });
        });
    }

    /**
     * Each call makes a new ChartConfig with default choices and a new control panel, which
     * replaces the previous left panel, and then draws the first chart.
     */
    public void set(FactTable factTable) {
        Platform.runLater(() -> {
            ChartConfig chartConfig = new ChartConfig(factTable);
            Parent ui = createUI(chartConfig, chartConfig1 -> {
                update(chartConfig1);
            });
            borderPane.setLeft(new ScrollPane(ui));
            update(chartConfig);
        });
    }

    public void setVisible(boolean visible) {
        frame.setVisible(visible);
    }

    /**
     * Builds a new cube on every change. chartRoot is emptied before the new chart is added, so
     * only one chart is shown at a time.
     */
    private void update(ChartConfig chartConfig) {
        FactTable factTable = chartConfig.factTable;
        FactTable.Cube cube = factTable.getCube(chartConfig);
        Node node = null;
        if (chartConfig.chartType == ChartType.Pie) {
            node = createPieChart(chartConfig, cube);
        }

        else if (chartConfig.chartType == ChartType.Bar) {
            node = createBarChart(chartConfig, cube);
        }

        else if (chartConfig.chartType == ChartType.Bar2) {
            node = createBar2Chart(chartConfig, cube);
        }

        else if (chartConfig.chartType == ChartType.StackedBar) {
            node = createStackedBarChart(chartConfig, cube);
        }
        chartRoot.getChildren().clear();
        if (node != null) {
            chartRoot.getChildren().addAll(node);
        }
    }

    /**
     * Makes one slice per first-level cube element, sized by that element's total after filtering.
     * Slice order follows the IdentityHashMap's iteration, which has no defined order.
     */
    private PieChart createPieChart(ChartConfig chartConfig, Cube cube) {
        List<PieChart.Data> pieChartDataList = new ArrayList<PieChart.Data>();
        for (Entry<CubeElement, CubeDimension> xEntry : cube.cubeDimension.map.entrySet()) {
            pieChartDataList.add(new PieChart.Data(xEntry.getKey().getName(),
                    xEntry.getValue().value));
        }
        ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList(pieChartDataList);
        final PieChart chart = new PieChart(pieChartData);
        // The measure is joined into the title through MeasureMeta.toString, which returns its
        // name.
        chart.setTitle(chartConfig.measure + " per "
                + chartConfig.dimension1.name);
        return chart;
    }

    /**
     * Each first-level element gets its own series holding a single point, so every bar is a
     * separate series with its own legend entry.
     */
    private BarChart createBarChart(ChartConfig chartConfig, Cube cube) {
        CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel(chartConfig.dimension1.name);
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel(chartConfig.measure.name);
        BarChart barChart = new BarChart(xAxis,yAxis);
        for (Entry<CubeElement, CubeDimension> xEntry : cube.cubeDimension.map.entrySet()) {
            XYChart.Series series = new XYChart.Series();
            series.setName(xEntry.getKey().getName());
            series.getData().add(new XYChart.Data<String, Double>(xEntry.getKey().getName(), xEntry.getValue().value));
            barChart.getData().add(series);
        }
        barChart.setTitle(chartConfig.measure + " per "
                + chartConfig.dimension1.name);
        return barChart;
    }

    /**
     * Groups by both dimensions: one series per dimension1 element, and in it one point per
     * dimension2 element found under that element, with the dimension2 element's name as the
     * category. A pair that never occurs in the kept rows gets no point.
     */
    private BarChart createBar2Chart(ChartConfig chartConfig, Cube cube) {
        CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel(chartConfig.dimension1.name);
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel(chartConfig.measure.name);
        BarChart barChart = new BarChart(xAxis,yAxis);
        for (Entry<CubeElement, CubeDimension> xEntry : cube.cubeDimension.map.entrySet()) {
            XYChart.Series series = new XYChart.Series();
            series.setName(xEntry.getKey().getName());
            for (Entry<CubeElement, CubeDimension> yEntry : xEntry.getValue().map.entrySet()) {
                series.getData().add(new XYChart.Data<String, Double>(yEntry.getKey().getName(), yEntry.getValue().value));
            }
            barChart.getData().add(series);
        }
        barChart.setTitle(chartConfig.measure + " per "
                + chartConfig.dimension1.name + " and " + chartConfig.dimension2.name);
        return barChart;
    }

    /**
     * Same layout as createBar2Chart, but the bars in one category stack, so a category's height
     * is the sum over its series. For example, A→X 3 and B→X 2 make a bar of 5 at X, split into 3
     * and 2.
     */
    private StackedBarChart createStackedBarChart(ChartConfig chartConfig, Cube cube) {
        CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel(chartConfig.dimension1.name);
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel(chartConfig.measure.name);
        StackedBarChart barChart = new StackedBarChart(xAxis,yAxis);
        for (Entry<CubeElement, CubeDimension> xEntry : cube.cubeDimension.map.entrySet()) {
            XYChart.Series series = new XYChart.Series();
            series.setName(xEntry.getKey().getName());
            for (Entry<CubeElement, CubeDimension> yEntry : xEntry.getValue().map.entrySet()) {
                series.getData().add(new XYChart.Data<String, Double>(yEntry.getKey().getName(), yEntry.getValue().value));
            }
            barChart.getData().add(series);
        }
        barChart.setTitle(chartConfig.measure + " per "
                + chartConfig.dimension1.name + " and " + chartConfig.dimension2.name);
        return barChart;
    }

    /**
     * Builds the control panel. Every listener writes into the same chartConfig and then calls
     * chartUpdater, so the chart is redrawn after each single change.
     */
    private Parent createUI(ChartConfig chartConfig, Consumer<ChartConfig> chartUpdater) {
        final FactTable factTable = chartConfig.factTable;
        VBox vBox = new VBox(2);
        vBox.setPadding(new Insets(10));

        int fontSize1 = 20;
        int fontSize2 = 16;
        int fontSize3 = 12;

        vBox.getChildren().add(createText("Chart Types", fontSize1));
        ToggleGroup toggleGroup = new ToggleGroup();
        for (ChartType chartType : ChartType.values()) {
            RadioButton radioButton = new RadioButton(chartType.toString());
            radioButton.setUserData(chartType);
            radioButton.setSelected(chartType == chartConfig.chartType);
            radioButton.setToggleGroup(toggleGroup);
            VBox.setMargin(radioButton, new Insets(0, 0, 0, 8));
            vBox.getChildren().add(radioButton);
        }
        // The listener is added after the initial setSelected calls, so building the panel does
        // not trigger a redraw.
        toggleGroup.selectedToggleProperty().addListener((obs, old, newV) -> {
            chartConfig.chartType = (ChartType) newV.getUserData();
            chartUpdater.accept(chartConfig);
        });

        vBox.getChildren().add(createSpace(10, 10));
        vBox.getChildren().add(createText("Dimensions", fontSize1));
        vBox.getChildren().add(createText("Dimension 1", fontSize3));
        vBox.getChildren().add(createDimensionCombo(chartConfig, 0, c -> {
            chartConfig.dimension1 = c;
            chartUpdater.accept(chartConfig);;
        }));

        vBox.getChildren().add(createText("Dimension 2", fontSize3));
        vBox.getChildren().add(createDimensionCombo(chartConfig, 1, c -> {
            chartConfig.dimension2 = c;
            chartUpdater.accept(chartConfig);;
        }));

        vBox.getChildren().add(createSpace(10, 10));
        vBox.getChildren().add(createText("Measures", fontSize1));
        ToggleGroup toggleGroupMeasures = new ToggleGroup();
        for (MeasureMeta measureMeta : factTable.rowMeta.measurMetaList) {
            RadioButton radioButton = new RadioButton(measureMeta.name);
            radioButton.setUserData(measureMeta);
            radioButton.setSelected(measureMeta == chartConfig.measure);
            radioButton.setToggleGroup(toggleGroupMeasures);
            VBox.setMargin(radioButton, new Insets(0, 0, 0, 8));
            vBox.getChildren().add(radioButton);
        }
        toggleGroupMeasures.selectedToggleProperty().addListener((obs, old, newV) -> {
            chartConfig.measure = (MeasureMeta) newV.getUserData();
            chartUpdater.accept(chartConfig);
        });

        // Maps each column to its list of checkboxes, with "All" first. updateFilter reads the
        // whole map on each checkbox change.
        Map<ColumnMeta, List<CheckBox>> filterMap = new IdentityHashMap<FactTable.ColumnMeta, List<CheckBox>>();

        vBox.getChildren().add(createSpace(10, 10));
        vBox.getChildren().add(createText("Filters", fontSize1));
        for (ColumnMeta columnMeta : factTable.rowMeta.columnMetaList) {
            vBox.getChildren().add(createText(columnMeta.name, fontSize2));
            // The choices come from all rows, not just the ones the current filter keeps, and are
            // sorted by lower-cased name.
            List<CubeElement> uniqueElements = new ArrayList<FactTable.CubeElement>(factTable.getUniqueElements(columnMeta));
            Collections.sort(uniqueElements, (e1, e2) -> e1.getName().toLowerCase().compareTo(e2.getName().toLowerCase()));
            // There is one listener per column, but it rebuilds the filter for every column from
            // filterMap, which is complete by the time any click can fire it.
            ChangeListener<Boolean> selectedPropertyListener = (obs, old, newV) -> {
                updateFilter(chartConfig, filterMap);
                chartUpdater.accept(chartConfig);
            };
            List<CheckBox> checkBoxList = new ArrayList<CheckBox>();
            filterMap.put(columnMeta, checkBoxList);
            // "All" starts selected and the element boxes start clear, which matches the initially
            // empty filter, and that filter drops nothing.
            CheckBox checkBoxAll = new CheckBox("All");
            checkBoxAll.setSelected(true);
            checkBoxAll.selectedProperty().addListener(selectedPropertyListener);
            checkBoxList.add(checkBoxAll);
            VBox.setMargin(checkBoxAll, new Insets(0, 0, 0, 8));
            vBox.getChildren().add(checkBoxAll);
            for (CubeElement cubeElement : uniqueElements) {
                CheckBox checkbox = new CheckBox(cubeElement.getName());
                checkbox.setUserData(cubeElement);
                VBox.setMargin(checkbox, new Insets(0, 0, 0, 8));
                vBox.getChildren().add(checkbox);
                checkBoxList.add(checkbox);
                checkbox.selectedProperty().addListener(selectedPropertyListener);
            }
        }
        return vBox;
    }

    /**
     * Recomputes the whole filter from the checkboxes. For each column, a selected "All" gives
     * null. Otherwise the set holds the checked elements: with "All" off and A and B checked it is
     * {A, B}. With nothing checked it is an empty set, which FactTable.filter treats as dropping
     * every row.
     */
    private void updateFilter(ChartConfig chartConfig, Map<ColumnMeta, List<CheckBox>> filterMap) {
        chartConfig.filter.clear();
        for (java.util.Map.Entry<ColumnMeta, List<CheckBox>> entry_ : filterMap.entrySet()) {
            Set<CubeElement> cubeElements = new HashSet<FactTable.CubeElement>();
            for (CheckBox checkbox : entry_.getValue()) {
                if (!checkbox.isSelected()) {
                    continue;
                }
                // The "All" checkbox carries no user data and disables filtering of this column
                if (checkbox.getUserData() == null) {
                    cubeElements = null;
                    break;
                }
                if (checkbox.getUserData() instanceof CubeElement) {
                    cubeElements.add((CubeElement) checkbox.getUserData());
                }
            }
            chartConfig.filter.put(entry_.getKey(), cubeElements);
        }
    }

    private Shape createSpace(double width, double height) {
        // A fully transparent rectangle, used only as a gap in the VBox.
        return new Rectangle(width, height, new Color(0,0,0,0));
    }

    private Text createText(String text, int fontSize) {
        Text title = new Text(text);
        title.setFont(new Font(fontSize));
        return title;
    }

    private ComboBox<ColumnMeta> createDimensionCombo(ChartConfig chartConfig, int dimension,
            Consumer<ColumnMeta> consumer) {
        ComboBox<ColumnMeta> comboBox = new ComboBox<FactTable.ColumnMeta>(FXCollections
                .observableArrayList(chartConfig.factTable.rowMeta.columnMetaList));
        // The array maps 0 to dimension1 and 1 to dimension2, and index 2 also gives dimension2.
        // Later choices go through consumer, which sets the matching ChartConfig field and
        // redraws.
        comboBox.setValue(new ColumnMeta[] { chartConfig.dimension1, chartConfig.dimension2,
                chartConfig.dimension2 }[dimension]);
        comboBox.valueProperty().addListener((obs, oldV, newV) -> {
            consumer.accept(newV);
        });
        return comboBox;
    }

    public static enum ChartType {
        Pie, Bar, Bar2, StackedBar;
        /**
         * Tells FactTable.getCube how many of dimension1 and dimension2 to use: one for Pie and
         * Bar, and both for Bar2 and StackedBar.
         */
        public int getDimensionCount() {
            switch (this) {
                case Pie:
                case Bar:
                    return 1;
                case Bar2:
                case StackedBar:
                    return 2;
                default:
            }
            throw new IllegalArgumentException();
        }
    }

    static class ChartConfig {
        public ChartType chartType = ChartType.Pie;
        public ColumnMeta dimension1;
        public ColumnMeta dimension2;
        public MeasureMeta measure;
        /**
         * Keyed by identity. A column with no entry, or with a null set, is not filtered.
         */
        public Map<ColumnMeta, Set<CubeElement>> filter = new IdentityHashMap<FactTable.ColumnMeta, Set<CubeElement>>();
        public FactTable factTable;

        /**
         * Starts as a pie of the first measure over the first column. dimension2 is the second
         * column, or the first again when there is only one column: a size of 1 gives min(1, 0) =
         * 0. An empty measure or column list leaves that field null.
         */
        public ChartConfig(FactTable factTable) {
            this.factTable = factTable;
            if (!factTable.rowMeta.measurMetaList.isEmpty()) {
                measure = factTable.rowMeta.measurMetaList.get(0);
            }
            if (!factTable.rowMeta.columnMetaList.isEmpty()) {
                dimension1 = factTable.rowMeta.columnMetaList.get(0);
                dimension2 = factTable.rowMeta.columnMetaList.get(Math.min(1,
                        factTable.rowMeta.columnMetaList.size() - 1));
            }
        }
    }
}
