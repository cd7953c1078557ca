/*
 * Holds what a grid snap needs: cell counts across and along (width and height, default 1), row
 * and column spacing (default 0), an x/z offset and a colour (default dark grey).
 * SnapToGridSnapper reads the width, height, column distance and offsets; it does not read the row
 * distance.
 */
package no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui;

import java.awt.Color;

import org.jogamp.vecmath.Color3f;

public class SnapToGridInfoWrapper {

    /**
     * Cell counts; SnapToGridSnapper truncates them to int.
     */
    private double gridWidth = 1;
    private double gridHeight = 1;
    private double rowGridDistance = 0;
    private double rowColumnDistance = 0;
    private float gridOffsetX = 0f;
    private float gridOffsetZ = 0f;
    private Color3f gridColorC3f = new Color3f(Color.DARK_GRAY.getColorComponents(null));

    public SnapToGridInfoWrapper(double rowGridDistance, double columnGridDistance) {
        this.rowGridDistance = rowGridDistance;
        this.rowColumnDistance = columnGridDistance;
    }

    public SnapToGridInfoWrapper(double gridDistance) {
        this.rowGridDistance = gridDistance;
        this.rowColumnDistance = gridDistance;
    }

    public SnapToGridInfoWrapper(double rowGridDistance,
            double columnGridDistance, double gridDistance) {
        this.rowGridDistance = rowGridDistance;
        this.rowColumnDistance = columnGridDistance;

        this.rowGridDistance = gridDistance;
        this.rowColumnDistance = gridDistance;
    }

    public double getRowDistance() {
        return rowGridDistance;
    }

    public double getColumnDistance() {
        return rowColumnDistance;
    }

    public double getGridWidth() {
        return gridWidth;
    }

    public double getGridHeight() {
        return gridHeight;
    }

    public float getGridOffsetX() {
        return gridOffsetX;
    }

    public float getGridOffsetZ() {
        return gridOffsetZ;
    }

    public void setRowDistance(double rowlDist) {
        this.rowGridDistance = rowlDist;
    }

    public void setColDistance(double finalColDist) {
        this.rowColumnDistance = finalColDist;
    }

    public void setGridWidth(double width) {
        this.gridWidth = width;
    }

    public void setGridHeight(double height) {
        this.gridHeight = height;
    }

    /**
     * Returns the wrapper's own Color3f, so changes to it alter the stored colour.
     */
    public Color3f getGridColor() {
        return gridColorC3f;
    }

    /**
     * Copies the components of colour into the existing instance; later changes to colour do not
     * reach the wrapper.
     */
    public void setGridColour(Color3f colour) {
        this.gridColorC3f.set(colour);
    }

    /**
     * Added to half the grid's extent when the snapper centres the grid, moving it along x and z.
     */
    public void setGridOffset(float x, float z) {
        this.gridOffsetX = x;
        this.gridOffsetZ = z;
    }

    @Override
    public String toString() {
        return "SnapToGridInfoWrapper: "
                + "\n GridWidth = " + getGridWidth()
                + "\n GridHeight = " + getGridHeight()
                + "\n RowDistance = " + getRowDistance()
                + "\n ColumnDistance = " + getColumnDistance();
    }
}
