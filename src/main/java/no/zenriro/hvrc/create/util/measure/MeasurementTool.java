package no.zenriro.hvrc.create.util.measure;

import java.awt.Color;

import javax.swing.event.MouseInputAdapter;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * Base for the measurement tools that listen to mouse input on a canvas. The handlers here do
 * nothing, and subclasses override the ones they need. Each factory method below builds a new
 * Appearance on every call, so a caller can change one instance without affecting any other shape.
 */
public class MeasurementTool extends MouseInputAdapter
{

    protected Appearance toolAppearance = null;

    protected Appearance toolSelectedAppearance = null;
    
    public static final Color3f TOOL_FILL_COLOR = new Color3f(Color.DARK_GRAY.getColorComponents(null));

    public static final Color3f TOOL_LINE_COLOR = new Color3f(Color.BLACK.getColorComponents(null));   
    
    /**
     * In each selected pair, the line colour is a darker shade of the fill colour, because every
     * component is lower.
     */
    public static final Color3f TOOL_SELECTED_FILL_COLOR = new Color3f(0.098f, 0.506f, 0.977f);

    public static final Color3f TOOL_SELECTED_LINE_COLOR = new Color3f(0.055f, 0.306f, 0.611f);
    
    protected Appearance getToolAppearance()
    {
        Appearance appearance = new Appearance();

        appearance.setColoringAttributes(new ColoringAttributes(TOOL_LINE_COLOR, ColoringAttributes.SHADE_GOURAUD));
        // CULL_NONE draws both faces, so the shape stays visible whichever side the camera is on.
        appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                                                              PolygonAttributes.CULL_NONE, 0.0f));

        return appearance;
    }
    
    protected Appearance getToolSelectedAppearance()
    {
        Appearance appearance = new Appearance();

        appearance.setColoringAttributes(new ColoringAttributes(TOOL_SELECTED_LINE_COLOR, ColoringAttributes.SHADE_GOURAUD));
        appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                                                              PolygonAttributes.CULL_NONE, 0.0f));

        return appearance;
    }

    protected Appearance getVisualisationFillAppearance()
    {
        Appearance appearance = new Appearance();

        appearance.setColoringAttributes(new ColoringAttributes(TOOL_FILL_COLOR, ColoringAttributes.SHADE_GOURAUD));
        // The last argument flips back-face normals, so back faces shade like front faces.
        appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                                                              PolygonAttributes.CULL_NONE, 0.0f, true));
        // Lower transparency values are more opaque. The selected fill uses 0.4 against 0.6 here,
        // so it stands out more. Lines follow the same pattern with 0.3 against 0.5.
        appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.6f));

        return appearance;
    }

    protected Appearance getVisualisationFillSelectedAppearance()
    {
        Appearance appearance = new Appearance();

        appearance.setColoringAttributes(new ColoringAttributes(TOOL_SELECTED_FILL_COLOR,
                                                                ColoringAttributes.SHADE_GOURAUD));
        appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                                                              PolygonAttributes.CULL_NONE, 0.0f, true));
        appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.4f));

        return appearance;
    }

    protected Appearance getVisualisationLineAppearance()
    {
        Appearance appearance = new Appearance();

        appearance.setColoringAttributes(new ColoringAttributes(TOOL_LINE_COLOR, ColoringAttributes.SHADE_GOURAUD));
        // POLYGON_LINE draws only the polygon edges, which makes this the wireframe counterpart of
        // the fill appearance.
        appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE,
                                                              PolygonAttributes.CULL_NONE, 0.0f, true));
        appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.5f));

        return appearance;
    }

    protected Appearance getVisualisationLineSelectedAppearance()
    {
        Appearance appearance = new Appearance();

        appearance.setColoringAttributes(new ColoringAttributes(TOOL_SELECTED_LINE_COLOR,
                                                                ColoringAttributes.SHADE_GOURAUD));
        appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE,
                                                              PolygonAttributes.CULL_NONE, 0.0f, true));
        appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.3f));

        return appearance;
    }

    protected Appearance getHandleAppearance()
    {
        Appearance appearance = new Appearance();
        // Capability bits have to be set before the appearance becomes live or compiled. These
        // bits let callers read and replace the rendering attributes afterwards.
        appearance.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
        appearance.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
        appearance.setColoringAttributes(new ColoringAttributes(TOOL_SELECTED_LINE_COLOR, ColoringAttributes.SHADE_GOURAUD));
        appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                                                              PolygonAttributes.CULL_NONE, 0.0f));
        RenderingAttributes handleRa = new RenderingAttributes();
        // These bits let the visibility change while the shape is live. Handles start hidden and
        // are shown only once they are placed.
        handleRa.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
        handleRa.setCapability(RenderingAttributes.ALLOW_VISIBLE_READ);
        handleRa.setVisible(false);
        appearance.setRenderingAttributes(handleRa);

        return appearance;

    }

    /**
     * When multiple measurement tools are simultaneously active on a scene, only one can be active for
     * user inputs. To disable user input on the other active tools, a protocol and notification between them
     * is used.
     */
    public interface MeasureInterface
    {
        /**
         * If true is passed to this method, this object is currently set as active for user inputs.
         * Tools already active should disable receiving of user inputs when this method is called with true.
         * If the user has enabled the tool again, notifications about this
         * should be sent to the other active tools using the notifyListenersOnStateChange() method.
         */
        public void setOnlyState(boolean only);

        /**
         * If the parameter is enabled for a tool during runtime, the tool should call this method
         * in order notify all other active measurement tools that it is now active, and they all have
         * to go to global inactive state, and instead wait for the notifying tool to release user inputs.
         */
        public void notifyListenersOnStateChange();

    }

}
