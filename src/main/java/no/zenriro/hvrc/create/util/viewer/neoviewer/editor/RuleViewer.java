/*
 * Keeps a non-modal Swing dialog that shows each rule set in its own tab, after a leading disabled
 * tab whose plus button opens a menu to create a rule set, read one from a file or load one from a
 * URL. Every rule set goes through addRuleSet, which builds a RuleSetUI, gives it the listener
 * list and the current world, and records it in both a list and a map keyed by rule set. The
 * removal methods undo those records. As a ModelLoaderListener registered on the rule handler, it
 * passes the loaded world to every editor. A tab change listener deactivates the last active
 * RuleSetUI and activates the newly selected one.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicButtonUI;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.rules.RuleHandler;
import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.create.util.rules.io.RuleSetIn;
import no.zenriro.hvrc.create.util.rules.rule.nureg.NuregRuleFactory;
import no.zenriro.hvrc.create.util.rules.ui.RuleListener;
import no.zenriro.hvrc.create.util.rules.ui.RuleSetUI;
import no.zenriro.hvrc.create.util.rules.ui.api.RuleSetHandler;
import no.zenriro.hvrc.create.util.viewer.loader.ModelLoaderListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.NeoViewerI18N;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class RuleViewer implements ModelLoaderListener {

	private final JDialog dialog;
	private final JTabbedPane tabbedPane;
	/**
	 * Maps each shown RuleSet to its tab content, used for lookups on removal and when a tab label
	 * is pressed.
	 */
	private final HashMap<RuleSet, RuleSetUI> ruleSetMap = new HashMap<>();
	/**
	 * RuleSetUIs in insertion order, iterated to push listeners and worlds and on destroy.
	 */
	private final List<RuleSetUI> ruleSets = new ArrayList<>();
	/**
	 * Passed to every RuleSetUI through setRuleListeners, both when it is created and whenever a
	 * listener is added.
	 */
	private final List<RuleListener> ruleListeners = new ArrayList<>();

	private final RuleHandler ruleHandler;
	private final JFrame owner;

	/**
	 * The RuleSetUI last activated by the change listener; cleared on close and destroy so a
	 * destroyed UI is not deactivated later.
	 */
	private RuleSetUI previousRuleSetUI = null;

	/**
	 * Dialog showing the rule sets in tabs.
	 *
	 */
	public RuleViewer(final JFrame owner, final RuleHandler ruleHandler) {
		this.owner = owner;
		this.ruleHandler = ruleHandler;
		// Registered so modelLoaded receives load events from the handler.
		ruleHandler.addModelLoaderListener(this);

		// Setup dialog
		dialog = new JDialog(owner, false);
		dialog.setTitle(NeoViewerI18N.get("Rule_Viewer"));

		// Setup content
		tabbedPane = new JTabbedPane();
		// Scroll layout keeps all tabs on one row with scroll arrows instead of wrapping them into
		// several rows.
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		dialog.getContentPane().add(tabbedPane);

		// Add a "Create new RuleSet tab"
		addCreateRuleSetTab();

		// Only the selected rule set is kept active
		tabbedPane.addChangeListener(e -> {
			// If the new selection is not a RuleSetUI, the old one stays deactivated and still
			// referenced.
			if (previousRuleSetUI != null)
				previousRuleSetUI.setActive(false);
			Component comp = tabbedPane.getSelectedComponent();
			if (comp instanceof RuleSetUI) {
				previousRuleSetUI = (RuleSetUI) comp;
				previousRuleSetUI.setActive(true);
			}
		});

		// Selects a rule set tab when it's added
		tabbedPane.addContainerListener(new ContainerListener() {
			@Override
			public void componentRemoved(ContainerEvent e) {
			}

			@Override
			public void componentAdded(ContainerEvent e) {
				Component c = e.getChild();
				// Only RuleSetUI children are selected, so the create tab's empty panel is not
				// auto-selected at construction.
				if (c instanceof RuleSetUI)
					tabbedPane.setSelectedComponent(c);
			}
		});

		// Set dialog size
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Sized from the screen: a 1920x1080 screen gives a 384x648 dialog.
		int width = (int) (screenSize.getWidth() * 0.2f);
		int height = (int) (screenSize.getHeight() * 0.6f);
		dialog.setPreferredSize(new Dimension(width, height));
		dialog.pack();

		// Place the dialog relative to the owner's location, or once the owner is shown
		if (owner.isVisible()) {
			Dimension frameSize = dialog.getSize();
			// Offset by 2% of the dialog's own size, so a 384x648 dialog sits 7 and 12 pixels from
			// the owner's top-left corner.
			dialog.setLocation(owner.getX() + (int) (frameSize.width * 0.02f), owner.getY() + (int) (frameSize.height * 0.02f));
		} else {
			owner.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					Dimension frameSize = dialog.getSize();
					dialog.setLocation(owner.getX() + (int) (frameSize.width * 0.02f), owner.getY() + (int) (frameSize.height * 0.02f));
					// Removed after the first call so that later show events of the owner do not
					// move the dialog again.
					owner.removeComponentListener(this); // Remove the listener after being called once
				}
			});
		}

		// Close the dialog when ESCAPE is pressed
		UIUtils.hideDialogOnEsc(dialog);
	}

	/**
	 * Adds a tab with the ability to add new rule sets.
	 */
	private void addCreateRuleSetTab() {
		JPanel p = new JPanel();
		// The title stays empty because the CreateRuleSetTab component replaces the tab header.
		tabbedPane.addTab("", p);
		tabbedPane.setTabComponentAt(tabbedPane.indexOfComponent(p), new CreateRuleSetTab());
		// Disabled so the empty panel is not shown as content.
		tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(p), false); // The tab itself is never selectable
	}

	public void setVisible(boolean enabled) {
		dialog.setVisible(enabled);
	}

	/**
	 * Add an empty rule set and set its name to "Rule Set XX".
	 */
	private void addRuleSet() {
		// Subtracts the create tab: with two rule set tabs open the count is 2 and the new name
		// ends in " 3".
		int numOfRuleSets = tabbedPane.getTabCount() - 1;
		RuleSetHandler ruleSetHandler = ruleHandler.getRuleSetHandler();
		String name = NeoViewerI18N.get("Rule_Set");
		RuleSet ruleSet = ruleSetHandler.createRuleSet(name + " " + (++numOfRuleSets));
		addRuleSet(ruleSet);
	}

	private void loadRuleSetFromFile() {
		File saveFolder = ruleHandler.getSaveFolder();
		JFileChooser fc = new JFileChooser(saveFolder);
		fc.setSelectedFile(null);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(NeoViewerI18N.get("RuleSet_Files"), "ruleset");
		fc.setFileFilter(filter);
		if (fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
			File file = FileUtils.toNewExtension(fc.getSelectedFile(), "ruleset");
			RuleSet ruleSet = RuleSetIn.readRuleSet(file);
			addRuleSet(ruleSet);
		}
	}

	private void loadRuleSetFromUrl() {
		// The entered text goes unchanged to loadRuleSet; a null result shows a warning naming
		// that text.
		String urlString = JOptionPane.showInputDialog(owner, NeoViewerI18N.get("RuleSet_Url"), "", JOptionPane.PLAIN_MESSAGE);
		RuleSet ruleSet = RuleSetHandler.loadRuleSet(urlString);
		if (ruleSet != null)
			addRuleSet(ruleSet);
		else
			JOptionPane.showMessageDialog(owner, NeoViewerI18N.get("Could_Not_Load_RuleSet") + " " + "(" + urlString + ")", "", JOptionPane.WARNING_MESSAGE);
	}

	public void addRuleSet(RuleSet ruleSet) {
		RuleSetUI ruleSetUI = new RuleSetUI(ruleSet, ruleHandler);
		ruleSetUI.setOwner(owner);
		// The world is only passed if present and not destroyed; otherwise modelLoaded supplies it
		// when a model loads.
		if (ruleHandler.getNeoWorld() != null && !ruleHandler.getNeoWorld().getWorld().isDestroyed())
			ruleSetUI.getRuleListEditor().setNeoWorld(ruleHandler.getNeoWorld());
		ruleSetUI.setRuleListeners(ruleListeners);

		ruleSets.add(ruleSetUI);
		// The tab title starts as the current name; the RuleSetTab header then displays the name
		// and follows renames.
		tabbedPane.addTab(ruleSet.name.get(), ruleSetUI);
		tabbedPane.setTabComponentAt(tabbedPane.indexOfComponent(ruleSetUI), new RuleSetTab(ruleSet));
		// Adding the same RuleSet twice replaces its map entry, while the earlier UI stays in the
		// list and the tabs.
		ruleSetMap.put(ruleSet, ruleSetUI);
	}

	public void removeRuleSet(RuleSet ruleSet) {
		// Unknown rule sets are ignored. The UI is removed from tabs, list and map and from the
		// rule set handler, but is not destroyed here; CloseButton does that afterwards.
		if (ruleSetMap.containsKey(ruleSet)) {
			RuleSetUI ruleSetUI = ruleSetMap.get(ruleSet);
			tabbedPane.remove(ruleSetUI);
			ruleSets.remove(ruleSetUI);
			ruleSetMap.remove(ruleSet);

			ruleHandler.getRuleSetHandler().removeRuleSet(ruleSet);
		}
	}

	public void removeAllRuleSets() {
		// Unlike removeRuleSet, this neither tells the rule set handler nor destroys the UIs, and
		// it leaves previousRuleSetUI as it is.
		for (Map.Entry<RuleSet, RuleSetUI> entry : ruleSetMap.entrySet()) {
			tabbedPane.remove(entry.getValue());
			ruleSets.remove(entry.getValue());
		}
		ruleSetMap.clear();
	}

	@Override
	public void modelLoaded(boolean loaded) {
		// Unload events are ignored, so the editors keep whatever world they had.
		if (loaded) {
			for (RuleSetUI ruleSetUI : ruleSets)
				ruleSetUI.getRuleListEditor().setNeoWorld(ruleHandler.getNeoWorld());
		}
	}

	public void addNeoRuleListener(RuleListener listener) {
		ruleListeners.add(listener);
		// Existing UIs get the updated list again; UIs created later receive it in addRuleSet.
		for (RuleSetUI ruleSetUI : ruleSets)
			ruleSetUI.setRuleListeners(ruleListeners);
	}

	/**
	 * Get the RuleSetUI for a given RuleSet if it exists, otherwise null.
	 * 
	 * @param ruleSet A RuleSet.
	 * @return The RuleSetUI for a given RuleSet.
	 */
	public RuleSetUI getRuleSetUI(RuleSet ruleSet) {
		RuleSetUI ruleSetUI = null;
		// Looks up the UI through the map, then the same object in the list; null when missing
		// from either.
		if (ruleSetMap.containsKey(ruleSet)) {
			int idx = ruleSets.indexOf(ruleSetMap.get(ruleSet));
			if (idx != -1)
				ruleSetUI = ruleSets.get(idx);
		}
		return ruleSetUI;
	}

	/**
	 * Removes and destroys all rule sets shown in this viewer.
	 */
	public void destroy() {
		// The list is only read during the loop and cleared afterwards, so removing tabs here does
		// not modify it mid-iteration.
		for (RuleSetUI ruleSet : ruleSets) {
			tabbedPane.remove(ruleSet);
			ruleHandler.getRuleSetHandler().removeRuleSet(ruleSet.ruleSet);
			ruleSet.destroy();
		}

		previousRuleSetUI = null;
		ruleSetMap.clear();
		ruleSets.clear();
	}

	/**
	 * Tab when there's no data content beneath.
	 * Contains a button for adding new rule sets.
	 *
	 */
	private class CreateRuleSetTab extends JPanel implements MouseListener {
		private PlusButton plusButton;
		JPopupMenu popupMenu;

		public CreateRuleSetTab() {
			super();
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));

			plusButton = new PlusButton(NeoViewerI18N.get("Add_Rule_Set"));
			plusButton.addMouseListener(this);
			add(plusButton);

			createPopupMenu();

			addMouseListener(this);
		}

		private void createPopupMenu() {
			popupMenu = new JPopupMenu();

			JMenuItem createRuleSet = new JMenuItem(NeoViewerI18N.get("Create_New_RuleSet"));
			createRuleSet.addActionListener(e -> addRuleSet());

			JMenuItem loadRuleSetFromFile = new JMenuItem(NeoViewerI18N.get("Load_RuleSet_From_File"));
			loadRuleSetFromFile.addActionListener(e -> loadRuleSetFromFile());

			JMenuItem loadRuleSetFromUrl = new JMenuItem(NeoViewerI18N.get("Load_RuleSet_From_Url"));
			loadRuleSetFromUrl.addActionListener(e -> loadRuleSetFromUrl());

			popupMenu.add(createRuleSet);
			popupMenu.add(loadRuleSetFromFile);
			popupMenu.add(loadRuleSetFromUrl);

			// Debug builds get an extra entry that adds the rule set built by NuregRuleFactory.
			if (CREATEVersion.DEBUG) {
				JMenuItem loadRuleSetFromUrlCreate = new JMenuItem("Create NUREG0700rev2 RuleSet");
				loadRuleSetFromUrlCreate.addActionListener(e -> addRuleSet(NuregRuleFactory.getRuleSet()));
				popupMenu.add(loadRuleSetFromUrlCreate);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			popupMenu.show(this, e.getX(), e.getY());
		}

		@Override
		public void mousePressed(MouseEvent e) {}

		@Override
		public void mouseReleased(MouseEvent e) {}

		@Override
		public void mouseEntered(MouseEvent e) {
			// The flag is only read in paintComponent, which draws the plus red while it is set.
			plusButton.highlighted = true;
		}

		@Override
		public void mouseExited(MouseEvent e) {
			plusButton.highlighted = false;
		}

		/**
		 * Handcrafted plus button.
		 * 
		 */
		private class PlusButton extends JButton {
			public boolean highlighted = false;

			public PlusButton(String tooltip) {
				super();
				int dim = 10;
				setPreferredSize(new Dimension(dim, dim));
				setToolTipText(tooltip);
				setUI(new BasicButtonUI());
				setContentAreaFilled(false);
				setFocusable(false);
				setBorderPainted(false);
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Draws on a copy of the graphics so the stroke and colour changes do not carry
				// over; the copy is disposed at the end.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setStroke(new BasicStroke(2));
				g2.setColor(Color.BLACK);
				if (highlighted)
					g2.setColor(Color.RED);
				// Each arm reaches 6 pixels from the centre, giving a 12-pixel cross.
				int shift = 6;
				int x = (int) (getWidth() * 0.5f);
				int y = (int) (getHeight() * 0.5f);
				g2.drawLine(x, y + shift, x, y - shift);
				g2.drawLine(x + shift, y, x - shift, y);
				g2.dispose();
			}
		}
	}

	/**
	 * A visual tab for a RuleSet.
	 * 
	 */
	private class RuleSetTab extends JPanel implements PropertyChangeListener {
		final JLabel nameLabel;
		public final CloseButton closeButton;
		public final RuleSet ruleSet;

		public RuleSetTab(final RuleSet ruleSet) {
			// Zero gaps keep the label and the close button next to each other in the tab header.
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			this.ruleSet = ruleSet;

			setOpaque(false);

			nameLabel = new JLabel(getLabelText());
			nameLabel.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					// A double click renames only editable rule sets; a cancelled input returns
					// null and keeps the old name.
					if (e.getClickCount() == 2 && !ruleSet.readOnly.get()) {
						Object name = JOptionPane.showInputDialog(dialog, NeoViewerI18N.get("Enter_New_Name_For_Rule_Set"), NeoViewerI18N.get("Edit"), JOptionPane.PLAIN_MESSAGE, null, null,
								ruleSet.name.get());
						if (name != null && name instanceof String) {
							ruleSet.name.set((String) name);
						}
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					super.mousePressed(e);
					// The label has its own mouse listener, so the press reaches it instead of the
					// tab pane; the tab is therefore selected here through the map.
					tabbedPane.setSelectedComponent(ruleSetMap.get(ruleSet));
				}
			});
			// The name and read-only properties are listened to here, and only weakly.
			ruleSet.name.addWeakListener(this);
			ruleSet.readOnly.addWeakListener(this);
			add(nameLabel);

			closeButton = new CloseButton();
			// Read-only rule sets cannot be closed; propertyChange keeps this in step when
			// readOnly changes.
			closeButton.setEnabled(!ruleSet.readOnly.get());
			add(closeButton);
			setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		}

		private String getLabelText() {
			// Read-only rule sets get a bracketed, localised read-only marker after their name.
			return ruleSet.name.get() + (ruleSet.readOnly.get() ? " [" + NeoViewerI18N.get("Read_Only") + "]" : "");
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// The event source is compared by identity to tell which of the two properties fired.
			if (event.getSource() == ruleSet.name) {
				nameLabel.setText(getLabelText());
			} else if (event.getSource() == ruleSet.readOnly) {
				closeButton.setEnabled(!ruleSet.readOnly.get());
				nameLabel.setText(getLabelText());
			}
		}

		/**
		 * Handcrafted close button.
		 * 
		 */
		private class CloseButton extends JButton implements MouseListener, ActionListener {
			public boolean highlighted = false;

			public CloseButton() {
				super();
				int dim = 17;
				setPreferredSize(new Dimension(dim, dim));
				setToolTipText(NeoViewerI18N.get("Close_Tab"));
				setUI(new BasicButtonUI());
				setContentAreaFilled(false);
				setFocusable(false);
				setBorderPainted(false);
				addActionListener(this);
				addMouseListener(this);
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setStroke(new BasicStroke(2));
				g2.setColor(Color.BLACK);
				// The disabled grey takes priority over the hover red.
				if (!isEnabled())
					g2.setColor(Color.LIGHT_GRAY);
				else if (highlighted)
					g2.setColor(Color.RED);
				int shift = 6;
				// The diagonals are inset by 6 pixels: on the 17x17 button they run from (6,6) to
				// (10,10) and from (10,6) to (6,10).
				g2.drawLine(shift, shift, getWidth() - shift - 1, getHeight() - shift - 1);
				g2.drawLine(getWidth() - shift - 1, shift, shift, getHeight() - shift - 1);
				g2.dispose();
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				highlighted = true;
			}

			@Override
			public void mouseExited(MouseEvent e) {
				highlighted = false;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// The parent is the RuleSetTab header, so its index finds the tab content to
				// close.
				int index = tabbedPane.indexOfTabComponent(getParent());
				Component c = tabbedPane.getComponentAt(index);
				if (c instanceof RuleSetUI) {
					int result = JOptionPane.showConfirmDialog(dialog,
							NeoViewerI18N.get("Are_You_Sure_You_Want_To_Close_The_RuleSet") + ": \"" + ((RuleSetUI) c).ruleSet.name.get() + "\"", NeoViewerI18N.get("Confirmation_Request"),
							JOptionPane.YES_NO_OPTION);
					// 0 is YES_OPTION; No or closing the confirmation leaves the rule set open.
					if (result == 0) {
						// removeRuleSet clears the tab, list, map and handler entries; the UI is
						// then destroyed and the previous reference cleared so the change listener
						// does not touch it.
						removeRuleSet(((RuleSetUI) c).ruleSet);
						((RuleSetUI) c).destroy();
						if (previousRuleSetUI == c)
							previousRuleSetUI = null;
						dialog.revalidate();
					}
				}
			}
		}
	}
}
