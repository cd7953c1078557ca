/*
 * Provides a search box that scores every simulation object shown in the editor against the typed
 * text and lists up to 20 best matches in a popup. Choosing a match selects that object in the
 * editor. An object is matched by name first and, only if its name misses, by its components'
 * names and types and by their properties' names and values. Fixed rewards rank those kinds (20
 * for names, 11, 10, 5, then 4 or 3), and a small bonus for earlier and longer matches orders
 * results within a kind. A search runs on every change of the bound text and on the Search button.
 */
package no.zenriro.hvrc.vred.ui.search;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.JTextFieldStringBinding;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.editor.MockupEditor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.primitives.Box;
import no.zenriro.hvrc.vreng.script.Script;
import no.zenriro.hvrc.vreng.sg.Model;

public class QuickSearchField extends JPanel {

	/**
	 * Relevance starts at -1 and keeps only the best score seen, together with the text explaining
	 * that match.
	 */
	class SearchResult implements Comparable<SearchResult> {
		SimulationObject simObj;
		float relevance = -1;
		String info = "";

		public SearchResult(String s, SimulationObject simObj) {
			this.simObj = simObj;
			compare(simObj.getName(), s, 20, "");
			// Any name match scores at least 20 and a miss leaves -1, so components are searched
			// only when the name did not match.
			if (relevance < 1) {
				for (SimulationComponent simComp : simObj) {
					if (simComp.showInEditor()) {
						compare(simComp.name.get(), s, 11, VREditorI18N.get("Has_component_named") + " " + simComp.name.get());
						compare(simComp.getClass().getSimpleName(), s, 10, VREditorI18N.get("Has_component_with_type") + " " + simComp.getClass().getSimpleName());
						compareProperties(simComp, s);
					}
				}
			}
		}

		private void compareProperties(SimulationComponent simComp, String s) {
			String key = null;
			// Text of the form "key=value" restricts value matching to properties whose display
			// name equals key; a leading '=' gives keyIx 0, so the whole text is used as is.
			int keyIx = s.indexOf("=");
			if (keyIx > 0) {
				key = s.substring(0, keyIx);
				s = s.substring(keyIx + 1);
			}
			for (Property<?> property : simComp) {
				if (!property.showInEditor) continue;
				// Property values are compared against the value part, for every property when
				// there is no key or only for the one named by the key.
				if (key == null || key.equalsIgnoreCase(property.getDisplayName())) {
					String info = simComp.getClass().getSimpleName() + " " + VREditorI18N.get("property") + " " + property.getDisplayName() + " " + VREditorI18N.get("is") + " " + property.get();
					compare(""+property.get(), s, 5, info);
				}
				String info = simComp.getClass().getSimpleName() + " " + VREditorI18N.get("property_named") + " " + property.getDisplayName() + " " + VREditorI18N.get("is") + " " + property.get();
				// With a key, property names are matched against the key for reward 4; without
				// one, against the whole text for reward 3.
				if (key != null) {
					compare(property.getDisplayName(), key, 4, info);
				}
				else {
					compare(property.getDisplayName(), s, 3, info);
				}
			}
		}

		// Earlier and longer matches within compareString score slightly above the base reward
		void compare(String compareString, String s, float reward, String info) {
			// The match is a case-insensitive substring test; for example, "Building" against
			// "build" has ix 0 and scores 20 + 8/8 * 5/8 = 20.625, while "Camera1" against "era"
			// gains only (4/7)*(3/7) ≈ 0.245.
			int ix = compareString.toLowerCase().indexOf(s.toLowerCase());
			if (ix >= 0) {
				float stringRelevance = reward + (compareString.length() - ix) / (float)compareString.length() * ((float)s.length() / compareString.length());
				if (stringRelevance > relevance) {
					this.info = info;
					relevance = stringRelevance;
				}
			}
		}

		/**
		 * Any match adds a positive reward to the score, so a value above 0 means something
		 * matched and the initial -1 means nothing did.
		 */
		private boolean foundMatch() {
			return relevance > 0;
		}

		@Override
		public int compareTo(SearchResult other) {
			// The order is reversed so that sorting puts the highest relevance first.
			if (relevance < other.relevance)
				return 1;
			if (relevance > other.relevance)
				return -1;
			return 0;
		}

		JMenuItem createSelectAction() {
			AbstractAction selectAction = new AbstractAction(toString()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					editor.getSelection().select(simObj);
				}
			};
			JMenuItem menuItem = new JMenuItem(selectAction);
			// Caps the item's preferred width at 400 so long info text does not widen the popup
			// without limit.
			UIUtils.clampPreferredSizeMaximum(menuItem, 400, Integer.MAX_VALUE);
			return menuItem;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(simObj.getName());
			// A name match carries empty info, so only the object name is shown.
			if (!info.isEmpty())  {
				sb.append(" (").append(info).append(")");
			}
			return sb.toString();
		}


	}

	/**
	 * Holds the text as a property bound to the text field, so every change to the property starts
	 * a new search.
	 */
	class SearchField extends DefaultPropertyOwner {

		final Property<String> searchString = addObjectProperty("SearchString", "");

		JTextField txt;

		SearchField() {
			txt = new JTextField();
			txt.putClientProperty("JTextField.variant", "search");
			new JTextFieldStringBinding(txt, searchString, true);
		}

		@Override
		protected void ownerPropertyChange(PropertyChangeEvent evt) {
			// The search string is the only property here, so the search runs without checking
			// which property changed.
			searchAndShowPopup(searchString.get());
		}
	}

	private final Editor editor;
	private final SearchField searchField = new SearchField();

	private JPopupMenu popup = null;

	public QuickSearchField(Editor editor) {
		super();
		this.editor = editor;
		setLayout(new MigLayout("fill, insets 0", "", ""));
		// The text field has a preferred width of 150 and takes any extra width.
		add(searchField.txt, "w :150:, pushx, growx");

		add(new JButton(new AbstractAction(VREditorI18N.get("Search")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchAndShowPopup(searchField.searchString.get());
			}}));
		setBorder(BorderFactory.createEmptyBorder());
	}

	public JComponent getComponent() {
		return this;
	}

	private void searchAndShowPopup(String s) {
		List<SearchResult> searchResults = findMatchingResuls(s);
		// Sorting before the cut keeps the 20 most relevant results.
		Collections.sort(searchResults);
		createPopup(searchResults.subList(0, Math.min(20, searchResults.size())));
		// The popup opens just below the field, spanning its left edge.
		popup.show(getComponent(), 0, getComponent().getHeight());
		// Focus goes back to the text field so typing can go on while the popup is open.
		searchField.txt.requestFocusInWindow();
	}

	private List<SearchResult> findMatchingResuls(String s) {
		List<SearchResult> result = new ArrayList<>();
		for(SimulationObject simObj : editor.getWorld()) {
			// Only objects shown in the editor and in the transform tree are searched.
			if (simObj.showInEditor() && simObj.getTransform().showInTransformTree()) {
				SearchResult sr = new SearchResult(s, simObj);
				if (sr.foundMatch()) result.add(sr);
			}
		}
		return result;
	}

	private void createPopup(List<SearchResult> sl) {
		// A new popup is built on every search, replacing the previous one.
		popup = new JPopupMenu();
		if (sl.isEmpty()) {
			popup.add(new JMenuItem(VREditorI18N.get("No_match")));
		}
		else {
			for (SearchResult sr : sl) {
				popup.add(sr.createSelectAction());
			}
		}
	}

	/**
	 * Builds a mockup editor holding a few objects and shows the search field in a toolbar, so
	 * searching can be tried alone.
	 */
	public static void main(String[] args) {

		MockupEditor ed = new MockupEditor();
		ed.addSimulationObject("Camera1", Model.class);
		ed.addSimulationObject("Building", Model.class);
		ed.addSimulationObject("Box", Box.class);
		ed.addSimulationObject("IonExchanger", Model.class);
		ed.addSimulationObject("Container with script", Model.class);
		ed.addSimulationObject("Valve", Model.class, Script.class);

		JToolBar toolbar = new JToolBar();
		toolbar.add(javax.swing.Box.createHorizontalGlue());
		QuickSearchField searchField = new QuickSearchField(ed);
		toolbar.add(searchField.getComponent());

		JFrame frame = ed.getFrame();
		frame.setLayout(new BorderLayout());

		frame.add(toolbar, BorderLayout.NORTH);
		frame.add(new JScrollPane(new JList<Object>(new Object[]{"a", "b"})), BorderLayout.CENTER);

		frame.setVisible(true);
	}

}
