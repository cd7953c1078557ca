/*
 * A radiation shield whose shape is a CSG tree held in csgNode. createShield converts that tree
 * with an identity matrix into an intersection node, and from it derives a segment producer and a
 * bounding box. Only the box is moved into world space. The world transform's matrix is passed
 * along with the material and the buildup flag. Replacing the tree calls the inherited
 * updateModel.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsProducer;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableCsgShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vreng.sg.Transform;

@I18N
public class NodeCsgShield extends CsgShield {

    public final Property<CsgNode> csgNode =
            addObjectProperty("CsgNode", new CsgOperation());

    @Override
    public ImmutableShield createShield() {
        Mat4 worldTransform = getSimulationObject().getComponent(Transform.class).getWorldTransform();

        // The tree is converted in its own frame; world placement comes only from the matrix
        // passed to ImmutableCsgShield.
        Node particleRayIntersectionTestNode = CsgNodeToNode.toNode(csgNode.get(), new Mat4());

        SegmentsProducer segmentsProducer = SegmentsCreator.createSegmentsProducer(particleRayIntersectionTestNode);

        BBox aabb = AABBCreator.createAABB(particleRayIntersectionTestNode);
        // The box is put into world space so that it matches where the shield actually sits.
        aabb.transform(worldTransform);

        return new ImmutableCsgShield(material.get(), useBuildup.get(), segmentsProducer, aabb, worldTransform.getMatrix4f());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if (evt.getSource() == csgNode) {
            updateModel();
        }
    }

    @Override
    public CsgNode getCsgNode() {
        return csgNode.get();
    }
}
