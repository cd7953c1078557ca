/*
 * Wraps a JFreeChart XY chart that draws time series as lines against a date axis, with a manually
 * set vertical range. setData replaces every series, applies strokes and paints, scales the value
 * axis and records the overall time span of the data. The visible time window is the fraction of
 * that span selected in rangeSliderRange. It is recomputed whenever the slider changes and after
 * each setData.
 */
package no.zenriro.hvrc.vred.doserateanalyser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.Consumer;

import no.zenriro.hvrc.utils.swing.RangeSlider;
import no.zenriro.hvrc.utils.util.Pair;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public class DoseRateAnalyserChart {

	final JFreeChart chart;
	private final ValueAxis domainAxis;
	private final NumberAxis rangeAxis;
	private final XYPlot plot;
	private final TimeSeriesCollection dataset1 = new TimeSeriesCollection();
	/**
	 * Earliest and latest sample times in epoch milliseconds, replaced on each setData.
	 */
	private Pair<Long, Long> datasetTimeRange = new Pair<>(0l, 0l);
	/**
	 * toT of its selected lower and upper bounds gives fractions of datasetTimeRange, which
	 * updateTimeAxis maps to times.
	 */
	public final RangeSlider.Range rangeSliderRange = new RangeSlider.Range(0, 1, 0, 1);

	public  DoseRateAnalyserChart() {
		// No title. The three flags enable the legend and tooltips and disable URLs.
		chart = ChartFactory.createXYAreaChart(
			null,
			DoseRateAnalyserI18N.get("Time"),
			DoseRateAnalyserI18N.get("mSvh"),
			dataset1,
			PlotOrientation.VERTICAL,
			true,
			true,
			false);
		plot = chart.getXYPlot();
		plot.setBackgroundImageAlpha(1f);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setForegroundAlpha(0.5f);
		plot.setDataset(0, dataset1);
		plot.setDomainCrosshairVisible(true);
		// Swaps the area renderer from the factory for a lines-only renderer.
		plot.setRenderer(0, new StandardXYItemRenderer(StandardXYItemRenderer.LINES));

		domainAxis = new DateAxis();
		domainAxis.setLabel("");
		// With auto range off, only updateTimeAxis sets the visible time window.
		domainAxis.setAutoRange(false);
		plot.setDomainAxis(domainAxis);
		plot.setDomainCrosshairVisible(false);

		rangeAxis = new NumberAxis(DoseRateAnalyserI18N.get("Dose-Rate") + " " + DoseRateAnalyserI18N.get("mSvh"));
		rangeAxis.setAutoRange(false);
		plot.setRangeAxis(0, rangeAxis);
		plot.getRenderer().setDefaultToolTipGenerator(
			new StandardXYToolTipGenerator("{0}: ({1},{2})",
				new SimpleDateFormat("h:mm:s "),
				new DecimalFormat()));

		rangeSliderRange.listenerList.addListener((Consumer<RangeSlider.Range>) (range) -> updateTimeAxis());
	}

	/**
	 * Removes all earlier series first. Stroke and paint are applied by each entry's position in
	 * the list.
	 */
	public void setData(
		List<SeriesData> data,
		String units) {
		final XYItemRenderer renderer = plot.getRenderer();
		int i = 0;
		Pair<Long, Long> datasetTimeRange = null;
		dataset1.removeAllSeries();
		double maxRate = 0.0;
		for (SeriesData sd : data) {
			TimeSeries series = sd.series;
			if (series != null) {
				dataset1.addSeries(series);
				Pair<Long, Long> seriesTimeRange = getTimeRange(series);
				if (datasetTimeRange == null) {
					datasetTimeRange = seriesTimeRange;
				} else {
					datasetTimeRange = new Pair<>(Math.min(datasetTimeRange.getFirst(),
						seriesTimeRange.getFirst()),
						Math.max(datasetTimeRange.getSecond(),
							seriesTimeRange.getSecond()));
				}
				if (series.getItemCount() > 0) {
					maxRate = Math.max(maxRate, series.getMaxY());
				}
			}
			renderer.setSeriesStroke(i, new java.awt.BasicStroke(3f));
			renderer.setSeriesPaint(i, sd.paint);
			i++;
		}
		rangeAxis.setLabel(DoseRateAnalyserI18N.get("Dose-Rate") + " " + units);
		// Leaves 10% headroom: a maximum of 2.0 gives an axis up to 2.2. With no data, or a
		// maximum of 0, the axis runs from 0 to 1.
		rangeAxis.setRange(0.0, maxRate != 0 ? 1.1 * maxRate : 1.0);
		// No series, or only empty ones (whose range has first > second), falls back to a span of
		// 0 to 1000 ms.
		this.datasetTimeRange = (datasetTimeRange == null || datasetTimeRange.getFirst() > datasetTimeRange.getSecond())
			? new Pair(0l, 1000l): datasetTimeRange;
		updateTimeAxis();
	}

	public static class SeriesData {

		String seriesName;
		TimeSeries series;
		Paint paint;

		public SeriesData(String seriesName, TimeSeries series, Paint paint) {
			this.seriesName = seriesName;
			this.series = series;
			this.paint = paint;
		}
	}

	/**
	 * An empty series returns (Long.MAX_VALUE, Long.MIN_VALUE), which setData treats as no range.
	 */
	public static Pair<Long, Long> getTimeRange(TimeSeries series) {
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (int i = 0; i < series.getItemCount(); i++) {
			TimeSeriesDataItem dataItem = series.getDataItem(i);
			long time = dataItem.getPeriod().getFirstMillisecond();
			min = Math.min(min, time);
			max = Math.max(max, time);
		}
		return new Pair<>(min, max);
	}

	public long getStartDate() {
		return datasetTimeRange.getFirst();
	}

	public long getEndDate() {
		return datasetTimeRange.getSecond();
	}

	/**
	 * Maps a time to its fraction of the data span: with span 1000–3000, t = 2000 gives 0.5.
	 */
	public double dateToRange(long t) {
		return (t - getStartDate()) / (double) (getEndDate() - getStartDate());
	}

	/**
	 * Scales the selected slider fractions onto the data span. With span 0–10000 ms and fractions
	 * 0.2–0.5, the axis shows 2000–5000. An empty or inverted window, as with a single sample,
	 * falls back to 0–1.
	 */
	private void updateTimeAxis() {
		double start = datasetTimeRange.getFirst()
			+ rangeSliderRange.toT(rangeSliderRange.selectedLower)
			* (datasetTimeRange.getSecond() - datasetTimeRange.getFirst());
		double end = datasetTimeRange.getFirst()
			+ rangeSliderRange.toT(rangeSliderRange.selectedUpper)
			* (datasetTimeRange.getSecond() - datasetTimeRange.getFirst());
		if (start < end) {
			domainAxis.setRange(start, end);
		} else {
			domainAxis.setRange(0.0, 1.0);
		}
	}
}
