/*
 * Parametric display panel in which three float properties for width, height and depth drive a
 * PolledImage that draws the image at imageUrl. Each property change is copied into one shared
 * Vec3 and pushed to the PolledImage, then the image URL is applied again. The BranchGroup from
 * getObject holds only the PolledImage's node. setDimension changes only width and depth, which
 * matches the XZ axis the object reports.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric.lsd;

import java.beans.PropertyChangeEvent;
import java.net.URL;

import no.zenriro.hvrc.create.util.parametric.neoparametric.DimensionObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;
import no.zenriro.hvrc.create.util.parametric.neoparametric.PolledImage;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.BranchGroup;

public class LSD extends DefaultPropertyOwner implements ParametricObject, DimensionObject {

    public final Property<Float> width;
    public final Property<Float> height;
    public final Property<Float> depth;
    /**
     * Starting size is 1 x 0.0125 x 1. The properties are seeded from these values, and the same
     * vector is reused on every change.
     */
    private final Vec3 dimensions = new Vec3(1, 1 / 80f, 1);
    final BranchGroup bg = SGUtils.createBranchGroup();
    final PolledImage polledImage = new PolledImage();
    private URL imageUrl = null;

    public LSD() {
        bg.addChild(polledImage.getObject());

        width = addObjectProperty("width", dimensions.x);
        height = addObjectProperty("height", dimensions.y);
        depth = addObjectProperty("depth", dimensions.z);
        // The PolledImage gets its initial size and height here because no property change has
        // fired yet.
        polledImage.setDimension(dimensions);
        polledImage.setHeight(height.get());
    }

    @Override
    public void ownerPropertyChange(PropertyChangeEvent pce) {
        // Sources are compared by identity with the three properties. A change to any of them
        // rebuilds the shared vector from all three.
        if (pce.getSource() == width || pce.getSource() == height || pce.getSource() == depth) {
            dimensions.set(width.get(), height.get(), depth.get());
            polledImage.setDimension(dimensions);
        }
        if (pce.getSource() == height) {
            polledImage.setHeight(height.get());
        }
        // Runs for every property change, including ones that are not about size.
        update();
    }

    public URL getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(URL imageUrl) {
        // The comparison is by reference, so an equal URL held in a new instance still triggers
        // update.
        if (this.imageUrl != imageUrl) {
            this.imageUrl = imageUrl;
            update();
        }
    }

    public void setWidth(float width) {
        this.width.set(width);
    }

    public float getWidth() {
        return width.get();
    }

    public void setDepth(float depth) {
        this.depth.set(depth);
    }

    public float getDepth() {
        return depth.get();
    }

    public void setHeight(float height) {
        this.height.set(height);
    }

    public float getHeight() {
        return height.get();
    }

    private void update() {
        polledImage.setDimension(dimensions);
        polledImage.setImageUrl(imageUrl);
    }

    @Override
    public BranchGroup getObject() {
        return bg;
    }

    @Override
    public void setDimension(Vec3 dimension) {
        if (dimension == null) {
            return;
        }
        // A null dimension, or unchanged width and depth, does nothing; dimension.y is never used.
        if (MathUtils.isEqual(width.get(), dimension.x) && MathUtils.isEqual(depth.get(), dimension.z)) {
            return;
        }
        width.set(dimension.x);
        depth.set(dimension.z);
    }

    @Override
    public Vec3 getDimension() {
        return new Vec3(this.width.get(), height.get(), this.depth.get());
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XZ;
    }

    public static void main(String[] args) {
        ParametricObjectViewer.view(LSD.class);
    }
}
