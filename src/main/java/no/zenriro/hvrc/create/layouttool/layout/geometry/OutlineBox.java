/*
 * Builds a pickable wireframe box from two corner points, as one line-strip array of eight corners
 * and twelve edges. The box grows on every side by a margin proportional to the distance between
 * the corners. It is coloured with one of two flat-colour appearances, chosen by an int type code.
 * The coordinates stay writable, so callers can move single corners after construction.
 */
package no.zenriro.hvrc.create.layouttool.layout.geometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedLineStripArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

@Deprecated
public class OutlineBox {

    /**
     * Created empty by initShape3D; its geometry is set only by the corner constructors.
     */
    protected Shape3D shape3D;

    public static final int APPEARANCE_CHILD = 100;
    public static final int APPEARANCE_PARENT = 101;

    /**
     * Set only by createGeometry, so setCoordinate and getCoordinate need an instance made with a
     * corner constructor.
     */
    protected IndexedLineStripArray boxArray;

    public static final Color3f CHILD_COLOR = new Color3f(1.0f, 0.4f, 0.0f);
    public static final Color3f PARENT_COLOR = new Color3f(0.75f, 0.0f, 0.0f);

    /**
     * Created lazily on first use and shared by every instance, so changing one changes the colour
     * of all boxes of that type.
     */
    private static Appearance childAppearance = null;
    private static Appearance parentAppearance = null;


    public OutlineBox() {
        initShape3D();
    }

    /**
     * The margin is expansion times the corner distance. For example, corners (0,0,0) and (1,0,0)
     * with 0.02 give 0.02 on each side. p1 must hold the smaller coordinates and p2 the larger
     * ones.
     */
    public OutlineBox(Point3d p1, Point3d p2, double expansion, int appearanceType) {
        initShape3D();
        shape3D.setGeometry(createGeometry(p1, p2, p1.distance(p2) * expansion));
        setAppearanceType(appearanceType);
    }

    public OutlineBox(Point3d p1, Point3d p2, int appearanceType) {
        this(p1, p2, 0.02, appearanceType);
    }


    private void initShape3D() {
        shape3D = new Shape3D();
        // Allows setGeometry to replace the shape's geometry after the shape is live.
        shape3D.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        shape3D.setPickable(true);
    }


    /**
     * Any code other than APPEARANCE_CHILD falls through to the parent appearance.
     */
    public void setAppearanceType(int appearanceType) {

        switch (appearanceType) {
            case APPEARANCE_CHILD:
                shape3D.setAppearance(getChildAppearance());
                break;
            case APPEARANCE_PARENT:
            default:
                shape3D.setAppearance(getParentAppearance());
                break;
        }
    }

    public Shape3D getShape() {
        return shape3D;
    }

    public void setCoordinate(int index, Point3d coord) {
        boxArray.setCoordinate(index, coord);
    }

    public void getCoordinate(int index, Point3d coord) {
        boxArray.getCoordinate(index, coord);
    }

    private IndexedLineStripArray createGeometry(Point3d p1, Point3d p2, double expansion) {
        // There are 8 corners, and the strips below use 18 indices in total.
        int PTS = 8;
        int INDX = 18;

        // The strip lengths add up to 5+5+2+2+2+2 = 18: two closed five-index loops, then four
        // two-point vertical edges.
        boxArray = new IndexedLineStripArray(
                PTS,
                GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2,
                INDX,
                new int[]{5, 5, 2, 2, 2, 2});
        // Allows setCoordinate to move corners after the geometry is live.
        boxArray.setCapability(IndexedLineStripArray.ALLOW_COORDINATE_WRITE);

        // Box corners, grown by the expansion on every side
        double x = p1.x - expansion;
        double y = p1.y - expansion;
        double z = p1.z - expansion;

        double xE = p2.x + expansion;
        double yE = p2.y + expansion;
        double zE = p2.z + expansion;

        // Corners 0 to 3 lie at the low y and corners 4 to 7 at the high y, with the same x/z
        // order in each group, so index i and i+4 sit one above the other.
        double[] temp = {x, y, z};
        boxArray.setCoordinates(0, temp);

        double[] temp2 = {x, y, zE};
        boxArray.setCoordinates(1, temp2);

        double[] temp3 = {xE, y, zE};
        boxArray.setCoordinates(2, temp3);

        double[] temp4 = {xE, y, z};
        boxArray.setCoordinates(3, temp4);

        double[] temp5 = {x, yE, z};
        boxArray.setCoordinates(4, temp5);

        double[] temp6 = {x, yE, zE};
        boxArray.setCoordinates(5, temp6);

        double[] temp7 = {xE, yE, zE};
        boxArray.setCoordinates(6, temp7);

        double[] temp8 = {xE, yE, z};
        boxArray.setCoordinates(7, temp8);

        // The first strip repeats corner 0 to close the low face, the second repeats corner 4 to
        // close the high face, and each pair after them joins corner i to corner i+4.
        int indices[] = {
                0, 1, 2, 3, 0,
                4, 5, 6, 7, 4,
                0,
                4,
                1,
                5,
                2,
                6,
                3,
                7};
        boxArray.setCoordinateIndices(0, indices);
        return boxArray;
    }

    /**
     * Returns a new appearance on each call that sets only the colour, so the getters below cache
     * the result.
     */
    protected Appearance getAppearance(Color3f color) {
        ColoringAttributes colorAttr = new ColoringAttributes();
        colorAttr.setColor(color);

        Appearance app = new Appearance();
        app.setColoringAttributes(colorAttr);
        return app;
    }

    protected Appearance getChildAppearance() {
        if (childAppearance == null)
            childAppearance = getAppearance(CHILD_COLOR);
        return childAppearance;
    }

    protected Appearance getParentAppearance() {
        if (parentAppearance == null)
            parentAppearance = getAppearance(PARENT_COLOR);
        return parentAppearance;
    }


}
