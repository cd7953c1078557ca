package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.awt.Color;

import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;
import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow;
import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow3D;
import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow3DAlwaysVisible;
import no.zenriro.hvrc.utils.text.UnitConverter;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;

/**
 * A two-headed arrow from the result's P1 to P2, with an optional distance label at the midpoint.
 */
public class ArrowAndText3D {

    /**
     * Only a start value; drawDistanceTool overwrites it from the distance.
     */
    private float arrowRadius = 0.008333334f;

	private Switch visibleSwitch;

    private TwoHeadedArrow distanceArrow;

	private TransformGroup
			// the axis of the arrow, from distance's point 1 to point 2  
			distanceTG = SGUtils.createTransformGroup(),
			// an extension TG used to correctly position the arrow within the axis
			prePosArrowTG = SGUtils.createTransformGroup();
    public BranchGroup bg = SGUtils.createBranchGroup();

    private OrientedText orientedText = new OrientedText();
    private BranchGroup textBG = SGUtils.createBranchGroup();
    private TransformGroup
            textTG = SGUtils.createTransformGroup(),
            textScaleTG = SGUtils.createTransformGroup();

    private DistanceResult result;

    boolean drawText = true;

    private final boolean isAlwaysVisible;


    public ArrowAndText3D(DistanceResult result) {
		this(result, true);
	}

    public ArrowAndText3D(DistanceResult result, boolean drawText) {
        this( result, drawText, false );
    }

    public ArrowAndText3D(DistanceResult result, boolean drawText, boolean wireframe) {
        // This form always makes the always-visible arrow.
        this(result, drawText, true, wireframe);
    }

    /**
     * @param alwaysVisible Arrow will always be visible. It can be hidden inside other visuals (e.g. volumes)
     */
    public ArrowAndText3D(DistanceResult result, boolean drawText, boolean alwaysVisible, boolean wireframe) {
        // result and isAlwaysVisible must be set before createArrow, which reads both; text nodes
        // must exist before drawDistanceTool writes the label.
        this.result = result;
        this.isAlwaysVisible = alwaysVisible;
        createArrow( wireframe );

        this.drawText = drawText;
        if( drawText ) {
            createText();
        }

        drawDistanceTool();

		bg.addChild(distanceTG);

        // textBG sits in its own branch group so setTextVisible can detach and re-add it.
        bg.addChild( SGUtils.wrapInBrancGroup( new Node[]{textBG} ) );
	}

    private void createArrow(boolean drawWireframe) {
        visibleSwitch = SGUtils.createSwitch( new Node[0] );
        
        // Only the always-visible arrow takes the wireframe flag.
        if( isAlwaysVisible ) {
            distanceArrow = new TwoHeadedArrow3DAlwaysVisible( arrowRadius, result.getDistance(), 2, 3, drawWireframe );
        }

        else {
            // todo the nice texture should really be a part of TwoHeadedArrow3D configuration
            distanceArrow = new TwoHeadedArrow3D( arrowRadius, result.getDistance(), 2, 3 );
            ((TwoHeadedArrow3D)distanceArrow).setAppearance( new SolidTransparent() );
            ((TwoHeadedArrow3D)distanceArrow).getAppearance().getTransparencyAttributes().setTransparency( 0.4f );
        }

        visibleSwitch.addChild( distanceArrow.getBranchGroup() );
        setArrowVisible( true );

        prePosArrowTG.addChild( visibleSwitch );
        distanceTG.addChild( prePosArrowTG );
    }

    private void createText() {
        textScaleTG.addChild( orientedText );
        textTG.addChild( textScaleTG );
        textBG.addChild( textTG );
    }

    public void setRadius( float arrowRadius ){
        this.arrowRadius = arrowRadius;
        distanceArrow.update( arrowRadius, result.getDistance() );
    }

	/**
	 * Draw the distance between two points
	 */
	private void drawDistanceTool(){
		Point3d ptFrom = getFromP3d(),
				ptTo = getToP3d();

		float distance = result.getDistance();

        //hold the arrow radius when distance is low enough
        if (distance <= 3.0) {
            // Example: distance 1.2 gives radius 0.01; at 3 it reaches 0.025, the value used above
            // 3.
            arrowRadius = distance/120.0f;
        }
        else {
            arrowRadius = 0.025f;
        }

        // todo optimization: do not notify and update app unless something has changed
        // todo: examine if arrows can take shape in any relevant direction (with heads at the ends)
        distanceArrow.update( arrowRadius, distance );

		// distanceTG is the axis TG
        Vector3d delta = new Vector3d();
        delta.sub( ptTo, ptFrom );
        // Coincident points define no axis: distanceTG keeps its last transform and the arrow
        // offset becomes identity.
        if( !ptFrom.equals( ptTo ) ) {			
            Vector3d direction = new Vector3d( delta );
            direction.normalize();

            Vector3d up = new Vector3d( 0, 1, 0 );

            // in case direction is too close to Y axis, use X as up instead
            if( Math.abs( direction.y ) >= 0.9999999 )
                up.set( 1, 0, 0 );

            // define distanceTG transform
            Transform3D t = new Transform3D();

            // lookAt builds a viewing transform; its inverse puts the origin at ptFrom with local
            // -Z pointing to ptTo.
            t.lookAt( ptFrom, ptTo, up );
            try {
                t.invert();
            }
            catch (SingularMatrixException exc) {
                // cannot invert matrix
                System.out.println(getClass() + " - uninvertable matrix");
                // Leaves transforms and label as they were.
                return;
            }

            distanceTG.setTransform( t );
            
            // define prePosArrowTG transform
            t.setIdentity();
            // Turns the arrow's local Y onto -Z and moves its origin to the midpoint, distance/2
            // along -Z.
            t.rotX( - Math.PI / 2 );
            direction.set( 0, 0, - distance / 2 );
            t.setTranslation( direction );
            
            prePosArrowTG.setTransform( t );
        } 
        else {
        	// build identity matrix for prePosArrowTG
        	prePosArrowTG.setTransform( new Transform3D() );
        }
        
        // update distance label
        if( drawText ) {
            orientedText.text.setText( getText() );
            // Height is 10% of the distance with 0.1 as floor, e.g. 3 gives 0.3.
            orientedText.text.setTextHeight( Math.max( distance * 0.1f, 0.1f ));

            // place label at the middle of the line
            Vec3 location = new Vec3( ptFrom ).interpolate_( new Vec3(ptTo), 0.5f );
            textTG.setTransform( SGUtils.getTransform( textTG ).setTranslation_( location ) );
        }
    }

    private Point3d getFromP3d(){
        return new Point3d(result.getP1());
    }

    private Point3d getToP3d(){
        return new Point3d(result.getP2());
    }

    public void setTextVisible( boolean drawText ){
        if( orientedText.getParent() == null && drawText ) {
            textBG.detach(); // filled while detached: only a branch group may join a live graph
            createText();
        }

        if( !drawText ) {
            textBG.detach();
        }
        else if( textBG.getParent() == null )
            bg.addChild( SGUtils.wrapInBrancGroup( new Node[]{textBG} ) );

        this.drawText = drawText;

        // Redraws so label text and position are refreshed.
        drawDistanceTool();
    }

    public boolean isArrowVisible(){
        // Visible means the switch shows all children.
        return visibleSwitch.getWhichChild() == Switch.CHILD_ALL;
    }

    public void setArrowVisible( boolean visible ){
        if( visible != isArrowVisible() )
            visibleSwitch.setWhichChild( visible ? Switch.CHILD_ALL : Switch.CHILD_NONE );

    }

    public void updateText(){
        orientedText.text.setText( getText() );
    }

    /**
     * Also rescales the label: below 1 world unit, a distance of 0.4 scales it to 0.4.
     */
    public String getText() {
        float distance = getActualWorldDistance();

		// scale text down below 1 m
		if( distance < 1 ) {
			float scale = distance / 1;

			textScaleTG.setTransform( SGUtils.getTransform( textScaleTG ).setScale( new Vec3( scale, scale, scale ) ) );
		}
		else
			textScaleTG.setTransform( SGUtils.getTransform( textScaleTG ).setScale( new Vec3( 1, 1, 1 ) ) );

        String text = UnitConverter.convertDistanceWithLabelUnit( distance );

		return text;
	}

    /**
     * Return distance between P1 and P2 in world coordinates after applying transformations and scaling
     * @return actual distance
     */
    private float getActualWorldDistance(){
        // Uses bg's world transform, so parent scaling changes the value: points 2 apart under
        // scale 0.5 read 1.
        DistanceResult actualResult = new DistanceResult();

        // get world transform
        Mat4 worldTransform = SGUtils.getWorldTransform( bg );

        // transform P1 and P2 to world coordinates
        actualResult.set( worldTransform.transformAsPoint( result.getP1() ),
                worldTransform.transformAsPoint( result.getP2() ) );

        // return the world distance between P1 and P2
        return actualResult.getDistance();
    }

    public void setLocation( Vec3 from, Vec3 to ) {
        // Writes into the DistanceResult passed to the constructor, so its holder sees the new
        // points.
        result.set( from, to );
        drawDistanceTool();
    }

    public void setColor( Color3f color ){
        distanceArrow.setColor( color );
    }

    public void setTextColor( java.awt.Color color) {
        orientedText.text.setColor( new Color3f(color.getColorComponents(null)) );
    }

    public void destroy() {
        // Each step has its own try so one failure does not stop the rest; null scheduling bounds
        // stop the billboards running.
        if( orientedText != null ) {
            if (orientedText.billboardXAxis != null) {
                try {
                    orientedText.billboardXAxis.setSchedulingBounds(null);
                } catch (Exception exc) {
                }
            }

            if (orientedText.billboardYAxis != null) {
                try {
                    orientedText.billboardYAxis.setSchedulingBounds(null);
                } catch (Exception exc) {
                }
            }

            try {
                orientedText.detach();
            } catch (Exception exc) {
            }
        }

        if( textBG != null ) {
            try {
                textBG.detach();
            }
            catch (Exception exc) {
            }
        }

        if( bg != null ) {
            try {
                bg.removeAllChildren();
            }
            catch (Exception exc) {
            }
        }
    }
}
