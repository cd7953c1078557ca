/*
 * Builds a wedge-shaped solid whose width, height, depth and color are held as observable
 * properties. Property changes arrive in ownerPropertyChange, which updates the shared appearance
 * or the cached dimensions. It then rebuilds the mesh under the same root group, so getObject
 * keeps returning one stable BranchGroup. The mesh is centered on the origin and then lifted by
 * half its height so its base rests on y = 0. The static createMesh gives the raw geometry for any
 * dimensions on its own.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

public class POWedge extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor
{
    public final Property<Float> width;
    public final Property<Float> height;
    public final Property<Float> depth;
    public final Property<Color3f> color;

    /**
     * Cached copy of the three dimension properties, read by createBox; it must be declared before
     * rootBG because rootBG's initializer calls createBox.
     */
    private final Vec3 dimensions = new Vec3(1.0f, 1.0f, 1.0f);

    private final Appearance appearance = ImageBoxGeometry.createAppearance();

    /**
     * Stable root returned by getObject; update swaps its only child for a freshly built box.
     */
    private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(new Node[]{createBox()});

    public POWedge()
    {
        // Initial property values come from the cached dimensions (1, 1, 1) and the appearance's
        // current diffuse color.
        width      = addObjectProperty("width",     dimensions.x);
        height     = addObjectProperty("height",    dimensions.y);
        depth      = addObjectProperty("depth",     dimensions.z);
        color      = addObjectProperty("color",     SGUtils.getDiffuseColor(appearance.getMaterial()));
    }

    @Override
    public void ownerPropertyChange(PropertyChangeEvent event)
    {
        // Identity checks find which property fired; any dimension change copies all three values
        // so the cache stays consistent, and the mesh is rebuilt after every event, color
        // included.
        if (event.getSource() == color)
            appearance.getMaterial().setDiffuseColor(color.get());
        else if (event.getSource() == width || event.getSource() == height || event.getSource() == depth)
            dimensions.set(width.get(), height.get(), depth.get());

        update();
    }

    @Override
    public void setDimension(Vec3 dim)
    {
        // Each value goes through its property rather than into the cache directly, so the cache
        // is only updated from property changes.
        width.set(dim.x);
        height.set(dim.y);
        depth.set(dim.z);
    }

    @Override
    public Vec3 getDimension()
    {
        return new Vec3(dimensions);
    }

    @Override
    public Axis getAllowedAxis()
    {
        // All three axes may be resized, unlike PolledImage, which allows only X and Z.
        return Axis.XYZ;
    }

    public void setWidth(float width)
    {
        this.width.set(width);
    }

    public float getWidth()
    {
        return width.get();
    }

    public void setHeight(float height)
    {
        this.height.set(height);
    }

    public float getHeight()
    {
        return height.get();
    }

    public void setDepth(float depth)
    {
        this.depth.set(depth);
    }

    public float getDepth()
    {
        return depth.get();
    }

    public Color3f getColor()
    {
        return color.get();
    }

    @Override
    public void setColor(Color3f color)
    {
        this.color.set(color);
    }

    private void update()
    {
        rootBG.removeAllChildren();
        rootBG.addChild(createBox());
    }

    private BranchGroup createBox()
    {
        // Worked: with height 2 the mesh spans y from -1 to 1, and the lift of |2|/2 = 1 moves it
        // to span 0 to 2; the absolute value keeps the lift upward even for a negative height.
        return SGUtils.wrapInBrancGroup(new Node[]{SGUtils.createTransformGroup(new Vec3(0.0f, Math.abs(dimensions.getY()) / 2.0f, 0.0f),
                new Node[]{new Shape3D(createMesh(dimensions), appearance)})});
    }

    /**
     * Creates the mesh of the wedge
     *
     * @param dimensions
     *     The dimensions of the wedge
     * @return
     *     The wedge mesh
     */
    public static GeometryArray createMesh(Vec3 dimensions)
    {
        // Six vertices and 24 indices, that is eight triangles of three indices each.
        IndexedTriangleArray iTA = new IndexedTriangleArray(6, GeometryArray.COORDINATES, 24);

        float width = dimensions.getX();
        float height = dimensions.getY();
        float depth = dimensions.getZ();

        // add coordinates
        iTA.setCoordinate(0, new Point3f(width/2, height/2, -depth/2));
        iTA.setCoordinate(1, new Point3f(width/2, -height/2, -depth/2));
        iTA.setCoordinate(2, new Point3f(-width/2, -height/2, -depth/2));
        iTA.setCoordinate(3, new Point3f(-width/2, -height/2, depth/2));
        iTA.setCoordinate(4, new Point3f(width/2, -height/2, depth/2));
        iTA.setCoordinate(5, new Point3f(width/2, height/2, depth/2));

        // add indexes for coordinates. Only six coordinates used
        for (int i = 0; i < 6; i++)
            iTA.setCoordinateIndex(i, i);

        // add coordinate indexes for facets
        for (int j = 0; j < 3; j++) {
            iTA.setCoordinateIndex(6 + j, (-5*j*j + 9*j)/2 + 3);
            iTA.setCoordinateIndex(9 + j, -4*j*j + 7*j + 2);
            iTA.setCoordinateIndex(12 + j, (3*j*j - 5*j)/2 + 3);
            iTA.setCoordinateIndex(15 + j, (j*j - 5*j)/2 + 4);
            iTA.setCoordinateIndex(18 + j, (-3*j*j + j)/2 + 5);
            iTA.setCoordinateIndex(21 + j, j*j - 4*j + 4);
        }

        GeometryInfo gi = new GeometryInfo(iTA);

        return ImageBoxGeometry.generateNormals(gi);
    }

    @Override
    public BranchGroup getObject()
    {
        return rootBG;
    }

    public static void main(String[] args)
    {
        ParametricObjectViewer.view(POWedge.class);
    }
}
