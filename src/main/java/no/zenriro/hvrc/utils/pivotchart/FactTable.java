/*
 * Stores rows of numeric measures and per-column category elements, and sums them into a Cube for
 * a chart. getCube first drops the rows that fail the ChartConfig filter. For each kept row it
 * then picks the element of one or two chosen columns and adds the chosen measure along that
 * element path, so every cube node holds the sum of the rows under it. Columns and measures are
 * found by position, because a row's arrays line up with the RowMeta lists. ColumnMeta and
 * CubeElement keep Object equality, so lookups, sets and maps here match by reference.
 */
package no.zenriro.hvrc.utils.pivotchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.utils.pivotchart.PivotChart.ChartConfig;

public class FactTable {
    final RowMeta rowMeta;
    final List<RowData> rowDataList = new ArrayList<FactTable.RowData>();

    public FactTable(RowMeta rowMeta, List<RowData> rowDataList) {
        this.rowMeta = rowMeta;
        this.rowDataList.addAll(rowDataList);
    }

    /**
     * The measure index comes from chartConfig.factTable's RowMeta and the column indexes from
     * this table's, and each must point into the row arrays. Only the first getDimensionCount() of
     * dimension1 and dimension2 are used. For example, with a Pie config, a kept row with measure
     * 4.0 and dimension1 element A adds 4.0 to the root total and to A.
     */
    public Cube getCube(ChartConfig chartConfig) {
        int measureIndex = chartConfig.factTable.rowMeta.measurMetaList.indexOf(chartConfig.measure);
        List<ColumnMeta> dimensions = Arrays.asList(chartConfig.dimension1, chartConfig.dimension2);
        Cube cube = new Cube();
        for (RowData rowData : filter(rowDataList, chartConfig)) {
            List<CubeElement> cubeElements = new ArrayList<FactTable.CubeElement>();
            for (int i = 0; i < chartConfig.chartType.getDimensionCount(); i++) {
                int columnIndex = rowMeta.columnMetaList.indexOf(dimensions.get(i));
                // A dimension that is not one of this table's columns stops the whole cube build.
                if (columnIndex < 0) {
                    throw new IllegalArgumentException("column does not exist");
                }
                cubeElements.add(rowData.cubeElements[columnIndex]);
            }
            cube.add(rowData.measures[measureIndex],
                    cubeElements.toArray(new CubeElement[cubeElements.size()]));
        }
        return cube;
    }

    /**
     * A row is kept only if, for each column with a filter set, its element is in that set. A
     * column mapped to null, or not in the map, is not filtered, and an empty set rejects every
     * row. For example, filter {Region: {North}} keeps the North rows whatever their other columns
     * hold.
     */
    private List<RowData> filter(List<RowData> rowDataList, ChartConfig chartConfig) {
        List<RowData> rowDataListFiltered = new ArrayList<FactTable.RowData>();
        next_row:
        for (RowData rowData : rowDataList) {
            for (int i = 0; i < rowMeta.columnMetaList.size(); i++) {
                ColumnMeta columnMeta = rowMeta.columnMetaList.get(i);
                CubeElement cubeElement = rowData.cubeElements[i];
                Set<CubeElement> filterElements = chartConfig.filter.get(columnMeta);
                if (filterElements == null) {
                    continue;
                }
                if (!filterElements.contains(cubeElement)) {
                    // One mismatch is enough to drop the row, so the labelled continue leaves the
                    // column loop at once.
                    continue next_row;
                }
            }
            rowDataListFiltered.add(rowData);
        }
        return rowDataListFiltered;
    }

    public static class RowMeta {
        public final List<MeasureMeta> measurMetaList = new ArrayList<FactTable.MeasureMeta>();
        public final List<ColumnMeta> columnMetaList = new ArrayList<FactTable.ColumnMeta>();

        public RowMeta() {
        }
    }

    public static class RowData {
        private final double[] measures;
        private final CubeElement[] cubeElements;

        /**
         * measures lines up with RowMeta.measurMetaList and cubeElements with columnMetaList. Both
         * arrays are cloned, so the caller's later edits to them do not change the row.
         */
        public RowData(double[] measures, CubeElement[] cubeElements) {
            this.measures = measures.clone();
            this.cubeElements = cubeElements.clone();
        }
    }

    public static class MeasureMeta {
        final String name;

        public MeasureMeta(String name) {
            super();
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class ColumnMeta {
        final String name;

        public ColumnMeta(String name) {
            super();
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class CubeElement {
        private String name;

        public CubeElement(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    public static class Cube {
        CubeDimension cubeDimension = new CubeDimension();

        /**
         * Adds value to the root and to every node along the element path, creating any missing
         * nodes. After add(3, A, B) and add(2, A, C), the root and A each hold 5, A→B holds 3 and
         * A→C holds 2.
         */
        void add(double value, CubeElement ...elements) {
            CubeDimension e = cubeDimension;
            e.value += value;
            for (CubeElement c : elements) {
                CubeDimension e2 = e.map.get(c);
                if (e2 == null) {
                    e2 = new CubeDimension();
                    e.map.put(c, e2);
                }
                e = e2;
                e.value += value;
            }
        }

        /**
         * Follows the same path and returns null as soon as a step is missing. With no elements it
         * returns the root total.
         */
        Double get(CubeElement ...elements) {
            CubeDimension e = cubeDimension;
            for (CubeElement c : elements) {
                e = e.map.get(c);
                if (e == null) {
                    return null;
                }
            }
            return e.value;
        }
    }

    public static class CubeDimension {
        double value;
        /**
         * Keyed by identity, so two CubeElement objects with equal names become separate children.
         */
        Map<CubeElement, CubeDimension> map = new IdentityHashMap<FactTable.CubeElement, CubeDimension>();
    }

    /**
     * Collects the distinct element objects of one column across all rows, before any filter is
     * applied. A column that is not in RowMeta yields an empty set.
     */
    public Set<CubeElement> getUniqueElements(ColumnMeta columnMeta) {
        Set<CubeElement> cubeElements = new HashSet<CubeElement>();
        int columnIndex = rowMeta.columnMetaList.indexOf(columnMeta);
        if (columnIndex >= 0) {
            for (RowData rowData : rowDataList) {
                cubeElements.add(rowData.cubeElements[columnIndex]);
            }
        }
        return cubeElements;
    }
}
