/*
 * Builds a fixed twelve-row FactTable as sample data. Each row pairs two double measures with
 * three cube elements, one per dimension, and the rows cover every combination of two dosimeters,
 * two sources and three isotopes (2 × 2 × 3 = 12). The RowMeta names the measures and columns in
 * the same order as each row's arrays. So a row's measure index 0 is the shielded value, and its
 * element index 0 is the dosimeter.
 */
package no.zenriro.hvrc.utils.pivotchart;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.pivotchart.FactTable.ColumnMeta;
import no.zenriro.hvrc.utils.pivotchart.FactTable.CubeElement;
import no.zenriro.hvrc.utils.pivotchart.FactTable.MeasureMeta;
import no.zenriro.hvrc.utils.pivotchart.FactTable.RowData;
import no.zenriro.hvrc.utils.pivotchart.FactTable.RowMeta;

public class TestData {

    public static FactTable createTestFactTable() {
        // One CubeElement instance per value is shared by all rows that carry that value, so equal
        // dimension values in different rows are the identical object.
        CubeElement iso1 = new CubeElement("Co-60");
        CubeElement iso2 = new CubeElement("Co-58");
        CubeElement iso3 = new CubeElement("Cs-138");
        
        CubeElement sou1 = new CubeElement("source1");
        CubeElement sou2 = new CubeElement("source2");
        
        CubeElement dos1 = new CubeElement("dosimeter1");
        CubeElement dos2 = new CubeElement("dosimeter2");

        List<RowData> rowList = new ArrayList<>();
        rowList.add(createRowData(1.0, 10.0, dos1, sou1, iso1));
        rowList.add(createRowData(2.0, 10.0, dos1, sou1, iso2));
        rowList.add(createRowData(3.0, 20.0, dos1, sou1, iso3));
        rowList.add(createRowData(0.5, 5.0, dos1, sou2, iso1));
        rowList.add(createRowData(5.0, 10.0, dos1, sou2, iso2));
        rowList.add(createRowData(1.0, 2.0, dos1, sou2, iso3));
        rowList.add(createRowData(3.0, 8.0, dos2, sou1, iso1));
        rowList.add(createRowData(1.0, 3.0, dos2, sou1, iso2));
        rowList.add(createRowData(9.0, 20.0, dos2, sou1, iso3));
        rowList.add(createRowData(2.0, 10.0, dos2, sou2, iso1));
        rowList.add(createRowData(2.0, 20.0, dos2, sou2, iso2));
        rowList.add(createRowData(2.0, 30.0, dos2, sou2, iso3));

        RowMeta rowMeta = new RowMeta();
        rowMeta.measurMetaList.add(new MeasureMeta("Shielded Dose-Rate"));
        rowMeta.measurMetaList.add(new MeasureMeta("Unshielded Dose-Rate"));

        rowMeta.columnMetaList.add(new ColumnMeta("Dosimeter"));
        rowMeta.columnMetaList.add(new ColumnMeta("Source"));
        rowMeta.columnMetaList.add(new ColumnMeta("Isotope"));

        FactTable table = new FactTable(rowMeta, rowList);

        return table;
    }

    /**
     * Packs the two measures into an array and passes the varargs elements through unchanged as
     * the row's dimension values, in the order given.
     */
    private static RowData createRowData(double m1, double m2, CubeElement... row) {
        return new RowData(new double[] { m1, m2 }, row);
    }
}
