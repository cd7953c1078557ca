/*
 * Builds the scene graph for the compass. It holds one CompassPart per type, with x, y and z
 * labels on the right, top and front arrows. It also holds a Persp/Iso label switch and a
 * directional light that lights only the compass. Compass moves main, isoPersp and light every
 * frame. pickPart turns a canvas pixel into the part under it.
 */
package no.zenriro.hvrc.vred.tools.compass;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vred.VREditorI18N;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class CompassWidgets extends Widget3D {
    private PickCanvas pickCanvas;
    /**
     * Holds one part per type, filled in the constructor; get and pickPart read it.
     */
    EnumMap<CompassPart.Type, CompassPart> parts = new EnumMap<CompassPart.Type, CompassPart>(CompassPart.Type.class);
    public Widget3D main, isoPersp;
    public Switch orthoPerspSwitch = new Switch();
    public Widget3D light;

    public CompassWidgets(Canvas3D canvas) {
        BranchGroup root = new BranchGroup();
        for (CompassPart.Type type : CompassPart.Type.values()) {
            CompassPart widget = type.createWidget();
            root.addChild(widget);
            parts.put(type, widget);
        }
        // The labels are attached as content of their arrows, so they move and turn along with
        // them.
        List<CompassText> texts = new ArrayList<CompassText>();
        texts.add(new CompassText("x"));
        texts.add(new CompassText("y"));
        texts.add(new CompassText("z"));
        get(CompassPart.Type.RIGHT).addContent(texts.get(0));
        get(CompassPart.Type.TOP).addContent(texts.get(1));
        get(CompassPart.Type.FRONT).addContent(texts.get(2));
        CompassText persp = new CompassText(VREditorI18N.get("Persp"));
        persp.setTransform(new Mat4());
        CompassText iso = new CompassText(VREditorI18N.get("Iso"));
        iso.setTransform(new Mat4());
        // ALLOW_SWITCH_WRITE is needed so Compass can change the label while the graph is live;
        // child 0 is Persp and child 1 is Iso.
        orthoPerspSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        orthoPerspSwitch.addChild(persp);
        orthoPerspSwitch.addChild(iso);
        orthoPerspSwitch.setWhichChild(0);
        isoPersp = new Widget3D(orthoPerspSwitch);

        main = new Widget3D(root);

        // Picks within this widget's subgraph, with a tolerance of 4 pixels.
        pickCanvas = new PickCanvas(canvas, this);
        pickCanvas.setMode(1024);
        pickCanvas.setTolerance(4);

        init(main);
        addContent(isoPersp);

        DirectionalLight atmospLight =
                new DirectionalLight(new Color3f(.5f, .5f, .5f),
                        new Vector3f(0, 0, -1));
        atmospLight.setEnable(true);
        atmospLight.setInfluencingBounds(SGUtils.infiniteSphere);
        // The scope limits the light to the compass.
        atmospLight.addScope(this);

        light = new Widget3D(atmospLight);
        addContent(light);
    }

    public CompassPart get(CompassPart.Type type) {
        return parts.get(type);
    }

    /**
     * Takes the nearest hit and walks up from its shape to the part that holds it; returns null
     * when nothing is hit.
     */
    public CompassPart pickPart(int x, int y) {
        pickCanvas.setShapeLocation(x, y);
        PickResult[] results = pickCanvas.pickAllSorted();
        if (results != null && results.length > 0) {
            return (CompassPart) SGUtils.getFirstParentInList(results[0].getNode(PickResult.SHAPE3D), parts.values());
        }
        return null;
    }
}
