package no.zenriro.hvrc.utils.radar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;

import no.zenriro.hvrc.utils.util.ListenerList;

/**
 * A heading-up radar picture of dim by dim pixels: range rings around the user at the centre and
 * the user's field of view as a wedge pointing up.
 */
public class Radar {

	/** The viewer the radar is centred on. */
	public class User {
		private float fov = 45f;

		/** Field of view in degrees; listeners are told when it changes. */
		public void setFOV(float degrees) {
			if (degrees != fov) {
				fov = degrees;
				fireUpdate();
			}
		}
	}

	private static final int RINGS = 3;

	private final int dim;
	private final User user = new User();
	private final ListenerList<RadarListener> listeners = new ListenerList<>();

	public Radar(int dim) {
		this.dim = dim;
	}

	public int getDim() {
		return dim;
	}

	public User getUser() {
		return user;
	}

	public void addRadarListener(RadarListener listener) {
		listeners.addListener(listener);
	}

	/** Paints the radar over the whole dim by dim area of g. */
	public void paintRadar(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float r = dim / 2f;
		g.setColor(new Color(0, 40, 0, 160));
		g.fillOval(0, 0, dim - 1, dim - 1);
		g.setColor(new Color(0, 255, 0, 90));
		g.fill(new Arc2D.Float(0, 0, dim - 1, dim - 1, 90 - user.fov / 2, user.fov, Arc2D.PIE));
		g.setColor(new Color(0, 255, 0, 200));
		g.setStroke(new BasicStroke(1f));
		for (int i = 1; i <= RINGS; i++) {
			float ri = r * i / RINGS;
			g.drawOval(Math.round(r - ri), Math.round(r - ri), Math.round(2 * ri) - 1, Math.round(2 * ri) - 1);
		}
		g.fillOval(Math.round(r) - 2, Math.round(r) - 2, 4, 4);
	}

	private void fireUpdate() {
		for (RadarListener listener : listeners) {
			listener.updateRadar();
		}
	}
}
