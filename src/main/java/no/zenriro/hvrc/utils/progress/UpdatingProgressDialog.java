/*
 * Document-modal variant of the delayed progress dialog, with a fixed preferred size of 400 by 90.
 * On start it shows the message of the key just started. When an entry ends and others remain, it
 * shows the newest remaining message and repaints after each text change.
 */
package no.zenriro.hvrc.utils.progress;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.UtilsI18N;

public class UpdatingProgressDialog extends JDialog implements Progress.Listener {

	private JLabel message = new JLabel("Aj");
	private JProgressBar progressBar = new JProgressBar();
	private boolean shouldBeVisible = false;
	private Timer timer;

	public UpdatingProgressDialog(Frame parent) {
		super(parent, UtilsI18N.get("Progress"), Dialog.ModalityType.DOCUMENT_MODAL);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		progressBar.setIndeterminate(true);
		setLayout(new MigLayout("wrap 1", "[grow]", "[][grow, top, fill]"));
		add(message, "");
		add(progressBar, "growx");
		setPreferredSize(new Dimension(400, 90));
	}

	@Override
	public void setVisible(boolean visible) {
		// Calls with the value already requested are ignored, so the timer is only replaced when
		// the dialog goes from hidden to wanted.
		if (visible != shouldBeVisible) {
			if (visible) {
				shouldBeVisible = true;
				if (timer != null) {
					timer.stop();
				}
				timer = new Timer(500, e -> {
					// A hide request during the 500 ms delay clears the flag, so the timer fires
					// without showing anything.
					if (shouldBeVisible) {
						pack();
						setLocationRelativeTo(getOwner());
						super.setVisible(true);
					}
				});
				timer.setRepeats(false);
				timer.start();
			} else {
				shouldBeVisible = false;
				super.setVisible(false);
			}
		}
	}

	public void setMessage(String m) {
		message.setText(m);
		this.repaint();
	}

	@Override
	public void progressStarted(Progress progress, Object key) {
		setMessage(progress.getMessage(key));
		setVisible(true);
	}

	@Override
	public void progressEnded(Progress progress, Object key) {
		if (progress.isEmpty()) {
			setVisible(false);
		} else {
			setMessage(progress.getLastMessage());
		}
	}

}
