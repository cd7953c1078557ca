/*
 * Draws the angle at P2 between the legs P2→P1 and P2→P3, using two arrows, two translucent
 * triangles over P1, P2 and P3, and a label showing the angle in degrees. The constructor builds
 * these nodes, lays them out once through setAngleResult, wraps them in a Widget3D and attaches
 * that to the given parent group. Later setAngleResult calls rewrite the triangle coordinates,
 * arrow ends, label position, text and size in place. setStatus recolours the arrows and
 * triangles, and destroy detaches and empties everything while setting the flag NeoVisShare
 * checks.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.rule.RuleWorldUtils;
import no.zenriro.hvrc.create.util.viewer.calc.AngleResult;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryUpdater;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.vecmath.Color3f;

public class AngleVisualisation implements NeoVisualisation {

    /**
     * P2 puts the label at the vertex; the other two place it 40% of the way from P2 along the
     * named leg.
     */
    public enum TextPlacement { P2_TO_P1, P2_TO_P3, P2 };

    private final Widget3D widget;
    /**
     * l1 spans P1–P2 and l2 spans P2–P3; both are built with drawText false, so they carry no
     * distance labels.
     */
    private final ArrowAndText3D l1, l2;
    private final AnglePlate anglePlate1;
    private final Shape3D anglePlate1S3D;
    /**
     * Holds the same triangle as anglePlate1; only this copy is made always visible when
     * requested.
     */
    private final AnglePlate anglePlate1Special;
    private final Shape3D anglePlate1S3DSpecial;
    private final OrientedText orientedText = new OrientedText();
    private final TransformGroup textTG;
    /**
     * Own copy of the last points given to setAngleResult, so setTextPlacement can rerun the
     * layout.
     */
    private AngleResult ar = new AngleResult();
    /**
     * Radians from the AngleResult, with NaN stored as 0.
     */
    private float angle;
    /**
     * Kept so setVisible can reattach the widget after it was detached.
     */
    private BranchGroup parentBG;
    private boolean destroyed = false;
    private TextPlacement textPlacement = TextPlacement.P2;

    public AngleVisualisation(AngleResult angleResult, BranchGroup bg) {
        this(angleResult, bg, TextPlacement.P2, false, false, false);
    }

    /**
     * alwaysVisible reaches both arrows and the special plate; hideL1 and hideL2 detach the arrow
     * groups once they are inside childBG.
     */
    public AngleVisualisation(AngleResult angleResult,
                              BranchGroup bg,
                              TextPlacement textPlacement,
                              boolean hideL1,
                              boolean hideL2,
                              boolean alwaysVisible) {
        parentBG = bg;
        this.textPlacement = textPlacement;

        l1 = new ArrowAndText3D(new DistanceResult(), false, alwaysVisible, false);
        l2 = new ArrowAndText3D(new DistanceResult(), false, alwaysVisible, false);
        anglePlate1 = new AnglePlate();
        anglePlate1S3D = anglePlate1.createAnglePlate();
        // Plates start green until setStatus recolours them.
        setLineColor(anglePlate1S3D.getAppearance(), SolidTransparent.GREEN);

        anglePlate1Special = new AnglePlate();
        anglePlate1S3DSpecial = anglePlate1Special.createAnglePlate();
        setLineColor(anglePlate1S3DSpecial.getAppearance(), SolidTransparent.GREEN);

        if( alwaysVisible ) {
            VisualisationUtils.makeAlwaysVisible( anglePlate1S3DSpecial.getAppearance() );
        }

        textTG = SGUtils.createTransformGroup();
        textTG.addChild( orientedText );

        // Runs before wrapping, so geometry, text and label position are set before the nodes join
        // the parent graph.
        setAngleResult( angleResult );

        BranchGroup childBG = SGUtils.wrapInBrancGroup( new Node[]{
                l1.bg,
                l2.bg,
                anglePlate1S3D,
                anglePlate1S3DSpecial,
                textTG} );

        // The arrow group must already be a child of childBG for detach to remove it from there.
        if(hideL1){
            l1.bg.detach();
        }

        if(hideL2){
            l2.bg.detach();
        }

        // widget is the node attached to parentBG, returned by getBranchGroup and detached by
        // setVisible and destroy.
        widget = new Widget3D(childBG);
        widget.setPickable( false );
        parentBG.addChild( widget );
    }

    public void setTextPlacement(TextPlacement textPlacement){
        this.textPlacement = textPlacement;
        setAngleResult( ar );
    }

    /**
     * The arrows take the argument's points directly. Both plates get the same nine-float array,
     * ordered P1, P2, P3 as one triangle.
     */
    public void setAngleResult(AngleResult ar) {
        this.ar.set( ar.getP1(), ar.getP2(), ar.getP3() );
        Vec3 p1 = ar.getP1();
        Vec3 p2 = ar.getP2();
        Vec3 p3 = ar.getP3();
        l1.setLocation( p1, p2);
        l2.setLocation( p2, p3);

        float[] newCoordinates = new float[]{p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z};

        anglePlate1.setCoordinates( newCoordinates );
        anglePlate1Special.setCoordinates( newCoordinates );
        // By-reference geometry is changed through a GeometryUpdater, so updateData calls back
        // into the plate, which installs the new array.
        anglePlate1.getGeometry().updateData( anglePlate1 );
        anglePlate1Special.getGeometry().updateData( anglePlate1Special );

        // Update text position:
        Mat4 transform = new Mat4();

        // todo: possible enhancement: don't let text be under the area
        float tweenFactorOfTextPlacementOnLine = 0.4f; // 40 percent
        float offsetFactorTowardsP1 = 0.01f; // 1 percent
        // Example with P2 at the origin and P1 at (10,0,0): P2_TO_P1 puts the label about 4 units
        // along the leg, then nudges it slightly further toward P1.
        switch(textPlacement){
            case P2_TO_P1:
                transform.setTranslation(
                        new Vec3(p2).interpolate_(p1, tweenFactorOfTextPlacementOnLine)
                        .interpolate_(p1, offsetFactorTowardsP1));
                break;
            // The small nudge here also goes toward P1, pulling the label from the P2–P3 leg
            // toward the triangle's inside.
            case P2_TO_P3:
                transform.setTranslation(
                        new Vec3(p2).interpolate_(p3, tweenFactorOfTextPlacementOnLine)
                        .interpolate_(p1, offsetFactorTowardsP1));
                break;
            case P2:
                transform.setTranslation( p2 );
                break;
        }
        textTG.setTransform( transform );

        // Update text value
        angle = ar.getAngle();
        if( Float.isNaN( angle ) ) {
            angle = 0;
        }
        // The angle is converted from radians and shown with a trailing apostrophe.
        orientedText.text.setText( RuleWorldUtils.getAngleInDegreesTrimmed( Math.toDegrees(angle) ) + "'" );

        // Ensure text is legible:
        float d1 = p1.distance(p2);
        float d2 = p2.distance(p3);
        float smallestDistance = Math.min(d1, d2);
        // Height is 2.5% of the shorter leg, never below 0.025. A shorter leg of 4 gives 0.1, and
        // any leg under 1 gives 0.025.
        orientedText.text.setTextHeight( Math.max( smallestDistance * 0.025f, 0.025f ) );
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Expects the appearance to carry ColoringAttributes. The plates' appearances get them,
     * writable while live, in createAnglePlate.
     */
    private void setLineColor(Appearance app, Color3f color) {
        ColoringAttributes ca = app.getColoringAttributes();
        ca.setColor(color);
    }

    @Override
    public void setVisible(boolean visible) {
        // Adds the widget back only when it has no parent, so it is never added twice.
        if( visible ) {
            if( widget.getParent() == null )
                parentBG.addChild( widget );
        } else
            widget.detach();

        widget.setVisible( visible );
    }

    @Override
    public void setStatus(Rule.Status status) {
        // One status colour drives both arrows and both plates.
        l1.setColor( status.getStatusColor() );
        l2.setColor( status.getStatusColor() );
        setLineColor( anglePlate1S3D.getAppearance(), status.getStatusColor() );
        setLineColor( anglePlate1S3DSpecial.getAppearance(), status.getStatusColor() );
    }

    @Override
    public void setTransform(Transform3D... transforms) {

    }

    @Override
    public void setLocation(Vec3... vec3s) {

    }

    @Override
    public void setScale(Vec3... vec3s) {

    }

    @Override
    public void setRotation(Vec3... vec3s) {

    }

    @Override
    public Mat4 getTransform() {
        return null;
    }

    @Override
    public BranchGroup getBranchGroup() {
        return widget;
    }

    @Override
    public BBox getBBox() {
        return null;
    }

    /**
     * Sets the flag first, then detaches the live widget before emptying its children and
     * geometry; the instance keeps no content afterwards.
     */
    @Override
    public void destroy() {
        destroyed = true;
        widget.detach();

        l1.bg.removeAllChildren();
        l2.bg.removeAllChildren();
        anglePlate1S3D.removeAllGeometries();
        anglePlate1S3DSpecial.removeAllGeometries();
        orientedText.removeAllChildren();
        textTG.removeAllChildren();
        widget.removeAllContent();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * One triangle whose coordinate array the geometry reads by reference, swapped in only from
     * updateData.
     */
    private static class AnglePlate implements GeometryUpdater {
        TriangleArray geom;
        /**
         * Unit triangle used until setCoordinates supplies real points.
         */
        float[] coordinates = new float[]{
                0f, 0f, 0f,
                1f, 0f, 0f,
                0f, 1f, 0f
        };
        public AnglePlate() {
        }

        public Shape3D createAnglePlate() {
            // BY_REFERENCE makes the geometry read this float array directly; the capabilities
            // allow reading and replacing that data while live.
            geom = new TriangleArray(3, TriangleArray.COORDINATES | TriangleArray.BY_REFERENCE);

            geom.setCapability(128);
            geom.setCapability(TriangleArray.ALLOW_REF_DATA_READ);
            geom.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
            geom.setCapability(TriangleArray.ALLOW_COUNT_WRITE);

            geom.setCoordRefFloat(coordinates);
            Shape3D shape = new Shape3D(geom);

            Appearance appearance = new Appearance();
            appearance.setColoringAttributes(
                    new ColoringAttributes( 1f, 1f, 0f, ColoringAttributes.SHADE_GOURAUD ) );
            appearance.getColoringAttributes().setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
            // CULL_NONE shows the plate from both sides, whichever way the three points wind.
            appearance.setPolygonAttributes(new PolygonAttributes(
                    PolygonAttributes.POLYGON_FILL, // Filled (versus Outlined)
                    PolygonAttributes.CULL_NONE, // No-Culling (versus Back- or Frontfacing)
                    0));
            // Blended with transparency 0.8, so the plate is mostly see-through.
            appearance.setTransparencyAttributes(
                    new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.8f));

            shape.setAppearance(appearance);
            return shape;
        }

        @Override
        public void updateData(Geometry geometry) {
            // Before createAnglePlate geom is null and the update is ignored.
            if( geom != null ) {
                geom.setCoordRefFloat(coordinates);
            }
        }

        public TriangleArray getGeometry() {
            return geom;
        }

        public void setCoordinates(float[] coordinates) {
            // Any array that is not exactly 9 floats is ignored, and the plate keeps its previous
            // triangle.
            if( coordinates.length != 9 ) {
                return;
            }
            this.coordinates = coordinates;
        }
    }
}
