/*
 * Supplies a fixed lighting rig, hidden from the editor, which is added to the owning simulation
 * object's transform on attach and removed on detach.
 */
package no.zenriro.hvrc.vreng.light;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class DefaultLighting extends SimulationComponent {

    private BranchGroup rootBG;

    public DefaultLighting() {
        rootBG = createLights();
        setShowInEditor(false);
    }

    @Override
    protected void attachedToWorld() {
        getSimulationObject().getTransform().addContent(rootBG);
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(rootBG);
    }

    /**
     * Builds a new group on each call: two directional lights of equal colour from different
     * directions, a third dimmer one (0.63 red against 0.78), and a grey ambient fill of 0.3 per
     * channel. Being static, it needs no component instance.
     */
    public static BranchGroup createLights() {

        BranchGroup lightGroup = SGUtils.createBranchGroup();

        Color3f color = new Color3f(0.78f, 0.775f, 0.775f);
        Vector3f lightDirection = new Vector3f(0.35f, -0.8f, 0.35f);

        lightGroup.addChild(SGUtils.createDirectionalLight(color, lightDirection));

        color = new Color3f(0.78f, 0.775f, 0.775f);
        lightDirection = new Vector3f(-0.9f, -0.65f, -0.9f);

        lightGroup.addChild(SGUtils.createDirectionalLight(color, lightDirection));

        color = new Color3f(0.63f, 0.625f, 0.625f);
        lightDirection = new Vector3f(0.9f, 0.5f, -0.9f);
        lightGroup.addChild(SGUtils.createDirectionalLight(color, lightDirection));

        lightGroup.addChild(SGUtils.createAmbientLight(new Color3f(0.3f, 0.3f, 0.3f)));

        return lightGroup;
    }

}
