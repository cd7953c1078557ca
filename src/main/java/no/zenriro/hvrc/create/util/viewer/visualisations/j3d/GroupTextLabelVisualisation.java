/*
 * Draws a text label over a group of objects, with a line from the label to the bounding-box
 * centre of each object. The label sits at the upper centre of centerPart's world bounds, or, when
 * centerPart is null, at the mean upper centre of all the group's bounds. Lines and banners are
 * added as separate branch groups to one non-pickable widget. Because the lines share the face
 * appearance, setStatus recolours them and every banner border together. Transform, location,
 * rotation and scale calls do nothing. getTransform returns a new Mat4, and getBBox returns a new
 * empty BBox.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3f;

public class GroupTextLabelVisualisation implements NeoVisualisation {

    private final Widget3D widget;
    /**
     * Shared by all lines; its colour is also copied to the border of each new banner.
     */
    private final SolidTransparent faceApp = new SolidTransparent();
    private final java.util.List<InfoBanner> banners = new ArrayList<>();
    private boolean destroyed = false;
    private BranchGroup parentBG;

    public GroupTextLabelVisualisation(BranchGroup parentBG) {
        this.parentBG = parentBG;
        LineAttributes lineAttributes = new LineAttributes();
        // Lines drawn with this appearance are 8 pixels wide.
        lineAttributes.setLineWidth(8.0f);
        faceApp.setLineAttributes(lineAttributes);
        // Empty widget; lines and text are added afterwards.
        widget = new Widget3D(null);
        widget.setPickable(false);
        parentBG.addChild(widget);
    }

    public GroupTextLabelVisualisation(String text, NeoObject centerPart, java.util.List<? extends NeoObject> groupBBoxes, BranchGroup parentBG) {
        this(parentBG);
        java.util.List<BBox> bboxes = getBBoxes(groupBBoxes);
        Vec3 center = getCenter(centerPart, bboxes);
        // The label is skipped when the centre has a NaN component.
        if (!center.containsNaN()) {
            addText(text, center);
        }

        // One line per group member, from the label point to that member's bounds centre; an empty
        // list draws none.
        for (BBox bbox : bboxes) {
            addLine(center, bbox.getCenter());
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Re-attaches only to parentBG, whatever parent the widget had before it was hidden.
            if (widget.getParent() == null) {
                parentBG.addChild(widget);
            }
        } else {
            widget.detach();
        }
        widget.setVisible(b);
    }

    @Override
    public void setStatus(Rule.Status status) {
        faceApp.setColor(status.getStatusColor());
        for (InfoBanner banner : banners) {
            // The float Color constructor needs each status colour component to be in the 0 to 1
            // range.
            banner.setBorderColor(new java.awt.Color(status.getStatusColor().x, status.getStatusColor().y, status.getStatusColor().z));
        }
    }

    public void addLine(Vec3 from, Vec3 to) {
        // Two vertices make one segment. Only coordinates are given, so the colour comes from
        // faceApp.
        LineArray lineArray = new LineArray(2, LineArray.COORDINATES);
        lineArray.setCoordinates(0, new Point3f[]{
            new Point3f(from), new Point3f(to)
        });
        Shape3D line = new Shape3D(lineArray, faceApp);
        widget.addContent(SGUtils.wrapInBrancGroup(new Node[]{line}));
    }

    public void addText(String text, Vec3 loc) {
        InfoBanner infoBar = new InfoBanner();
        // New banners start with the current face colour as their border.
        infoBar.setBorderColor(new java.awt.Color(faceApp.getColor().x, faceApp.getColor().y, faceApp.getColor().z));
        infoBar.setInfo(text);
        // Each banner gets its own transform group placing it at loc.
        TransformGroup tg = SGUtils.createTransformGroup(loc, new Node[]{infoBar});
        widget.addContent(SGUtils.wrapInBrancGroup(new Node[]{tg}));
        banners.add(infoBar);
    }

    @Override
    public void setTransform(Transform3D... t) {
    }

    @Override
    public void setLocation(Vec3... loc) {
    }

    @Override
    public void setRotation(Vec3... rot) {
    }

    @Override
    public void setScale(Vec3... s) {
    }

    @Override
    public Mat4 getTransform() {
        return new Mat4();
    }

    @Override
    public void destroy() {
        // Detaches first, then empties each banner and finally the widget itself.
        destroyed = true;
        widget.detach();
        for (InfoBanner banner : banners) {
            banner.removeAllContent();
        }
        banners.clear();
        widget.removeAllContent();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public BranchGroup getBranchGroup() {
        return widget;
    }

    @Override
    public BBox getBBox() {
        return new BBox();
    }

    /**
     * World bounding boxes in the same order as the given list.
     */
    private java.util.List<BBox> getBBoxes(List<? extends NeoObject> excludedList) {
        java.util.List<BBox> bboxes = new ArrayList<>();
        for (NeoObject neoObject : excludedList) {
            bboxes.add(neoObject.getBoundingBoxWorld());
        }
        return bboxes;
    }

    /**
     * Relies on add and scale changing center in place. For example, upper centres (0, 0, 2) and
     * (4, 0, 2) give (2, 0, 2). The max with 1 means an empty list is never divided by zero.
     */
    private Vec3 getCenter(NeoObject centerPart, java.util.List<BBox> bboxes) {
        if (centerPart != null) {
            return centerPart.getBoundingBoxWorld().getUpperCenter();
        } else {
            Vec3 center = new Vec3();
            for (BBox bbox : bboxes) {
                center.add(bbox.getUpperCenter());
            }
            center.scale(1.0f / Math.max(1, bboxes.size()));
            return center;
        }
    }

}
