/*
 * Builds and wires the main decommissioning window around the application's 3D viewer. The
 * constructor switches the viewer to simulation mode and places its canvas beside a control column
 * holding the filter panel, the categorisation panel and an object-information area. It also
 * routes progress reporting to a dialog owned by the frame. Button callbacks run the filter or
 * categorisation against the editor's current World, and a popup on the canvas toggles
 * measurements or plays the action-sign animation forwards or backwards.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.progress.ProgressDialog;
import no.zenriro.hvrc.utils.swing.PopupTriggerHandler;
import no.zenriro.hvrc.utils.swing.Split;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.sg.FogHighlight;

public class DecomUI {
	public final Application editor;

	public final JFrame frame;

	private final ProgressDialog progressDialog;

	private final FilterParameters filterParameters = PropertyOwnerFactory.create(FilterParameters.class);
	private final FilterUI2 filterUI;

	public final CategorizationParameters categorizationParameters = PropertyOwnerFactory.create(CategorizationParameters.class);
	private final CategorizationUI categorizationUI;

	private final JPanel objectInformationPnl = new JPanel(new BorderLayout());

	public DecomUI(final Application editor) {
		this.editor = editor;

		final TrainingViewer trainingViewer = editor.getTrainingViewer();
		trainingViewer.viewMode.set(TrainingViewer.ViewMode.SIMULATION);

		frame = new JFrame(editor.getApplicationName());
		// Closing this window ends the whole JVM, not just the window.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final JPanel viewerPanel = new JPanel();
		viewerPanel.setLayout(new BorderLayout());
		viewerPanel.add(trainingViewer.getCanvas3D(), BorderLayout.CENTER);
		// Minimum and preferred size 1920×1080, so pack() sizes the frame to a full HD viewer plus
		// the control column.
		viewerPanel.setMinimumSize(new Dimension(1920, 1080));
		viewerPanel.setPreferredSize(new Dimension(1920, 1080));

		// The lambdas ignore the event and call the private handlers below, which read the World
		// from editor at click time instead of capturing it now.
		filterUI = new FilterUI2(filterParameters, (e) -> doSearch(), (e) -> doClear());
		categorizationUI = new CategorizationUI(categorizationParameters, (e) -> categorize(), (e) -> clearCategorization());

		final JPanel controlPanel = new JPanel(new MigLayout("insets 0, fill"));
		controlPanel.add(new Header("Filter"), "growx, wrap");
		controlPanel.add(filterUI, "growx, wrap");
		controlPanel.add(new JSeparator(), "growx, wrap");
		controlPanel.add(categorizationUI, "growx, wrap");
		controlPanel.add(new JSeparator(), "growx, wrap");
		controlPanel.add(new Header("Object information"), "growx, wrap");
		controlPanel.add(objectInformationPnl, "grow, push");

		Split split = new Split(frame, Split.Center.LEFT, viewerPanel, controlPanel);
		split.setBorderComponentSize(300);
		split.revalidate();

		frame.getContentPane().add(split, BorderLayout.CENTER);
		frame.pack();
		
		// From here on, progress started through the application's Progress, such as
		// StaticMeshCollider's geometry build, is reported to this dialog.
		progressDialog = new ProgressDialog(frame);
		editor.get(Progress.class).setListener(progressDialog);
		
		trainingViewer.getCanvas3D().addMouseListener(new PopupTriggerHandler() {
			protected void handlePopupTrigger(MouseEvent e) {
				// A fresh menu is built each time the popup trigger fires, so no menu state
				// carries over between clicks.
				new JPopupMenu() {{
					add(new JMenuItem(new AbstractAction("Toggle measurements") {
						@Override
						public void actionPerformed(ActionEvent e) {
							ToggleMeasurementVisualisation.toggle(DecomUI.this.editor.getWorld());
						}
					}));
					// Show and Hide both look up the KeyframeAnimation named HideActionSigns;
					// showing plays it in reverse, hiding plays it forward, and nothing happens if
					// the world has none.
					add(new JMenuItem(new AbstractAction("Show actions") {
						@Override
						public void actionPerformed(ActionEvent e) {
							SimulationComponent animation = DecomUI.this.editor.getWorld().search(KeyframeAnimation.class, "Name", "HideActionSigns").component();
							if (animation != null) {
								((KeyframeAnimation) animation).playReverse();
							}
						}
					}));
					add(new JMenuItem(new AbstractAction("Hide actions") {
						@Override
						public void actionPerformed(ActionEvent e) {
							SimulationComponent animation = DecomUI.this.editor.getWorld().search(KeyframeAnimation.class, "Name", "HideActionSigns").component();
							if (animation != null) {
								((KeyframeAnimation) animation).play();
							}
						}
					}));
				}}.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	private void categorize() {
		CategorizationVisualisation.visualise(editor.getWorld(), categorizationParameters);
	}

	private void clearCategorization() {
		CategorizationVisualisation.clearVisualise(editor.getWorld());
	}

	private void doClear() {
		FilterVisualisation.disableFogHighlights(editor.getWorld());
	}

	private void doSearch() {
		// The filter reads the parameters held by filterUI and passes the matches to FogHighlight
		// for display; doClear turns those fog highlights off again.
		FogHighlight.visualise(editor.getWorld(), FilterVisualisation.match(editor.getWorld(), filterUI.filterParameters));
	}

	public JFrame getFrame() {
		return frame;
	}

	public void showObjectInformation(final JComponent component) {
		// Swing does not lay out again on its own after the child is swapped, so invalidate and
		// validate recompute the layout and repaint redraws the area.
		objectInformationPnl.removeAll();
		objectInformationPnl.add(component);
		objectInformationPnl.invalidate();
		objectInformationPnl.validate();
		objectInformationPnl.repaint();
	}
}
