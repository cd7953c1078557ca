package no.zenriro.hvrc.utils.j3d;

import java.lang.reflect.Method;

import no.zenriro.hvrc.utils.gui.AboutDialog;

/**
 * Helper class to query GPU renderer information directly via JOGL.
 * This uses reflection to access JOGL classes if available.
 */
public class GpuInfoHelper {
	/**
	 * Set only after a non-empty renderer string is stored, so failed attempts are retried on the
	 * next call.
	 */
	private static boolean gpuInfoQueried = false;

	/**
	 * Attempts to query GPU information from the current OpenGL context and update AboutDialog.
	 * This should be called after the OpenGL context is created (e.g., in Canvas3D.postRender).
	 *
	 * @return true if GPU info was successfully queried
	 */
	public static boolean queryAndSetGpuInfo() {
		if (gpuInfoQueried) {
			return true; // Already queried
		}

		try {
			// Try to load JOGL classes at runtime
			Class<?> glContextClass = GpuInfoHelper.class.getClassLoader().loadClass("com.jogamp.opengl.GLContext");
			Class<?> glClass = GpuInfoHelper.class.getClassLoader().loadClass("com.jogamp.opengl.GL");
			
			// Get current context
			Method getCurrentMethod = glContextClass.getMethod("getCurrent");
			// Gives the context current on the calling thread, so the call must run on the
			// rendering thread to find one.
			Object currentContext = getCurrentMethod.invoke(null);
			
			if (currentContext == null) {
				return false; // No context available
			}
			
			// Get GL instance
			Method getGLMethod = glContextClass.getMethod("getGL");
			Object gl = getGLMethod.invoke(currentContext);
			
			// Read the GL_RENDERER constant from the GL class
			int glRendererConstant = glClass.getField("GL_RENDERER").getInt(null);
			
			// Get glGetString method
			Method glGetStringMethod = glClass.getMethod("glGetString", int.class);
			
			// Reading a GL string with no current context is avoided by the null check above.
			String renderer = (String) glGetStringMethod.invoke(gl, glRendererConstant);
			
			if (renderer != null && !renderer.isEmpty()) {
				AboutDialog.setGpuRenderer(renderer);
				gpuInfoQueried = true;
				return true;
			}
		} catch (Exception e) {
			// JOGL might not be available, GPU info will remain null
			System.err.println("GpuInfoHelper: Failed to query GPU info - " + e.getMessage());
			return false;
		}
		
		// Reached when the renderer string is null or empty; the flag stays false.
		return false;
	}

	/**
	 * Checks if GPU information has been queried.
	 * 
	 * @return true if GPU info has been queried
	 */
	public static boolean isGpuInfoQueried() {
		return gpuInfoQueried;
	}

	/**
	 * Resets the query flag.
	 */
	public static void reset() {
		// The next queryAndSetGpuInfo call queries again and updates AboutDialog.
		gpuInfoQueried = false;
	}
}
