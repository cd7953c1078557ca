/*
 * Lays a line grid over a wrapped POImageSurface, with gridWidth by gridDepth square cells, each
 * snapDistance wide. The grid counts and snapDistance set the inner surface's size, while the
 * dimension and width/depth setters turn lengths back into whole cell counts. Each rebuild in
 * update writes minor lines, plus major lines when majorLineInterval exceeds 1, into separate
 * LineArrays. It hangs them under a Switch driven by a DistanceLOD that hides the grid beyond
 * snapDistance * 512, and swaps the result into detachBG. Image and color calls go to the inner
 * surface.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;
import java.net.URI;
import java.net.URL;

import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.vecmath.Color3f;

public class POMosaicSurface extends DefaultPropertyOwner implements ParametricObject,
        DimensionObject, SetImageUrl, ArchiveLoader.SupportsArchiveLoader, SetColor {
    public final Property<Integer> gridWidth;
    public final Property<Integer> gridDepth;
    public final Property<Color3f> gridColor;
    public final Property<Float> snapDistance;
    public final Property<Integer> majorLineInterval;

    /**
     * The inner surface draws the image; its root branch and detachBG together form rootBG.
     */
    private final POImageSurface imageSurface = new POImageSurface();
    private final Appearance lineAppearance = ImageBoxGeometry.createAppearance();
    /**
     * Major lines are drawn 2 units wide, in a darker shade of the grid color.
     */
    private final Appearance majorLineAppearance = ImageBoxGeometry.createAppearance();
    /**
     * A new DistanceLOD is made on each update, and updateDistance writes its switching distance.
     */
    private DistanceLOD distanceLod;
    /**
     * Its children are replaced on each rebuild, so rootBG itself never changes.
     */
    private final BranchGroup detachBG = SGUtils.createBranchGroup();

    private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(imageSurface.getObject(), detachBG);

    public POMosaicSurface() {
        gridWidth = addObjectProperty("gridWidth", 1);
        gridDepth = addObjectProperty("gridDepth", 1);
        gridColor = addObjectProperty("gridColor", SGUtils.getDiffuseColor(lineAppearance.getMaterial()));
        snapDistance = addObjectProperty("snapDistance", 0.024f);
        majorLineInterval = addObjectProperty("majorLineInterval", 0);

        {
            LineAttributes lineAttr = new LineAttributes();
            lineAttr.setLineWidth(2f);

            majorLineAppearance.setLineAttributes(lineAttr);
        }

        Color3f material = SGUtils.getDiffuseColor(new Material());
        // The starting grid color is the default Material diffuse color, made darker with
        // java.awt.Color.darker.
        setGridColor(new Color3f((new java.awt.Color(material.x, material.y, material.z).darker()).getColorComponents(null)));

        {
            // Turns the inner surface's current size into cell counts through getGrids.
            setDimension(new Vec3(imageSurface.getWidth(), 0, imageSurface.getDepth()));
        }

        // Adds the inner surface's public fields to this object's list, so both are exposed
        // together.
        publicFields.addAll(imageSurface.publicFields);
    }

    public void ownerPropertyChange(PropertyChangeEvent e) {
        if (e.getSource() == snapDistance) {
            updateDistance();
        }

        // Any change to a count or to the cell size resizes the inner surface to count *
        // snapDistance; 10 cells of 0.024 give 0.24.
        if (e.getSource() == gridWidth || e.getSource() == gridDepth || e.getSource() == snapDistance) {
            imageSurface.setDimension(new Vec3(gridWidth.get() * snapDistance.get(), 0, gridDepth.get() * snapDistance.get()));
        } else if (e.getSource() == gridColor) {
            lineAppearance.getMaterial().setDiffuseColor(gridColor.get());

            Color3f c = new Color3f((new java.awt.Color(gridColor.get().x, gridColor.get().y, gridColor.get().z).darker()).getColorComponents(null));
            majorLineAppearance.getMaterial().setDiffuseColor(c);
        }

        // Every property change ends in a full grid rebuild.
        update();
    }

    @Override
    public void setDimension(Vec3 dimension) {
        gridWidth.set(getGrids(dimension.x));
        gridDepth.set(getGrids(dimension.z));
    }

    @Override
    public Vec3 getDimension() {
        return new Vec3(getWidth(), imageSurface.getHeight(), getDepth());
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XZ;
    }

    public void setWidth(float value) {
        gridWidth.set(getGrids(value));
    }

    /**
     * Rounds length / snapDistance to the nearest whole cell count, with a minimum of 1: 0.1 /
     * 0.024 ≈ 4.17 gives 4, and 0.01 gives 1.
     */
    private int getGrids(float value) {
        return Math.max(1, Math.round(value / snapDistance.get()));
    }

    public float getWidth() {
        return imageSurface.getWidth();
    }

    public void setDepth(float value) {
        gridDepth.set(Math.max(1, Math.round(value / snapDistance.get())));
    }

    public float getDepth() {
        return imageSurface.getDepth();
    }

    public void setSnapDistance(float value) {
        snapDistance.set(value);
    }

    public float getSnapDistance() {
        return snapDistance.get();
    }

    public void setGridWidth(int value) {
        gridWidth.set(value);
    }

    public int getGridWidth() {
        return gridWidth.get();
    }

    /**
     * The bean name GridHeight reads and writes the depth count.
     */
    public void setGridHeight(int value) {
        gridDepth.set(value);
    }

    public int getGridHeight() {
        return gridDepth.get();
    }

    @Override
    public void setColor(Color3f color) {
        imageSurface.setColor(color);
    }

    public Color3f getColor() {
        return imageSurface.getColor();
    }

    public void setGridColor(Color3f color) {
        gridColor.set(color);
    }

    public Color3f getGridColor() {
        return gridColor.get();
    }

    public void setMajorLineInterval(int value) {
        majorLineInterval.set(value);
    }

    public int getMajorLineInterval() {
        return majorLineInterval.get();
    }

    public void setShowImage(boolean value) {
        imageSurface.setShowImage(value);
    }

    public boolean isShowImage() {
        return imageSurface.isShowImage();
    }

    private void update() {
        // Skips the rebuild when the cell size is too small to divide by or the surface has no
        // area, leaving the previous lines in place.
        if (getSnapDistance() < 0.000001) {
            return;
        }

        if (getWidth() <= 0 || getDepth() <= 0) {
            return;
        }

        // There is one line per cell boundary, so n cells need n + 1 lines in each direction.
        int subWidth = 1 + this.gridWidth.get();
        int subHeight = 1  +this.gridDepth.get();

        int majorVerts = 0;
        int majorGridWidth = 0;
        int majorGridHeight = 0;
        // A line is major when its index is a multiple of the interval, and indices 0..gridWidth
        // hold gridWidth / interval + 1 of them; 10 by 4 cells with interval 5 give majors at x
        // indices 0, 5, 10 and z index 0, so 4 in all.
        if (majorLineInterval.get() > 1) {
            majorGridWidth = gridWidth.get() / majorLineInterval.get() + 1; // +1 for side border
            majorGridHeight = gridDepth.get() / majorLineInterval.get() + 1; // +1 for front border

            majorVerts = majorGridWidth + majorGridHeight;
        }

        float y = imageSurface.getHeight() + 0.0005f; // Small offset above the surface to prevent z-fighting.

        // These count lines, and each line takes two vertices of three floats; the example gives
        // 11 + 5 - 4 = 12 minor lines.
        int totalVerts = subWidth + subHeight - majorVerts;

        float[] verts = new float[totalVerts * 3 * 2];

        float[] majorVerts_ = new float[majorVerts * 3 * 2];

        // Separate write positions into the minor and major arrays, each advancing six floats per
        // line.
        int iLod = 0;
        int iLod_ = 0;
        for (int i = 0; i < subWidth; i++) {
            int mod = iLod;
            float[] verts__ = verts;

            if (majorLineInterval.get() > 1 && (i % majorLineInterval.get() == 0)) {
                mod = iLod_;
                verts__ = majorVerts_;
                iLod_ += 6;
            } else {
                iLod += 6;
            }

            // Lines are centered on the origin, and each runs along Z across the full depth at one
            // cell step in X.
            float x = -getWidth() / 2 + i * getSnapDistance();
            verts__[mod + 0] = x;
            verts__[mod + 1] = y;
            verts__[mod + 2] = -getDepth() / 2;

            verts__[mod + 3] = x;
            verts__[mod + 4] = y;
            verts__[mod + 5] = getDepth() / 2;
        }
        for (int i = 0; i < subHeight; i++) {
            int mod = iLod;
            float[] verts__ = verts;

            if (majorLineInterval.get() > 1 && (i % majorLineInterval.get() == 0)) {
                mod = iLod_;
                verts__ = majorVerts_;
                iLod_ += 6;
            } else {
                iLod += 6;
            }

            // The second pass draws lines along X, one at each cell step in Z.
            float z = -getDepth() / 2 + i * getSnapDistance();
            verts__[mod + 0] = -getWidth() / 2;
            verts__[mod + 1] = y;
            verts__[mod + 2] = z;

            verts__[mod + 3] = getWidth() / 2;
            verts__[mod + 4] = y;
            verts__[mod + 5] = z;
        }

        // All normals point up along Y.
        float[] normals = new float[verts.length];
        for (int i = 0; i < totalVerts * 2; i++) {
            normals[i * 3 + 0] = 0;
            normals[i * 3 + 1] = 1;
            normals[i * 3 + 2] = 0;
        }

        float[] majorNormals = new float[majorVerts_.length];
        for (int i = 0; i < majorVerts * 2; i++) {
            majorNormals[i * 3 + 0] = 0;
            majorNormals[i * 3 + 1] = 1;
            majorNormals[i * 3 + 2] = 0;
        }

        LineArray lineArray = new LineArray(totalVerts * 2, LineArray.COORDINATES | LineArray.NORMALS);
        lineArray.setCoordinates(0, verts);
        lineArray.setNormals(0, normals);

        // With an interval of 1, no line goes to the major array, so the minor lines take the
        // major appearance instead.
        Shape3D lineShape = new Shape3D(lineArray, majorLineInterval.get() == 1 ? majorLineAppearance : lineAppearance);

        BranchGroup lod0Obj = new BranchGroup();
        lod0Obj.addChild(lineShape);

        if (majorVerts > 0) {
            LineArray majorLineArray = new LineArray(majorVerts * 2, LineArray.COORDINATES | LineArray.NORMALS);
            majorLineArray.setCoordinates(0, majorVerts_);
            majorLineArray.setNormals(0, majorNormals);

            Shape3D majorLineShape = new Shape3D(majorLineArray, majorLineAppearance);
            lod0Obj.addChild(majorLineShape);
        }

        // Child 0 holds the lines and child 1 is empty; the DistanceLOD selects child 1 beyond its
        // distance, which hides the grid.
        Switch lod = SGUtils.createSwitch(lod0Obj, new BranchGroup());
        lod.setWhichChild(0);

        BranchGroup lodObj = SGUtils.wrapInBrancGroup(lod);
        distanceLod = new DistanceLOD(new float[]{1});
        {
            distanceLod.addSwitch(lod);
            // Infinite scheduling bounds keep the LOD active at any viewing distance.
            distanceLod.setSchedulingBounds(SGUtils.infiniteSphere);
        }

        updateDistance();

        lodObj.addChild(distanceLod);

        detachBG.removeAllChildren();
        detachBG.addChild(lodObj);
    }

    private void updateDistance() {
        // Hides the grid beyond the length of 512 cells; the default 0.024 gives 12.288.
        distanceLod.setDistance(0, snapDistance.get() * 512) ;
    }

    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    @Override
    public void setImageUrl(String imageUrl) {
        imageSurface.setImageUrl(imageUrl);
    }

    @Override
    public void setImageUrl(URI imageUri) {
        imageSurface.setImageUrl(imageUri);
    }

    @Override
    public void setImageUrl(URL imageUrl) {
        imageSurface.setImageUrl(imageUrl);
    }

    @Override
    public URI getImageUrl() {
        return imageSurface.getImageUrl();
    }

    /**
     * Exposes the inner surface's image URL property, so the archive loader works on it directly.
     */
    @Override
    public Property getProperty() {
        return imageSurface.imageUrl;
    }

    @Override
    public void setArchiveLoader(ArchiveLoader loader) {
        imageSurface.setArchiveLoader(loader);
    }

    /**
     * Opens this class in ParametricObjectViewer when run on its own.
     */
    public static void main(String[] args) {
        ParametricObjectViewer.view(POMosaicSurface.class);
    }
}
