/*
 * A Swing panel that plots dose rate over time for one dosimeter or for all dosimeters of the
 * chosen keyframe animation. The toolbar combos, the settings popup and the host's change notices
 * all lead to update(), which starts a SwingWorker; the worker calls the User's supplier in the
 * background while a progress tree drives the progress bar. On the event thread, done() turns each
 * returned integrator into a TimeSeries, passes them to the chart and swaps in a fresh
 * dosimeter-to-integrator map for getIntegrator. Only one worker exists at a time, and requests
 * made while it runs collapse into one rerun. The User interface supplies the data, colours,
 * units, current time and animation selection.
 */
package no.zenriro.hvrc.vred.doserateanalyser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.ui.BooleanAction;
import no.zenriro.hvrc.rad.dosim.utils.DoseIntegrator;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.RangeSlider;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.radiation.Dosimeter;

import org.jfree.chart.ChartPanel;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class DoseRateAnalyser extends JPanel {

	/**
	 * Holds the two boolean options that the popup shows as checkboxes. Both start false.
	 */
	public final Settings settings = PropertyOwnerFactory.create(Settings.class);
	private final JButton updateBtn = new JButton(
		new LambdaAction("", () -> update())
		.setSmallIcon(new ImageIcon(createUpdateIcon(16, 16, Color.BLACK)))
		.setShortDescription(DoseRateAnalyserI18N.get("UpdateTooltip")));

	private final JButton cancelUpdateBtn = new JButton(
		new LambdaAction("", () -> cancelUpdate())
		.setSmallIcon(new ImageIcon(createCancelUpdateIcon(16, 16, Color.BLACK)))
		.setShortDescription(DoseRateAnalyserI18N.get("CancelUpdateTooltip")));

	private final JButton menuBtn = new JButton(new LambdaAction("", () -> showSettings())
		.setSmallIcon(new ImageIcon(getClass().getResource("settings.png")))
		.setShortDescription(DoseRateAnalyserI18N.get("SettingsTooltip")));
	/**
	 * Opened under menuBtn by showSettings. It holds the checkbox items added in the constructor.
	 */
	private final JPopupMenu popup = new JPopupMenu();

	private final JProgressBar progressBar = new JProgressBar();
	private final JComboBox dosimeterCmb = new JComboBox();
	private final JComboBox<KeyframeAnimation> animationCmb = new JComboBox<>();
	private final DoseRateAnalyserChart chart = new DoseRateAnalyserChart();
	public final ChartPanel chartPanel;
	private final RangeSlider rangeSlider;
	private final User user;
	/**
	 * Non-null exactly while a run is in progress. It is cleared in done(), on success and on
	 * failure alike.
	 */
	private MySwingWorker swingWorker;
	/**
	 * Set when update() is called during a run. done() clears it and starts one more run, so three
	 * calls during one run still yield a single rerun.
	 */
	private boolean swingWorkerDirty;
	/**
	 * Shared with each worker's progress tree. It is reset to false only when a new run starts.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	/**
	 * Replaced as a whole after each finished run. It starts empty, so getIntegrator returns null
	 * until the first run completes.
	 */
	private AtomicReference<Map<Object, DoseIntegrator>> integratorsPerDosimeter
		= new AtomicReference<>(new HashMap());

	/**
	 * The default chart panel seeks to a time through user::cueTime and reads the current time
	 * through user::getCurrentTime.
	 */
	public DoseRateAnalyser(User user) {
		this(user, (chart) -> new DoseRateAnalyserChartPanel(chart,
			false,
			true,
			true,
			false,
			true,
			user::cueTime,
			user::getCurrentTime));
	}

	public DoseRateAnalyser(User user, Function<DoseRateAnalyserChart, DoseRateAnalyserChartPanel> panelFactory) {
		this.user = user;
		popup.add(new JCheckBoxMenuItem(new BooleanAction(settings.accumulated)));
		popup.add(new JCheckBoxMenuItem(new BooleanAction(settings.updateAutomatically)));
		chartPanel = panelFactory.apply(chart);
		rangeSlider = new RangeSlider(chart.rangeSliderRange);
		// Any dosimeter selection change recomputes the chart.
		dosimeterCmb.addActionListener((e) -> update());
		animationCmb.setModel(new DefaultComboBoxModel(user.getAnimations().toArray()));
		animationCmb.addActionListener((e) -> {
			user.selectAnimation(getKeyframeAnimation());
			update();
		});
		menuBtn.setMargin(new Insets(0, 0, 0, 0));
		updateBtn.setMargin(new Insets(0, 0, 0, 0));
		cancelUpdateBtn.setMargin(new Insets(0, 0, 0, 0));
		cancelUpdateBtn.setVisible(false);

		var toolbar = new JToolBar();
		// hidemode 3 makes invisible components take no space, so the update and cancel buttons
		// swap in the same slot. Each u is an unrelated-gap between column groups.
		toolbar.setLayout(new MigLayout("insets 0, hidemode 3", "[][]u[][]u[]u[]", ""));
		toolbar.setFloatable(false);
		toolbar.add(new JLabel(DoseRateAnalyserI18N.get("Animation")));
		toolbar.add(animationCmb, "pushx, growx, width 150::");
		toolbar.add(new JLabel(DoseRateAnalyserI18N.get("Dosimeter")));
		toolbar.add(dosimeterCmb, "pushx, growx, width 150::");
		toolbar.add(menuBtn);
		toolbar.add(updateBtn);
		toolbar.add(cancelUpdateBtn);
		toolbar.add(progressBar, "growx, pushx");
		setLayout(new MigLayout("fill"));
		add(toolbar, "growx, wrap");
		add(chartPanel, "push, grow, wrap");
		add(rangeSlider, "growx");
		// The animation listener only reacts to later selection changes, so the initial selection
		// is pushed to the user here.
		user.selectAnimation(getKeyframeAnimation());
		// Only toggling accumulated recomputes at once. updateAutomatically is read later, in
		// radiationSceneChanged.
		settings.addPropertyChangeListener(e -> {
			if (settings.accumulated == e.getSource()) {
				update();
			}
		});
	}

	private void showSettings() {
		popup.show(menuBtn, 0, menuBtn.getHeight());
	}

	private KeyframeAnimation getKeyframeAnimation() {
		return (KeyframeAnimation) animationCmb.getSelectedItem();
	}

	/**
	 * The scene change triggers a recompute only when automatic updating is enabled.
	 */
	public void radiationSceneChanged() {
		if (settings.updateAutomatically.get()) {
			update();
		}
	}

	/**
	 * A request made while the user reports that no update is possible is dropped, not queued.
	 * Otherwise it either marks the running worker dirty or resets the cancel flag and the
	 * progress bar and then starts a new worker.
	 */
	public void update() {
		if (!user.canDoUpdateNow()) {
			return;
		}

		if (swingWorker != null) {
			swingWorkerDirty = true;
		} else {
			cancelled.set(false);
			progressBar.setValue(0);
			swingWorker = new MySwingWorker();
			setUpdateButtonsVisibility();
			swingWorker.execute();
		}
	}

	/**
	 * Only raises the flag. The work stops when the progress tree honours it, and done() then
	 * clears the chart and empties the integrator map.
	 */
	public void cancelUpdate() {
		cancelled.set(true);
	}

	/**
	 * The update button is shown while idle and the cancel button while a run is in progress.
	 */
	private void setUpdateButtonsVisibility() {
		var visible = swingWorker == null;
		updateBtn.setVisible(visible);
		cancelUpdateBtn.setVisible(!visible);
	}

	class MySwingWorker extends SwingWorker<List<Pair<Object, DoseIntegrator>>, Object> {
		/**
		 * The field initialisers run when the worker is constructed in update(), so the dosimeter
		 * selection is captured at that moment, not when the background work begins.
		 */
		PollableProgressTree progressTree = new PollableProgressTree(1f, () -> updateProgressBar(), cancelled);
		Supplier<List<Pair<Object, DoseIntegrator>>> doseRatesSupplier
			= user.getDoseRatesSupplier(getSelectedDosimeters(), progressTree);

		private void updateProgressBar() {
			// The callback can arrive from the background thread, so the bar is set on the event
			// thread. A progress of 0.37 becomes 37.
			UIUtils.invokeInEDT(() -> progressBar.setValue((int) (100 * progressTree.getProgress())));
		}

		@Override
		protected List<Pair<Object, DoseIntegrator>> doInBackground() throws Exception {
			return doseRatesSupplier.get();
		}

		@Override
		protected void done() {
			try {
				// get() rethrows any failure from doInBackground, which sends control to the catch
				// block below.
				List<Pair<Object, DoseIntegrator>> list = get();
				List<DoseRateAnalyserChart.SeriesData> toSet = new ArrayList<>();
				Map<Object, DoseIntegrator> integratorsPerDosimeter = new HashMap<>();

				// A cancelled run yields an empty list and an empty map, so the chart is cleared
				// instead of keeping the earlier data.
				if (!cancelled.get()) {
					for (Pair<Object, DoseIntegrator> pair : list) {
						Object dosimeter = pair.getFirst();
						TimeSeries series = getTimeSeries(dosimeter.toString(), pair.getSecond());
						if (series != null) {
							toSet.add(new DoseRateAnalyserChart.SeriesData(dosimeter.toString(),
								series,
								user.getPaint(dosimeter)));
						}
						// The integrator is stored even when no series was built for it.
						integratorsPerDosimeter.put(dosimeter, pair.getSecond());
					}
				}

				chart.setData(toSet, user.getUnitRateString());
				DoseRateAnalyser.this.integratorsPerDosimeter.set(integratorsPerDosimeter);
				swingWorker = null;
				setUpdateButtonsVisibility();
				// A pending request starts a fresh run, which resets the bar to 0. Otherwise the
				// bar ends at 100, or at 0 after a cancel.
				if (swingWorkerDirty) {
					swingWorkerDirty = false;
					update();
				} else {
					progressBar.setValue(cancelled.get() ? 0 : 100);
				}
			} catch (Exception ex) {
				// On failure the chart and the integrator map keep their previous contents.
				ex.printStackTrace();
				swingWorker = null;
				setUpdateButtonsVisibility();
				progressBar.setValue(0);
				// A request made during the failed run still gets its one run.
				if (swingWorkerDirty) {
					swingWorkerDirty = false;
					update();
				}
			}
		}
	}

	/**
	 * Sums dose rate times elapsed hours per interval, using the rate at the end of each interval.
	 * The first sample adds nothing. Example: times 0 and 1800000 ms with rates 2 and 4 give 4 ×
	 * 0.5 h = 2. Each point holds the running sum when accumulated is on, and the raw rate
	 * otherwise.
	 */
	private TimeSeries getTimeSeries(String dosimeter, DoseIntegrator integrator) {
		List<Pair<RegularTimePeriod, Float>> seriesData = new ArrayList<>();
		float integratedDoseRate = 0f;
		float maxDoseRate = 0f;
		for (int i = 0; i < integrator.times.length; i++) {
			long time = integrator.times[i];
			float doseRate = integrator.doseRates[i];
			Date date = new Date(time);
			if (i > 0) {
				integratedDoseRate += doseRate * ((time - integrator.times[i - 1]) / (1e3f * 60 * 60)); // time in h
			}
			seriesData.add(new Pair(new Millisecond(date),
				settings.accumulated.get() ? integratedDoseRate : doseRate));
			maxDoseRate = Math.max(maxDoseRate, doseRate);
		}
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(4);
		String doseRateStr = nf.format(integratedDoseRate);
		// The name always shows the total integrated dose, to at most 4 fraction digits, whatever
		// the accumulated setting.
		String seriesName = dosimeter + " (" + doseRateStr + " " + user.getUnitString() + ")";
		TimeSeries series = new TimeSeries(seriesName);
		for (Pair<RegularTimePeriod, Float> pair : seriesData) {
			// addOrUpdate lets a later sample overwrite an earlier one that falls in the same
			// millisecond.
			series.addOrUpdate(pair.getFirst(), pair.getSecond());
		}
		return series;
	}

	public static class DoseRateValue {

		final long time;
		final float doseRate;

		public DoseRateValue(long time, float doseRate) {
			this.time = time;
			this.doseRate = doseRate;
		}
	}

	/**
	 * No selection gives an empty array. The All entry expands to every non-String item in the
	 * combo, and any other selection gives a single-element array.
	 */
	private Object[] getSelectedDosimeters() {
		Object selDosimeter = dosimeterCmb.getSelectedItem();
		if (selDosimeter == null) {
			return new Object[0];
		} else if (selDosimeter instanceof String) {
			// the "All" entry is the only String item; collect every real dosimeter
			List<Object> dosimeters = new ArrayList<>();
			for (int i = 0; i < dosimeterCmb.getItemCount(); i++) {
				Object elem = dosimeterCmb.getItemAt(i);
				if (!(elem instanceof String)) {
					dosimeters.add(elem);
				}
			}
			return dosimeters.toArray(new Object[dosimeters.size()]);
		} else {
			return new Object[]
			{
				selDosimeter
			};
		}
	}

	/**
	 * Rebuilds the list with All first and tries to restore the earlier selection. If nothing is
	 * selected afterwards, it selects the first entry, All.
	 */
	public void updateDosimeterList() {
		Object selectedValue = dosimeterCmb.getSelectedItem();
		Vector dosimeters = new Vector();
		dosimeters.add(DoseRateAnalyserI18N.get("All"));
		dosimeters.addAll(user.getDosimeters());
		DefaultComboBoxModel model = new DefaultComboBoxModel(dosimeters);
		dosimeterCmb.setModel(model);
		dosimeterCmb.setSelectedItem(selectedValue);
		if (dosimeterCmb.getSelectedItem() == null) {
			dosimeterCmb.setSelectedItem(dosimeterCmb.getModel().getElementAt(0));
		}
	}

	/**
	 * Keeps the current animation if it is still listed. Otherwise it picks the first one, or null
	 * when the list is empty.
	 */
	public void updateAnimationList() {
		KeyframeAnimation selectedValue = getKeyframeAnimation();
		List<KeyframeAnimation> animations = user.getAnimations();
		if (animations.contains(selectedValue)) {
		} else {
			selectedValue = animations.isEmpty() ? null: animations.get(0);
		}
		animationCmb.setModel(new DefaultComboBoxModel(animations.toArray()));
		animationCmb.setSelectedItem(selectedValue);
		if(animationCmb.getSelectedItem() != selectedValue) {
			user.selectAnimation(selectedValue);
		}
	}

	/**
	 * Selects the whole slider extent, so the time axis shows the full span of the data.
	 */
	public void resetTimeSlider() {
		RangeSlider.Range range = chart.rangeSliderRange;
		range.setSelectedRange(range.lower, range.upper);
	}

	/**
	 * Changes to animations other than the one shown are ignored.
	 */
	public void keyframeModelChanged(KeyframeAnimation animation) {
		if (getKeyframeAnimation() == animation) {
			radiationSceneChanged();
		}
	}

	/**
	 * Returns null for a dosimeter that was not part of the last completed run.
	 */
	public DoseIntegrator getIntegrator(Dosimeter dosimeter) {
		return integratorsPerDosimeter.get().get(dosimeter);
	}

	/**
	 * Callbacks that the host provides for data, paints, units, time control and animation
	 * selection.
	 */
	public interface User {

		public long getStartTime();

		public long getDuration();

		public List getDosimeters();

		public Paint getPaint(Object dosimeter);

		public Supplier<List<Pair<Object, DoseIntegrator>>>
			getDoseRatesSupplier(Object dosimeters[], PollableProgressTree progressTree);

		void cueTime(long now);

		public long getCurrentTime();

		List<KeyframeAnimation> getAnimations();

		public void selectAnimation(KeyframeAnimation animation);

		public boolean canDoUpdateNow();

		public String getUnitString();

		public String getUnitRateString();

		void update(float dt);
	}

	@I18N
	public static class Settings extends DefaultPropertyOwner {

		public final Property<Boolean> accumulated//
			= addObjectProperty("Accumulated", false);
		public final Property<Boolean> updateAutomatically//
			= addObjectProperty("UpdateAutomatically", false);
	}

	/**
	 * The stroke width w is round(height/7): 2 for a 16-pixel icon. That icon gets a 270-degree
	 * arc in an 8×8 box at (4,4) and a downward triangle at x = 12, the arc's 0-degree end. The
	 * translate by -w/2 shifts the whole drawing left.
	 */
	public static BufferedImage createUpdateIcon(int width, int height, Color color) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) img.getGraphics();
		g.setColor(color);
		g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON));
		int w = Math.round(height / 7f);
		g.translate(-w / 2, 0);
		g.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawArc(w * 2, w * 2, width - w * 4, height - w * 4, 0, 270);
		int middlex = width - w * 2;
		g.fillPolygon(new int[]
		{
			middlex,
			middlex - w * 2,
			middlex + w * 2
		},
			new int[]
			{
				height / 2 + w * 2,
				height / 2,
				height / 2
			}, 3);
		return img;
	}

	/**
	 * Draws two diagonal strokes inset by height/5 (3.2 px for 16) with width height/7, forming an
	 * X.
	 */
	public static BufferedImage createCancelUpdateIcon(int width, int height, Color color) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) img.getGraphics();
		g.setColor(color);
		g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON));
		g.setStroke(new BasicStroke(height / 7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		float delta = height / 5f;
		g.draw(new Line2D.Float(delta, delta, width - delta, height - delta));
		g.draw(new Line2D.Float(width - delta, delta, delta, height - delta));
		return img;
	}

	/**
	 * Shows the cancel icon in a frame.
	 */
	public static void main(String args[]) {
		UIUtils.showImageInJFrame(createCancelUpdateIcon(16, 16, Color.BLACK));
	}
}
