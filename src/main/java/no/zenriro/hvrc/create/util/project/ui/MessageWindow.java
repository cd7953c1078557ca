/*
 * A non-modal dialog for reading and posting messages in three forums: the current project, its
 * current layout, and one review context inside that layout. Each forum's messages are fetched
 * from the server as an HTML page into its own read-only tab. Switching tabs stores the unsent
 * draft for the old forum, restores any draft for the new one, and reloads the new forum's page.
 * Submitting hands the draft, the active forum index and the review context to
 * ProjectDatabase.logMessage. Saving writes the active tab's HTML to a chosen file.
 */
package no.zenriro.hvrc.create.util.project.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.utils.util.TextUtils;

public class MessageWindow extends JDialog {

	/**
	 * These values double as tab indices, because activeForum is read from
	 * chatPanel.getSelectedIndex(), so they must match the order in which initComponents adds the
	 * tabs.
	 */
	private static final int PROJECT = 0;
	private static final int LAYOUT = 1;
	private static final int REVIEW = 2;

	/**
	 * Review context, used as the path segment after "users/" in the review forum URL; null means
	 * none has been chosen yet.
	 */
	private String currentReviewContext = null;
	/**
	 * True only when the context came from the constructor, which stops the review tab from
	 * prompting for a context.
	 */
	private boolean reviewContextIsFixed = false;

	private boolean projectOnly = false;
	/**
	 * Starts as PROJECT because the project tab is added first and is selected when the dialog
	 * opens.
	 */
	private int activeForum = PROJECT;
	/**
	 * Pane whose HTML the save button writes; it is set on each tab change.
	 */
	private JEditorPane activeForumPane;

	/**
	 * Per-forum drafts of the entry text, saved when leaving a tab; null means nothing has been
	 * saved, so the entry text is left as it is on return.
	 */
	private String projectClipboard = null;
	private String layoutClipboard = null;
	private String reviewClipboard = null;
	private JPanel buttonsPane;
	private JTabbedPane chatPanel;
	private JEditorPane layoutChat;
	private JScrollPane layoutScrollPane;
	private JPanel messagePane;
	private JEditorPane projectChat;
	private JScrollPane projectScrollPane;
	private JButton refreshButton;
	private JEditorPane reviewChat;
	private JScrollPane reviewScrollPane;
	private JButton saveButton;
	private JButton submitButton;
	private JEditorPane textEntry;
	private JScrollPane textEntryScrollPane;

	/**
	 * initComponents must run before initAccess, which reads submitButton.
	 */
	public MessageWindow(final Frame _parent) {
		super(_parent, false);
		initComponents();
		initAccess();
		centreOnScreen();
	}

	/**
	 * Fixes the review forum to the given context, so selecting the review tab never opens the
	 * selection dialog.
	 */
	public MessageWindow(final Frame _parent, final String _reviewContext) {
		super(_parent, false);
		currentReviewContext = _reviewContext;
		reviewContextIsFixed = true;
		initComponents();
		initAccess();
		centreOnScreen();
	}

	private void centreOnScreen() {
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Uses a nominal 520x300 window and places it a third of the way down the screen rather
		// than half. For example, a 1920x1080 screen gives (700, 260).
		setLocation(new Point((screenSize.width - 520) / 2, (screenSize.height - 300) / 3));

	}

	private void initAccess() {
		// Posting is blocked only when the server is read-only and the user is not a project
		// manager.
		if (Server.isReadOnly() && !Server.isPrjManager()) {
			submitButton.setEnabled(false);
		}
	}

	private void initComponents() {
		// GEN-BEGIN:initComponents
		chatPanel = new JTabbedPane();
		projectScrollPane = new JScrollPane();
		projectChat = new JEditorPane();
		layoutScrollPane = new JScrollPane();
		layoutChat = new JEditorPane();
		reviewScrollPane = new JScrollPane();
		reviewChat = new JEditorPane();
		messagePane = new JPanel();
		textEntryScrollPane = new JScrollPane();
		textEntry = new JEditorPane();
		buttonsPane = new JPanel();
		submitButton = new JButton();
		refreshButton = new JButton();
		saveButton = new JButton();

		final ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util");
		setTitle(bundle.getString("Project_Messages"));
		// The dialog is fixed-size, and pack() at the end sizes it from the preferred sizes set
		// below.
		setFocusCycleRoot(false);
		setFont(new java.awt.Font("Dialog", 0, 10));
		setName("");
		setResizable(false);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(final ComponentEvent evt) {
				focusOnInput(evt);
			}
		});

		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(final WindowEvent evt) {
				doFocus(evt);
			}

			@Override
			public void windowLostFocus(final WindowEvent evt) {
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent evt) {
				exitForm(evt);
			}
		});

		getContentPane().setLayout(new BorderLayout(0, 2));

		chatPanel.setMinimumSize(new Dimension(450, 200));
		chatPanel.setPreferredSize(new Dimension(450, 200));
		// The tab strip does not take focus on click, so typing continues in the entry pane.
		chatPanel.setRequestFocusEnabled(false);
		chatPanel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent evt) {
				chatPanelStateChanged(evt);
			}
		});

		// Chat panes are read-only and unfocusable, so keyboard focus stays in textEntry.
		projectChat.setEditable(false);
		projectChat.setDragEnabled(false);
		projectChat.setFocusable(false);
		projectChat.setRequestFocusEnabled(false);
		projectScrollPane.setViewportView(projectChat);

		// The tabs are added in the order project, layout, review, which gives them the indices 0,
		// 1 and 2 that the forum constants rely on.
		chatPanel.addTab(bundle.getString("Project"), projectScrollPane);

		layoutChat.setEditable(false);
		layoutChat.setDragEnabled(false);
		layoutChat.setFocusable(false);
		layoutChat.setRequestFocusEnabled(false);
		layoutScrollPane.setViewportView(layoutChat);

		chatPanel.addTab(bundle.getString("Layout"), layoutScrollPane);

		reviewChat.setEditable(false);
		reviewChat.setDragEnabled(false);
		reviewChat.setFocusable(false);
		reviewChat.setRequestFocusEnabled(false);
		reviewScrollPane.setViewportView(reviewChat);

		chatPanel.addTab(bundle.getString("Review"), reviewScrollPane);

		getContentPane().add(chatPanel, BorderLayout.CENTER);

		messagePane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		messagePane.setMinimumSize(new Dimension(520, 110));
		messagePane.setPreferredSize(new Dimension(530, 110));
		messagePane.setLayout(new BoxLayout(messagePane, BoxLayout.LINE_AXIS));

		// No horizontal scrollbar, so long lines wrap in the entry pane.
		textEntryScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		textEntryScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		textEntryScrollPane.setAutoscrolls(true);
		textEntryScrollPane.setFont(new java.awt.Font("Monospaced", 0, 12));
		textEntryScrollPane.setMinimumSize(new Dimension(380, 75));
		textEntryScrollPane.setPreferredSize(new Dimension(390, 75));
		textEntry.setFont(new java.awt.Font("Monospaced", 0, 12));
		textEntry.setMinimumSize(new Dimension(360, 50));

		textEntryScrollPane.setViewportView(textEntry);

		messagePane.add(textEntryScrollPane);

		buttonsPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		buttonsPane.setMinimumSize(new Dimension(120, 110));
		buttonsPane.setPreferredSize(new Dimension(120, 110));
		buttonsPane.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 2));

		submitButton.setText(bundle.getString("Submit"));
		submitButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		submitButton.setMaximumSize(new Dimension(110, 29));
		submitButton.setMinimumSize(new Dimension(90, 20));
		submitButton.setPreferredSize(new Dimension(110, 29));
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				submitButtonActionPerformed(evt);
			}
		});

		buttonsPane.add(submitButton);

		refreshButton.setText(bundle.getString("Refresh"));
		refreshButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		refreshButton.setMaximumSize(new Dimension(110, 29));
		refreshButton.setMinimumSize(new Dimension(90, 20));
		refreshButton.setPreferredSize(new Dimension(110, 29));
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				refreshButtonActionPerformed(evt);
			}
		});

		buttonsPane.add(refreshButton);

		saveButton.setText(bundle.getString("Save..."));
		saveButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		saveButton.setMaximumSize(new Dimension(110, 29));
		saveButton.setMinimumSize(new Dimension(90, 20));
		saveButton.setPreferredSize(new Dimension(110, 29));
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				saveButtonActionPerformed(evt);
			}
		});

		buttonsPane.add(saveButton);

		messagePane.add(buttonsPane);

		getContentPane().add(messagePane, BorderLayout.SOUTH);

		pack();
		// GEN-END:initComponents
	}

	/**
	 * Returns the caret to the entry pane whenever the dialog regains focus.
	 */
	private void doFocus(final WindowEvent _evt) {
		focusOnInput();
	}

	/**
	 * Adds no behaviour on closing; the window follows its default close operation.
	 */
	private void exitForm(final WindowEvent _evt) {
	}

	private void focusOnInput(final ComponentEvent _evt) {
		focusOnInput();
	}

	private void focusOnInput() {
		textEntry.requestFocus();
	}

	private void saveButtonActionPerformed(final ActionEvent _evt) {
		final JFileChooser chooser = new JFileChooser();
		// Pre-fills the chooser with the localized default file name.
		chooser.setSelectedFile(new File(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledMessages.html")));
		final int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final String dirSelected = chooser.getSelectedFile().getAbsoluteFile().getParent();
			String fileSelected = chooser.getSelectedFile().getName();
			// An empty name falls back to the default. Names without .htm or .html get .html
			// appended, so "notes" becomes "notes.html" and "notes.txt" becomes "notes.txt.html",
			// while "notes.htm" is kept.
			if (fileSelected.isEmpty()) {
				fileSelected = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledMessages.html");
			} else if (!fileSelected.endsWith(".htm") && !fileSelected.endsWith(".html")) {
				fileSelected += ".html";
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			final String textContent = activeForumPane.getText();
			OutputStream outFile = null;
			try {
				// The path is rebuilt from the parent directory and the adjusted name, not from
				// the chooser's file, so the appended extension takes effect.
				outFile = new FileOutputStream(new File(dirSelected + File.separator + fileSelected));
				// Writes the pane's HTML text encoded in the charset from
				// TextUtils.getDefaultCharset().
				outFile.write(textContent.getBytes(TextUtils.getDefaultCharset()));
				outFile.flush();
			} catch (final IOException _e) {
				// A write failure is reported in a dialog with the exception message; a failure
				// while closing is only printed.
				JOptionPane.showMessageDialog(this,
						ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("An_error_occured_when_attempting_to_save_the_messages") + "(" + _e.getMessage() + ")",
						ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Save_Messages_Error"), JOptionPane.ERROR_MESSAGE);
			} finally {
				try {
					if (outFile != null) {
						outFile.close();
					}
				} catch (final IOException e2) {
					e2.printStackTrace();
				}
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Runs on every tab selection change, including changes made by setSelectedIndex inside this
	 * method, which fire a nested change event before this call continues.
	 */
	private void chatPanelStateChanged(final ChangeEvent _evt) {

		// The draft must be stored under the old forum before activeForum is updated below;
		// otherwise it would be filed under the new tab.
		switch (activeForum) {
		case PROJECT:
			projectClipboard = textEntry.getText();
			break;
		case LAYOUT:
			layoutClipboard = textEntry.getText();
			break;
		case REVIEW:
			reviewClipboard = textEntry.getText();
			break;
		default:
			System.err.println("MessageWindow: chatPanelStateChanged() Unknown forum id " + activeForum);
		}

		activeForum = chatPanel.getSelectedIndex();

		// In project-only mode any other tab is forced back to the project tab with a beep.
		if (isProjectOnly() && activeForum != PROJECT) {
			chatPanel.setSelectedIndex(0);
			activeForum = PROJECT;
			getToolkit().beep();
		}

		switch (activeForum) {
		case PROJECT:
			activeForumPane = projectChat;
			if (projectClipboard != null) {
				textEntry.setText(projectClipboard);
			}
			break;
		case LAYOUT:
			activeForumPane = layoutChat;
			if (layoutClipboard != null) {
				textEntry.setText(layoutClipboard);
			}
			break;
		case REVIEW:
			activeForumPane = reviewChat;
			if (reviewClipboard != null) {
				textEntry.setText(reviewClipboard);
			}
			break;
		default:
			System.err.println("MessageWindow: chatPanelStateChanged() Unknown forum id " + activeForum);
		}

		// If the context is not fixed, each visit to the review tab asks for a context. A
		// cancelled or unavailable choice keeps the previous one, and with no context at all the
		// tab switches to layout instead.
		if (activeForum == REVIEW) {
			if (!reviewContextIsFixed) {
				final String reviewContext = getReviewContext();
				if (reviewContext != null) {
					currentReviewContext = reviewContext;
				}
				if (currentReviewContext == null) {
					// do not display context-less if no user selected
					chatPanel.setSelectedIndex(1);
				}
			}
		}
		refreshMessages();
	}

	/**
	 * Builds the root pane with a menu-shortcut+W binding (Ctrl+W or Cmd+W, depending on the
	 * platform) that hides and disposes the dialog while it has focus.
	 */
	@Override
	protected JRootPane createRootPane() {

		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		final JRootPane rootPane = new JRootPane();
		rootPane.putClientProperty("Window.style", "small");
		final ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				setVisible(false);
				dispose();
			}
		};
		rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	/**
	 * Opens a modal selection dialog only when reviews exist. It returns null if none exist or the
	 * user cancels (return status 0), and otherwise returns the chosen context.
	 */
	private String getReviewContext() {
		final SelectReviewContext selectDialog = new SelectReviewContext(MessageWindow.this, true);
		String reviewContext = null;
		if (selectDialog.reviewsExist()) {
			selectDialog.setVisible(true); // gets reviewid
			if (selectDialog.getReturnStatus() == 0) {
				// cancelled, keep no context
			} else {
				reviewContext = selectDialog.getReviewContext();
			}
		}
		return reviewContext;
	}

	/**
	 * Builds the forum URL from Server.getHost() with no separator added, so the host string must
	 * end with a slash. With project 42, layout 7 and context u1, the review URL ends in
	 * "CREATE/projects/42/versions/7/users/u1/messages.html"; the layout URL drops "/users/u1",
	 * and the project URL also drops "/versions/7".
	 */
	private void refreshMessages() {
		final Project currentProject = ProjectDatabase.getInstance().getCurrentProject();
		switch (activeForum) {
		case PROJECT:
			// Any failure is swallowed and printed only in debug builds, so the pane keeps its
			// previous content.
			try {
				final String pageContent = TextUtils.getTextContentFromURL(URI.create(Server.getHost() + "CREATE/projects/" + currentProject.getId() + "/messages.html")
						.toURL().openConnection());
				projectChat.setContentType("text/html");
				projectChat.setText(pageContent);

			} catch (final Exception _e) {
				if (CREATEVersion.DEBUG) {
					System.out.println("refreshMessages(): Project: " + _e);
				}
			}
			break;
		case LAYOUT:
			try {
				final String pageContent = TextUtils.getTextContentFromURL(URI.create(
						Server.getHost() + "CREATE/projects/" + currentProject.getId() + "/versions/" + currentProject.getCurrentLayout().getId() + "/messages.html").toURL()
						.openConnection());
				layoutChat.setContentType("text/html");
				layoutChat.setText(pageContent);

			} catch (final Exception _e) {
				if (CREATEVersion.DEBUG) {
					System.out.println("refreshMessages(): Project: " + _e);
				}
			}
			break;
		case REVIEW:
			try {
				// Without a context, the review pane is left unchanged.
				if (currentReviewContext != null) {
					final String pageContent = TextUtils.getTextContentFromURL(URI.create(
							Server.getHost() + "CREATE/projects/" + currentProject.getId() + "/versions/" + currentProject.getCurrentLayout().getId() + "/users/"
									+ currentReviewContext + "/messages.html").toURL().openConnection());
					reviewChat.setContentType("text/html");
					reviewChat.setText(pageContent);
				}

			} catch (final Exception _e) {
				if (CREATEVersion.DEBUG) {
					System.out.println("refreshMessages(): Project: " + _e);
				}
			}
			break;
		default:
			System.err.println("MessageWindow: refresh() Unknown forum id " + activeForum);
		}
	}

	private void refreshButtonActionPerformed(final ActionEvent evt) {
		refreshMessages();
	}

	private void submitButtonActionPerformed(final ActionEvent evt) {
		final Project currentProject = ProjectDatabase.getInstance().getCurrentProject();
		// Only a result of 1 counts as success. Only then is the entry cleared and the forum
		// reloaded; otherwise the draft stays for another try.
		if (ProjectDatabase.getInstance().logMessage(currentProject, currentProject.getCurrentLayout(), this, activeForum, currentReviewContext, textEntry.getText()) == 1) {
			textEntry.setText("");
			refreshMessages();
		}
	}

	/**
	 * Disables the layout and review tabs; chatPanelStateChanged also checks the flag and returns
	 * the selection to the project tab.
	 */
	public void setProjectOnly(final boolean _projectOnly) {
		projectOnly = _projectOnly;
		setEnabledLayout(false);
		setEnabledReview(false);
	}

	public boolean isProjectOnly() {
		return projectOnly;
	}

	public void setEnabledLayout(final boolean enabled) {
		// Index 1 is the layout tab, matching LAYOUT.
		chatPanel.setEnabledAt(1, enabled);
	}

	public void setEnabledReview(final boolean enabled) {
		// Index 2 is the review tab, matching REVIEW.
		chatPanel.setEnabledAt(2, enabled);
	}

}
