package no.zenriro.hvrc.rad.vis.cloud;

/**
 * How cloud points are drawn: their size in pixels and whether a second, larger and fainter set
 * is drawn around them.
 */
public class PointParameters {
    public final int pointSize;
    public final boolean use2Points;

    public PointParameters(int pointSize, boolean use2Points) {
        this.pointSize = pointSize;
        this.use2Points = use2Points;
    }
}
