/*
 * Builds a surface whose width and depth snap to whole multiples of snapDistance, and draws a grid
 * of lines just above its top face. The lines are split into thin minor lines and thicker, darker
 * major lines, with a major line every majorLineInterval cells. The resizing setters turn a
 * requested size into cell counts (gridWidth, gridDepth) and pass the snapped size to
 * ImageSurface, so each size stays equal to its count times snapDistance. update() rebuilds the
 * line geometry from those counts and places it under a DistanceLOD that hides the grid beyond 512
 * snap distances. setGridColour and setSnapDistance change the live appearances and LOD only once
 * update() has created them.
 */
package no.zenriro.hvrc.create.util.parametric.equipment;

import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Surface with a regular grid of thin lines to simulate adhesive mosaic tiles.
 * @deprecated Legacy class.
 */
@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = "SE_BAD_FIELD",
        justification = "Legacy class, not serialized anymore")
public class MosaicSurface extends ImageSurface {

    /**
     * Edge length of one grid cell; the snapped width and depth are whole multiples of it.
     */
    private float snapDistance = 0.024f;
    /**
     * Cell counts across X and Z; each direction draws one more line than it has cells.
     */
    private int gridWidth = 1;
    private int gridDepth = 1;
    private Color3f gridColour = new Color3f();
    /**
     * Lines whose index from the negative edge is a multiple of this are major lines; zero or less
     * gives no major lines.
     */
    private int majorLineInterval = 0;

    /**
     * Minor line appearance, assigned in update() and null until the first update, which
     * setGridColour checks before using it.
     */
    private Appearance lineAppearance;
    // Appearance for major grid lines:
    private Appearance majorLineAppearance;
    // Switch between different grid detail:
    private DistanceLOD distanceLod;

//----------------------------------------------------------------------
// Construction
//----------------------------------------------------------------------

    public MosaicSurface() {
        // The starting grid colour is the diffuse colour of a new Material, darkened once with
        // java.awt.Color.darker().
        Material mat = new Material();
        mat.getDiffuseColor(gridColour);
        gridColour.set((new java.awt.Color(gridColour.x, gridColour.y, gridColour.z).darker()).getColorComponents(null));

        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/parametric/equipment/equipment");
        setCategory(bundle.getString("Equipment"));
        setModelName(bundle.getString("MosaicSurface"));
        setUpdateMode(UPDATE_AUTOMATIC);
    }

//----------------------------------------------------------------------
// ImageSurface overrides
//----------------------------------------------------------------------

    @Override
    public void setDimensions(Tuple3f dim) {
        // Width must be a multiple of snap distance:
        gridWidth = Math.max(1, Math.round(dim.x / snapDistance));
        // Each axis rounds to the nearest cell count, with at least one cell. With snapDistance
        // 0.024, a width of 0.1 gives round(4.17) = 4 cells and a width of 0.096. A width of 0.01
        // gives round(0.42) = 0, which is raised to 1 cell of 0.024.
        gridDepth = Math.max(1, Math.round(dim.z / snapDistance));
        // Height passes through unchanged; only X and Z are snapped.
        super.setDimensions(new Vector3f(gridWidth * snapDistance, dim.y,
                                        gridDepth * snapDistance));
    }

    @Override
    public void setWidth(float width) {
        // Same snapping for one axis: 0.05 / 0.024 = 2.08 rounds to 2 cells, giving a width of
        // 0.048.
        gridWidth = Math.max(1, Math.round(width / snapDistance));
        super.setWidth(gridWidth * snapDistance);
    }

    @Override
    public void setDepth(float depth) {
        gridDepth = Math.max(1, Math.round(depth / snapDistance));
        super.setDepth(gridDepth *snapDistance);
    }

//----------------------------------------------------------------------
// Accessors
//----------------------------------------------------------------------

    public void setSnapDistance(float snapDistance) {
        this.snapDistance = snapDistance;
        // distanceLod is created in update(), which applies the distance itself.
        if (distanceLod != null) {
            updateDistance();
        }
        // The cell counts are kept and the size is rescaled. With 4 cells, changing snapDistance
        // from 0.024 to 0.03 makes the width 0.12, and the height is reused from getHeight().
        super.setDimensions(new Vector3f(gridWidth * this.snapDistance, getHeight(),
                                        gridDepth * this.snapDistance));
    }

    public float getSnapDistance() {
        return snapDistance;
    }

    public void setGridWidth(int gridWidth) {
        // The count is taken as given, and the width becomes exactly count times snapDistance; 10
        // cells at 0.024 give 0.24.
        this.gridWidth = gridWidth;
        super.setWidth(this.gridWidth * snapDistance);
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public void setGridHeight(int gridDepth) {
        // Despite the name, this sets the Z cell count gridDepth and sizes the depth the same way
        // setGridWidth sizes the width.
        this.gridDepth = gridDepth;
        super.setDepth(this.gridDepth * snapDistance);
    }

    public int getGridHeight() {
        return gridDepth;
    }

    @Override
    public void setColour(Color3f colour) {
        super.setColour(colour);
    }

    public void setGridColour(Color3f colour) {
        // The stored colour is used by the next update(). If update() has already built the
        // appearances, the minor material gets the colour now and the major material gets its
        // darker() shade, matching what update() assigns.
        gridColour.set(colour);
        if (lineAppearance != null) {
            lineAppearance.getMaterial().setDiffuseColor(gridColour);
            Color3f darker = new Color3f((new java.awt.Color(gridColour.x, gridColour.y, gridColour.z).darker()).getColorComponents(null));
            if (majorLineAppearance != null) {
                majorLineAppearance.getMaterial().setDiffuseColor(darker);
            }
        }
    }

    public Color3f getGridColour() {
        // Returns a copy, so callers can change the grid colour only through setGridColour.
        return new Color3f(gridColour);
    }

    public void setMajorLineInterval(int majorLineInterval) {
        // Rebuilds at once, because the major/minor split is fixed into the line arrays when
        // update() builds them.
        this.majorLineInterval = majorLineInterval;
        update();
    }

    public int getMajorLineInterval() {
        return majorLineInterval;
    }

//----------------------------------------------------------------------
// Internal appearance editing
//----------------------------------------------------------------------

    @Override
    protected Appearance createAppearance() {
        Appearance appearance = super.createAppearance();

        // Polygon offset pushes the surface back behind the grid lines:
        PolygonAttributes pa = new PolygonAttributes();
        // Offset and factor of 1 push the surface's depth values slightly back, so lines drawn at
        // nearly the same height pass the depth test.
        pa.setPolygonOffset(1.0f);
        pa.setPolygonOffsetFactor(1.0f);
        appearance.setPolygonAttributes(pa);
        return appearance;
    }

//----------------------------------------------------------------------
// Base class overrides
//----------------------------------------------------------------------

    @Override
    public void update() {
        // The base update runs first; the grid built below is then added to rootBG.
        super.update();

        // A near-zero snap distance or an empty width or depth leaves the grid out entirely.
        if (getSnapDistance() < 1e-6 || getWidth() <= 0 || getDepth() <= 0) {
            return;
        }

        int widthCount = 1 + gridWidth;
        int depthCount = 1 + gridDepth;
        int majorWidthCount = 0;
        int majorDepthCount = 0;
        if (majorLineInterval > 0) {
            // Counts the indexes 0..gridWidth that are multiples of the interval. gridWidth 10,
            // gridDepth 5 and interval 5 give 3 major lines along X (0, 5, 10) and 2 along Z (0,
            // 5).
            majorWidthCount = gridWidth / majorLineInterval + 1;
            majorDepthCount = gridDepth / majorLineInterval + 1;
        }

        // Slightly increase height to ensure appears above the surface:
        float gridHeight = getHeight() / 2.0f + 0.0005f;

        // Line coordinates:
        int majorTotalCount = majorWidthCount + majorDepthCount;
        // The remaining lines are minor: 11 + 6 - 5 = 12 in that example. Each line takes two
        // vertices of three floats, so six floats per line.
        int minorTotalCount = widthCount + depthCount - majorTotalCount;
        float[] majorCoordinates = new float[majorTotalCount * 3 * 2];
        float[] minorCoordinates = new float[minorTotalCount * 3 * 2];

        // Indices for array element pairs:
        int majorIndex = 0;
        // Each index moves six floats per line written into its own array, so both arrays end
        // exactly full.
        int minorIndex = 0;

        // Create lines parallel to Z-axis:
        for (int i = 0; i < widthCount; i++) {

            // Let every majorLineInterval-th line be a major line:
            int index = minorIndex;
            float[] lineCoords = minorCoordinates;
            if (majorLineInterval > 0 && i % majorLineInterval == 0) {
                index = majorIndex;
                lineCoords = majorCoordinates;
                majorIndex += 6;
            }
            else {
                minorIndex += 6;
            }

            float w = -getWidth() / 2.0f + i * getSnapDistance();
            lineCoords[index + 0] = w;
            lineCoords[index + 1] = gridHeight;
            lineCoords[index + 2] = -getDepth() / 2.0f;
            lineCoords[index + 3] = w;
            lineCoords[index + 4] = gridHeight;
            lineCoords[index + 5] = getDepth() / 2.0f;
        }

        // Create lines parallel to X-axis:
        for (int i = 0; i < depthCount; i++) {

            // Let every majorLineInterval-th line be a major line:
            int index = minorIndex;
            float[] lineCoords = minorCoordinates;
            if (majorLineInterval > 0 && i % majorLineInterval == 0) {
                index = majorIndex;
                lineCoords = majorCoordinates;
                majorIndex += 6;
            }
            else {
                minorIndex += 6;
            }

            // Same placement along Z, with each line spanning the full width.
            float d = -getDepth() / 2.0f + i * getSnapDistance();
            lineCoords[index + 0] = -getWidth() / 2.0f;
            lineCoords[index + 1] = gridHeight;
            lineCoords[index + 2] = d;
            lineCoords[index + 3] = getWidth() / 2.0f;
            lineCoords[index + 4] = gridHeight;
            lineCoords[index + 5] = d;
        }

        // Create line normals, all normals pointing straight up:
        float[] minorNormals = new float[minorCoordinates.length];
        // One upward normal per vertex, two vertices per line.
        for (int i = 0; i < minorTotalCount * 2; i++) {
            minorNormals[i * 3 + 0] = 0.0f;
            minorNormals[i * 3 + 1] = 1.0f;
            minorNormals[i * 3 + 2] = 0.0f;
        }
        float[] majorNormals = new float[majorCoordinates.length];
        for (int i = 0; i < majorTotalCount * 2; i++) {
            majorNormals[i * 3 + 0] = 0.0f;
            majorNormals[i * 3 + 1] = 1.0f;
            majorNormals[i * 3 + 2] = 0.0f;
        }

        // Create geometry array of minor lines:
        LineArray lineArray = new LineArray(minorTotalCount * 2, LineArray.COORDINATES | LineArray.NORMALS);
        lineArray.setCoordinates(0, minorCoordinates);
        lineArray.setNormals(0, minorNormals);

        // Create appearance of minor lines:
        lineAppearance = (Appearance)appearance.cloneNodeComponent(true);
        // The lines use a clone of the surface appearance, given gridColour as diffuse colour and
        // a black specular colour so they show no highlights.
        lineAppearance.getMaterial().setDiffuseColor(gridColour);
        lineAppearance.getMaterial().setSpecularColor(new Color3f());
        Shape3D lineShape = new Shape3D(lineArray, lineAppearance);

        BranchGroup minorBG = new BranchGroup();
        minorBG.addChild(lineShape);

        // Create major lines:
        if (majorTotalCount > 0) {
            // Create geometry array of major lines:
            LineArray majorLineArray = new LineArray(majorTotalCount * 2, LineArray.COORDINATES | LineArray.NORMALS);
            majorLineArray.setCoordinates(0, majorCoordinates);
            majorLineArray.setNormals(0, majorNormals);

            // Colour of major lines (darker):
            Color3f colour = new Color3f((new java.awt.Color(gridColour.x, gridColour.y, gridColour.z).darker()).getColorComponents(null));

            // Appearance of major lines:
            majorLineAppearance = (Appearance)appearance.cloneNodeComponent(true);
            // Major lines are two pixels wide and use gridColour darkened once with darker(), the
            // same shade setGridColour applies later.
            LineAttributes lineAttr = new LineAttributes();
            lineAttr.setLineWidth(2.0f);
            majorLineAppearance.setLineAttributes(lineAttr);
            majorLineAppearance.getMaterial().setDiffuseColor(colour);
            majorLineAppearance.getMaterial().setSpecularColor(new Color3f());
            Shape3D majorLineShape = new Shape3D(majorLineArray, majorLineAppearance);

            // Major lines share the minor group, so the LOD shows or hides both sets together.
            minorBG.addChild(majorLineShape);
        }

        // Create switch between different grid detail:
        Switch lineSwitch = new Switch();
        // Child 0 holds the grid and child 1 is empty. The DistanceLOD selects child 0 within its
        // distance and child 1 beyond it, which hides the grid from far away.
        lineSwitch.addChild(minorBG);
        lineSwitch.addChild(new BranchGroup());
        lineSwitch.setWhichChild(0);
        // Lets the LOD behaviour change the selected child while the scene is live.
        lineSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

        BranchGroup lodBG = new BranchGroup();
        lodBG.setCapability(BranchGroup.ALLOW_DETACH);
        lodBG.addChild(lineSwitch);

        // Level of detail (switch):
        distanceLod = new DistanceLOD(new float[]{1.0f});
        distanceLod.addSwitch(lineSwitch);
        // Infinite scheduling bounds keep the LOD behaviour active wherever the viewer is.
        distanceLod.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
        updateDistance();
        lodBG.addChild(distanceLod);

        rootBG.addChild(lodBG);
    }

    private Color3f createDarker(Color3f colour) {
        float diff = 0.05f;
        Color3f darker =
            new Color3f(colour.x - diff, colour.y - diff, colour.z - diff);
        darker.clampMin(0.0f);
        return darker;
    }

    /**
     * Needs distanceLod to exist. With the default snapDistance of 0.024, the threshold is 12.288.
     */
    private void updateDistance() {
        // Show grid in distances up to snap distance times 512:
        distanceLod.setDistance(0, snapDistance * 512.0f);
    }

//----------------------------------------------------------------------
// Test main routine
//----------------------------------------------------------------------

    public static void main(String[] args) {
        ParametricObjectViewer.view(MosaicSurface.class);
    }
}
