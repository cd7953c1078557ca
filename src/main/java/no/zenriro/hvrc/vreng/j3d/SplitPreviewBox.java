/*
 * Shows a blue wireframe around the bounding box of a model's named node as a Widget3D.
 */
package no.zenriro.hvrc.vreng.j3d;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxWireFrame;
import no.zenriro.hvrc.vreng.sg.Model;

import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Color3f;

public class SplitPreviewBox extends Widget3D
{

    public SplitPreviewBox(Model mc, String name) {
        Node tg = mc.getNamedNode(name);
        BBox bbox = new BBox(BoundingBoxHelper.getBoundingBox(tg));
        BoundingBoxWireFrame box = new BoundingBoxWireFrame(bbox, new Color3f(0, 0, 1));
        init(box);
        // The widget is placed with the world transform of the node's parent, so the box sits
        // where the node is drawn.
        setTransform(SGUtils.getWorldTransform(tg.getParent()));
    }

}
