/*
 * Shows a project's model bank as a tree and a table of icons, and builds an icon only for models
 * that the project's filters allow. updatePanel points the tree at the project's "models" and
 * "rooms" configuration URLs, rebuilds the merged filter table, and clears the details and table
 * views; clearPanel resets the same parts with null URLs. createModelIcon reads filtersHashtable
 * and the details dialog, so updatePanel must have run first. Each icon it creates is queued in
 * batch, and after a successful readLibrary one database call fetches the bounding box and type of
 * every queued model. Those values are written back, and then the queue is emptied.
 */
package no.zenriro.hvrc.create.layouttool.ui.mbview;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.modelbank.ModelAttributeListener;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ui.CategoryIcon;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankPanel;
import no.zenriro.hvrc.database.modeldb.ui.ModelDetailsDialog;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;
import no.zenriro.hvrc.utils.util.Pair;

/**
 * A specialised ModelBankPanel for LTModelIcons.
 */
public class LTModelBankPanel extends ModelBankPanel {

	public static final String SMALL_ICONS_PROPERTY = "create.lt.smallIcons";
	public static final String ICON_TEXT_PROPERTY = "create.lt.iconText";
	public static final int MB_PANEL_SMALL_ICONS_WIDTH = 205;
	public static final int MB_PANEL_LARGE_ICONS_WIDTH = 280;

	private ModelAttributeListener attributeListener;
	private ModelDetailsDialog modelDetailsDialog = null;
	private Hashtable filtersHashtable;
	private JFrame owner;
	/**
	 * These pairs are queued by createModelIcon and drained by readLibrary, keeping the order in
	 * which the icons were created.
	 */
	private ArrayList<Pair<Model, LTModelIcon>> batch = new ArrayList<Pair<Model, LTModelIcon>>();

	public LTModelBankPanel(JFrame owner) {
		this(owner, new HttpModelDatabase());

	}

	public LTModelBankPanel(JFrame owner, ModelDatabase modeldb) {
		super(modeldb, null);
		this.owner = owner;

		// We need empty categories!
		modelbankTree.setDisableEmptyCategories(false);
	}

	public void addAttributeListener(ModelAttributeListener listener) {
		this.attributeListener = listener;
	}

	/**
	 * Update the model panel with the model bank of the given project.
	 * 
	 * @param project
	 *            the project whose model bank structure is shown
	 */
	public void updatePanel(Project project) {
		// The details dialog is created once, on the first update, and reused afterwards; all
		// icons share it.
		if (modelDetailsDialog == null) {
			modelDetailsDialog = new ModelDetailsDialog(owner, modeldb);
		}
		modelbankTree.setMBStructureURL(ProjectDatabase.getInstance().getModelConfigurationURL(project, "models"));
		modelbankTree.setRoomURL(ProjectDatabase.getInstance().getModelConfigurationURL(project, "rooms"));
		updateTree();
		// Clearing the selection keeps a category from the previous project from staying selected.
		modelbankTree.setSelectionPath(null);
		// The filters are rebuilt for each project, because createModelIcon looks up the selected
		// category in them.
		initFiltersHashtable();
		modelDetailsDialog.getModelDetailsPanel().clear();
		tablePanel.removeAll();
		tablePanel.updateUI();
		updateUI();
	}

	/**
	 * Clears the ModelBank panel for content.
	 */
	public void clearPanel() {
		modelbankTree.setMBStructureURL(null);
		modelbankTree.setRoomURL(null);
		updateTree();
		if (modelDetailsDialog != null) {
			modelDetailsDialog.getModelDetailsPanel().clear();
		}
		tablePanel.removeAll();
		tablePanel.updateUI();
		updateUI();
	}

	public void initFiltersHashtable() {
		ProjectDatabase projectDatabase = ProjectDatabase.getInstance();
		// The "normal" filters are the base, and the room and manikin filters are merged into
		// them. With putAll, a category id present in several tables takes the manikin entry over
		// the room entry over the normal one.
		filtersHashtable = projectDatabase.getProjectFilter(ProjectDatabase.getInstance().getCurrentProject(), "normal");
		if (filtersHashtable == null) {
			// An empty table stands in when there are no normal filters, so the merges below have
			// a target and later lookups never hit null.
			filtersHashtable = new Hashtable();
		}

		Hashtable roomFilters = projectDatabase.getProjectFilter(ProjectDatabase.getInstance().getCurrentProject(), "room");
		Hashtable manikinFilters = projectDatabase.getProjectFilter(ProjectDatabase.getInstance().getCurrentProject(), "manikin");
		if (roomFilters != null) {
			filtersHashtable.putAll(roomFilters);
		}
		if (manikinFilters != null) {
			filtersHashtable.putAll(manikinFilters);
		}
	}

	public ModelDetailsDialog getModelDetailsDialog() {
		return modelDetailsDialog;
	}

	protected ModelIcon createModelIcon(Model model) {
		boolean filtered = false;

		// The entry holds model URLs for the selected category. A missing entry means the category
		// is unfiltered, and every model in it gets an icon.
		Vector modelsInCategoryFiltered = (Vector) filtersHashtable.get(selectedCategoryId);
		if (modelsInCategoryFiltered == null) {
			filtered = true;
		} else {
			String stripped = model.getModelURL();
			// Drops the last three path segments so models are compared by a shared prefix. For
			// example, "a/b/c/d/e/f" becomes "a/b/c". The URL needs at least three '/' characters,
			// or substring is called with -1 and throws.
			for (int i = 0; i < 3; i++) {
				stripped = stripped.substring(0, stripped.lastIndexOf('/'));
			}
			for (int i = 0; i < modelsInCategoryFiltered.size(); ++i) {
				String modelName = (String) modelsInCategoryFiltered.elementAt(i);
				for (int j = 0; j < 3; j++) {
					modelName = modelName.substring(0, modelName.lastIndexOf('/'));
				}
				// The loop goes on after a match, but filtered only ever changes from false to
				// true, so the result is the same.
				if (stripped.equals(modelName)) {
					filtered = true;
				}
			}
		}

		// Models excluded by the filter get a null icon.
		LTModelIcon icon = null;
		if (filtered) {
			icon = new LTModelIcon(model, modelDetailsDialog, smallIcons, iconText);
			icon.addAttributeListener(attributeListener);
			// The attributes are not fetched here; the model is queued so readLibrary can fetch
			// them for many models in one call.
			retrieveModelAttributes(model, icon);
		}
		return icon;
	}

	protected CategoryIcon createCategoryIcon(String categoryName, int size) {
		return new CategoryIcon(categoryName, size, smallIcons, true);
	}

	protected void libraryRead(int size) {
		if (CREATEVersion.DEBUG) {
			System.out.println("LTModelBankPanel: libraryRead() #models=" + size);
		}
	}

	@Override
	public boolean readLibrary(String libraryURL) {
		boolean result = super.readLibrary(libraryURL);
		if (result) {
			StringBuilder sb = new StringBuilder();
			for (Iterator<Pair<Model, LTModelIcon>> i = batch.iterator(); i.hasNext();) {
				Pair<Model, LTModelIcon> pair = i.next();
				Model model = pair.getFirst();
				// Paths are joined with a trailing ";" after each one, for example "p1;p2;".
				sb.append(model.getPath());
				sb.append(";");
			}
			String[] requestedAttributes = { "boundingbox", "type" };
			// The reply is read as two strings per queued model, in queue order: bounding box
			// first, then type.
			String[] result2 = getModelDatabase().getModelAttributes(sb.toString(), null, requestedAttributes);
			int c = 0;
			for (int j = 0; j < batch.size(); j++) {
				Pair<Model, LTModelIcon> pair = batch.get(j);
				// These defaults apply to any model the reply does not cover.
				String boundingbox = "(-1.0, -1.0, -1.0)(1.0, 1.0, 1.0)";
				String type = "normal";
				// both attributes of this model must be present in the result
				if (c + 1 < result2.length) {
					boundingbox = result2[c++];
					type = result2[c++];
				}
				pair.getFirst().setType(Model.getTypeInt(type));
				pair.getSecond().setBoundingBox(boundingbox);
			}
			// The queue is emptied only after a successful read; after a failed read the queued
			// pairs wait and join the next successful one.
			batch.clear();
		}
		return result;
	}

	private void retrieveModelAttributes(Model model, LTModelIcon icon) {
		batch.add(new Pair<Model, LTModelIcon>(model, icon));
	}
}
