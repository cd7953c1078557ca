package no.zenriro.hvrc.create.layouttool.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ui.CategoryIcon;
import no.zenriro.hvrc.database.modeldb.ui.IconPanel;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankPanel;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;

/**
 * Panel for selecting replacing model(s) in Modeldatabase
 * 
 */
public class MBModelSelectionPanel {
	private final static Logger log = Logger.getLogger(MBModelSelectionPanel.class.getName());

	private JPanel mainPanel;

	private final MBPanel modelBank;
	private JLabel currModel;
	private JLabel newModel;

	private TransformObject transformObject;
	private List<TransformObject> selection;
	private SceneController sceneController;

	private JRadioButton onlySelection;
	private JRadioButton allInSelection;
	private JRadioButton allSimilarInSceneToMainSelection;

	private ModelIcon prevSelected = null;

	/*
	 * FIXME: this panel should probably use some sort of interface for configure (mostly the available functionality)
	 * when used in Human Vis and Create and maybe also when used in layouttool.
	 */

	/**
	 * Creates the panel with a model bank browser and the replacement controls.
	 *
	 * @param database        model database to browse
	 * @param transformObject main selected object
	 * @param selection       all selected objects
	 * @param sceneController controller that receives the changed objects
	 */
	public MBModelSelectionPanel(ModelDatabase database, TransformObject transformObject,
                                 List<TransformObject> selection, SceneController sceneController) {
		this.transformObject = transformObject;
		this.sceneController = sceneController;
		this.selection = selection;
		// The bank must exist before initComponents, which sizes it and puts it in the split pane.
		this.modelBank = new MBPanel(database, database.getCategoryStructureURL());
		initComponents();
		if (transformObject != null) {
			this.currModel.setText("Current Model: " + transformObject.getName());
		}
	}

	private void initComponents() {
		modelBank.setEnabled(true);
		modelBank.setPreferredSize(new Dimension(300, 600));
		mainPanel = new JPanel(new BorderLayout());

		// Creating the control panel below the model bank
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new MigLayout("fill"));

		currModel = new JLabel();
		currModel.setText("Current Model: <none>");

		newModel = new JLabel();
		newModel.setText("New Model: <none>");

		JLabel replacementOptions = new JLabel("Options:");
		onlySelection = new JRadioButton("Only for selection");
		allInSelection = new JRadioButton("For all objects in selection");
		allSimilarInSceneToMainSelection = new JRadioButton("For all similar objects in scene");

		ButtonGroup replacementGroup = new ButtonGroup();
		replacementGroup.add(onlySelection);
		replacementGroup.add(allInSelection);
		replacementGroup.add(allSimilarInSceneToMainSelection);

		onlySelection.setSelected(true); // Will be selected by Default


		JButton ok = new JButton();
		ok.setText("Ok");
		ok.addActionListener(e -> changeModel());

		JButton cancel = new JButton();
		cancel.setText("Cancel");
		cancel.addActionListener(e -> {
		});

		leftPanel.add(currModel, "wrap");
		leftPanel.add(newModel, "wrap");
		leftPanel.add(replacementOptions, "wrap");
		leftPanel.add(onlySelection, "wrap");
		leftPanel.add(allInSelection, "wrap");
		leftPanel.add(allSimilarInSceneToMainSelection, "wrap");
		leftPanel.add(ok, "");
		leftPanel.add(cancel, "wrap");

		// Room for three large icons plus 25 px. For example, a 100 px icon width gives 325, with
		// a preferred width of 335.
		int bankWidth = IconPanel.getLargeIconWidth() * 3 + 25; // Width of bank panel
		modelBank.setPreferredSize(new Dimension(bankWidth + 10, 600));
		modelBank.setSize(new Dimension(bankWidth, 600));

		JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, modelBank, leftPanel); // Creates a Split handler

		sp.setDividerSize(2);
		sp.setEnabled(false); // Keeps the divider from being moved by the user.
		sp.setContinuousLayout(false);
		sp.setOneTouchExpandable(false);
		// A weight of 1 gives all extra height to the model bank, so the control panel keeps its
		// preferred height.
		sp.setResizeWeight(1);
		sp.setDoubleBuffered(true);
		// Called after all split settings so the divider starts at the preferred sizes.
		sp.resetToPreferredSizes();
		sp.revalidate();
		sp.setBorder(new EmptyBorder(0, 0, 0, 0));

		mainPanel.add(sp, BorderLayout.CENTER);
	}

	/**
	 * Triggers the model replacement for the chosen mode of replacement (onlySelection, allInSelection, or
	 * allSimilarInSceneToMainSelection). Shows a message if no model has been selected.
	 */
	private void changeModel() {
		// prevSelected is the only record of the chosen icon. It is null both before any pick and
		// after the user clicks the same icon again.
		if (this.prevSelected != null) {
			List<TransformObject> list = new ArrayList<>();
			// The ButtonGroup keeps exactly one option selected. If the main object is not
			// allowed, the list stays empty and nothing is sent to the controller.
			if (onlySelection.isSelected()) {// acts only on transformObject selection
				if (isAllowed(this.transformObject)) {
					list = Collections.singletonList(formatTransformObject(this.transformObject));
				}
			} else if (allInSelection.isSelected()) {// acts on list of objects given at establishing Panel calling method
				// Works only from the list given to the constructor, so the main object is
				// included only if it is in that list.
				list = getFullSelection(this.selection);
			} else if (allSimilarInSceneToMainSelection.isSelected()) {// includes self
				list = getSimilarTransformObjects(this.transformObject);
			}
			// Objects still lacking a ModelComponent are dropped by changeModel, and an empty
			// result never reaches the controller.
			notifyChanges(changeModel(list, this.prevSelected), this.sceneController);
		} else {// No model was selected
			JOptionPane.showMessageDialog(mainPanel, "No model selected, please select a model to replace with",
					"No model selected", JOptionPane.INFORMATION_MESSAGE);
		}
	}


	/**
	 * Filters TransformObjects for model replacement.
	 *
	 * @param transformObject TransformObject which is filtered for model replacement.
	 * @return true if the TransformObject is compatible for model replacement, otherwise false.
	 */
	static boolean isAllowed(TransformObject transformObject) {
		// Null and TEMPORARY objects are never allowed. Others need at least one of the three
		// components.
		return null != transformObject && transformObject.getType() != TransformObject.ObjectType.TEMPORARY && (
				transformObject.hasComponent(ModelComponent.class) ||
						transformObject.hasComponent(ManikinComponent.class) ||
						transformObject.hasComponent(ParametricObjectComponent.class));
	}

	/**
	 * Formats components of TransformObject based on which components it possesses.
	 *
	 * @param transformObject TransformObject after filter in method
	 * {@link no.zenriro.hvrc.create.layouttool.ui.MBModelSelectionPanel#isAllowed(TransformObject transformObject)
	 * filter method}.
	 * @return Newly formatted TransformObject.
	 */
	static TransformObject formatTransformObject(TransformObject transformObject) {
		// Changes the object in place and returns the same instance. Objects without a
		// ModelComponent get one added. Manikins lose their ManikinComponent, while parametric
		// objects keep their ParametricObjectComponent alongside the new one.
		if (!transformObject.hasComponent(ModelComponent.class)) {
			if (transformObject.hasComponent(ManikinComponent.class)) { // TODO: Make Manikin/Human exception
				transformObject.removeAllComponents(ManikinComponent.class);

			} else if (transformObject.hasComponent(ParametricObjectComponent.class)) {
				// TODO: remove Parametrics - maybe create exception - only deals with simpleModels...
			}
			transformObject.addComponent(ModelComponent.class);

		}
		return transformObject;
	}

	// Filters the selection and formats the allowed objects
	static List<TransformObject> getFullSelection(List<TransformObject> selection) {
		List<TransformObject> list = new ArrayList<>();
		for (TransformObject tObj : selection) { // Filter which checks for compatibility
			if (isAllowed(tObj)) {
				list.add(formatTransformObject(tObj));
			}
		}
		return list;
	}

	/**
	 * Gets all TransformObjects in the scene with similar components to the one it's called on, via helper methods
	 * based on its class. TransformObjects passed through filter and local formatting.
	 *
	 * @param tObj TransformObject which as a reference. Should not be temporary object.
	 * @return List of similar TransformObjects, or an empty list if none could be gathered.
	 */
	static List<TransformObject> getSimilarTransformObjects(TransformObject tObj) {
		List<TransformObject> list = new ArrayList<>();
		// Filter for if calling and object is 'bad'
		if (null != tObj && tObj.getType() != TransformObject.ObjectType.TEMPORARY) {
			// The order of the checks decides the matching rule. An object with both a
			// ModelComponent and a ManikinComponent is matched as a model.
			if (tObj.hasComponent(ModelComponent.class)) {
				list = gatherModelComponents(tObj);
			} else if (tObj.hasComponent(ManikinComponent.class)) {
				list = gatherManikinComponents(tObj);
			} else if (tObj.hasComponent(ParametricObjectComponent.class)) {
				list = gatherParametricObjectComponents(tObj);
			}
		}
		return list;
	}

	/**
	 * Gathers TransformObjects with ModelComponents which have models with the same ID as the TransformObject which
	 * called it.
	 *
	 * @param tObj TransformObject which as a reference. Should not be temporary object, and should have a model
	 *             component.
	 * @return List of TransformObject with ModelComponents which have the same ID as the TransformObject which called
	 * it.
	 */
	// Helper method for getSimilarTransformObjects
	// TODO: Omitting instances where these Models are shared between different types of Components
	static List<TransformObject> gatherModelComponents(TransformObject tObj) {
		List<TransformObject> list = new ArrayList<>();
		list.add(tObj);
		String theModel = AddToSceneFactory.getModelId(tObj.getComponent(ModelComponent.class).url.get());
		// Model ids that come back empty or as the text "null" match nothing, so only tObj itself
		// is returned.
		if (!theModel.isEmpty() && !theModel.equals("null")) {
			for (TransformObject model : AddToSceneFactory.getObjsWithComponent(ModelComponent.class)) {
				// tObj is already first in the list; without this identity check it would be added
				// a second time.
				if (model == tObj) continue; // Skip tObj
				String checkModel = AddToSceneFactory.getModelId(model.getComponent(ModelComponent.class).url.get());
				if (checkModel.equals(theModel)) {
					list.add(model);
				}
			}
		}
		return list;
	}

	/**
	 * Gathers TransformObjects with ManikinComponents which have models with the same URL as the TransformObject
	 * which called it. Replaces the ManikinComponent of all gathered TransformObjects with a ModelComponent.
	 *
	 * @param tObj TransformObject which as a reference. Should not be temporary object, and should have a manikin
	 *             component.
	 * @return List of TransformObject with ManikinComponents which have the same URL as the TransformObject which
	 * called it.
	 */
	// Helper method for getSimilarTransformObjects
	static List<TransformObject> gatherManikinComponents(TransformObject tObj) {
		List<TransformObject> list = new ArrayList<>();
		list.add(tObj);
		// Manikins are matched on the raw url string, not on getModelId as model components are.
		String modelType = tObj.getComponent(ManikinComponent.class).url.get();
		if (!modelType.isEmpty() && !modelType.equals("null")) {
			for (TransformObject model : AddToSceneFactory.getObjsWithComponent(ManikinComponent.class)) {
				if (model == tObj) continue; // Skip tObj
				String checkModel = model.getComponent(ManikinComponent.class).url.get();
				if (checkModel.equals(modelType)) {
					list.add(model);
				}
			}
		}
		// This runs while gathering, before any model is applied. Every gathered manikin, tObj
		// included, loses its ManikinComponent and gets a ModelComponent, because
		// changeModel(list, icon) skips objects without one.
		for (TransformObject model : list) {
			model.removeAllComponents(ManikinComponent.class); // Exception for manikins
			model.addComponent(ModelComponent.class);
		}
		return list;
	}

	/**
	 * Intended to gather TransformObjects with ParametricObjectComponents
	 * which have parameters with the same ID as the TransformObject which called it.
	 * Currently returns an empty list.
	 *
	 * @param tObj TransformObject which as a reference. Should not be temporary object, and should have a
	 *             parametric object component.
	 * @return An empty list.
	 */
	// Helper method for getSimilarTransformObjects
	// TODO: Not yet implemented
	static List<TransformObject> gatherParametricObjectComponents(TransformObject tObj) {
		// Always empty, so the "all similar in scene" mode leaves parametric objects unchanged.
		List<TransformObject> list = new ArrayList<>();
		return list;
	}

	/**
	 * Sets the model of the given icon on every TransformObject in the list that has a ModelComponent. Used by
	 * {@link no.zenriro.hvrc.create.layouttool.ui.MBModelSelectionPanel#changeModel() changeModel method}.
	 *
	 * @param list List of {@link no.zenriro.hvrc.create.layouttool.application.model.TransformObject TransformObjects} to
	 *             have models changed.
	 * @param icon Icon to be used to provide {@link no.zenriro.hvrc.database.modeldb.Model model} used to set change of
	 *             models
	 * @return List of {@link no.zenriro.hvrc.create.layouttool.application.model.TransformObject TransformObjects} which
	 * have had their model changed.
	 */
	static List<TransformObject> changeModel(List<TransformObject> list, ModelIcon icon) {
		List<TransformObject> affected = new ArrayList<>();
		// The scheme key is computed once, so every object in the list gets the same url string.
		String key = AddToSceneFactory.archiveLoader.toScheme(icon.getModel().getModelURL());
		for (TransformObject tObj : list) {
			ModelComponent model = tObj.getComponent(ModelComponent.class);
			if (null != model) {
				model.url.set(key);
				affected.add(tObj);
			}
		}
		return affected;
	}

	/**
	 * Communication method with SceneController instance. Allows for changed TransformObjects to be committed to
	 * scene.
	 *
	 * @param affected        List of {@link no.zenriro.hvrc.create.layouttool.application.model.TransformObject
	 *                        TransformObjects} which have had their models changed.
	 * @param sceneController SceneController to have {@link
	 *                        no.zenriro.hvrc.create.layouttool.application.model.TransformObject TransformObjects}
	 *                        replaced or reloaded.
	 */
	static void notifyChanges(List<TransformObject> affected, SceneController sceneController) {
		// An empty list produces no setChangedObjects call.
		if (!affected.isEmpty()) sceneController.setChangedObjects(affected, "Changed model for objects");
	}


	/**
	 * Changes the model of the requested TransformObject to the model of the chosen icon.
	 *
	 * @param tObj TransformObject to have ModelComponent model changed.
	 * @param icon Icon to be used to provide {@link no.zenriro.hvrc.database.modeldb.Model model} used to set change of
	 *             models
	 */
	static void changeModel(TransformObject tObj, ModelIcon icon) {
		System.out.println(AddToSceneFactory.archiveLoader.toScheme(icon.getModel().getModelURL()));

		ModelComponent model = tObj.getComponent(ModelComponent.class); // Get modelComponent of Object
		if (null != model) {
			// Point the url of the model component to the new icon model
			String key = AddToSceneFactory.archiveLoader.toScheme(icon.getModel().getModelURL());
			model.url.set(key);
		}
	}

	/**
	 * Gathers the TransformObjects in the scene that share the model of the given TransformObject. The gathered
	 * list is not used further.
	 *
	 * @param tObj   TransformObject whose model is used as reference.
	 * @param ctrl   SceneController of the scene.
	 * @param model  Main scene model.
	 * @param parent Parent window.
	 */
	void gatherObjectsWithSameModel(TransformObject tObj, SceneController ctrl, SceneModel model, Window parent) {
		// Null and TEMPORARY objects are ignored, matching getSimilarTransformObjects.
		if (tObj == null || tObj.getType() == TransformObject.ObjectType.TEMPORARY) return;
		if (tObj.hasComponent(ModelComponent.class)) {
			log.log(Level.FINE, "Update models for objects of same type as {0} ({1})", new Object[]{tObj,
					tObj.getType()});
			String theModel = AddToSceneFactory.getModelId(tObj.getComponent(ModelComponent.class).url.get());
			if (!theModel.isEmpty() && !theModel.equals("null")) {
				// gather all objects with same model and add them to list:
				List<TransformObject> affected = AddToSceneFactory.getObjsWithComponent(ModelComponent.class)
						.stream()
						.filter((obj) -> obj != tObj) // filter out selected model, as replacement for current model
						.filter((obj) -> AddToSceneFactory.getModelId(obj.getComponent(ModelComponent.class).url.get())
								.equals(theModel)).collect(Collectors.toList());
				// Unlike gatherModelComponents, tObj ends up last here, because the stream excludes
				// it first.
				affected.add(tObj);
			}
		}
	}

	public JPanel getPanel() {
		return mainPanel;
	}

	/**
	 * Should take in prematurely selected model and wait for {@link no.zenriro.hvrc.create.layouttool.ui.MBModelSelectionPanel#changeModel() user selection of how many
	 * models to replace}. Selecting the already selected icon deselects it.
	 *
	 * @param icon Icon of the selected model.
	 */
	public void modelSelected(ModelIcon icon) {
		// The old icon is always un-highlighted first. Clicking it again clears the selection
		// instead of re-selecting it.
		if (this.prevSelected != null) {
			this.prevSelected.setLoaded(false);
			if (icon == this.prevSelected) {
				this.prevSelected = null;
				this.updateSelectedModelText(null);
                return;
			}
		}
		// setLoaded(true) marks the icon as the chosen one. It is undone on the next pick or
		// deselect.
		icon.setLoaded(true);
		this.updateSelectedModelText(icon);
		this.prevSelected = icon;
	}

	/**
	 * Update text to keep track of changes to selected model.
	 * @param icon Icon which contains model information.
	 */
	void updateSelectedModelText(ModelIcon icon) {
		String text = (icon != null) ? icon.getModelName() : "<none>";
		newModel.setText("New Model: " + text);
	}

	/**
	 * Model bank panel with selectable Model Icons.
	 */
	private class MBPanel extends ModelBankPanel {

		private String treeString = null;

		public MBPanel(ModelDatabase db, String treeString) {
			super(db);
			this.initComponents(treeString);
		}

		@Override
		public void updateTree() {
			// With no tree string the base class builds the tree. Otherwise the tree is rebuilt
			// from treeString, but only once the panel is initialized.
			if (this.treeString == null) {
				super.updateTree();
				return;
			}
			if (!initialized) return;
			modelbankTree.updateTree(this.treeString);
		}

		protected ModelIcon createModelIcon(Model model) {
			final ModelIcon mi = new ModelIcon(model, smallIcons, iconText, false);
			mi.showMouseOverHighlight(true);
			mi.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent evt) {
					// Only plain left-button presses pick a model. Popup triggers are left alone.
					if (!evt.isPopupTrigger() && evt.getButton() == MouseEvent.BUTTON1) {
						MBModelSelectionPanel.this.modelSelected(mi);
					}
				}
			});
			return mi;
		}

		protected CategoryIcon createCategoryIcon(String modelURL, int nModels) {
			// Use small icons even for large modelbank images.
			final CategoryIcon box = new CategoryIcon(modelURL, nModels, smallIcons, true);
			return box;
		}

		protected void libraryRead(int status) {
			// Nothing changes when no node is selected.
			if (selectedNode != null) {
				// A node with children is always enabled. A childless node is greyed out only when
				// status is below 1.
				if (selectedNode.getChildCount() > 0) {
					modelbankTree.setSelectedNodeGreyedOut(false);    // If the node really has children
					// then ungrey it.
				} else if (status < 1) {
					// Grey out node as there are no children
					modelbankTree.setSelectedNodeGreyedOut(true);
				} else {
					modelbankTree.setSelectedNodeGreyedOut(false);
				}
			}
		}
	}
}
