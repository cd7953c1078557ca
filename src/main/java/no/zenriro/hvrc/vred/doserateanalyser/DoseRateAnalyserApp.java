/*
 * A standalone demo that charts one three-point series. It wires the chart panel's time seeking
 * and current time to this object's time field, places a range slider under the chart and shows
 * both in a frame.
 */
package no.zenriro.hvrc.vred.doserateanalyser;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.swing.RangeSlider;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.ThreadUtils;

import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;

public class DoseRateAnalyserApp {
	/**
	 * Backs the panel's cue-time and current-time callbacks in place of a real host.
	 */
	long time = 0;
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public static void main(String[] args) {
		Date now = new Date(0);
		TimeSeries series = new TimeSeries("TimeSeriesName");
		// Samples at 0, 500 and 1500 ms give uneven spacing on the time axis.
		series.addOrUpdate(new FixedMillisecond(now), 0.5);
		series.addOrUpdate(new FixedMillisecond(new Date(now.getTime() + 500)), 1.0);
		series.addOrUpdate(new FixedMillisecond(new Date(now.getTime() + 1500)), 0.8);
		List<DoseRateAnalyserChart.SeriesData> list = new ArrayList<>();
		list.add(new DoseRateAnalyserChart.SeriesData("AAAAAAA", series, Color.BLUE));
		DoseRateAnalyserChart chart = new DoseRateAnalyserChart();
		chart.setData(list, "mSv/h");
		DoseRateAnalyserApp app = new DoseRateAnalyserApp();
		DoseRateAnalyserChartPanel panel = new DoseRateAnalyserChartPanel(chart, false, true, true, false,
			true, app::setTime, app::getTime);
		RangeSlider slider = new RangeSlider(chart.rangeSliderRange);
		JPanel panel2 = new JPanel(new MigLayout("fill"));
		panel2.add(panel, "push, grow, wrap");
		panel2.add(slider, "growx");
		UIUtils.showComponentInJFrame(panel2);
		// Pauses the main thread for two seconds after the frame is shown.
		ThreadUtils.sleep(2000L);
	}
}
