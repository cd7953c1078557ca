package no.zenriro.hvrc.create.modelbank.loader;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;

/**
 * This is responsible for setting appearance capabilities to model Nodes as they are loaded.
 */
public class ModelCapabilityParser {
    /**
     * One shared instance is set on every transparent Appearance that lacks its own, so a change
     * to it affects all of them.
     */
    private final static RenderingAttributes DEFAULT_RENDERING_ATTRIBUTES = new RenderingAttributes();

    static {
        DEFAULT_RENDERING_ATTRIBUTES.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
    }

    /**
     * Traverse the Node's scene graph adding write capabilities to the appearances of its
     * shapes if appropriate.
     */
    public static void setExtraCapabilities(Node node) {
        // Capabilities cannot be changed on live or compiled Java 3D objects, so those branches
        // are left untouched.
        if (node == null || node.isLive() || node.isCompiled()) {
            return;
        }
        if (node instanceof Group) {
            // Group
            Group group = (Group) node;
            // Recurses into each child; a SharedGroup reached through several Links is visited
            // once per Link.
            for (int i = 0; i < group.numChildren(); i++) {
                setExtraCapabilities(group.getChild(i));
            }
        } else if (node instanceof Shape3D) {
            // Shape
            Shape3D shape = (Shape3D) node;
            Appearance appearance = shape.getAppearance();
            if (appearance == null) {
                // Some shapes have no Appearance at all.  Set a basic default Appearance object
                // so that its attributes can be edited...
                appearance = new Appearance();
                // A default Appearance is attached so that its attributes can be edited later.
                shape.setAppearance(appearance);
            }
            if (appearance.isLive() || appearance.isCompiled()) {
                // Appearance is read-only and already part of live scene graph.
                return;
            }
            // Make Appearance writeable...
            appearance.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
            appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
            // Also make PolygonAttributes duplicate on clone (but only if not read-only or part
            // of a live Scene Graph)...
            PolygonAttributes polyAtts = appearance.getPolygonAttributes();
            if (polyAtts != null && !(polyAtts.isLive() || polyAtts.isCompiled())) {
                // Each clone of the tree then gets its own PolygonAttributes, so editing one copy
                // leaves the others alone.
                polyAtts.setDuplicateOnCloneTree(true);
            }
            addRenderingAttributesToTransparentAppearances(appearance);
        } else if (node instanceof Link) {
            setExtraCapabilities(((Link) node).getSharedGroup());
        }
    }

    static void addRenderingAttributesToTransparentAppearances(Appearance appearance) {
        // Set up the RenderingAttributes if the Appearance has any transparency...
        TransparencyAttributes transAtts = appearance.getTransparencyAttributes();
        // RenderingAttributes are added only when none are set, so existing ones are kept.
        if (transAtts != null && transAtts.getTransparencyMode() != TransparencyAttributes.NONE && appearance.getRenderingAttributes() == null) {
            appearance.setRenderingAttributes(DEFAULT_RENDERING_ATTRIBUTES);
        }
    }
}
