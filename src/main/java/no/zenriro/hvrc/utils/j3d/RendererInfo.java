package no.zenriro.hvrc.utils.j3d;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.EventQueue;
import java.awt.Frame;

/**
 * Renderer feature test
 * Note, this will not work on headless machines.
 */
public class RendererInfo {
    /**
     * An empty string means not yet probed. isInitialised compares glExtensions against it.
     */
    private static final String UNKNOWN_STR = "";    // Initial value OpenGL, extensions, etc
    public static final String UNSUPPORTED_STR = "-";
    /**
     * These are static, so every instance shares the last probe's results. They are written from
     * the GL display callback, not the constructor.
     */
    private static String glVersion      = "";
    private static String glRenderer    = "";
    private static String glVendor        = "";
    private static String glExtensions = "";
    static boolean firstRender = true;

    /**
     * Use a GLCanvas to get access to the graphics context, so we
     * can probe the system for details.
     */
    public RendererInfo() {
        GLProfile glp = null;
        try{
            // Tries the GL2GL3 profile first and falls back to the default one. If both fail,
            // every field becomes "-" and no window is opened.
            glp = GLProfile.getGL2GL3();
        }catch(GLException e){
            try{
                glp = GLProfile.getDefault();
            } catch(GLException e2){
                glVersion = UNSUPPORTED_STR;
                glRenderer = UNSUPPORTED_STR;
                glVendor = UNSUPPORTED_STR;
                glExtensions = UNSUPPORTED_STR;
            }
        }
        if (glp == null) return;
        GLCapabilities caps = new GLCapabilities(glp);
        GLCanvas canvas = new GLCanvas(caps);
        final Frame frame = new Frame();
        frame.setSize(150, 150);
        frame.add(canvas);
        canvas.addGLEventListener(new GLEventListener() {
            @Override
            public void reshape(GLAutoDrawable drawable, int arg1, int arg2, int arg3, int arg4) {
            }

            @Override
            public void init(GLAutoDrawable drawable) {
            }

            @Override
            public void dispose(GLAutoDrawable drawable) {
            }

            @Override
            public void display(GLAutoDrawable drawable) {
                render(drawable);
            }

            private void render(GLAutoDrawable drawable) {
                GL gl1 = drawable.getGL();
                GL gl = gl1.getGL();
                // The first display reads the strings, then hides and disposes the frame and
                // prints the summary. The constructor returns before this happens, so the getters
                // return "" until then.
                if (firstRender) {
                    glVersion = gl.glGetString(GL.GL_VERSION);
                    glRenderer = gl.glGetString(GL.GL_RENDERER);
                    glVendor = gl.glGetString(GL.GL_VENDOR);
                    glExtensions = gl.glGetString(GL.GL_EXTENSIONS);
                    firstRender = false;
                    gl.glClear(GL.GL_COLOR_BUFFER_BIT);
                    // Disposed once this display call has returned, as the canvas is still in use here.
                    EventQueue.invokeLater(() -> {
                        frame.setVisible(false);
                        frame.dispose();
                    });
                    System.out.println(getSummary());
                }
            }
        });
        // The frame must be visible for the canvas to get a context and receive display calls.
        frame.setVisible(true);
    }

    public String getGlVersion() {
        return glVersion;
    }

    public String getGlRenderer() {
        return glRenderer;
    }

    public String getGlVendor() {
        return glVendor;
    }

    public String getGlExtensions() {
        return glExtensions;
    }

    public String getSummary() {
        return "OpenGL Renderer Summary:\n" +
               "  Version: " + glVersion + "\n" +
               "  Renderer: " + glRenderer + "\n" +
               "  Vendor: " + glVendor + "\n" +
               "  Extensions: " + glExtensions + "\n";
    }

    public boolean isInitialised() {
        return !glExtensions.equalsIgnoreCase(UNKNOWN_STR);
    }

    public boolean isOpenGLAvailable() {
        return !glVersion.equalsIgnoreCase(UNSUPPORTED_STR);
    }


    /**
     * Check if the OpenGL version starts with 1.0, 1.1 or 1.2.  If it
     * does not, it might be good enough to run Java3D.
     *
     * @return True if Java3D might run.
     */
    public boolean isJava3DCapable() {
        // Only the prefix is tested, so a version not yet read or marked "-" also yields true.
        // Check isInitialised and isOpenGLAvailable alongside it.
        return !(glVersion.startsWith("1.0") ||
                 glVersion.startsWith("1.1") ||
                 glVersion.startsWith("1.2")
        );
    }


    public static void main(String[] args) {
        // Opens a small window, prints the summary on the first display and closes the window.
        new RendererInfo();
    }

}
