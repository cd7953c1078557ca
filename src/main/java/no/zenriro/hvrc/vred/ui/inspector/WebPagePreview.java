/*
 * Shows HTML pages in a read-only JEditorPane. Links to .html files load in place and other links
 * open in the system's default application. A popup Back action walks a history of successfully
 * loaded URLs.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.io.FileUtil;

public class WebPagePreview extends JPanel {
	final JEditorPane editorPane = new JEditorPane();
	/**
	 * The last entry is the page on screen; only successful loads are appended.
	 */
	private final List<URL> history = Collections.synchronizedList(new ArrayList<URL>());
	private AbstractAction back = new AbstractAction(VREditorI18N.get("Back")) {

		@Override
		public void actionPerformed(ActionEvent e) {
			back();
		}
		
	};
	
	public WebPagePreview(URL url, final Frame parent) {
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only clicks are handled; hover enter and exit events are ignored.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					JEditorPane pane = (JEditorPane) e.getSource();
					// Frame links are passed to the document so the target frame loads rather than
					// the whole pane.
					if (e instanceof HTMLFrameHyperlinkEvent) {
						HTMLFrameHyperlinkEvent ev = (HTMLFrameHyperlinkEvent) e;
						HTMLDocument doc = (HTMLDocument) pane.getDocument();
						doc.processHTMLFrameHyperlinkEvent(ev);
					} else {
						try {
							URL ul = e.getURL();
							String ext = FileUtils.getExtensionKeepCase(ul.getPath());
							// Compared case-insensitively, so "page.HTML" loads in the pane.
							// "guide.htm" or "manual.pdf" go to the default application when they
							// resolve to a local file.
							if ("html".equalsIgnoreCase(ext)) {
								setPage(ul);
							} else {
								File file = FileUtils.toFile(ul);
								if (file != null) {
									FileUtil.openWithDefaultApp(file, parent);
								}
							}
						} catch (Throwable ex) {
							// Any failure, including a link with no URL, is only printed and
							// leaves the page unchanged.
							ex.printStackTrace();
						}
					}
				}
			}
		});

		JScrollPane sp = new JScrollPane(editorPane);
		setLayout(new BorderLayout());
		add(sp, BorderLayout.CENTER);

		final JPopupMenu menu = new JPopupMenu();
		menu.add(back);
		editorPane.setComponentPopupMenu(menu);
		// The first load is deferred to the event thread so it runs after construction finishes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setPage(url);
			}
		});
	}
	
	private void setPage(URL url) {
		try {
			editorPane.setPage(url);
			history.add(url);
		} catch (Exception ex) {
			String msg = VREditorI18N.get("Failed_to_load") + ":\n" + url;

			// If the very first load fails, the message replaces the pane's text. Later failures
			// show a dialog and keep the current page.
			if (history.size() == 0) {
				editorPane.setText(msg);
			} else {
				JOptionPane.showMessageDialog(this, msg);
			}
		} finally {
			// Back is enabled only when at least two pages are in history, meaning there is one to
			// return to.
			back.setEnabled(history.size() > 1);
		}
	}
	
	/**
	 * Loads the previous entry; setPage adds it, and on success that entry and the former current
	 * one are removed. For example [A,B,C] becomes [A,B] showing B.
	 */
	private void back() {
		synchronized(history) {
			if (history.size() > 1) {
				int size = history.size();
				setPage(history.get(size-2));
				if (history.size() > size) {
					// Removes the higher index first, because removing size-1 first would shift
					// the other target down. If the load fails, the size is unchanged and history
					// is left as it was.
					history.remove(size);
					history.remove(size-1);
					back.setEnabled(history.size() > 1);
				}
			}
		}
	}
}
