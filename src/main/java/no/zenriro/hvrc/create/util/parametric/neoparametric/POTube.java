package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * Parametric tube or solid cylinder, optionally cut to a sector from startAngle to endAngle in
 * degrees. Shape changes rebuild the geometry under rootBG, while a color change only updates the
 * material.
 */
public class POTube extends DefaultPropertyOwner
    implements ParametricObject, DimensionObject, SetColor
{
    public final Property<Float> outerRadius = addObjectProperty("outerRadius", 1f);
    public final Property<Float> innerRadius = addObjectProperty("innerRadius", 0f);
    public final Property<Float> height = addObjectProperty("height", 1f);
    public final Property<Float> startAngle = addObjectProperty("startAngle", 0f);
    public final Property<Float> endAngle = addObjectProperty("endAngle", 360f);
    public final Property<Color3f> color;

    private final int radialSegments = 32;
    private final Appearance appearance = ImageBoxGeometry.createAppearance();
    /**
     * This must stay declared after the shape properties and appearance, because field
     * initializers run in textual order and createTube reads them. An exception from geometry
     * building here is not caught and escapes the constructor.
     */
    private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(new Node[]{createTube()});

    public POTube() {
        // color is set up in the constructor because its default comes from the material of
        // appearance; createTube does not read it.
        color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));

        // These limits are applied only after rootBG has already been built from the defaults.
        innerRadius.clamp(0f, Float.MAX_VALUE);
        outerRadius.clamp(0.01f, Float.MAX_VALUE);
        height.clamp(0.01f, Float.MAX_VALUE);
        startAngle.clamp(0f, 360f);
        endAngle.clamp(0f, 360f);
    }

    @Override
    public void ownerPropertyChange(PropertyChangeEvent evt)
    {
        // A color change only touches the shared material, so the geometry is not rebuilt.
        if (evt.getSource() == color) {
            appearance.getMaterial().setDiffuseColor(color.get());
            return;
        }

        // Auto-adjust inner radius if it reaches or exceeds outer radius
        if (evt.getSource() == innerRadius && innerRadius.get() >= outerRadius.get()) {
            // Example: with outer 1, setting inner to 1.2 gives inner 0.95.
            innerRadius.set(Math.max(0f, outerRadius.get() * 0.95f));
        }

        // Auto-adjust outer radius if it becomes less than or equal to inner radius
        if (evt.getSource() == outerRadius && outerRadius.get() <= innerRadius.get()) {
            // Example: with inner 0.5, setting outer to 0.4 gives outer 0.525. The 0.01 floor
            // applies when inner is 0.
            outerRadius.set(Math.max(innerRadius.get() * 1.05f, 0.01f));
        }

        // Handle angle changes to prevent degenerate sector (start = end)
        if (evt.getSource() == startAngle || evt.getSource() == endAngle) {
            // If angles are too close (less than 1 degree apart), adjust them
            float angleDiff = endAngle.get() - startAngle.get();
            if (angleDiff < 0) {
                angleDiff += 360f; // Handle wrap-around case
            }

            // Example: start 359.5 and end 359.8 differ by 0.3, so end becomes 0.5. Equal angles
            // give end = start + 1, while 0 and 360 differ by 360 and keep the full circle.
            if (angleDiff < 1f) {
                // Place the end angle 1 degree after the start angle to prevent degenerate geometry
                endAngle.set((startAngle.get() + 1f) % 360f);
            }
        }

        // Failures are only printed to stderr, so an exception never leaves the property change
        // handler.
        try {
            update();
        }
        catch (Exception e) {
            System.err.println("POTube update failed: " + e.getMessage());
            // Don't re-throw - just log the error to prevent crashes
        }
    }

    /**
     * Maps a bounding size onto the tube: height comes from y, and the outer radius is half the
     * smaller of x and z. Null is ignored. Example: (2, 3, 1.5) gives height 3 and outer radius
     * 0.75.
     */
    public void setDimension(Vec3 dim)
    {
        if (dim != null) {
            boolean resize = false;
            float targetRadius = Math.max(0.01f, Math.min(dim.x, dim.z) * 0.5f);

            if (!MathUtils.isEqual(dim.y, height.get())) {
                resize = true;
                height.set(Math.max(0.01f, dim.y));
            }

            if (!MathUtils.isEqual(targetRadius, outerRadius.get())) {
                resize = true;

                // Maintain relative inner radius if there is one
                if (innerRadius.get() > 0.001f) {
                    // Keeps inner at the same fraction of outer, capped at 95% of the new radius.
                    // Example: outer 1, inner 0.5 and target 2 give inner 1.0. Inner radii of
                    // 0.001 or less are left alone, so a solid cylinder stays solid.
                    float innerToOuterRatio = innerRadius.get() / outerRadius.get();
                    float newInner = Math.min(targetRadius * innerToOuterRatio, targetRadius * 0.95f);
                    if (targetRadius > outerRadius.get()) {
                        outerRadius.set(targetRadius);
                    }
                    innerRadius.set(newInner);
                }

                outerRadius.set(targetRadius);
            }
        }
    }

    public Vec3 getDimension()
    {
        // The outer diameter is reported on both x and z.
        float diameter = outerRadius.get() * 2f;
        return new Vec3(diameter, height.get(), diameter);
    }

    public Axis getAllowedAxis() {
        return Axis.XYZ;
    }

    /**
     * Gets the outer radius
     */
    public float getOuterRadius() {
        return outerRadius.get();
    }

    /**
     * Sets the outer radius
     */
    public void setOuterRadius(float r) {
        outerRadius.set(r);
    }

    /**
     * Gets the inner radius
     */
    public float getInnerRadius() {
        return innerRadius.get();
    }

    /**
     * Sets the inner radius
     */
    public void setInnerRadius(float r) {
        innerRadius.set(r);
    }

    /**
     * Gets the height
     */
    public float getHeight() {
        return height.get();
    }

    /**
     * Sets the height
     */
    public void setHeight(float h) {
        height.set(h);
    }

    /**
     * Gets the start angle
     */
    public float getStartAngle() {
        return startAngle.get();
    }

    /**
     * Sets the start angle in degrees
     */
    public void setStartAngle(float angle) {
        startAngle.set(angle);
    }

    /**
     * Gets the end angle
     */
    public float getEndAngle() {
        return endAngle.get();
    }

    /**
     * Sets the end angle in degrees
     */
    public void setEndAngle(float angle) {
        endAngle.set(angle);
    }

    /**
     * Gets the tube color
     */
    public Color3f getColor() {
        return color.get();
    }

    public void setColor(Color3f c) {
        color.set(c);
    }

    /**
     * Children are removed before the new tube is built, so if createTube throws, rootBG stays
     * empty until the next successful update.
     */
    private void update()
    {
        rootBG.removeAllChildren();
        rootBG.addChild(createTube());
    }

    private BranchGroup createTube()
    {
        GeometryArray geometry = createTubeGeometry();

        // Translate the tube up by half its height so it sits on the ground plane.
        // The tube is generated centered at Y=0, extending from -height/2 to +height/2.
        // Translating by +height/2 makes it sit on the ground (Y=0) instead of having
        // half its length below ground.
        Vec3 tx = new Vec3(0f, Math.abs(height.get()) / 2f, 0f);

        return SGUtils.wrapInBrancGroup(
            SGUtils.createTransformGroup(tx,
                new Shape3D(geometry, appearance)
            )
        );
    }

    /**
     * Builds one indexed triangle mesh. Ring vertices come first, stored per ring as outer bottom,
     * outer top and, for tubes, inner bottom, inner top, so vertex k of ring i is at i *
     * vertsPerSegment + k. Cap centers and side face vertices are appended after all rings.
     */
    private GeometryArray createTubeGeometry()
    {
        // Apply minimum constraints
        float tubeHeight = Math.max(0.01f, height.get());
        float outer = Math.max(0.01f, outerRadius.get());
        // Inner is kept below 99% of outer so the wall never has zero thickness.
        float inner = Math.max(0f, Math.min(innerRadius.get(), outer * 0.99f));

        float startRad = (float) Math.toRadians(startAngle.get());
        float endRad = (float) Math.toRadians(endAngle.get());

        // Ensure minimum segments for valid geometry
        int segments = Math.max(3, Math.min(radialSegments, 256));

        // Calculate angle span and handle degenerate cases
        float angleSpan = endRad - startRad;
        // Example: start 350 and end 10 give -340°, which wraps to 20°. Equal angles give 0 and
        // are raised to the 1° minimum below, so they never yield a full circle.
        if (angleSpan < 0) {
            angleSpan += 2f * (float) Math.PI; // Handle wrap-around case
        }
        angleSpan = Math.max((float) Math.toRadians(1), angleSpan); // Minimum 1 degree

        // For full circle, don't create end duplicate vertices
        boolean isFullCircle = Math.abs(angleSpan - 2 * Math.PI) < 0.01f;

        // Vertex positions and triangle indices shared by all surfaces
        List<Point3f> vertexPositions = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();

        // Check if this is a tube (has inner radius) or solid cylinder
        boolean isTube = inner > 0.001f;

        // Number of vertex rings around the circumference
        int ringCount = isFullCircle ? segments : segments + 1;

        // Generate vertices - both inner and outer rings for tubes
        for (int i = 0; i < ringCount; i++)
        {
            // The divisor is always segments. A full circle gets 32 rings 11.25° apart, and its
            // last quad closes back to ring 0. A partial sweep gets 33 rings, with the last one at
            // startRad + angleSpan.
            float angle = startRad + (angleSpan * i / (isFullCircle ? segments : segments));
            float cosAngle = (float) Math.cos(angle);
            float sinAngle = (float) Math.sin(angle);

            // Add ring vertices
            vertexPositions.add(new Point3f(outer * cosAngle, -tubeHeight / 2, outer * sinAngle)); // outer bottom
            vertexPositions.add(new Point3f(outer * cosAngle, tubeHeight / 2, outer * sinAngle));  // outer top
            if (isTube)
            {
                vertexPositions.add(new Point3f(inner * cosAngle, -tubeHeight / 2, inner * sinAngle)); // inner bottom
                vertexPositions.add(new Point3f(inner * cosAngle, tubeHeight / 2, inner * sinAngle));  // inner top
            }
        }

        // Generate triangle indices for outer wall
        // Each segment quad is formed by: outer_i_bot, outer_i_top, outer_i+1_top, outer_i+1_bot
        int vertsPerSegment = isTube ? 4 : 2; // outer_bot, outer_top, inner_bot, inner_top OR outer_bot, outer_top
        // There is always one quad per segment on each wall. Example: a full tube has 128 ring
        // vertices (32 × 4), and a partial solid cylinder has 66 (33 × 2).
        int actualSegments = isFullCircle ? segments : segments;

        for (int i = 0; i < actualSegments; i++)
        {
            // Only a full circle wraps. A partial sweep reaches i + 1 = segments, which is the
            // extra closing ring.
            int nextI = isFullCircle ? (i + 1) % (isFullCircle ? segments : segments + 1) : i + 1;

            // Both branches add the same outer wall triangles; only vertsPerSegment differs.
            if (isTube)
            {
                // Outer wall triangles (bot_i, top_i, top_next, bot_next)
                int outerBot_i = i * vertsPerSegment + 0;
                int outerTop_i = i * vertsPerSegment + 1;
                int outerBot_next = nextI * vertsPerSegment + 0;
                int outerTop_next = nextI * vertsPerSegment + 1;

                // Front-facing triangles for outer surface
                indices.add(outerBot_i);
                indices.add(outerTop_i);
                indices.add(outerTop_next);

                indices.add(outerBot_i);
                indices.add(outerTop_next);
                indices.add(outerBot_next);
            }
            else
            {
                // Outer wall triangles only (bot_i, top_i, top_next, bot_next)
                int outerBot_i = i * vertsPerSegment + 0;
                int outerTop_i = i * vertsPerSegment + 1;
                int outerBot_next = nextI * vertsPerSegment + 0;
                int outerTop_next = nextI * vertsPerSegment + 1;

                // Front-facing triangles for outer surface
                indices.add(outerBot_i);
                indices.add(outerTop_i);
                indices.add(outerTop_next);

                indices.add(outerBot_i);
                indices.add(outerTop_next);
                indices.add(outerBot_next);
            }
        }

        // Generate inner wall triangles (for tubes)
        if (isTube)
        {
            // The winding is reversed relative to the outer wall so these faces point toward the
            // axis.
            for (int i = 0; i < actualSegments; i++)
            {
                int nextI = isFullCircle ? (i + 1) % (isFullCircle ? segments : segments + 1) : i + 1;

                int innerBot_i = i * vertsPerSegment + 2;
                int innerTop_i = i * vertsPerSegment + 3;
                int innerBot_next = nextI * vertsPerSegment + 2;
                int innerTop_next = nextI * vertsPerSegment + 3;

                // Inner wall (reversed winding for inward-facing): bot_i, bot_next, top_next, top_i
                indices.add(innerBot_i);
                indices.add(innerBot_next);
                indices.add(innerTop_next);

                indices.add(innerBot_i);
                indices.add(innerTop_next);
                indices.add(innerTop_i);
            }
        }

        // Generate top and bottom caps
        generateCap(vertexPositions, indices, tubeHeight / 2, outer, inner, startRad, endRad, ringCount, vertsPerSegment, isTube, true, isFullCircle, segments);  // top cap
        // Top and bottom caps use opposite winding so each faces outward. Both read ring vertices,
        // so they must follow the ring loop. A solid cap appends its center vertex at the current
        // end of the list.
        generateCap(vertexPositions, indices, -tubeHeight / 2, outer, inner, startRad, endRad, ringCount, vertsPerSegment, isTube, false, isFullCircle, segments); // bottom cap

        // Generate side caps for partial cylinders to close the flat faces
        if (!isFullCircle)
        {
            // The flat ends get their own vertices at startRad and endRad instead of reusing ring
            // vertices.
            generateSideCaps(vertexPositions, indices, tubeHeight, outer, inner, startRad, endRad, isTube);
        }

        // Validate all indices are within bounds before creating geometry
        int maxValidIndex = vertexPositions.size() - 1;
        // Any out-of-range index throws IllegalStateException. ownerPropertyChange catches it, but
        // the rootBG field initializer does not.
        for (int i = 0; i < indices.size(); i++)
        {
            int idx = indices.get(i);
            if (idx < 0 || idx > maxValidIndex)
            {
                throw new IllegalStateException(
                    String.format("Invalid vertex index %d (max %d) at position %d. " +
                        "Segments=%d, actualSegments=%d, vertices=%d, indices=%d, " +
                        "isFullCircle=%b, isTube=%b",
                        idx, maxValidIndex, i,
                        segments, ringCount, vertexPositions.size(), indices.size(),
                        isFullCircle, isTube)
                );
            }
        }

        // Create IndexedTriangleArray for proper indexed geometry
        IndexedTriangleArray triArray = new IndexedTriangleArray(
            vertexPositions.size(),
            GeometryArray.COORDINATES,
            indices.size()
        );

        // Set vertices
        for (int i = 0; i < vertexPositions.size(); i++) {
            triArray.setCoordinate(i, vertexPositions.get(i));
        }

        // Set indices
        for (int i = 0; i < indices.size(); i++) {
            triArray.setCoordinateIndex(i, indices.get(i));
        }


        // Generate normals for the indexed geometry
        GeometryInfo gi = new GeometryInfo(triArray);
        // Only coordinates are stored in the array; normals are produced here from the indexed
        // triangles.
        return ImageBoxGeometry.generateNormals(gi);
    }

    // Helper method to add triangle indices in correct order
    private void addTriangle(List<Integer> indices, int i0, int i1, int i2)
    {
        indices.add(i0);
        indices.add(i1);
        indices.add(i2);
    }

    /**
     * Tubes get a ring cap between the inner and outer rings, and solid cylinders get a fan from a
     * new center vertex. ringCount arrives as actualSegments, while originalSegments drives the
     * triangle loops.
     */
    private void generateCap(List<Point3f> verts, List<Integer> indices, float y, float outer, float inner,
                             float startRad, float endRad, int actualSegments, int vertsPerSegment,
                             boolean isTube, boolean isTop, boolean isFullCircle, int originalSegments)
    {
        if (isTube)
        {
            // Ring-shaped cap between the inner and outer rings
            generateTubeCap(verts, indices, outer, inner, startRad, endRad, actualSegments, vertsPerSegment, isFullCircle, originalSegments, isTop);
        }
        else
        {
            // Disc-shaped cap with a new center vertex
            generateSolidCap(verts, indices, y, outer, startRad, endRad, actualSegments, vertsPerSegment, isFullCircle, originalSegments, isTop);
        }
    }
    /**
     * Adds no vertices. Each segment gets two triangles joining the inner and outer ring vertices
     * at the cap's height.
     */
    private void generateTubeCap(List<Point3f> verts, List<Integer> indices, float outer, float inner,
                                 float startRad, float endRad, int actualSegments, int vertsPerSegment,
                                 boolean isFullCircle, int originalSegments, boolean isTop)
    {
        // Generate ring faces as quads for each segment
        for (int i = 0; i < originalSegments; i++)
        {
            int nextI = isFullCircle ? (i + 1) % originalSegments : i + 1;

            // Calculate vertex indices
            int outerBot_i = i * vertsPerSegment + 0;
            int outerTop_i = i * vertsPerSegment + 1;
            int outerBot_next = nextI * vertsPerSegment + 0;
            int outerTop_next = nextI * vertsPerSegment + 1;
            int innerBot_i = i * vertsPerSegment + 2;
            int innerTop_i = i * vertsPerSegment + 3;
            int innerBot_next = nextI * vertsPerSegment + 2;
            int innerTop_next = nextI * vertsPerSegment + 3;

            // Top cap uses the top ring vertices, bottom cap the bottom ones, with opposite winding
            if (isTop) {
                // Top cap triangle 1: outer_i, inner_i, outer_next
                indices.add(outerTop_i);
                indices.add(innerTop_i);
                indices.add(outerTop_next);

                // Top cap triangle 2: outer_next, inner_i, inner_next
                indices.add(outerTop_next);
                indices.add(innerTop_i);
                indices.add(innerTop_next);
            } else {
                // Bottom cap triangle 1: outer_i, outer_next, inner_i
                indices.add(outerBot_i);
                indices.add(outerBot_next);
                indices.add(innerBot_i);

                // Bottom cap triangle 2: inner_i, outer_next, inner_next
                indices.add(innerBot_i);
                indices.add(outerBot_next);
                indices.add(innerBot_next);
            }
        }
    }

    /**
     * A fan of one triangle per segment, from a single center vertex to consecutive ring vertices.
     */
    private void generateSolidCap(List<Point3f> verts, List<Integer> indices, float y, float outer,
        float startRad, float endRad, int actualSegments, int vertsPerSegment, boolean isFullCircle, int originalSegments, boolean isTop)
    {
        // The index is read before the add, so cx is the new last vertex.
        int cx = verts.size();
        verts.add(new Point3f(0, y, 0)); // center point

        // Top ring vertices are at offset 1, bottom ring vertices at offset 0
        int ringOffset = isTop ? 1 : 0;

        // Generate triangles for each segment
        for (int i = 0; i < originalSegments; i++)
        {
            int nextI = isFullCircle ? (i + 1) % originalSegments : i + 1;

            int v1 = i * vertsPerSegment + ringOffset;
            int v2 = nextI * vertsPerSegment + ringOffset;

            // Top and bottom caps use opposite winding
            if (isTop) {
                // Top cap: center, next, current
                indices.add(cx);
                indices.add(v2);
                indices.add(v1);
            } else {
                // Bottom cap: center, current, next
                indices.add(cx);
                indices.add(v1);
                indices.add(v2);
            }
        }
    }

    /**
     * Generate side caps for partial cylinders.
     * These caps close the flat faces at the start and end angles of the sector.
     */
    private void generateSideCaps(List<Point3f> verts, List<Integer> indices, float height,
        float outer, float inner, float startRad, float endRad, boolean isTube)
    {
        // Start edge cap
        float cosStart = (float) Math.cos(startRad);
        float sinStart = (float) Math.sin(startRad);

        // Create vertices for start edge cap
        int startOuter = verts.size();
        // Each face appends exactly 4 vertices for both tubes and solids, after every ring index
        // already used.
        verts.add(new Point3f(outer * cosStart, -height / 2, outer * sinStart));      // outer bottom
        int startOuterTop = verts.size();
        verts.add(new Point3f(outer * cosStart, height / 2, outer * sinStart));       // outer top

        if (isTube)
        {
            int startInnerBottom = verts.size();
            verts.add(new Point3f(inner * cosStart, -height / 2, inner * sinStart));   // inner bottom
            int startInnerTop = verts.size();
            verts.add(new Point3f(inner * cosStart, height / 2, inner * sinStart));    // inner top

            // Add two triangles for the start edge cap (quad split into triangles)
            indices.add(startOuter);
            indices.add(startInnerBottom);
            indices.add(startOuterTop);

            indices.add(startOuterTop);
            indices.add(startInnerBottom);
            indices.add(startInnerTop);
        }
        else
        {
            // For solid cylinders, create a quad from the center axis to the outer edge
            int startCenterBottom = verts.size();
            // The solid face runs from the outer rim to the axis.
            verts.add(new Point3f(0, -height / 2, 0));       // center bottom
            verts.add(new Point3f(0, height / 2, 0));        // center top

            indices.add(startOuter);
            indices.add(startCenterBottom);
            indices.add(startCenterBottom + 1);

            indices.add(startOuter);
            indices.add(startCenterBottom + 1);
            indices.add(startOuterTop);
        }

        // End edge cap
        float cosEnd = (float) Math.cos(endRad);
        float sinEnd = (float) Math.sin(endRad);

        // Create vertices for end edge cap
        int endOuter = verts.size();
        verts.add(new Point3f(outer * cosEnd, -height / 2, outer * sinEnd));        // outer bottom
        int endOuterTop = verts.size();
        verts.add(new Point3f(outer * cosEnd, height / 2, outer * sinEnd));         // outer top

        if (isTube)
        {
            int endInnerBottom = verts.size();
            verts.add(new Point3f(inner * cosEnd, -height / 2, inner * sinEnd));     // inner bottom
            int endInnerTop = verts.size();
            verts.add(new Point3f(inner * cosEnd, height / 2, inner * sinEnd));      // inner top

            // Add two triangles for the end edge cap (winding opposite to the start cap)
            indices.add(endOuter);
            indices.add(endOuterTop);
            indices.add(endInnerBottom);

            indices.add(endOuterTop);
            indices.add(endInnerTop);
            indices.add(endInnerBottom);
        }
        else
        {
            // For solid cylinders, create a quad from the center axis to the outer edge
            // (winding opposite to the start cap)
            int endCenterBottom = verts.size();
            verts.add(new Point3f(0, -height / 2, 0));       // center bottom
            verts.add(new Point3f(0, height / 2, 0));        // center top

            indices.add(endOuter);
            indices.add(endOuterTop);
            indices.add(endCenterBottom + 1);

            indices.add(endOuter);
            indices.add(endCenterBottom + 1);
            indices.add(endCenterBottom);
        }
    }
    
    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    public static void main(String[] args)
    {
        ParametricObjectViewer.view(POTube.class);
    }
}
