/*
 * Builds a parametric wall as a Java 3D shape: a box of length by total height by thickness, which
 * a door or window hole can cut through. Dimensions, colour, type and hole corners are Property
 * values, and changes to them reach ownerPropertyChange, which adjusts dependent state and then
 * calls update to rebuild the geometry under the root branch group. Neighbouring walls can supply
 * corners in world coordinates through setStartPoints and setEndPoints, and these are brought into
 * wall-local space with the transform given to setTransform. The ignoreCallBack flag is raised
 * around internal batches of hole-corner writes so that they do not re-enter the handler halfway
 * through.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.util.parametric.ParametricI18N;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class POWall extends DefaultPropertyOwner implements ParametricObject {

    /**
     * Default hole sizes applied by ownerPropertyChange when the type switches to a door or
     * window; a door is measured up from the floor thickness, while a new window is centred on
     * half the wall height.
     */
    public static final float DEFAULT_DOOR_HEIGHT = 2.05f;
    public static final float DEFAULT_DOOR_WIDTH = 0.9f;
    public static final float DEFAULT_WINDOW_HEIGHT = 0.8f;
    public static final float DEFAULT_WINDOW_WIDTH = 0.8f;

    /**
     * Any value other than WALL makes getVertices append the eight hole corners and routes the
     * build through createWallWithHole.
     */
    public enum WallType {
        WALL, WALL_WITH_DOOR, WALL_WITH_WINDOW;

        @Override
        public String toString() {
            if (name().equalsIgnoreCase(WALL.name())) {
                return ParametricI18N.getString("Wall");
            } else if (name().equalsIgnoreCase(WALL_WITH_DOOR.name())) { return ParametricI18N.getString("WallWithDoor"); }
            return (name().equalsIgnoreCase(WALL_WITH_WINDOW.name())) ? ParametricI18N.getString("WallWithWindow")
                    : name();
        }
    }

    public static final Color3f DEFAULT_WALL_COLOR = new Color3f(0.9f, 0.9f, 0.9f);

    /**
     * Name under which the type property is registered.
     */
    public static final String TYPE = "Type";

    /**
     * A change of length makes ownerPropertyChange call wall.reset() before the rebuild.
     */
    public final Property<Float> length = addObjectProperty("length", Float.valueOf(1f));
    /**
     * Holds optional left and right corner positions in world coordinates, supplied from outside;
     * a null corner falls back to the default box corner in getWallOuterVertices.
     */
    private final Wall wall = new Wall();
    public final Property<Float> height = addObjectProperty("height", Float.valueOf(2.4f));
    /**
     * Floor and ceiling thickness are added to height to give the top y of the geometry, and floor
     * thickness is also the lowest y a hole may reach.
     */
    public final Property<Float> floorThickness = addObjectProperty("floorThickness", Float.valueOf(0f));
    public final Property<Float> ceilingThickness = addObjectProperty("ceilingThickness", Float.valueOf(0f));
    public final Property<WallType> type = addObjectProperty(TYPE, WallType.WALL);
    public final Property<Float> thickness = addObjectProperty("thickness", Float.valueOf(0.1f));
    /**
     * Read through getColour; a change is pushed into the material's diffuse colour by
     * ownerPropertyChange.
     */
    private final Property<Color3f> color = addObjectProperty("color", DEFAULT_WALL_COLOR);

    /**
     * Eight hole corners in wall-local coordinates; front corners sit at z = +thickness/2 and back
     * ones at -thickness/2.
     */
    public final Property<Hole> hole = addObjectProperty("hole", new Hole());

    /**
     * World placement of the wall: world corners are mapped into local space with its inverse, and
     * the point getters map local corners back out with it.
     */
    private final Transform3D wallT3D = new Transform3D();

    /**
     * Stable node handed out by getObject; update swaps its children rather than replacing it.
     */
    private final BranchGroup root = SGUtils.createBranchGroup();

    // package private
    float holeWidth = 0f, holeHeight = 0f;

    /**
     * Geometry of the most recent build; the start and end point getters read corners back from
     * it, so a build must have run first, which the constructor ensures.
     */
    protected IndexedGeometryArray boxArray;

    private Appearance appearance;

    /**
     * While true the right corners stored in wall are ignored and the wall ends square at
     * +length/2; setLast changes it for the next build.
     */
    private boolean isLast = true;
    /**
     * Set while this class writes properties itself; ownerPropertyChange returns at once while it
     * is true, so no rebuild or nested adjustment runs in the middle of a batch.
     */
    private boolean ignoreCallBack = false;

    public POWall() {
        // Field initialisers have already run here, so getColour returns the colour property's
        // default.
        appearance = createAppearance();

        // Builds the first geometry so that root and boxArray have content before any getter is
        // used.
        update();
    }

    @Override
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        if (ignoreCallBack) return;
        // Each matching branch adjusts dependent state; every event that is not suppressed,
        // matching or not, ends in the full rebuild below.
        if (evt.getSource() == length) {
            wall.reset();
        }
        if (evt.getSource() == color) {
            appearance.getMaterial().setDiffuseColor(color.get());
        }
        if (evt.getSource() == thickness) {
            applyThickness();
        }
        if (evt.getSource() == floorThickness) {

            // Old and new values come from the event, so the hole can be shifted by exactly the
            // change in floor thickness.
            updateFloorThickness((Float) evt.getOldValue(), (Float) evt.getNewValue());
        }
        if (evt.getSource() == type) {
            // The flag stays up across resetting and re-creating the hole; resetHoles zeroes
            // holeHeight, so setHoleInWall treats the hole as new and positions it from scratch,
            // while a plain WALL keeps all corners at the origin.
            ignoreCallBack = true;
            resetHoles();
            if (getType() == WallType.WALL_WITH_DOOR) {
                setHoleInWall(DEFAULT_DOOR_WIDTH, DEFAULT_DOOR_HEIGHT);
            } else if (getType() == WallType.WALL_WITH_WINDOW) {
                setHoleInWall(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
            }
            // setHoleInWall lowers the flag itself; it is lowered here as well for the WALL case,
            // where that method is not called.
            ignoreCallBack = false;
        }

        update();
    }

    /**
     * Discards every child of root and attaches a fresh branch group holding the newly built
     * shape; the right corners are copied out of wall, or passed as null while unset.
     */
    public void update() {
        // remove existing geometry
        root.removeAllChildren();

        final BranchGroup bg = SGUtils.createBranchGroup();

        final Shape3D boxGeometry = createWallGeometry(this.length.get(), this.wall.rightFrontCorner.get() != null ? new Point3d(
                this.wall.rightFrontCorner.get()) : null, this.wall.rightBackCorner.get() != null ? new Point3d(
                this.wall.rightBackCorner.get()) : null, isLast);
        bg.addChild(boxGeometry);

        root.addChild(bg); // add new geometry
    }

    /**
     * Creates a wall with length.
     * 
     * The left wall corners and right wall corners default (if not available as
     * property) to (-length / 2, 0, thickness / 2) etc.
     * 
     * If the object is the last of a path the right corners are ignored and the
     * object will be created the "standard" way.
     * 
     * @param length wall length
     * @param startP1 right front corner
     * @param startP2 right back corner
     * @param isLastOfPath whether this wall ends a path
     * @return the wall shape
     */
    private Shape3D createWallGeometry(float length, Point3d startP1, Point3d startP2, boolean isLastOfPath) {
        // Chooses the builder by type; for the last wall of a path both right corners are dropped
        // so that its end is built square.
        return (type.get() == WallType.WALL) ? createWall(length, isLastOfPath ? null : startP2, isLastOfPath ? null
                : startP1) : createWallWithHole(length, isLastOfPath ? null : startP2, isLastOfPath ? null : startP1);
    }

    /**
     * Builds the solid box from the eight outer corners as six quads.
     */
    private Shape3D createWall(float length, Point3d startP1, Point3d startP2) {
        final Point3f[] vertices = getVertices(length, startP1 != null ? new Point3f(startP1) : null,
                startP2 != null ? new Point3f(startP2) : null);

        // Quads in order: front (0,1,5,4), right end, back, left end, top (4,5,6,7) and bottom
        // (3,2,1,0); the winding decides which side faces out, which matters because back faces
        // are culled.
        final int[] indices = { 0, 1, 5, 4, 1, 2, 6, 5, 2, 3, 7, 6, 3, 0, 4, 7, 4, 5, 6, 7, 3, 2, 1, 0, };
        return createGeometry(vertices, indices);
    }

    /**
     * Returns the eight outer corners, followed at slots 8-15 by the hole's coordinates for door
     * and window types; corner arguments are copied first because transformEndPoints overwrites
     * its argument.
     */
    private Point3f[] getVertices(float length, Point3f startP1, Point3f startP2) {
        Point3f[] vertices = getWallOuterVertices(length, startP1 != null ? new Point3f(startP1) : null,
                startP2 != null ? new Point3f(startP2) : null);

        if (type.get() != WallType.WALL) {
            vertices = ArrayUtils.concat(vertices, hole.get().getCoordinates());
        }
        return vertices;
    }

    private Point3f[] getWallOuterVertices(float length, Point3f startP1, Point3f startP2) {
        final Point3f[] vertices = new Point3f[8];

        // Half-length and half-thickness centre the default box on the origin in x and z; length 1
        // and thickness 0.1 give x = ±0.5 and z = ±0.05, and Math.abs keeps a negative length from
        // flipping the box.
        float finalLength = Math.abs(length) / 2;
        float point3dThickness = thickness.get() / 2; // z coordinates

        Point3f startPoint1 = null;
        Point3f startPoint2 = null;

        // A supplied right corner is a world position and is moved into local space; otherwise the
        // default right-front (+x, +z) or right-back (+x, -z) corner is used.
        if (startP1 != null) {
            startPoint1 = transformEndPoints(startP1);
        } else {
            startPoint1 = new Point3f(finalLength, 0, point3dThickness);
        }

        if (startP2 != null) {
            startPoint2 = transformEndPoints(startP2);
        } else {
            startPoint2 = new Point3f(finalLength, -0f, -point3dThickness);
        }

        // Left corners from wall are used only when both are set; a single one is ignored.
        final boolean useLeftWallCorners = (wall.leftFrontCorner.get() != null) && (wall.leftBackCorner.get() != null);

        final Point3f leftFront = new Point3f();
        if (useLeftWallCorners) {
            leftFront.set(wall.leftFrontCorner.get());
            transformEndPoints(leftFront);
        } else {
            leftFront.set(-finalLength, 0, thickness.get() / 2);
        }
        // Slots 0-3 are the bottom ring: front-left, front-right, back-right, back-left; slots 4-7
        // repeat them in the same order at getTotalHeight, which is 2.4 with default height and
        // zero floor and ceiling.
        vertices[0] = new Point3f(leftFront.x, 0, leftFront.z);

        vertices[1] = new Point3f(startPoint1.x, 0, startPoint1.z);

        vertices[2] = new Point3f(startPoint2.x, 0, startPoint2.z);

        final Point3f leftBack = new Point3f();
        if (useLeftWallCorners) {
            leftBack.set(wall.leftBackCorner.get());
            transformEndPoints(leftBack);
        } else {
            leftBack.set(-finalLength, -0f, -thickness.get() / 2);
        }
        vertices[3] = new Point3f(leftBack);

        vertices[4] = new Point3f(vertices[0].x, getTotalHeight(), vertices[0].z);
        // The right corner points are raised in place and then copied, so the top right corners
        // share x and z with the bottom ones.
        startPoint1.y = getTotalHeight();
        vertices[5] = new Point3f(startPoint1);
        startPoint2.y = getTotalHeight();
        vertices[6] = new Point3f(startPoint2);
        vertices[7] = new Point3f(vertices[3].x, getTotalHeight(), vertices[3].z);
        return vertices;
    }

    /**
     * Wraps the vertices and quad indices in an IndexedQuadArray, lets NormalGenerator compute
     * face normals through GeometryInfo, and keeps the result in boxArray for later corner reads.
     */
    private Shape3D createGeometry(Point3f[] vertices, int[] indices) {
        boxArray = new IndexedQuadArray(vertices.length, GeometryArray.COORDINATES | GeometryArray.NORMALS,
                indices.length);

        boxArray.setCapability(IndexedGeometryArray.ALLOW_INTERSECT);
        boxArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_WRITE);

        boxArray.setCoordinates(0, vertices);
        boxArray.setCoordinateIndices(0, indices);

        GeometryInfo gi = new GeometryInfo(boxArray);
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(gi);
        // The generated array is a new object, so write capabilities are set again on it below.
        boxArray = gi.getIndexedGeometryArray();

        boxArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_WRITE);
        boxArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);

        // Every build shares the one appearance, so a colour change edits the material without a
        // rebuild.
        final Shape3D boxGeometry = new Shape3D(boxArray, appearance);
        boxGeometry.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

        return boxGeometry;
    }

    /**
     * Builds a wall with a through-hole after clampVertices has pulled the hole corners inside the
     * wall and written them back to the hole property.
     */
    private Shape3D createWallWithHole(float length, Point3d startP1, Point3d startP2) {
        final Point3f[] vertices = getVertices(length, startP1 != null ? new Point3f(startP1) : null,
                startP2 != null ? new Point3f(startP2) : null);

        clampVertices(vertices);
        // vertices 0-7 are the outer box, 8-15 the hole corners
        int[] indexes = {
                0, 1, 10, 9, 10, 1, 5, 11,
                8, 11, 5, 4, 0, 9, 8, 4,
                2, 3, 13, 14, 13, 3, 7, 12,
                15, 12, 7, 6, 2, 14, 15, 6,
                9, 13, 12, 8, 12, 15, 11, 8,
                9, 10, 14, 13, 14, 10, 11, 15,
                3, 2, 1, 0, 1, 2, 6, 5,
                3, 0, 4, 7, 4, 5, 6, 7

        };
        // Sixteen quads: the front face around the hole as four strips (below, right, above,
        // left), the same four on the back, four reveal faces lining the hole, then the bottom,
        // right end, left end and top of the outer box.
        return createGeometry(vertices, indexes);
    }

    /**
     * Keeps the hole inside the wall, horizontally between the inner ends and then vertically,
     * using slots 8-15 as front upper-left, lower-left, lower-right and upper-right followed by
     * the back ones in the same order; it then stores the corners back and re-measures holeWidth
     * and holeHeight.
     */
    void clampVertices(Point3f[] vertices) {
        ignoreCallBack = true; // prevent callbacks while the hole properties are updated

        Point3f refLeftFront = vertices[0];
        Point3f refLeftBack = vertices[3];
        Point3f refRightFront = vertices[1];
        Point3f refRightBack = vertices[2];

        // With mitred ends the front and back corners differ in x, so the hole is bounded by the
        // inner one of each pair: the larger left x and the smaller right x.
        float refLeft = Math.max(refLeftFront.x, refLeftBack.x);
        float refRight = Math.min(refRightFront.x, refRightBack.x);

        // Handles a hole whose left edge has passed its right edge: the side lying beyond a wall
        // end is placed 0.75 × thickness from the other side, so the hole keeps a positive width.
        if (vertices[8].x > vertices[10].x) {
            if (vertices[8].x > refRight) {
                vertices[8].x = vertices[10].x - thickness.get() * 0.75f;
                vertices[9].x = vertices[10].x - thickness.get() * 0.75f;
                vertices[12].x = vertices[10].x - thickness.get() * 0.75f;
                vertices[13].x = vertices[10].x - thickness.get() * 0.75f;
            } else if (vertices[10].x < refLeft) {
                vertices[10].x = vertices[8].x + thickness.get() * 0.75f;
                vertices[11].x = vertices[8].x + thickness.get() * 0.75f;
                vertices[14].x = vertices[8].x + thickness.get() * 0.75f;
                vertices[15].x = vertices[8].x + thickness.get() * 0.75f;
            }
        }
        // The whole hole is shifted, not squeezed; with refLeft -0.5, refRight 0.5 and a hole from
        // 0.3 to 0.7, xMax 0.7 gives delta -0.2 and the hole ends up from 0.1 to 0.5.
        float xMin = Math.min(Math.min(vertices[8].x, vertices[9].x), Math.min(vertices[12].x, vertices[13].x));
        boolean startsBeforeLeft = xMin < refLeft;

        float xMax = Math.max(Math.max(vertices[10].x, vertices[11].x), Math.max(vertices[14].x, vertices[15].x));
        boolean endsAfterWall = xMax > refRight;

        // After a shift to the right the right edge is tested again; the right-edge shift runs
        // last, so it sets the final position when the hole is wider than the span.
        if (startsBeforeLeft) {
            float delta = refLeft - xMin;
            vertices[8].x = vertices[8].x + delta;
            vertices[9].x = vertices[9].x + delta;
            vertices[12].x = vertices[12].x + delta;
            vertices[13].x = vertices[13].x + delta;

            vertices[10].x = vertices[10].x + delta;
            vertices[11].x = vertices[11].x + delta;
            vertices[14].x = vertices[14].x + delta;
            vertices[15].x = vertices[15].x + delta;

            // Update
            xMax = Math.max(Math.max(vertices[10].x, vertices[11].x), Math.max(vertices[14].x, vertices[15].x));
            endsAfterWall = xMax > refRight;
        }
        if (endsAfterWall) {
            float delta = refRight - xMax;
            vertices[8].x = vertices[8].x + delta;
            vertices[9].x = vertices[9].x + delta;
            vertices[12].x = vertices[12].x + delta;
            vertices[13].x = vertices[13].x + delta;

            vertices[10].x = vertices[10].x + delta;
            vertices[11].x = vertices[11].x + delta;
            vertices[14].x = vertices[14].x + delta;
            vertices[15].x = vertices[15].x + delta;
        }

        // a door's sill sits on the floor
        if (type.get() == WallType.WALL_WITH_DOOR) {
            vertices[9].y = floorThickness.get();
            vertices[10].y = floorThickness.get();
            vertices[13].y = floorThickness.get();
            vertices[14].y = floorThickness.get();
        }

        // a window is kept between the floor and the top of the wall
        if (type.get() != WallType.WALL_WITH_DOOR) {
            // A window is shifted down as a whole if its top exceeds the wall top, then shifted up
            // if its bottom lies below floorThickness; the floor test runs last and decides when
            // the window is taller than the wall.
            float topHole = Math.max(Math.max(vertices[8].y, vertices[12].y), Math.max(vertices[11].y, vertices[15].y));
            float topWall = Math.max(Math.max(vertices[4].y, vertices[7].y), Math.max(vertices[5].y, vertices[6].y));
            boolean aboveCeiling = topHole > topWall;
            float yMin = Math.min(Math.min(vertices[9].y, vertices[13].y), Math.min(vertices[10].y, vertices[14].y));
            boolean underFloor = yMin < floorThickness.get();

            if (aboveCeiling) {
                float delta = topWall - topHole;
                vertices[8].y = vertices[8].y + delta;
                vertices[9].y = vertices[9].y + delta;
                vertices[10].y = vertices[10].y + delta;
                vertices[11].y = vertices[11].y + delta;

                vertices[12].y = vertices[12].y + delta;
                vertices[13].y = vertices[13].y + delta;
                vertices[14].y = vertices[14].y + delta;
                vertices[15].y = vertices[15].y + delta;

                // now the Ymin needs to check after Y adjustment
                yMin = Math.min(Math.min(vertices[9].y, vertices[13].y), Math.min(vertices[10].y, vertices[14].y));
                underFloor = yMin < floorThickness.get();
            }
            if (underFloor) {
                float delta = floorThickness.get() - yMin;
                vertices[8].y = vertices[8].y + delta;
                vertices[9].y = vertices[9].y + delta;
                vertices[10].y = vertices[10].y + delta;
                vertices[11].y = vertices[11].y + delta;
                vertices[12].y = vertices[12].y + delta;
                vertices[13].y = vertices[13].y + delta;
                vertices[14].y = vertices[14].y + delta;
                vertices[15].y = vertices[15].y + delta;
            }
        } else {
            // Door
            float topHole = Math.max(Math.max(vertices[8].y, vertices[12].y), Math.max(vertices[11].y, vertices[15].y));
            // A door keeps its sill on the floor and only its upper corners are cut down to the
            // wall top, so it shrinks rather than moves.
            float topWall = Math.max(Math.max(vertices[4].y, vertices[7].y), Math.max(vertices[5].y, vertices[6].y));
            boolean aboveCeiling = topHole > topWall;

            if (aboveCeiling) {
                vertices[8].y = topWall;
                vertices[11].y = topWall;
                vertices[12].y = topWall;
                vertices[15].y = topWall;
            }
        }
        // forceSet writes the clamped corners back while ignoreCallBack is up, so the stored hole
        // matches what was drawn.
        hole.get().HOLE_FRONT_UPPER_LEFT.forceSet(vertices[8]);
        hole.get().HOLE_FRONT_LOWER_LEFT.forceSet(vertices[9]);
        hole.get().HOLE_BACK_UPPER_LEFT.forceSet(vertices[12]);
        hole.get().HOLE_BACK_LOWER_LEFT.forceSet(vertices[13]);

        hole.get().HOLE_FRONT_LOWER_RIGHT.forceSet(vertices[10]);
        hole.get().HOLE_FRONT_UPPER_RIGHT.forceSet(vertices[11]);
        hole.get().HOLE_BACK_LOWER_RIGHT.forceSet(vertices[14]);
        hole.get().HOLE_BACK_UPPER_RIGHT.forceSet(vertices[15]);

        // Compute Hole dimensions
        holeHeight = vertices[9].distance(vertices[8]); // front
        holeWidth = vertices[8].distance(vertices[11]); // left

        ignoreCallBack = false;
    }

    /**
     * Converts a world point into wall-local coordinates: subtracts the translation of wallT3D,
     * then applies the inverse transform to the result as a Vector3f, which Java 3D transforms
     * without translation; with wallT3D only translating by (2, 0, 0), (2.5, 0, 0.05) becomes
     * (0.5, 0, 0.05). The argument is overwritten and returned.
     */
    Point3f transformEndPoints(Point3f endPoint) {
        final Transform3D T3D = new Transform3D();
        T3D.set(wallT3D);
        final Vector3f wallT3DTranslation = new Vector3f();
        T3D.get(wallT3DTranslation);
        final Vector3f endPointTranslation = new Vector3f(endPoint);
        endPointTranslation.sub(wallT3DTranslation);
        T3D.invert();
        T3D.transform(endPointTranslation);
        endPoint.set(endPointTranslation);
        return endPoint;
    }

    /**
     * Material, transparency and polygon attributes stay writable for later changes; the specular
     * colour is black so the wall shows no highlight, and back faces are culled.
     */
    private Appearance createAppearance() {
        final Material material = new Material();
        final Appearance app = new Appearance();
        app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
        app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);

        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setDiffuseColor(getColour());
        material.setSpecularColor(new Color3f());
        app.setMaterial(material);

        final PolygonAttributes polyAttrib = new PolygonAttributes();
        polyAttrib.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        polyAttrib.setCullFace(PolygonAttributes.CULL_BACK);
        app.setPolygonAttributes(polyAttrib);

        return app;
    }

    /**
     * Resizes the hole by moving each stored corner by an offset; when holeHeight is not positive
     * the hole counts as new and the offsets also carry its base y and the ±thickness/2 depth, so
     * corners starting at the origin land in place.
     */
    private void setHoleInWall(float holeWidth, float holeHeight) {
        ignoreCallBack = true; // prevent callbacks while the hole properties are updated
        if (holeWidth > getLength()) {
            holeWidth = length.get();
        }
        // if no hole defined from before, x is already at origin
        // y needs to be moved up to the middle for windows and floor if door
        final boolean isHoleNew = (this.holeHeight <= 0f) ? true : false;

        // Deltas are taken against the cached size, so an existing hole grows symmetrically in x;
        // going from width 0.8 to 1.0 gives x = 0.1, moving the left corners by -0.1 and the right
        // ones by +0.1.
        float deltaHeight = holeHeight - this.holeHeight;
        float deltaWidth = holeWidth - this.holeWidth;

        // update object fields
        this.holeHeight = holeHeight;
        this.holeWidth = holeWidth;

        final float depth = thickness.get() / 2;
        // A new door starts at floorThickness and a new window at half the wall height; an
        // existing hole gets no base offset.
        float y = isHoleNew ? ((type.get() == WallType.WALL_WITH_DOOR) ? floorThickness.get() : height.get() / 2) : 0f;
        // A window grows up and down by half the height change each, while a door keeps its lower
        // edge (negativeY stays y) and grows only upwards.
        if (type.get() != WallType.WALL_WITH_DOOR) {
            deltaHeight /= 2;
        }
        float x = deltaWidth / 2;

        // For a new 0.8 by 0.8 window in a 2.4 wall, y = 1.2 and deltaHeight = 0.4, giving a lower
        // y of 0.8, an upper y of 1.6 and x = ±0.4; a new 0.9 by 2.05 door with no floor gets y 0
        // to 2.05 and x = ±0.45.
        float negativeY = (type.get() == WallType.WALL_WITH_DOOR) ? y : y - deltaHeight;
        y = y + deltaHeight;
        float negativeZ = isHoleNew ? -depth : 0f;
        float positiveZ = isHoleNew ? depth : 0f;

        // front upper left
        Point3f point_FUL = new Point3f(-x, y, positiveZ);
        // front lower left
        Point3f point_FLL = new Point3f(-x, negativeY, positiveZ);
        // front lower right
        Point3f point_FLR = new Point3f(x, negativeY, positiveZ);
        // front upper right
        Point3f point_FUR = new Point3f(x, y, positiveZ);

        // Offsets are added to the stored corners rather than replacing them, which is why
        // resetHoles places new holes at the origin first.
        point_FUL.set(new Vec3(hole.get().HOLE_FRONT_UPPER_LEFT.get()).add_(point_FUL));
        point_FLL.set(new Vec3(hole.get().HOLE_FRONT_LOWER_LEFT.get()).add_(point_FLL));
        point_FLR.set(new Vec3(hole.get().HOLE_FRONT_LOWER_RIGHT.get()).add_(point_FLR));
        point_FUR.set(new Vec3(hole.get().HOLE_FRONT_UPPER_RIGHT.get()).add_(point_FUR));

        // back upper left
        Point3f point_BUL = new Point3f(-x, y, negativeZ);
        // back lower left
        Point3f point_BLL = new Point3f(-x, negativeY, negativeZ);
        // back lower right
        Point3f point_BLR = new Point3f(x, negativeY, negativeZ);
        // back upper right
        Point3f point_BUR = new Point3f(x, y, negativeZ);

        point_BUL.set(new Vec3(hole.get().HOLE_BACK_UPPER_LEFT.get()).add_(point_BUL));
        point_BLL.set(new Vec3(hole.get().HOLE_BACK_LOWER_LEFT.get()).add_(point_BLL));
        point_BLR.set(new Vec3(hole.get().HOLE_BACK_LOWER_RIGHT.get()).add_(point_BLR));
        point_BUR.set(new Vec3(hole.get().HOLE_BACK_UPPER_RIGHT.get()).add_(point_BUR));

        // store the new hole corners
        hole.get().HOLE_FRONT_UPPER_LEFT.forceSet(point_FUL);
        hole.get().HOLE_FRONT_LOWER_LEFT.forceSet(point_FLL);
        hole.get().HOLE_FRONT_LOWER_RIGHT.forceSet(point_FLR);
        hole.get().HOLE_FRONT_UPPER_RIGHT.forceSet(point_FUR);

        hole.get().HOLE_BACK_UPPER_LEFT.forceSet(point_BUL);
        hole.get().HOLE_BACK_LOWER_LEFT.forceSet(point_BLL);
        hole.get().HOLE_BACK_LOWER_RIGHT.forceSet(point_BLR);
        hole.get().HOLE_BACK_UPPER_RIGHT.forceSet(point_BUR);
        ignoreCallBack = false;
    }

    /**
     * Moves every front hole corner to z = +thickness/2 and every back one to -thickness/2,
     * keeping x and y, so the hole still passes right through after a thickness change.
     */
    private void applyThickness() {
        ignoreCallBack = true; // prevent callbacks while the hole properties are updated
        float depth = thickness.get() / 2;
        Vec3 checkZ = new Vec3(0, 0, 1);
        Vec3 setZ = new Vec3(0, 0, depth);
        setValueForProperty(hole.get().HOLE_FRONT_UPPER_LEFT, checkZ, setZ);
        setValueForProperty(hole.get().HOLE_FRONT_LOWER_LEFT, checkZ, setZ);
        setValueForProperty(hole.get().HOLE_FRONT_LOWER_RIGHT, checkZ, setZ);
        setValueForProperty(hole.get().HOLE_FRONT_UPPER_RIGHT, checkZ, setZ);

        setZ.scale(-1);
        setValueForProperty(hole.get().HOLE_BACK_UPPER_LEFT, checkZ, setZ);
        setValueForProperty(hole.get().HOLE_BACK_LOWER_LEFT, checkZ, setZ);
        setValueForProperty(hole.get().HOLE_BACK_LOWER_RIGHT, checkZ, setZ);
        setValueForProperty(hole.get().HOLE_BACK_UPPER_RIGHT, checkZ, setZ);
        ignoreCallBack = false;
    }

    /**
     * Overwrites only the components whose mask value in valuesToBeChecked equals exactly 1,
     * taking them from valuesToBeSet, edits the stored point object in place and writes it back
     * with forceSet; any null argument or null stored point makes it return unchanged.
     */
    void setValueForProperty(Property<Point3f> propToBeChecked, Vec3 valuesToBeChecked, Vec3 valuesToBeSet) {
        if (propToBeChecked == null || propToBeChecked.get() == null || valuesToBeChecked == null
                || valuesToBeSet == null) return;

        Point3f pointToBeChecked = propToBeChecked.get();
        if (valuesToBeChecked.x == 1) {
            pointToBeChecked.setX(valuesToBeSet.getX());
        }
        if (valuesToBeChecked.y == 1) {
            pointToBeChecked.setY(valuesToBeSet.getY());
        }
        if (valuesToBeChecked.z == 1) {
            pointToBeChecked.setZ(valuesToBeSet.getZ());
        }
        propToBeChecked.forceSet(pointToBeChecked);
    }

    public void setLength(float length) {
        this.length.set(length);
    }

    /**
     * After the height is set, only the front upper-left corner is compared with height plus floor
     * thickness; if it is higher, all four upper corners are lowered to that level and the wall is
     * rebuilt, so height 2.0 with floor 0.1 gives a limit of 2.1.
     */
    public void setHeight(float height) {
        this.height.set(height);

        final float margine = (height + floorThickness.get());
        // adjust holes heights if the margine exceed wall height
        if (hole.get().HOLE_FRONT_UPPER_LEFT.get().y > margine) {
            ignoreCallBack = true; // prevent callbacks while the hole properties are updated
            Point3f hfl = hole.get().HOLE_FRONT_UPPER_LEFT.get();
            hfl.y = margine;
            hole.get().HOLE_FRONT_UPPER_LEFT.set(hfl);

            Point3f hfr = hole.get().HOLE_FRONT_UPPER_RIGHT.get();
            hfr.y = margine;
            hole.get().HOLE_FRONT_UPPER_RIGHT.set(hfr);

            Point3f hbl = hole.get().HOLE_BACK_UPPER_LEFT.get();
            hbl.y = margine;
            hole.get().HOLE_BACK_UPPER_LEFT.set(hbl);

            Point3f hbr = hole.get().HOLE_BACK_UPPER_RIGHT.get();
            hbr.y = margine;
            hole.get().HOLE_BACK_UPPER_RIGHT.set(hbr);
            ignoreCallBack = false;
            update();
        }
    }

    public void setFloorThickness(float floorThickness) {
        this.floorThickness.set(floorThickness);
    }

    /**
     * Only door and window holes are moved; all eight corners shift by new minus old thickness, so
     * going from 0 to 0.2 gives difference -0.2 and each y rises by 0.2.
     */
    private void updateFloorThickness(float oldFloorThickness, float newFloorThickness) {
        if (MathUtils.isEqual(newFloorThickness, oldFloorThickness)) return;

        if (type.get() != WallType.WALL) {

            // calculate the difference: if the floor is higher the hole will be
            // moved up, if it's lower it will be moved down
            float difference = oldFloorThickness - newFloorThickness;

            ignoreCallBack = true; // prevent callbacks while the hole properties are updated
            // front lower left
            updateHoleProperty(hole.get().HOLE_FRONT_LOWER_LEFT, difference);
            // front lower right
            updateHoleProperty(hole.get().HOLE_FRONT_LOWER_RIGHT, difference);
            // back lower left
            updateHoleProperty(hole.get().HOLE_BACK_LOWER_LEFT, difference);
            // back lower right
            updateHoleProperty(hole.get().HOLE_BACK_LOWER_RIGHT, difference);

            // front upper left
            updateHoleProperty(hole.get().HOLE_FRONT_UPPER_LEFT, difference);
            // front upper right
            updateHoleProperty(hole.get().HOLE_FRONT_UPPER_RIGHT, difference);
            // back upper left
            updateHoleProperty(hole.get().HOLE_BACK_UPPER_LEFT, difference);
            // back upper right
            updateHoleProperty(hole.get().HOLE_BACK_UPPER_RIGHT, difference);
            ignoreCallBack = false;
        }
    }

    /**
     * Subtracts difference from the stored point's y in place and writes it back with set.
     */
    private void updateHoleProperty(Property<Point3f> propToBeUpdated, float difference) {
        Point3f pointToBeUpdated = propToBeUpdated.get();
        pointToBeUpdated.y -= difference;
        propToBeUpdated.set(pointToBeUpdated);
    }

    public void setCeilingThickness(float ceilingThickness) {
        this.ceilingThickness.set(ceilingThickness);
    }

    /**
     * Copies the transform without a rebuild; it affects corners converted in later builds and the
     * world-space getters.
     */
    public void setTransform(Transform3D transform) {
        this.wallT3D.set(transform);
    }

    public void updateStartPoints(Point3d[] startPoints) {
        setStartPoints(startPoints);

        update();
    }

    /**
     * Passes elements 0 and 1 to wall.setLeftCorners; a null array is ignored, any other array
     * must hold at least two points, and nothing is rebuilt here.
     */
    public void setStartPoints(Point3d[] startPoints) {
        if (startPoints != null) {
            wall.setLeftCorners(new Point3f(startPoints[0]), new Point3f(startPoints[1]));
        }
    }

    /**
     * Reads slots 3 and 0 of the built geometry, the left-back and left-front floor corners in
     * local space, and maps them to world space with wallT3D; element 0 is back and element 1
     * front.
     */
    public Point3d[] getStartPoints() {
        final Point3d[] startPoints = new Point3d[2];
        startPoints[0] = new Point3d();
        startPoints[1] = new Point3d();
        boxArray.getCoordinate(3, startPoints[0]);
        boxArray.getCoordinate(0, startPoints[1]);

        wallT3D.transform(startPoints[0]);
        wallT3D.transform(startPoints[1]);
        return startPoints;
    }

    /**
     * Same corners as getStartPoints, left in local space.
     */
    public Point3d[] getStartPointsLocal() {
        final Point3d[] startPoints = new Point3d[2];
        startPoints[0] = new Point3d();
        startPoints[1] = new Point3d();
        boxArray.getCoordinate(3, startPoints[0]);
        boxArray.getCoordinate(0, startPoints[1]);

        return startPoints;
    }

    /**
     * The back corner is passed first to wall.setRightCorners, then the front one; nothing is
     * rebuilt until update runs.
     */
    public void setEndPoints(Point3d rightFrontCorner, Point3d rightBackCorner) {
        wall.setRightCorners(new Point3f(rightBackCorner), new Point3f(rightFrontCorner));
    }

    /**
     * Reads slots 2 and 1, the right-back then right-front floor corners, and maps them to world
     * space; getEndPointsLocal skips the transform.
     */
    public Point3d[] getEndPoints() {
        final Point3d[] startPoints = new Point3d[2];
        startPoints[0] = new Point3d();
        startPoints[1] = new Point3d();
        boxArray.getCoordinate(2, startPoints[0]);
        boxArray.getCoordinate(1, startPoints[1]);

        wallT3D.transform(startPoints[0]);
        wallT3D.transform(startPoints[1]);
        return startPoints;
    }

    public Point3d[] getEndPointsLocal() {
        final Point3d[] startPoints = new Point3d[2];
        startPoints[0] = new Point3d();
        startPoints[1] = new Point3d();
        boxArray.getCoordinate(2, startPoints[0]);
        boxArray.getCoordinate(1, startPoints[1]);

        return startPoints;
    }

    /**
     * Expects at least eight corners ordered front lower-left, front upper-left, back lower-left,
     * back upper-left, then the right-hand four in the same pattern; shorter arrays are ignored.
     * After the flag is lowered, the front lower-left corner is written again with forceSet, so
     * the last write happens with callbacks enabled.
     */
    public void setHoleCoordinates(Point3f[] coordinates) {
        if (coordinates.length < 8) return;
        ignoreCallBack = true; // prevent callbacks while the hole properties are updated
        hole.get().HOLE_FRONT_LOWER_LEFT.set(coordinates[0]);
        hole.get().HOLE_FRONT_UPPER_LEFT.set(coordinates[1]);

        hole.get().HOLE_BACK_LOWER_LEFT.set(coordinates[2]);
        hole.get().HOLE_BACK_UPPER_LEFT.set(coordinates[3]);

        hole.get().HOLE_FRONT_LOWER_RIGHT.set(coordinates[4]);
        hole.get().HOLE_FRONT_UPPER_RIGHT.set(coordinates[5]);

        hole.get().HOLE_BACK_LOWER_RIGHT.set(coordinates[6]);
        hole.get().HOLE_BACK_UPPER_RIGHT.set(coordinates[7]);
        ignoreCallBack = false;
        hole.get().HOLE_FRONT_LOWER_LEFT.forceSet(hole.get().HOLE_FRONT_LOWER_LEFT.get());
    }

    public Color3f getColour() {
        return color.get();
    }

    public void setColour(Color3f color) {
        this.color.set(color);
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    /**
     * Full extent of the geometry in y; height 2.4, floor 0.2 and ceiling 0.1 give 2.7.
     */
    public float getTotalHeight() {
        return getHeight() + floorThickness.get() + ceilingThickness.get();
    }

    public float getHeight() {
        return height.get();
    }

    public float getLength() {
        return length.get();
    }

    public float getThickness() {
        return thickness.get();
    }

    public boolean hasHole() {
        return (type.get() != WallType.WALL);
    }

    public WallType getType() {
        return type.get();
    }

    public void setType(WallType type) {
        this.type.set(type);
    }

    /**
     * Measured along the front-left edge of the stored hole; zero for a plain wall.
     */
    public float getHoleHeight() {
        if (hasHole()) {
            return hole.get().HOLE_FRONT_UPPER_LEFT.get().distance(hole.get().HOLE_FRONT_LOWER_LEFT.get());
        }
        return 0;
    }

    /**
     * Accepts heights from 0 up to but not including the wall height and keeps the current width;
     * any other value is ignored.
     */
    public void setHoleHeight(float holeHeight) {
        if ((holeHeight < getHeight()) && (holeHeight >= 0)) {
            setHoleInWall(getHoleWidth(), holeHeight);
            update();
        }

    }

    public float getHoleWidth() {
        if (hasHole()) { return hole.get().HOLE_FRONT_UPPER_LEFT.get()
                .distance(hole.get().HOLE_FRONT_UPPER_RIGHT.get()); }
        return 0;
    }

    /**
     * Accepts widths from 0 up to but not including the length and keeps the current height; any
     * other value is ignored.
     */
    public void setHoleWidth(float holeWidth) {
        if ((holeWidth < length.get()) && (holeWidth >= 0)) {
            setHoleInWall(holeWidth, getHoleHeight());
            update();
        }
    }

    /**
     * Puts every corner at the origin and zeroes the cached size, which makes the next
     * setHoleInWall treat the hole as new.
     */
    private void resetHoles() {
        ignoreCallBack = true; // prevent callbacks while the hole properties are updated

        holeWidth = 0f;
        holeHeight = 0f;
        hole.get().HOLE_FRONT_LOWER_LEFT.set(new Point3f());
        hole.get().HOLE_FRONT_UPPER_LEFT.set(new Point3f());
        hole.get().HOLE_BACK_LOWER_LEFT.set(new Point3f());
        hole.get().HOLE_BACK_UPPER_LEFT.set(new Point3f());

        hole.get().HOLE_FRONT_LOWER_RIGHT.set(new Point3f());
        hole.get().HOLE_FRONT_UPPER_RIGHT.set(new Point3f());
        hole.get().HOLE_BACK_LOWER_RIGHT.set(new Point3f());
        hole.get().HOLE_BACK_UPPER_RIGHT.set(new Point3f());
        ignoreCallBack = false;
    }

    @Override
    public BranchGroup getObject() {
        return root;
    }

    public static void main(String[] args) {
        // Opens this wall type in ParametricObjectViewer for standalone viewing.
        ParametricObjectViewer.view(POWall.class);
    }

}
