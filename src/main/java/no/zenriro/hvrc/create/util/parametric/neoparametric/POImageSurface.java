/*
 * Displays a box-shaped, normally very thin surface that carries a texture loaded from a URL. The
 * texture can be repeated across and down the surface and shown shaded, transparent or hidden. The
 * appearance comes from ImageBoxGeometry and is shared by every rebuilt shape, while urlTexture
 * converts URL, URI and string forms and supplies the texture. Every property change goes through
 * ownerPropertyChange, which adjusts the appearance and then calls update() to replace the box
 * geometry under the same rootBG.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;
import java.net.URI;
import java.net.URL;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * A flat surface where an image/texture can be projected down on.
 */
public class POImageSurface extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetImageUrl, ArchiveLoader.SupportsArchiveLoader, SetColor {

    private static final Logger log = Logger.getLogger(POImageSurface.class.getName());

    // TODO: Dimension properties should be protected from negative values!
    public final Property<Float> width = addObjectProperty("width", 1.0f);
    /**
     * A default of 0.001 makes the box an almost flat plate. setDimension never changes this
     * value.
     */
    public final Property<Float> height = addObjectProperty("height", 0.001f);
    public final Property<Float> depth = addObjectProperty("depth", 1.0f);
    public final Property<Boolean> showImage;
    public final Property<Boolean> shaded;
    /**
     * The default is the four-character string "null", not a null reference.
     */
    public final Property<String> imageUrl = addObjectProperty("imageUrl", "null");
    public final Property<Integer> horizontalRepetitions = addObjectProperty("horizontalRepetitions", 1);
    public final Property<Integer> verticalRepetitions = addObjectProperty("verticalRepetitions", 1);
    public final Property<Color3f> color;
    public final Property<Boolean> transparent = addObjectProperty("transparent", false);
    /**
     * One appearance is shared by every shape that update creates, so texture, colour and
     * transparency settings carry over from one rebuild to the next.
     */
    private final Appearance appearance = ImageBoxGeometry.createImageAppearance();
    /**
     * Field initialisers run in declaration order, so this first box uses the default width,
     * height and depth above. It has no repetition counts and is replaced on the first update.
     */
    private BranchGroup rootBG = SGUtils.wrapInBrancGroup(new Node[]{
            SGUtils.wrapInBrancGroup(new Node[]{
                    new Shape3D(
                            ImageBoxGeometry.createBox(width.get(), height.get(), depth.get()),
                            appearance)})});

    /**
     * The loader starts out null; setArchiveLoader assigns it.
     */
    private final URLTexture urlTexture = new URLTexture(null, log);

    public POImageSurface() {
        // showImage, shaded and color take their initial values from the appearance
        // ImageBoxGeometry built, so the properties start out matching the rendered state.
        showImage = addObjectProperty("showImage", appearance.getRenderingAttributes().getVisible());
        shaded = addObjectProperty("shaded", appearance.getTextureAttributes() != null);
        color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));
        // Both repetition counts are held at one or more, so the texture is never tiled zero
        // times.
        horizontalRepetitions.clamp(1, Integer.MAX_VALUE);
        verticalRepetitions.clamp(1, Integer.MAX_VALUE);
    }

    public void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == showImage) {
            if (showImage.get() != null) {
                // A null showImage leaves the texture unchanged. true applies urlTexture's
                // texture, and false removes it.
                appearance.setTexture(showImage.get() ? urlTexture.getTexture() : null);
            }
        } else if (evt.getSource() == shaded) {
            appearance.getTextureAttributes().setTextureMode(shaded.get() ? TextureAttributes.MODULATE : TextureAttributes.REPLACE);
        } else if (evt.getSource() == imageUrl) {
            urlTexture.setImageUrlString(imageUrl.get());
            // A null showImage counts as shown, so only an explicit false stops a new URL from
            // being applied.
            if (!Boolean.FALSE.equals(showImage.get())) {
                appearance.setTexture(urlTexture.getTexture());
            }
        } else if (evt.getSource() == color) {
            appearance.getMaterial().setDiffuseColor(color.get());
        } else if (evt.getSource() == transparent) {
            appearance.getTransparencyAttributes().setTransparencyMode(transparent.get() ? TransparencyAttributes.SCREEN_DOOR : TransparencyAttributes.NONE);
        }
        // Runs after every change, including colour and texture changes, so the box geometry is
        // rebuilt each time.
        update();
    }

    @Override
    public void setDimension(Vec3 value) {
        // A null value is ignored. The update is skipped when width and depth both match within
        // MathUtils' tolerance; if either differs, both are written. Height is never taken from
        // value.
        if (value != null && (!MathUtils.isEqual(width.get(), value.x) || !MathUtils.isEqual(depth.get(), value.z))) {
            width.set(value.x);
            depth.set(value.z);
        }
    }

    @Override
    public Vec3 getDimension() {
        return new Vec3(width.get(), height.get(), depth.get());
    }

    @Override
    public Axis getAllowedAxis() {
        // Matches setDimension, which only uses x and z.
        return Axis.XZ;
    }

    public void setWidth(float value) {
        width.set(value);
    }

    public float getWidth() {
        return width.get();
    }

    public void setHeight(float value) {
        height.set(value);
    }

    public float getHeight() {
        return height.get();
    }

    public void setDepth(float value) {
        depth.set(value);
    }

    public float getDepth() {
        return depth.get();
    }

    public void setShowImage(boolean value) {
        showImage.set(value);
    }

    public boolean isShowImage() {
        return showImage.get();
    }

    public void setShaded(boolean value) {
        shaded.set(value);
    }

    public boolean isShaded() {
        return shaded.get();
    }

    @Override
    public void setImageUrl(String value) {
        imageUrl.set(value);
    }

    @Override
    public void setImageUrl(URI value) {
        // urlTexture turns the URI into its string form, and that string is then stored in
        // imageUrl, so the property and urlTexture hold the same text.
        urlTexture.setImageUri(value);
        imageUrl.set(urlTexture.getImageUrlString());
    }

    @Override
    public void setImageUrl(URL value) {
        urlTexture.setImageUrl(value);
        imageUrl.set(urlTexture.getImageUrlString());
    }

    @Override
    public URI getImageUrl() {
        // Converts the stored string back to a URI through urlTexture instead of returning a
        // cached value.
        return urlTexture.getImageUri(imageUrl.get());
    }

    @Override
    public Property getProperty() {
        return imageUrl;
    }

    public Color3f getColor() {
        return color.get();
    }

    @Override
    public void setColor(Color3f value) {
        color.set(value);
    }

    public boolean isTransparent() {
        return transparent.get();
    }

    public void setTransparent(boolean value) {
        transparent.set(value);
    }

    public int getHorizontalRepetitions() {
        return horizontalRepetitions.get();
    }

    public void setHorizontalRepetitions(int value) {
        horizontalRepetitions.set(value);
    }

    public int getVerticalRepetitions() {
        return verticalRepetitions.get();
    }

    public void setVerticalRepetitions(int value) {
        verticalRepetitions.set(value);
    }

    /**
     * Builds a new box using the current repetition counts and swaps it in under the same rootBG,
     * keeping the shared appearance.
     */
    private void update() {
        GeometryArray ga = ImageBoxGeometry.createBox(getWidth(), getHeight(), getDepth(), getHorizontalRepetitions(), getVerticalRepetitions());
        rootBG.removeAllChildren();
        rootBG.addChild(SGUtils.wrapInBrancGroup(new Node[]{new Shape3D(ga, appearance)}));
    }

    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    /**
     * Opens the surface in ParametricObjectViewer and sets an image URI on the returned instance.
     */
    public static void main(String args[]) throws Exception {
        POImageSurface p = (POImageSurface) ParametricObjectViewer.view(POImageSurface.class);
        p.setImageUrl(new URI("http://images.example/vr/inline/bannertop01.gif"));
    }

    @Override
    public void setArchiveLoader(ArchiveLoader archiveLoader) {
        urlTexture.loader = archiveLoader;
    }
}
