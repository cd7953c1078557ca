/*
 * A non-modal dialog that shows guideline HTML pages in the top half of a vertical split pane and,
 * below them, a read-only procedure text panel. The lower panel appears only when the current
 * guideline page has procedure text. Link activation runs from hyperlinkUpdate to linkActivated,
 * which first moves the guideline panel to the new URL and then decides whether the lower panel is
 * shown and the divider can move. On each resize the lower panel is held at 125 pixels. Closing
 * the window, or pressing the menu shortcut key with W, only hides the dialog, so the same
 * instance can be shown again.
 */
package no.zenriro.hvrc.create.layouttool.ui.guidelines;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;

import no.zenriro.hvrc.create.core.panel.TextInputPanel;
import no.zenriro.hvrc.create.util.guideline.ui.GuidelinePanel;
import no.zenriro.hvrc.create.util.guideline.ui.GuidelinePanelListener;
import no.zenriro.hvrc.utils.gui.TitledPanel;

public class DesignGuidelineFrame extends JDialog implements GuidelinePanelListener {

	GuidelinePanel guidelineViewer;
	TextInputPanel procedurePanel = new TextInputPanel();
	TitledPanel textPanelsHolder = new TitledPanel();
	JSplitPane documentViewer = new JSplitPane();

	public DesignGuidelineFrame(JFrame parent) {
		// Passing false makes the dialog non-modal, so the parent frame stays usable while
		// guidelines are open.
		super(parent, false);

		// The guideline panel must exist before initComponents runs, because initComponents and
		// updateWindowTitle both call into it.
		guidelineViewer = new GuidelinePanel(parent, this, "no/zenriro/hvrc/create/layouttool/about/index.html");

		// Any failure while building the components is printed and swallowed, which can leave a
		// partly built dialog.
		try {
			initComponents(parent);
			// The procedure area starts hidden and stays hidden until linkActivated finds
			// procedure text for a non-index page.
			textPanelsHolder.setVisible(false);
		} catch (Exception e) {
			System.err.println("Failed to initialise guideline viewer");
			e.printStackTrace();
		}
	}

	private final void initComponents(JFrame parent) throws Exception {
		initMenu();
		setResizable(true);
		setLocationRelativeTo(parent);
		updateWindowTitle();

		guidelineViewer.initComponents();
		guidelineViewer.setMinimumSize(new Dimension(580, 320));
		guidelineViewer.setPreferredSize(new Dimension(650, 685));

		procedurePanel.setEditable(false);
		procedurePanel.initComponents(parent);
		procedurePanel.setMinimumSize(new Dimension(580, 120));
		procedurePanel.setPreferredSize(new Dimension(650, 120));
		textPanelsHolder.setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Procedure"));
		textPanelsHolder.add(procedurePanel);

		documentViewer.setPreferredSize(new Dimension(650, 560));
		documentViewer.setMinimumSize(new Dimension(580, 300));
		// With continuous layout off, the two halves are laid out again only when a divider drag
		// ends, not while it moves.
		documentViewer.setContinuousLayout(false);
		documentViewer.setOneTouchExpandable(false);
		documentViewer.setDoubleBuffered(true);
		documentViewer.setOrientation(JSplitPane.VERTICAL_SPLIT);
		documentViewer.add(guidelineViewer, JSplitPane.TOP);
		documentViewer.add(textPanelsHolder, JSplitPane.BOTTOM);
		getContentPane().add(documentViewer);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				thisWindowClosing(evt);
			}
		});

		// The resize listener is attached to the content pane, so it fires when the area inside
		// the window changes size.
		getContentPane().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				thisWindowResizing(evt);
			}
		});

		// pack sizes the dialog from the preferred sizes set above.
		pack();
	}

	private void thisWindowClosing(WindowEvent e) {
		setVisible(false);
	}

	/**
	 * Keeps the procedure area 125 pixels high by placing the divider that far above the bottom.
	 * For example, a split pane 700 pixels high with a 5-pixel divider puts the divider at 700 -
	 * (125 + 5) = 570.
	 */
	private void thisWindowResizing(ComponentEvent e) {
		Dimension d = textPanelsHolder.getSize();
		textPanelsHolder.setSize(new Dimension(d.width, 125));
		documentViewer.resetToPreferredSizes();
		documentViewer.setDividerLocation(documentViewer.getSize().height - (125 + documentViewer.getDividerSize()));
		validate();
	}

	public JMenu initMenu() {
		return guidelineViewer.getMenu();
	}

	public void updateWindowTitle() {
		// With no guidelines loaded the title is the bare label; otherwise it reads as the label,
		// then ": ", the set's full name, and its type name in parentheses.
		if (guidelineViewer.getNumberOfGuidelines() == 0) {
			setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Layout_Tool_Guidelines"));
		} else {
			setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Layout_Tool_Guidelines") + ": "
					+ guidelineViewer.getGuidelineSetFullName() + " " + "(" + guidelineViewer.getGuidelineSetTypeName()
					+ ")");
		}
	}

	public void initialiseGuidelineSet() {
		guidelineViewer.initialiseGuidelineSet(1);
		updateWindowTitle();
	}

	public void initialiseDefaultPage() {
		guidelineViewer.initialiseDefaultPage();
		updateWindowTitle();
	}

	public boolean isIndex() {
		return guidelineViewer.isIndex();
	}

	public java.net.URL getPage() {
		return guidelineViewer.getPage();
	}

	/**
	 * Handle hyperlink updates.
	 * 
	 * @param event
	 *            a hyperlink event
	 */
	public final void hyperlinkUpdate(HyperlinkEvent event) {
		linkActivated(event.getURL());
	}

	/**
	 * Receive notification of the new URL.
	 * 
	 * @param newURL
	 *            the new URL activated
	 */
	public void linkActivated(java.net.URL newURL) {
		// The guideline panel is moved to the new URL first, so getGuideline below refers to the
		// page just opened.
		guidelineViewer.linkActivated(newURL);

		// we do not show the procedure parts for the top-level
		if (guidelineViewer.isIndex(newURL)) {
			procedurePanel.clearText();
			textPanelsHolder.setVisible(false);
			documentViewer.setEnabled(false);
		} else {
			// retrieve the procedure text
			procedurePanel.getText(guidelineViewer.getGuideline().getProcedureURL());
			if (procedurePanel.isEmpty()) {
				textPanelsHolder.setVisible(false);
				documentViewer.setEnabled(false);
			} else {
				textPanelsHolder.setVisible(true);
				documentViewer.setEnabled(true);
				// A proportional location of 0.7 gives the guideline page 70% of the split pane's
				// height and the procedure 30%.
				documentViewer.setDividerLocation(0.7);
			}
		}
		// revalidate makes the split pane lay out again after the visibility changes above.
		documentViewer.revalidate();
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	public URL getScriptURL(String script) {
		return null;
	}

	@Override
	protected JRootPane createRootPane() {
		// The menu shortcut mask is Ctrl or Command depending on the platform, so the binding
		// means Ctrl+W or Command+W.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		JRootPane rootPane = new JRootPane();
		rootPane.putClientProperty("Window.style", "small");
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// Passing null is harmless because thisWindowClosing never reads its event.
				thisWindowClosing(null);
			}
		};

		// WHEN_IN_FOCUSED_WINDOW makes the shortcut work whichever child component has focus.
		rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
}
