/*
 * Extends a JFreeChart ChartPanel so the user can read and set a current time on the dose rate
 * chart, and pan or zoom its visible window. A red marker is painted at the time from
 * timeSupplier, and left clicks and left drags send new times to timeConsumer. Middle drags and
 * the wheel move or scale the selected part of the chart's RangeSlider range. getDateForPoint and
 * getXForDate convert between pixels and times through that range. The mouse handlers share their
 * drag flags with paintComponent, which keeps scrolling while a marker drag stays near an edge of
 * the data area.
 */
package no.zenriro.hvrc.vred.doserateanalyser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.utils.swing.RangeSlider;

import org.jfree.chart.ChartPanel;

public class DoseRateAnalyserChartPanel extends ChartPanel implements MouseWheelListener {
	private final Consumer<Long> timeConsumer;
	private final Supplier<Long> timeSupplier;
	private final DoseRateAnalyserChart doseRateAnalyserChart;
	/**
	 * Where the popup menu was opened, so Set_Time uses the right-click point rather than where
	 * the menu item was clicked.
	 */
	int popupx = 0;
	int popupy = 0;
	/**
	 * True from a left press on the marker until release; time dragging and edge scrolling only
	 * happen while it is set.
	 */
	boolean changeCurrentTime = false;
	boolean useingResizeCursor = false;
	/**
	 * Set by mouseDragged when the pointer is within a twentieth of the panel width of the data
	 * area's left or right edge.
	 */
	boolean scrollLeft = false;
	boolean scrollRight = false;
	int mousex = 0;

	public DoseRateAnalyserChartPanel(DoseRateAnalyserChart doseRateAnalyserChart,
									  boolean properties,
									  boolean save,
									  boolean print,
									  boolean zoom,
									  boolean tooltips,
									  Consumer<Long> timeConsumer,
									  Supplier<Long> timeSupplier) {
		super(doseRateAnalyserChart.chart, properties, save, print, zoom, tooltips);
		this.doseRateAnalyserChart = doseRateAnalyserChart;
		this.timeConsumer = timeConsumer;
		this.timeSupplier = timeSupplier;
		addMouseWheelListener(this);
		// Turns off ChartPanel's own drag zooming so left drags are free for the time marker.
		setMouseZoomable(false);
	}
	@Override
	protected void displayPopupMenu(int x, int y) {
		popupx = x;
		popupy = y;
		super.displayPopupMenu(x, y);
	}
	@Override
	protected JPopupMenu createPopupMenu(boolean properties, boolean copy, boolean save, boolean print) {
		JPopupMenu popup = super.createPopupMenu(properties, copy, save, print);
		popup.addSeparator();
		popup.add(new AbstractAction(DoseRateAnalyserI18N.get("Set_Time")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				Rectangle2D screenDataArea = getScreenDataArea();
				// A popup opened outside the plot area has no time to map to, so nothing is set.
				if(screenDataArea.contains(popupx, popupy)) {
					long dateForPoint = getDateForPoint(DoseRateAnalyserChartPanel.this.popupx);
					timeConsumer.accept(dateForPoint);
				}
			}
		});
		return popup;
	}
	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Rectangle screenDataArea = getScreenDataArea().getBounds();
		graphics.setClip(screenDataArea);
		int x = (int)getXForDate(timeSupplier.get());
		graphics.setColor(Color.red);
		int w = 3;
		// The marker is 3 pixels wide, centred on x; the clip set above hides it when the time
		// lies outside the visible window.
		graphics.fillRect((int)x - w/2, screenDataArea.y, w, screenDataArea.height);
		// While dragging the time marker near an edge, keep scrolling the visible range
		if(changeCurrentTime) {
			if(scrollLeft || scrollRight) {
				// The time under the pointer is taken before the range moves, then sent after it.
				long dateForPoint = getDateForPoint(mousex);
				RangeSlider.Range range = doseRateAnalyserChart.rangeSliderRange;
				if(scrollLeft) {
					int pixelsToScroll = getWidth() / 20;
					// xleft is negative by how far the pointer is past the threshold, so the
					// window moves earlier faster the deeper it goes; e.g. width 800, data area at
					// x 50, mouse at 70: pixelsToScroll 40, xleft = 70 - 90 = -20, move = -0.0125
					// of the selected span.
					double xleft = mousex - (getScreenDataArea().getX() + pixelsToScroll);
					double move = 0.5 * range .getSelectedDifference() * xleft / getWidth();
					range.moveRange(range.selectedLower + move);
					timeConsumer.accept(dateForPoint);
				}
				if(scrollRight) {
					int pixelsToScroll = getWidth() / 20;
					// Measured from the threshold near the right edge, giving a positive move that
					// shifts the window later.
					double xleft = mousex - (getScreenDataArea().getX() + getScreenDataArea().getWidth() - pixelsToScroll);
					double move = 0.5 * range .getSelectedDifference() * xleft / getWidth();
					range.moveRange(range.selectedLower + move);
					timeConsumer.accept(dateForPoint);
				}
				// Requesting another paint makes this block run again, so scrolling continues
				// while the pointer rests near the edge, until mouseReleased clears the flags.
				repaint();
			}
		}
	}
	protected long getDateForPoint(int x) {
		Rectangle2D screenDataArea = getScreenDataArea();
		RangeSlider.Range range = doseRateAnalyserChart.rangeSliderRange;
		// Pixel to data-area fraction, then into the selected slider window, then to a time
		// between the chart's start and end; e.g. data area at x 100 width 400, selectedLower
		// 0.25, span 0.5: x 300 gives 0.5, the midpoint of start and end.
		double rangeCoord = range.selectedLower + ((x - screenDataArea.getX()) / screenDataArea.getWidth()) * range.getSelectedDifference();
		double dateBegin = doseRateAnalyserChart.getStartDate();
		return (long) (dateBegin + rangeCoord * (doseRateAnalyserChart.getEndDate() - dateBegin));
	}
	protected double getXForDate(long time) {
		Rectangle2D screenDataArea = getScreenDataArea();
		RangeSlider.Range range = doseRateAnalyserChart.rangeSliderRange;
		double startDate = doseRateAnalyserChart.getStartDate();
		// Inverse of getDateForPoint: the time's fraction of the whole chart, made relative to the
		// selected window, then scaled to pixels.
		double frac = ((time - startDate) / (doseRateAnalyserChart.getEndDate() - startDate) - range.selectedLower) / range.getSelectedDifference();
		return screenDataArea.getX() + frac * (screenDataArea.getWidth());
	}
	@Override
	public void mouseMoved(MouseEvent event) {
		super.mouseMoved(event);
		// The cursor is replaced only when this state changes, not on every move.
		boolean useResizeCursor =
			getScreenDataArea().contains(event.getX(), event.getY())
			&& Math.abs(event.getX() - (int)getXForDate(timeSupplier.get())) < 3;
		if(useResizeCursor != useingResizeCursor) {
			useingResizeCursor = useResizeCursor;
			if(useingResizeCursor) {
				setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
			} else {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	Point dragStart = null;
	double dragStartValue = 0;
	@Override
	public void mousePressed(MouseEvent event) {
		super.mousePressed(event);
		if(event.getButton() == MouseEvent.BUTTON1) {
			// The time jumps to the click first; the marker is then re-read from timeSupplier, and
			// a drag starts only if that reported position is within 3 pixels of the click.
			long dateForPoint = getDateForPoint(event.getX());
			timeConsumer.accept(dateForPoint);
			int x = (int)getXForDate(timeSupplier.get());
			if(Math.abs(event.getX() - x) < 3) {
				changeCurrentTime = true;
				mousex = event.getX();
			}
		}
		if(event.getButton() == MouseEvent.BUTTON2) {
			dragStart = event.getPoint();
			// Pan origin: mouseDragged adds its offset to this saved lower bound, not the current
			// one, so repeated drag events do not accumulate.
			dragStartValue = doseRateAnalyserChart.rangeSliderRange.selectedLower;
		}
	}
	@Override
	public void mouseReleased(MouseEvent event) {
		super.mouseReleased(event);
		changeCurrentTime = false;
		scrollLeft = false;
		scrollRight = false;
		if(event.getButton() == MouseEvent.BUTTON2) {
			dragStart = null;
		}
	}
	@Override
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
		Rectangle2D screenDataArea = getScreenDataArea();
		if(changeCurrentTime) {
			// Exact equality means the drag is ignored if any other button or modifier key is also
			// held.
			if(e.getModifiersEx() == MouseEvent.BUTTON1_DOWN_MASK) {
				mousex = e.getX();
				if(screenDataArea.contains(e.getX(), e.getY())) {
					long dateForPoint = getDateForPoint(e.getX());
					timeConsumer.accept(dateForPoint);
				}
				int pixelsToScroll = getWidth() / 20;
				scrollLeft = getWidth() > 0 && e.getX() < screenDataArea.getX() + pixelsToScroll;
				scrollRight = getWidth() > 0 && e.getX() > screenDataArea.getX() + screenDataArea.getWidth() - pixelsToScroll;
				if(scrollLeft || scrollRight) {
					repaint();
				}
			}
		}
		if(e.getModifiersEx() == MouseEvent.BUTTON2_DOWN_MASK) {
			if(dragStart != null) {
				// Positive when dragging left; the pixel offset becomes a time difference and then
				// a fraction of the whole chart span, so dragging right moves the window earlier
				// and the content follows the pointer.
				int deltaX = dragStart.x - e.getX();
				double dateForPoint = getDateForPoint(e.getX());
				double dateForPoint2 = getDateForPoint(e.getX() + deltaX);
				double d2 = (dateForPoint2 - dateForPoint) / (doseRateAnalyserChart.getEndDate() - doseRateAnalyserChart.getStartDate());
				doseRateAnalyserChart.rangeSliderRange.moveRange(dragStartValue + d2);
			}
		}
	
	}
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if(e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			// Each wheel notch scales the window by 2 percent: rotation 1 gives 1.02 (zoom out),
			// -1 gives about 0.98 (zoom in).
			double scrollAmount = Math.pow(1.02, e.getWheelRotation());
			RangeSlider.Range range = doseRateAnalyserChart.rangeSliderRange;
			long dateForPoint = getDateForPoint(e.getX());
			double rangeCoord = doseRateAnalyserChart.dateToRange(dateForPoint);
			// Both ends are scaled about the slider coordinate under the pointer, so that point
			// stays fixed; e.g. lower 0.2, upper 0.6, pointer at 0.4, factor 1.02 gives 0.196 and
			// 0.604.
			double s1 = rangeCoord + (range.selectedLower - rangeCoord) * scrollAmount;
			double s2 = rangeCoord + (range.selectedUpper - rangeCoord) * scrollAmount;
			range.setSelectedRange(s1, s2);
			System.out.println("aaaaaaa mouse wheel move " + dateForPoint + " " + rangeCoord + " " + scrollAmount + " " + s1 + " " + s2);
		}
	}
}
