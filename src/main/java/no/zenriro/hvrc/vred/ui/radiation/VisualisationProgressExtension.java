/*
 * Tracks the progress of a radiation visualisation calculation for the editor and lets the user
 * cancel or rerun it. The progress fraction and the automatic-update flag are properties bound to
 * the RadiationSystem of the world passed to worldChanged. Progress is also mirrored as a 0–100
 * percentage, which drives a HUD overlay at the top centre of the training viewer. The Swing panel
 * shares the same properties and calls back into cancelVisualisation and updateVisualisation. Both
 * of those do nothing until worldChanged has stored a world.
 */
package no.zenriro.hvrc.vred.ui.radiation;

import java.beans.PropertyChangeEvent;

import javax.swing.JDialog;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.OneWayBinding;
import no.zenriro.hvrc.property.ui.TwoWayBinding;
import no.zenriro.hvrc.rad.vis.progress.ThreadedProgressHud;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.hud.AnchorGroupViewBinding;
import no.zenriro.hvrc.utils.j3d.hud.AnchorGroups;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.editor.EditorExtension;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

public class VisualisationProgressExtension extends DefaultPropertyOwner
		implements EditorExtension {

	public final Property<Float> progress;
	public final Property<Integer> progressPercent;
	public final Property<Boolean> automaticUpdate;

	private final VisualisationProgressPanel panel;
	/**
	 * World last passed to worldChanged; it stays null until then, so cancel and update are no-ops
	 * before the first world change.
	 */
	private World oldWorld = null;

	private JDialog dialog;
	private OneWayBinding progressBinding;
	private TwoWayBinding automaticBinding;

	private Editor editor;

	ThreadedProgressHud threadedProgressHud;

	public final AnchorGroups anchorGroups;

	public VisualisationProgressExtension(Editor editor) {
		this.progress = addObjectProperty("Progress", 1.0f);
		this.progressPercent = addObjectProperty("ProgressPercent", 100);
		this.automaticUpdate = addObjectProperty("AutomaticUpdate", true);
		// The HUD is given the percentage property, not the raw fraction, so it sees the rounded
		// 0–100 value.
		this.threadedProgressHud = new ThreadedProgressHud(this.progressPercent);
		this.anchorGroups = new AnchorGroups();

		this.editor = editor;
		progress.clamp(0.0f, 1.0f);

		automaticUpdate.setDisplayName(new SafeBundle("no/zenriro/hvrc/vreng/script/script").get("UpdateAutomatically"));
		panel = new VisualisationProgressPanel(progress, automaticUpdate, this::cancelVisualisation, this::updateVisualisation);
		TrainingViewer tv = editor.getTrainingViewer();
		new AnchorGroupViewBinding(anchorGroups, tv.viewTracker);

		// Hangs the anchor groups' root under the viewer's HUD branch group, so anything attached
		// to an anchor is rendered as HUD content.
		tv.hudBG.addChild(anchorGroups.getRootBG());

		BranchGroup threadedHudBG = threadedProgressHud.getBG();

		// Shifting x by minus half the HUD width centres it on the top-centre anchor; for example,
		// a width of 200 gives x = -100, and y is 10.
		TransformGroup threadedHudTG = SGUtils.createTransformGroup(new Vec3(-threadedProgressHud.getWidth()/2, 10, 0), threadedHudBG);

		anchorGroups.getGroup(AnchorGroups.Anchor.TOP_CENTER).addChild(SGUtils.wrapInBrancGroup(threadedHudTG));

	}

	@Override
	protected void ownerPropertyChange(PropertyChangeEvent evt) {
		super.ownerPropertyChange(evt);
		// Only changes of the progress fraction update the percentage; for example, 0.456 gives
		// round(45.6) = 46, and the clamp keeps the result in 0..100.
		if (evt.getSource() == progress)
			this.progressPercent.set(MathUtils.clamp(Math.round(progress.get() * 100), 0, 100));
	}

	@Override
	public void worldChanged(World oldWorld) {
		// Both bindings are created together, so checking one is enough; destroying them detaches
		// this extension from the previous world's RadiationSystem.
		if (progressBinding != null) {
			progressBinding.destroy();
			automaticBinding.destroy();
		}

		// The world passed in, despite the parameter name, is the one whose system gets bound and
		// stored.
		RadiationSystem radiationSystem = oldWorld.getSystem(RadiationSystem.class);

		// The system's calculationProgress drives progress one way, while the automatic-update
		// flag stays in sync in both directions with the checkbox property.
		progressBinding = new OneWayBinding(radiationSystem.calculationProgress, progress);
		automaticBinding = new TwoWayBinding(radiationSystem.updateVisualisationsAutomatically, automaticUpdate);

		this.oldWorld = oldWorld;
	}

	public void show() {
		if (dialog == null) {
			// The dialog is built once and reused; because it hides on close, later calls simply
			// show it again.
			dialog = panel.wrapInDialog(editor.getFrame());
		}
		dialog.setVisible(true);
	}

	public void cancelVisualisation() {
		if (oldWorld != null) {
			RadiationSystem radiationSystem = oldWorld.getSystem(RadiationSystem.class);
			radiationSystem.cancelCurrentVisualisationCalculation();
		}
	}

	public void updateVisualisation() {
		if (oldWorld != null) {
			RadiationSystem radiationSystem = oldWorld.getSystem(RadiationSystem.class);
			radiationSystem.updateVisualisations();
		}
	}

	public void update(float dt) {
			threadedProgressHud.update(dt);
	}
}
