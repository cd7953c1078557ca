package no.zenriro.hvrc.create.util.viewer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.j3d.GpuInfoHelper;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GraphicsConfigTemplate3D;

/**
 * Factory class for creating configured instances of
 * {@link org.jogamp.java3d.Canvas3D}
 *
 */
public class Canvas3DFactory {

	private static final Logger log = Logger.getLogger(Canvas3DFactory.class.getName());

	static String stereoPropertyName = "hvrc.stereo";
	
	/**
	 * @return a double buffered Canvas3D configured from the stereo and
	 *         antialiasing system properties.
	 */
	public static Canvas3D createCanvas3D() {
		boolean stereo = false;
	    try {
	        // An unset property makes Boolean.valueOf return false, so stereo stays off unless the
	        // property is exactly "true", ignoring case.
	        stereo = Boolean.valueOf(System.getProperty(stereoPropertyName));
	        log.log(Level.FINE, "{0} = {1}", new Object[]{stereoPropertyName, stereo});
	    } catch (Exception e) {
	    	log.log(Level.SEVERE, "Canvas3DFactory: Stereo property not set.");
	        log.log(Level.SEVERE, e.toString(), e);
	    }

	    boolean antialiasing = true;
	    try {
	        // The initial true is overwritten: if the property is unset this yields false and
	        // antialiasing is turned off.
	        antialiasing = Boolean.valueOf(System.getProperty("j3d.implicitAntialiasing"));
	        log.log(Level.FINE, "{0} = {1}", new Object[]{"j3d.implicitAntialiasing", antialiasing});
	    } catch (Exception e) {
	    	log.log(Level.SEVERE, "Canvas3DFactory: Antialising property not set.");
	        log.log(Level.SEVERE, e.toString(), e);
	    }

	    GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
	    
	    if (stereo) {
	        // PREFERRED lets the device fall back to a mono configuration when none offers stereo.
	        template.setStereo(GraphicsConfigTemplate3D.PREFERRED);
	    }
	    if (antialiasing) {
	        // PREFERRED lets the device fall back to a non-antialiased configuration, like the
	        // stereo request above.
	        template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
	    } else {
	        template.setSceneAntialiasing(GraphicsConfigTemplate3D.UNNECESSARY);
	    }
	    // 24 depth bits and 8 stencil bits.
	    template.setDepthSize(24);
	    template.setStencilSize(8);
	    
	    log.log(Level.FINE, "Configured GraphicsConfigTemplate3D = {0}", template);

	    GraphicsConfiguration bestConfiguration =
	        GraphicsEnvironment
	            .getLocalGraphicsEnvironment()
	            .getDefaultScreenDevice()
	            .getBestConfiguration(template);

	    Canvas3D canvas = new GpuQueryCanvas3D(bestConfiguration);
	    canvas.setDoubleBufferEnable(true);
	    
	    return canvas;
	}

	/**
	 * A subclass of Canvas3D that queries the GPU information once,
	 * after the first buffer swap, when the native OpenGL context exists.
	 */
	private static class GpuQueryCanvas3D extends Canvas3D {
	    private boolean gpuInfoQueried = false;

	    public GpuQueryCanvas3D(GraphicsConfiguration configuration) {
	        super(configuration);
	    }

	    @Override
	    public void postSwap() {
	        super.postSwap();
	        // postSwap runs after every frame, so the flag keeps the GPU query to the first frame
	        // of each canvas.
	        if (!gpuInfoQueried) {
	            // Do this only once per canvas
	            GpuInfoHelper.queryAndSetGpuInfo();
	            gpuInfoQueried = true;
	        }
	    }
	}

	@Deprecated
	@SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "Legacy design: stereoPropertyName is shared static configuration. Deprecated for removal.")
	public void setStereoPropertyName(String stereoPropertyName) {
		// This writes the static field, so it changes the property read by every later
		// createCanvas3D call, not just this instance's.
		Canvas3DFactory.stereoPropertyName = stereoPropertyName;
	}
}
