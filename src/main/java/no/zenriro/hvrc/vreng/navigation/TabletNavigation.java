/*
 * Opens a dialog on the editor's frame with buttons that step through every simulation object in
 * the world, keeping the chosen one in currentObject. Stepping or clearing makes all other models
 * 75% transparent, or all models opaque when nothing is chosen, and, when Transition is on, moves
 * the viewpoint to the chosen object. Other buttons frame the whole scene or just the chosen
 * object. main shows the button panel alone with callbacks that only print.
 */
package no.zenriro.hvrc.vreng.navigation;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.ui.BooleanAction;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.tools.viewpoint.GotoObjectAction;
import no.zenriro.hvrc.vred.tools.viewpoint.ViewpointTool;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.FogHighlight;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

public class TabletNavigation extends DefaultPropertyOwner {
	/**
	 * When false, stepping and clearing only change transparency and leave the viewpoint where it
	 * is.
	 */
	public final Property<Boolean> transition = addObjectProperty("Transition", true);
	
    private final JDialog dialog;
	private final Editor decomPlanner;
	private ViewpointTool viewpointTool;
	/**
	 * Null means nothing is selected; next and previous then start at the first object.
	 */
	private SimulationObject currentObject = null;
    
	private static class NavigationPanel extends JPanel {
		public NavigationPanel(Runnable onAll, Runnable onDetail, Runnable onLeft, Runnable onRight,
				Runnable onUpdate, Runnable onClear, Property<Boolean> transition) {
			setLayout(new MigLayout());
			// The "^" button frames the whole scene and "V" frames the current object.
			add(new JButton(new LambdaAction("^", onAll)));
			add(new JButton(new LambdaAction("V", onDetail)));
			add(new JButton(new LambdaAction("<", onLeft)));
			add(new JButton(new LambdaAction(">", onRight)));
			add(new JButton(new LambdaAction("update", onUpdate)));
			add(new JButton(new LambdaAction("clear", onClear)));
			add(new JCheckBox(new BooleanAction(transition)));
		}
	}
	
    public static void main(String[] args) {
    	UIUtils.showComponentInJFrame(new NavigationPanel(
    			() -> System.out.println("a"),
    			() -> System.out.println("ccccccc"),
    			() -> System.out.println("b"),
    			() -> System.out.println("c"),
    			() -> System.out.println("update"),
    			() -> System.out.println("clear"),
    			null));
    }
    
    public TabletNavigation(Editor decomPlanner, ViewpointTool viewpointTool) {
		this.decomPlanner = decomPlanner;
		this.viewpointTool = viewpointTool;

    	dialog = new JDialog(decomPlanner.getFrame());
 		// Hiding instead of disposing lets show reopen the same dialog.
 		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

 		dialog.add(new NavigationPanel(
    			() -> extendAll(),
    			() -> extendCurrent(),
    			() -> previous(),
    			() -> next(),
    			() -> update(),
    			() -> clear(),
    			transition));
 		
 		dialog.pack();
    }


	private void clear() {
		
		currentObject = null;
		gotoAndHightlightCurrentObject();
	}



	private void update() {
	}



	private void next() {
		List<SimulationObject> objects = decomPlanner.getWorld().getAllSimulationObjects();
		if (objects.isEmpty()) {
			currentObject = null;
		}
		else {
			if (currentObject == null) {
				currentObject = objects.get(0);
			} else {
				 // Wraps around: with 3 objects, index 2 goes to (2 + 1) % 3 = 0; an object no
				 // longer in the list gives indexOf -1 and so picks the first object.
				 currentObject = objects.get((objects.indexOf(this.currentObject) + 1) % objects.size());
			}
		}
		
		gotoAndHightlightCurrentObject();
	}



	private void gotoAndHightlightCurrentObject() {
		// Transition only decides whether the viewpoint moves; the highlight is always refreshed.
		if (transition.get()) {
			gotoCurrentObject();
		}
		highlightCurrentObject();
	}



	private void previous() {
		List<SimulationObject> objects = decomPlanner.getWorld().getAllSimulationObjects();
		if (objects.isEmpty()) {
			currentObject = null;
		}
		else {
			if (currentObject == null) {
				currentObject = objects.get(0);
			} else {
				 // Adding the size keeps the index from going negative: index 0 of 3 gives (0 + 3
				 // - 1) % 3 = 2; an object no longer in the list gives -1 and lands on the second
				 // object.
				 currentObject = objects.get((objects.indexOf(this.currentObject) + objects.size() - 1) % objects.size());
			}
		}
		
		gotoAndHightlightCurrentObject();
		
	}



	private void extendAll() {
		GotoObjectAction.gotoNode(viewpointTool, 
				decomPlanner.getWorld().getSystem(SceneGraphSystem.class).getRootBG(), 
				decomPlanner.getTrainingViewer().getView(), 1);
		
	}


	private void extendCurrent() {
		gotoCurrentObject();
	}

	/**
	 * Every model except the current one gets transparency 0.75; with no selection all of them are
	 * reset to 0.
	 */
	private void highlightCurrentObject() {
		for (SimulationObject object : decomPlanner.getWorld()) {
			Model model = object.getComponent(Model.class);
			if (model != null) {
				model.transparency.set(currentObject != null && currentObject != object ? 0.75f : 0f);
			}
		}
		
	}

	private void highlightCurrentObject2() {
		for (SimulationObject object : decomPlanner.getWorld()) {
			if (currentObject == null) {
				FogHighlight fogHighlight = object.getComponent(FogHighlight.class);
				if (fogHighlight != null) {
					fogHighlight.enabled.set(false);
				}
			}
			else {

				FogHighlight fogHighlight = object.getComponent(FogHighlight.class);
				if (currentObject == object) {
					if (fogHighlight == null) {
						fogHighlight = PropertyOwnerFactory.create(FogHighlight.class);
						object.addComponent(fogHighlight);
						fogHighlight.enabled.set(true);
					}
				} else {
					if (fogHighlight != null) {
						fogHighlight.enabled.set(false);
					}
				}

			}
		}
	}

	/**
	 * Does nothing when no object is selected, so the "V" button has no effect until one is
	 * chosen.
	 */
	private void gotoCurrentObject() {
		if (currentObject != null) {
		GotoObjectAction.gotoObject(viewpointTool, currentObject.getTransform(),
				decomPlanner.getTrainingViewer().getView(), 2);
		}
	}



	public void show() {
		dialog.setVisible(true);
	}


}
