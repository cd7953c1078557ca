/*
 * Pins the owning object's world transform to a point on the screen and recomputes it every update
 * tick, in the editor too, with priority 100. The tick looks up the view tracker through
 * SceneGraphSystem and does nothing while there is no world or viewer. The private update scales
 * the view's corners to depth Z. TransformCalculator turns them, the view size, X, Y, dirX, dirY
 * and normalise into a transform. That transform is combined with the viewing platform's world
 * transform.
 */
package no.zenriro.hvrc.vreng.hud;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.hud.TransformCalculator;
import no.zenriro.hvrc.utils.j3d.hud.ViewData;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

public class ScreenAnchor extends SimulationComponent {

    public final Property<Float> x = addObjectProperty("X", 0.0f);
    public final Property<Float> y = addObjectProperty("Y", 0.0f);
    public final Property<Float> z = addObjectProperty("Z", 1.0f);
    public final Property<Float> dirx = addObjectProperty("dirX", 1.0f);
    public final Property<Float> diry = addObjectProperty("dirY", 1.0f);
    public final Property<Boolean> normalise = addObjectProperty("normalise", false);
    
    /**
     * Returns null when there is no world or no viewer, which makes update skip the tick.
     */
    private ViewTracker getViewTracker() {
        if (getWorld() != null) {
            TrainingViewer viewer = getWorld().getSystem(SceneGraphSystem.class).getViewer();
            if (viewer != null) {
                return viewer.viewTracker;
            }
        }
        return null;
    }
    
    @EventMethod(runInEditor = true, priority = 100)
    public void update(float dt) {
        ViewTracker viewTracker = getViewTracker();
        if (viewTracker != null) {
            update(viewTracker.getViewData());
        }
    }
    
    private void update(ViewData view) {
        Mat4 vpWorld = SGUtils.getWorldTransform(getWorld().getSystem(SceneGraphSystem.class).getViewer().getViewingPlatform());
        Vec3 ul = view.getUpperLeft();
        Vec3 br = view.getLowerRight();
        
        // The corners are moved onto the plane at depth -Z; for example, with Z 1 and ul.z -0.5
        // the scale is 2 and both corners land at z -1.
        double scale = -z.get() / ul.z;
        ul.scale(scale);
        br.scale(scale);
        // Combining the result with the platform's world transform keeps the object fixed on
        // screen as the view moves.
        vpWorld.mul(TransformCalculator.calculate(ul, br, view.width, view.height, x.get(), y.get(), dirx.get(), diry.get(), normalise.get()));
        
        getTransform().setWorldTransform(vpWorld);
    }
}
