package no.zenriro.hvrc.measure.volume.regular.j3d;

import no.zenriro.hvrc.measure.area.PolygonArea;
import no.zenriro.hvrc.measure.volume.j3d.VolumeToolGeometry;

/**
 * <p>Title: RegularVolumeToolGeometry</p>
 * <p>Description: RegularVolumeToolGeometry.java -- Class for adjusting
 * regular volume measurement tool geometry.</p>
 *
 */
public class RegularVolumeToolGeometry
    extends VolumeToolGeometry
{
    private int   numSides = 4;
    private float sideLength = 1.0f;

    /**
     * Central angle per side, in degrees. With 4 sides it is 90.
     */
    private float angle = 360.0f / numSides;
    /**
     * Circumradius from the side length, r = (s/2)/sin(angle/2). For 4 sides of length 1 that is
     * 0.5/sin 45° ≈ 0.707.
     */
    private float boundingCircleRadius = (( sideLength / 2.0f ) / (float) Math.sin( Math.toRadians( angle / 2.0f )));

    /**
     * Constructor
     */
    public RegularVolumeToolGeometry()
    {
        super();

        update();
    }

    /**
     * Set the number of sides of this RegularVolumeTool.
     * @param numSides Number of sides.
     */
    public void setNumSides (int numSides)
    {
        // Fewer than three sides cannot enclose an area, so such values are ignored. This also
        // keeps the division below away from zero.
        if (numSides < 3)
        {
            return;
        }

        this.numSides = numSides;

        // The field initializer runs only once, so the angle has to be recomputed whenever the
        // side count changes.
        angle = 360.0f / numSides;

        update();
    }

    /**
     * Get the number of sides of this RegularVolumeTool.
     * @return Number of sides for this RegularVolumeTool.
     */
    public int getNumSides()
    {
        return this.numSides;
    }

    /**
     * Set side-length of this regular tool.
     * @param sideLength Length in real-world coordinates.
     */
    public void setSideLength (float sideLength)
    {
        // A negative length is ignored. Zero puts every vertex at the origin.
        if (sideLength < 0.0f)
        {
            return;
        }

        this.sideLength = sideLength;

        update();
    }

    /**
     * Get side-length of this regular tool.
     * @return Side length in real-world coordinates.
     */
    public float getSideLength()
    {
        return this.sideLength;
    }

    /**
     * Update volume tool.
     */
    protected void updateVolumeTool()
    {
        // The radius is recomputed here so that it follows changes to both the side length and the
        // side count.
        boundingCircleRadius = (( sideLength / 2.0f ) / (float) Math.sin( Math.toRadians( angle / 2.0f )));

        area = new PolygonArea();

        float[][] vertices = new float[numSides][2];

        for (int i = 0; i < vertices.length; i++)
        {
            // The half-angle offset and the negated second coordinate give a unit square the
            // corners (0.5,-0.5), (-0.5,-0.5), (-0.5,0.5), (0.5,0.5). This is the same start
            // corner and order as the rectangular tool.
            vertices[i][0] = (float) ( boundingCircleRadius * Math.cos( Math.toRadians( (double) angle * i ) + Math.toRadians( angle / 2.0 ) ));
            vertices[i][1] = - (float) ( boundingCircleRadius * Math.sin( Math.toRadians( (double) angle * i ) + Math.toRadians( angle / 2.0 ) ));
        }

        area.setVertices( vertices );

        volumeTool.setPolygonArea( area );
    }

    /**
     * Main method for testing.
     * @param args Not used.
     */
    public static void main ( String [] args )
    {
        RegularVolumeToolGeometry regularVolumeToolGeometry = new RegularVolumeToolGeometry();
        regularVolumeToolGeometry.test();
    }

    private void test()
    {
        System.out.println( "Testing " + getClass() );

        setNumSides( 4 );
        setSideLength( 1.0f );
        setHeight( 1.0f );
    }
}
