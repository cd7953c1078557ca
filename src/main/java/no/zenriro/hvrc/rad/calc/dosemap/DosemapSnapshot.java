package no.zenriro.hvrc.rad.calc.dosemap;

/**
 * The values of a dose map on its grid at one time (seconds).
 */
public class DosemapSnapshot {

    private final DosemapGrid grid;
    private final float[] data;
    private final float time;

    public DosemapSnapshot(DosemapGrid grid, float[] data, float time) {
        if (data.length != grid.getNodeCount()) {
            throw new IllegalArgumentException("A grid of " + grid.getNodeCount() + " nodes was given " + data.length + " values");
        }
        this.grid = grid;
        this.data = data;
        this.time = time;
    }

    public DosemapGrid getGrid() {
        return grid;
    }

    /**
     * The values, shared with the snapshot; they must not be changed.
     */
    public float[] getData() {
        return data;
    }

    public float getTime() {
        return time;
    }

    public float getValue(float x, float y, float z) {
        return grid.getValue(data, x, y, z);
    }
}
