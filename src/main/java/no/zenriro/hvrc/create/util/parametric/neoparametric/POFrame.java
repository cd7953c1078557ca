/*
 * Builds a rectangular frame with a glass panel as a Java 3D scene graph whose size, bar
 * thicknesses, orientation, glass visibility and colour are held in observable properties. Each
 * property change passes through ownerPropertyChange, which keeps the cached dimension vector and
 * the thickness limits in step, updates the appearances, and then calls update(). update()
 * rebuilds both shapes from composeGeometry and frameGlass under a fixed rootBG, so the node
 * returned by getObject stays the same object across rebuilds. The frame's opening height is taken
 * from the depth property and its bar depth from the height property. setDimension and the
 * height/depth accessors swap these two axes when the frame is standing.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3f;

public class POFrame extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {

    public final Property<Float> width;
    public final Property<Float> height;
    public final Property<Float> depth;
    public final Property<Float> thicknessUp;
    public final Property<Float> thicknessLow;
    public final Property<Float> thicknessSide;
    public final Property<Boolean> standing;
    public final Property<Boolean> glass;
    public final Property<Color3f> color;
    /**
     * Returned by getObject. It is never replaced, only emptied and refilled by update, so holders
     * of this reference see each rebuild.
     */
    private BranchGroup rootBG = SGUtils.createBranchGroup();
    /**
     * Intermediate group between rootBG and rotateTG; it is emptied and refilled on every update.
     */
    private BranchGroup BG = SGUtils.createBranchGroup();
    /**
     * Carries the placement and orientation transform chosen in update, with both shapes as its
     * children.
     */
    private TransformGroup rotateTG;
    /**
     * Material for the frame bars. Component write is allowed so that colour changes can be
     * applied to it after construction.
     */
    private Material mat;
    private Material glassMat;
    private Appearance app;
    private Appearance glassApp;
    /**
     * Shared by every instance as both the diffuse and the specular colour of the glass.
     */
    private static final Color3f glassColour = new Color3f(0.3f, 0.3f, 0.3f);
    /**
     * Cached copy of width, height and depth that the geometry and the clamping code read instead
     * of the properties. With these defaults the opening is 0.5 wide and 0.7 tall, and the bars
     * are 0.1 deep.
     */
    private final Vec3 dimension = new Vec3(0.5f, 0.1f, 0.7f);

    public POFrame() {
        // Defaults are taken from dimension, so the cache and the properties agree before any
        // change event arrives.
        width = addObjectProperty("width", dimension.x);
        height = addObjectProperty("height", dimension.y);
        depth = addObjectProperty("depth", dimension.z);
        thicknessUp = addObjectProperty("thicknessUp", 0.05f);
        thicknessLow = addObjectProperty("thicknessLow", 0.1f);
        thicknessSide = addObjectProperty("thicknessSide", 0.05f);
        standing = addObjectProperty("standing", false);

        rotateTG = new TransformGroup();
        mat = new Material();
        mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
        mat.setSpecularColor(new Color3f(0, 0, 0));
        app = new Appearance();
        app.setMaterial(mat);
        app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0, true));
        // The colour property can only be created after app has its material, because its initial
        // value is read from that material. setColor then makes the frame white.
        color = addObjectProperty("color", SGUtils.getDiffuseColor(app.getMaterial()));
        setColor(new Color3f(1, 1, 1));
        // Screen-door transparency at 0.7 lets the glass panel show the scene behind it.
        TransparencyAttributes transparency = new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.7f);
        RenderingAttributes renderingAttributes = new RenderingAttributes();
        // Without ALLOW_VISIBLE_WRITE, the glass toggle in ownerPropertyChange could not switch
        // visibility after the node is live.
        renderingAttributes.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
        glassMat = new Material();
        glassMat.setDiffuseColor(glassColour);
        glassMat.setSpecularColor(glassColour);
        glassMat.setShininess(128f);
        glassApp = new Appearance();
        glassApp.setMaterial(glassMat);
        glassApp.setRenderingAttributes(renderingAttributes);
        glassApp.setTransparencyAttributes(transparency);
        glassApp.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
        // Created only after glassApp has its rendering attributes, because the initial glass flag
        // is read from their visible state.
        glass = addObjectProperty("glass", glassApp.getRenderingAttributes().getVisible());
        // Builds the first scene graph. Before this call, rootBG has no children.
        update();
    }

    /**
     * Reacts to a change of one of this object's properties and always finishes by rebuilding the
     * geometry.
     */
    public void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == width || evt.getSource() == height || evt.getSource() == depth) {
            // Refreshes the cache before the clamps below, which read it through getFrameHeight
            // and dimension.x.
            dimension.set(width.get(), height.get(), depth.get());
            // The upper and lower bars must fit inside the frame height. For example, if depth
            // drops to 0.1 while the thicknesses are 0.05 and 0.1, then 0.15 > 0.1, so both bars
            // become 0.05.
            if (getThicknessLower() + getThicknessUpper() > getFrameHeight()) {
                thicknessUp.set(getFrameHeight() / 2);
                thicknessLow.set(thicknessUp.get());
            }
            // The two side bars must fit within the width. For example, a width of 0.08 with a
            // side thickness of 0.05 gives 0.1 > 0.08, so the side thickness becomes 0.04.
            if (getThicknessSide() * 2 > dimension.x) {
                thicknessSide.set(dimension.x / 2);
            }
        } else if (evt.getSource() == standing) {
            if (getThicknessLower() + getThicknessUpper() > getFrameHeight()) {
                thicknessUp.set(getFrameHeight() / 2);
                thicknessLow.set(thicknessUp.get());
            }
        } else if (evt.getSource() == glass) {
            glassApp.getRenderingAttributes().setVisible(glass.get());
        } else if (evt.getSource() == color) {
            mat.setDiffuseColor(color.get());
            mat.setSpecularColor(color.get());
        }
        update();
    }

    @Override
    public void setDimension(Vec3 value) {
        width.set(value.x);
        height.set(!isStanding() ? value.y : value.z);
        depth.set(!isStanding() ? value.z : value.y);
    }

    @Override
    public Vec3 getDimension() {
        // Applies the same y/z swap as setDimension, so a standing frame reports its values in the
        // swapped order. A new Vec3 is returned each time, so callers cannot alter the cache.
        return !isStanding() ? new Vec3(dimension) : new Vec3(dimension.x, dimension.z, dimension.y);
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XYZ;
    }

    public void setWidth(float value) {
        width.set(value);
    }

    public float getWidth() {
        return width.get();
    }

    /**
     * Writes through to whichever property currently plays the height role, matching getDimension.
     */
    public void setHeight(float value) {
        if (!isStanding()) {
            height.set(value);
        } else {
            depth.set(value);
        }
    }

    public float getHeight() {
        return !isStanding() ? height.get() : depth.get();
    }

    public void setDepth(float value) {
        if (!isStanding()) {
            depth.set(value);
        } else {
            height.set(value);
        }
    }

    public float getDepth() {
        return !isStanding() ? depth.get() : height.get();
    }

    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    /**
     * Clears the three groups and rebuilds them from scratch, so repeated calls never pile up
     * shapes. The local Mat4 named mat hides the Material field of the same name.
     */
    private void update() {
        rootBG.removeAllChildren();
        BG.removeAllChildren();
        rotateTG.removeAllChildren();
        Mat4 mat = new Mat4();
        if (!isStanding()) {
            // Lifts the frame by half of dimension.y and applies a quarter-turn through the first
            // Euler angle when lying. When standing, it lifts by half of dimension.z and applies
            // no rotation.
            mat.translate(0, dimension.y * 0.5f, 0);
            mat.rotateEuler((float) (-Math.PI / 2), 0.0f, 0.0f);
        } else {
            mat.translate(0, dimension.z * 0.5f, 0);
        }
        rotateTG.setTransform(mat);
        // Both shapes get generated normals. The frame uses app with back-face culling, so
        // triangle winding decides which sides are drawn.
        Shape3D shape = new Shape3D(calcNormals(composeGeometry()), app);
        rotateTG.addChild(shape);
        Shape3D glassShape = new Shape3D(calcNormals(frameGlass()), glassApp);
        rotateTG.addChild(glassShape);
        BG.addChild(rotateTG);
        rootBG.addChild(BG);
    }

    public Color3f getColor() {
        return color.get();
    }

    @Override
    public void setColor(Color3f value) {
        color.set(value);
    }

    GeometryArray composeGeometry() {
        // Local axes: x spans the width, y spans the frame height (dimension.z), and z spans the
        // bar depth (dimension.y). All values are half extents centred on the origin.
        float width = dimension.x / 2.0f;
        float height = getFrameHeight() / 2.0f;
        float depth = getFrameDepth() / 2.0f;
        // Vertices 0–7 are the outer box corners, and 8–15 are the opening corners, inset by the
        // side, lower and upper thicknesses at the same two z planes.
        float[] vertices = new float[]{-width, -height, -depth,
                width, -height, -depth,
                width, -height, depth,
                -width, -height, depth,

                -width, height, -depth,
                width, height, -depth,
                width, height, depth,
                -width, height, depth,

                //Inner
                -width + getThicknessSide(), -height + getThicknessLower(), -depth,
                width - getThicknessSide(), -height + getThicknessLower(), -depth,
                width - getThicknessSide(), -height + getThicknessLower(), depth,
                -width + getThicknessSide(), -height + getThicknessLower(), depth,

                -width + getThicknessSide(), height - getThicknessUpper(), -depth,
                width - getThicknessSide(), height - getThicknessUpper(), -depth,
                width - getThicknessSide(), height - getThicknessUpper(), depth,
                -width + getThicknessSide(), height - getThicknessUpper(), depth
        };
        // Fills the band between the outer box and the opening with triangles. The box's front and
        // back faces are never emitted, so the opening stays empty.
        int[] indicies = new int[]{
                0, 1, 2, //Bottom
                0, 2, 3,

                4, 6, 5, //Top
                4, 7, 6,

                0, 3, 7, //Left
                7, 4, 0,

                6, 2, 1, //Right
                1, 5, 6,

                //Inner bottom
                8, 11, 10,
                10, 9, 8,

                //Inner top
                12, 13, 14,
                14, 15, 12,

                //Inner sides
                11, 8, 12,
                12, 15, 11,

                9, 10, 14,
                14, 13, 9,

                3, 2, 10,
                10, 11, 3,

                7, 15, 14,
                14, 6, 7,

                //Bottom sides
                3, 11, 15,
                15, 7, 3,

                10, 2, 6,
                6, 14, 10,

                1, 0, 8,
                8, 9, 1,

                5, 13, 12,
                12, 4, 5,

                //Top sides
                8, 0, 4,
                4, 12, 8,

                1, 9, 13,
                13, 5, 1

        };

        // GeometryInfo expands the indexed triangles into a plain triangle array that calcNormals
        // later re-indexes.
        GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        geometryInfo.setCoordinates(vertices);
        geometryInfo.setCoordinateIndices(indicies);
        return geometryInfo.getGeometryArray();
    }

    /**
     * Builds a glass pane with one face just in front of z = 0 and one just behind it. The edges
     * are inset by half of each bar's thickness, so the pane's border sits in the middle of the
     * bars.
     */
    GeometryArray frameGlass() {
        float width = dimension.x / 2.0f;
        float height = getFrameHeight() / 2.0f;
        float widthSide = getThicknessSide() / 2;
        float heightUp = getThicknessUpper() / 2;
        float heightLo = getThicknessLower() / 2;
        // Each face is two triangles from six unindexed vertices. The back face uses reversed
        // winding so that each face points outward.
        float[] vertices = new float[]{
                //Front
                width - widthSide, height - heightUp, 0.001f,
                -width + widthSide, height - heightUp, 0.001f,
                -width + widthSide, -height + heightLo, 0.001f,
                -width + widthSide, -height + heightLo, 0.001f,
                width - widthSide, -height + heightLo, 0.001f,
                width - widthSide, height - heightUp, 0.001f,
                //Back
                width - widthSide, height - heightUp, -0.001f,
                width - widthSide, -height + heightLo, -0.001f,
                -width + widthSide, -height + heightLo, -0.001f,
                -width + widthSide, -height + heightLo, -0.001f,
                -width + widthSide, height - heightUp, -0.001f,
                width - widthSide, height - heightUp, -0.001f};
        // Twelve vertices make four triangles, matching the array above.
        TriangleArray glass = new TriangleArray(12, TriangleArray.COORDINATES);
        glass.setCoordinates(0, vertices);
        return glass;
    }

    /**
     * Runs the geometry through NormalGenerator so lighting has normals, and returns the indexed
     * result that both shapes use.
     */
    private IndexedGeometryArray calcNormals(GeometryArray geometryArray) {
        GeometryInfo geometryInfo = new GeometryInfo(geometryArray);
        NormalGenerator normalGenerator = new NormalGenerator();
        normalGenerator.generateNormals(geometryInfo);
        return geometryInfo.getIndexedGeometryArray();
    }

    public float getThicknessUpper() {
        return thicknessUp.get();
    }

    public void setThicknessUpper(float value) {
        // Caps the upper bar at the frame height minus the lower bar. With a height of 0.7 and a
        // lower bar of 0.1, a request of 0.9 becomes 0.6.
        float heightLow = getFrameHeight() - thicknessLow.get();
        thicknessUp.set(Math.min(value, heightLow));
    }

    public float getThicknessLower() {
        return thicknessLow.get();
    }

    public void setThicknessLower(float value) {
        float heightUp = getFrameHeight() - thicknessUp.get();
        thicknessLow.set(Math.min(value, heightUp));
    }

    public float getThicknessSide() {
        return thicknessSide.get();
    }

    public void setThicknessSide(float value) {
        // Caps the side bar at half the width. With the default width of 0.5, the cap is 0.25.
        thicknessSide.set(Math.min(dimension.x / 2, value));
    }

    public boolean isStanding() {
        return standing.get();
    }

    public void setStanding(boolean value) {
        standing.set(value);
    }

    public boolean isGlass() {
        return glass.get();
    }

    public void setGlass(boolean value) {
        glass.set(value);
    }

    /**
     * The frame's height along its opening comes from the z component, which is the depth
     * property.
     */
    private float getFrameHeight() {
        return dimension.z;
    }

    /**
     * The bar depth comes from the y component, which is the height property.
     */
    private float getFrameDepth() {
        return dimension.y;
    }
    
    /**
     * Opens the frame in ParametricObjectViewer.
     */
    public static void main(String args[]) {
        ParametricObjectViewer.view(POFrame.class);
    }
}
