/*
 * Holds the result of one pick under the mouse: the chosen transform object, world and local hit
 * points, surface normal, picked node, originating event, the dx and dy values and, optionally,
 * the raw pick infos. Fields are public and mutable, and the filters rewrite selectedObject in
 * place.
 */
package no.zenriro.hvrc.create.layouttool.layout.input;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.vecmath.Vector3d;

public class Selection {

	public Vector3d localPickedPoint;
	public TransformObject selectedObject;
	public Vector3d pickedPoint;
	public Vector3d normal;
	public Node pickedNode;
	public int dx;
	public int dy;
	public MouseEvent mouseEvent;
	public PickInfo[] pickInfos;

	public Selection(TransformObject selectedObject, Vector3d pickedPoint,
			Vector3d localPickedPoint, Vector3d normal, Node pickedNode, MouseEvent mouseEvent,
			int dx, int dy) {
		super();
		this.selectedObject = selectedObject;
		// pickedPoint and normal are copied, so both must be non-null, while localPickedPoint is
		// kept by reference and may be null.
		this.pickedPoint = new Vector3d(pickedPoint);
		this.normal = new Vector3d(normal);
		this.pickedNode = pickedNode;
		this.localPickedPoint = localPickedPoint;
		this.mouseEvent = mouseEvent;
		this.dx = dx;
		this.dy = dy;
	}
	public Selection(TransformObject selectedObject, Vector3d pickedPoint,
			Vector3d localPickedPoint, Vector3d normal, Node pickedNode, MouseEvent mouseEvent,
			int dx, int dy, PickInfo[] pickInfos) {
		super();
		this.selectedObject = selectedObject;
		this.pickedPoint = new Vector3d(pickedPoint);
		this.normal = new Vector3d(normal);
		this.pickedNode = pickedNode;
		this.localPickedPoint = localPickedPoint;
		this.mouseEvent = mouseEvent;
		this.dx = dx;
		this.dy = dy;
		this.pickInfos = pickInfos;
	}

	public Selection(Selection sel) {
		super();
		// Unlike the other constructors, this one also copies localPickedPoint, so it must be
		// non-null; the object, node and event are shared.
		this.localPickedPoint = new Vector3d(sel.localPickedPoint);
		this.selectedObject = sel.selectedObject;
		this.pickedPoint = new Vector3d(sel.pickedPoint);
		this.normal = new Vector3d(sel.normal);
		this.pickedNode = sel.pickedNode;
		this.dx = sel.dx;
		this.dy = sel.dy;
		this.mouseEvent = sel.mouseEvent;
		// selections built without pick infos keep none
		if (sel.pickInfos != null) {
			this.pickInfos = new PickInfo[sel.pickInfos.length ];
			System.arraycopy(sel.pickInfos, 0, this.pickInfos, 0, sel.pickInfos.length);
		}
	}
	
	public boolean hasIntersectionInfo() {
		return pickedPoint != null && localPickedPoint != null && normal != null;
	}

}
