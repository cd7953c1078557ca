/*
 * Renders a still image of the scene without touching the world being edited. The world is written
 * to text and read back into a fresh World for the same project. That copy gets its own
 * TrainingViewer through a minimal Application and is updated with running set to false. Any
 * keyframe animation is moved to its last frame, and an 800 by 600 offscreen image is captured and
 * shown in a new window. Each click builds a new copy and viewer, and all of them share the
 * action's one JFrame.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.viewer.util.offscreenimage.j3d.J3DOffScreenImageCapture;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.application.ApplicationPreferences;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.hud.HUDSystem;
import no.zenriro.hvrc.vreng.io.In;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

public class ScreenshotAction extends AbstractAction {
    /**
     * Never shown by this class; ScreenshotApplication returns it as its host frame.
     */
    private JFrame frame = new JFrame();
    private Editor editor;

    public ScreenshotAction(Editor editor) {
        super(VREditorI18N.get("Screenshot...")); 
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent r) {
        takeSnapshot();
    }

    private void takeSnapshot() {
        World oldWorld = editor.getWorld();

        Project project = oldWorld.getProject();
        // Round-tripping through persistence text gives an independent world, so stopping it or
        // moving its animation time below does not reach the edited world.
        String worldText = Out.writeWorldToString(oldWorld, OutTarget.PERSISTANSE);
        In reader = In.read(worldText);
        World newWorld = In.createWorld(project, reader);

        TrainingViewer viewer = new ScreenshotApplication(newWorld).getTrainingViewer();

        SceneGraphSystem sceneGraphSystem = newWorld.getSystem(SceneGraphSystem.class);
        sceneGraphSystem.setViewer(viewer);

        HUDSystem hudSystem = newWorld.getSystem(HUDSystem.class);
        hudSystem.setViewer(viewer);

        RadiationSystem radiationSystem = newWorld.getSystem(RadiationSystem.class);        
        // Set on the copy before its first update, so the updates below run with threaded
        // radiation visualisation switched off.
        radiationSystem.threadedRadiationVisualisation.threadVisualisation = false;

        newWorld.running.set(false);
        newWorld.update(1);

        // hent ut keyframe komponent til KeyframeAnimation
        KeyframeAnimation keyframeAnimation = newWorld.getComponent(KeyframeAnimation.class);
        if (keyframeAnimation != null) {
            // Moves the animation to its last keyframe time, so the picture shows the end state;
            // worlds without a KeyframeAnimation are captured as they stand.
            keyframeAnimation.currentTime.set(keyframeAnimation.keyframeModel.get().getLastFrameTime());
            keyframeAnimation.applyCurrentTime();
        }

        // A second update after the keyframe time change, so the capture is taken after the new
        // time has been through an update.
        newWorld.update(1); 
        J3DOffScreenImageCapture offScreenImageCapture = J3DOffScreenImageCapture.getInstance();
        // The capture helper is a shared instance, reconfigured on every click to this copy's
        // view.
        offScreenImageCapture.configure(viewer.getView(), false);
        
        // The image is always 800 by 600, whatever the editor window size; closing the preview
        // disposes only that window.
        JFrame previewFrame = UIUtils.showImageInJFrame(offScreenImageCapture.captureImage(800, 600));
        previewFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    /**
     * Bare Application host for the copied world: it supplies the viewer, preferences and a fixed
     * name and home directory, and get returns null for every type.
     */
    class ScreenshotApplication implements Application {
        TrainingViewer viewer = new TrainingViewer(this);
        private ApplicationPreferences applicationPreferences = new ApplicationPreferences(this);
        private World world;

        ScreenshotApplication(World world) {
            this.world = world; 
        }

        public String getApplicationName() {
            return "ApplicationName";
        }

        public World getWorld() {
            return world;
        }

        public JFrame getFrame() {
            return frame;
        }

        public TrainingViewer getTrainingViewer() {
            return viewer;
        }

        public String getHomeDirectory() {
            return "."; 
        }

        public ApplicationPreferences getPreferences() {
            return applicationPreferences;
        }

        public <T> T get(Class<T> c) {
            return null; 
        }
    }

    public static void main(String[] args) {
    }
}
