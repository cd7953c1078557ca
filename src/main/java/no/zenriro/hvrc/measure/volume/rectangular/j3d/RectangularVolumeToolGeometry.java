package no.zenriro.hvrc.measure.volume.rectangular.j3d;

import no.zenriro.hvrc.measure.area.PolygonArea;
import no.zenriro.hvrc.measure.volume.j3d.VolumeToolGeometry;

/**
 * <p>Title: RectangularVolumeToolGeometry</p>
 * <p>Description: RectangularVolumeToolGeometry.java -- Class for adjusting
 * rectangular volume measurement tool geometry.</p>
 *
 */
public class RectangularVolumeToolGeometry
    extends VolumeToolGeometry
{
    /**
     * Defaults give a 2 by 1 footprint centred on the origin until a setter changes them.
     */
    private float xDim = 2.0f;
    private float zDim = 1.0f;

    /**
     * Constructor
     */
    public RectangularVolumeToolGeometry()
    {
        super();

        update();
    }

    /**
     * Set X dimension of this RectangularVolumeTool.
     * @param xDim X dimension.
     */
    public void setXDim (float xDim)
    {
        // A negative value is ignored and the previous dimension is kept. Zero is accepted and
        // collapses the rectangle to a line.
        if (xDim < 0.0f)
        {
            return;
        }

        this.xDim = xDim;

        update();
    }

    /**
     * Get X dimension of this RectangularVolumeTool.
     * @return X dimension.
     */
    public float getXDim()
    {
        return this.xDim;
    }

    /**
     * Set Z dimension of this RectangularVolumeTool.
     * @param zDim Z dimension.
     */
    public void setZDim (float zDim)
    {
        if (zDim < 0.0f)
        {
            return;
        }

        this.zDim = zDim;

        update();
    }

    /**
     * Get Z dimension of this RectangularVolumeTool.
     * @return Z dimension.
     */
    public float getZDim()
    {
        return this.zDim;
    }

    /**
     * Update volume tool.
     */
    protected void updateVolumeTool()
    {
        // A new area is built on each update. For xDim 2 and zDim 1 the corners are (1,-0.5),
        // (-1,-0.5), (-1,0.5), (1,0.5), so the outline is traced clockwise in the x,z plane.
        area = new PolygonArea();

        float[][] vertices = new float[4][2];

        vertices[0][0] = ( xDim / 2.0f );
        vertices[0][1] = - ( zDim / 2.0f );

        vertices[1][0] = - ( xDim / 2.0f );
        vertices[1][1] = - ( zDim / 2.0f );

        vertices[2][0] = - ( xDim / 2.0f );
        vertices[2][1] = ( zDim / 2.0f );

        vertices[3][0] = ( xDim / 2.0f );
        vertices[3][1] = ( zDim / 2.0f );

        area.setVertices( vertices );

        volumeTool.setPolygonArea( area );
    }
}
