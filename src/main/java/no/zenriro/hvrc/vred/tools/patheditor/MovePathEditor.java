package no.zenriro.hvrc.vred.tools.patheditor;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.tools.PickPlane;
import no.zenriro.hvrc.vred.tools.PickQuad;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;
import no.zenriro.hvrc.vred.tools.transform.TransformToolUser;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.View;

/**
 * This class:
 * <li>Creates and controls the {@link MovePathEditorWidget} user interface
 * <li>Handles mouse events in the 3D-canvas
 * <li>Creates and controls a {@link TransformTool} used to move the knots of the path
 * <li>Inserts corners on double-click when insertion is enabled
 * <p>
 * Changes to the path are passed on through the {@link MovePathEditorUser} interface.
 */
public class MovePathEditor {

    public boolean insertEnabled = false;
	
	/**
	 * Is this path editor active
	 */
	private boolean isEnabled = false;

	private final MovePathEditorUser user;
	private final TrainingViewer trainingViewer;
	private final MovePathEditorWidget widget;

	// Transform data at original drag/transform tranform start. These are not 
	// changed during drag and will remain unchanged with when drag ends.
	private final List<Vec3> startPath = new ArrayList<Vec3>();
	// The objects being transformed
	private final List<TransformableKnot> transformables = new ArrayList<TransformableKnot>();
	// A list with one element referencing a selected object in transformables. 
	private final List<TransformableKnot> selection = new ArrayList<TransformableKnot>();
	// Transform tool handling moves of the nubs in the widget
	private final TransformTool transformTool;
    private final LinesWidget linesWidget;
    // Flag used to remember if a mouse press was consumed. Used by the mouse release flow.
    private boolean wasMousePressedHandled = false;
    
	/**
	 * @param editor the main Editor holding all the wrappers providing the editor UI user logic
	 * @param user the user providing the methods doing the actual work
	 * @param trainingViewer the canvas in which the 3D geometry is shown
	 */
	public MovePathEditor(final Editor editor, MovePathEditorUser user, TrainingViewer trainingViewer) {
		this.user = user;
		this.trainingViewer = trainingViewer;
		
		// Class implementing the setDragChanges method. This will be fired when the TransformTool 
		// below has done changes to the set of transformables.
		transformTool = new TransformTool(new TransformToolUser() {
			@Override
			public PickPlane createPickPlane() {
				final PickQuad pickQuad = new PickQuad(getView());
		    	addBranchGroup(pickQuad.pickPlaneBG);
				return pickQuad;
			}

			@Override
			public View getView() {
				return editor.getTrainingViewer().getView();
			}

			@Override
			public Node getViewNode() {
				return editor.getTrainingViewer().getViewingPlatform();
			}

			@Override
			public void addBranchGroup(BranchGroup bg) {
				editor.getTrainingViewer().addGeometry(bg);
			}

			@Override
			public List<? extends Transformable> getSelection() {
				// This is the live selection list, so later changes to it are seen by the tool.
				return selection;
			}

			@Override
			/**
			 * Called when the transform tool has set new values through the call 
			 * setTransformData(td) in {@link Transformable} below.
			 */
			public void setChanges(List<TransformTool.Change> changes) {
		        // Fired when a transform ends, so it reports the final path with transformEnd set
		        // to true.
		        user.setDragChanges(
		        			new ArrayList<Vec3>(startPath),
		        			createPathFromTransformables(),
		        			true);
			}
		});
		
		// The transform tool will allow moving
		transformTool.enabled.set(true);
		transformTool.move.set(true);

		widget = new MovePathEditorWidget(trainingViewer);  
		widget.setVisible(isEnabled);
		user.addBranchGroup(widget);
		
        linesWidget = new LinesWidget(trainingViewer);
        linesWidget.setVisible(this.isEnabled);
        user.addBranchGroup(linesWidget);
        
		updateWidget();
	}

	public synchronized void setEnabled(boolean enabled) {
		// Only real state changes reconfigure the tool and refresh.
		if (isEnabled != enabled) {
			isEnabled = enabled;
			transformTool.enabled.set(isEnabled);
			update();
		}
	}

	public synchronized boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Called from the user interface model changes.
	 */
	public synchronized void update() {
		// Skipped while a drag is in progress, so model updates do not replace the knots being
		// moved.
		if (!transformTool.isTransforming()) {
			// Copy the data from list of Vec3 (nubs) to list of transforms.
			repopulateTransformables();
			
			updateWidget();

			transformTool.update();
			
			user.startTransform();
		}
	}
	
	/**
	 * (Re)populates the transformables with data coming from the VR scene.
	 * 
	 */
	private void repopulateTransformables() {
		transformables.clear();
		for (Vec3 nubVec3 : user.getPath()) {
			transformables.add(new TransformableKnot(nubVec3));
		}

		// Find selected object but transformable (knot)
		
        TransformableKnot selectedKnot = selection.isEmpty() ? null : selection.get(0);
        selection.clear();
        
        // Add same nub to transformables. Floating point limitation temporary work around is to use a bit of epsilon
        for (TransformableKnot target : transformables) {
            if (selectedKnot != null
                && target.getTransformData().translation.epsilonEquals(selectedKnot.getTransformData().translation, 1e-5f)) {
                selection.add(target);
                break;
            }
        }

        // If nub can not be found then use the first VR scene nub in the list. 
        if (selection.isEmpty() && transformables.size() > 0) {
            selection.add(transformables.get(0));
        }
	}

	/**
	 * @see #updateWidget()
	 */
	public synchronized void viewChanged() {
		updateWidget();
	}
	
	/**
	 * Updates the knot and line widgets from the user's path.
	 */
	public synchronized void updateWidget() {
		widget.setVisible(isEnabled);
		widget.set(user.getPath());

		// Lines are only shown and pickable when corner insertion is enabled.
		linesWidget.setVisible(isEnabled && this.insertEnabled);
		linesWidget.set(user.getPath(), user.isPathClosed());
		
		transformTool.viewChanged();
	}
	
	public synchronized boolean handleMouseEvent(MouseEvent e) {
		// The transform tool gets the event first; the widgets only see events it did not consume.
		boolean handled = transformTool.handleMouseEvent(e);
        // This is reset on every event, so the line highlight clears unless this move is over a
        // line.
        int hoveredLine = -1;
        
		if (!handled) {
		    int x = e.getX(), y = e.getY();
			switch (e.getID()) {
	            case MouseEvent.MOUSE_MOVED:
	                // Hovering a knot takes precedence over hovering a line.
	                handled = updateWidgetPos(x, y);
	                // Highlight line if needed
	                if (!handled) {
	                		Pick pick = linesWidget.pickLine(x, y);
	                    if (pick.foundIntersection()) {
	                        hoveredLine = linesWidget.indexOfLine(pick.getNode());
	                        handled = true;
	                    }
	                }
	                break;

			case MouseEvent.MOUSE_PRESSED:
			    if (e.getButton() == MouseEvent.BUTTON1) {
			    		handled = startTransform(x, y);
			    
			    		if (!handled) {
	        				// A press on a line is consumed too, even though it starts no
	        				// transform.
	        				handled = linesWidget.pickLine(x, y).foundIntersection();
			    		}
			    		// Only button-1 presses update this flag, and the release case reads it.
			    		wasMousePressedHandled = handled;
			    }
			    break;
			    
	        case MouseEvent.MOUSE_RELEASED:
	            // If press was handled, block the release as well
	            handled = wasMousePressedHandled;
	            // The double-click check is left to the click event
	            break;
			    
			case MouseEvent.MOUSE_CLICKED:
				if (e.getClickCount() == 2 && insertEnabled) {
					// Double-click inserts corner
	        			insertCorner(x, y);
				}
				break;
			}
		}
		
        linesWidget.highlightLine(hoveredLine);
        // The widgets are refreshed after every event so the sizes follow view changes and drags.
        updateWidget();
        
		return handled;
	}
	
    /**
     * Called on double-click.
     */
    private void insertCorner(int mouseX, int mouseY) {
    		Pick pick = linesWidget.pickLine(mouseX, mouseY);
        if (pick.foundIntersection()) {
            int lineIndex = linesWidget.indexOfLine(pick.getNode());
            // Line i runs from corner i to corner i+1, so the new corner goes at i+1. For example,
            // a hit on line 2 inserts at index 3. This relies on startPath holding the path from
            // the last startTransform.
            lineIndex++;
            List<Vec3> newPath = new ArrayList<Vec3>(startPath);
            Vec3 p = new Vec3(pick.getIntersectionWorld());
            // Projecting the picked point onto the segment keeps the new corner exactly on the
            // existing line.
            p = Vec3.projectPointToLine(startPath.get(lineIndex-1), startPath.get(lineIndex % startPath.size()), p);
            newPath.add(lineIndex, p);
            
            user.startTransform();
            user.setDragChanges(new ArrayList<Vec3>(startPath), newPath, true);
            
            selection.clear();
            // This knot is not in transformables. The next repopulateTransformables selects the
            // inserted corner by matching its position.
            selection.add(new TransformableKnot(p));
        }
    }

	/**
	 * Highlights the knot that is under the mouse.
	 * 
	 * @param mouseX x screen coordinate in pixels
	 * @param mouseY y screen coordinate in pixels
	 * @return true if the mouse is over a widget sphere
	 */
	public synchronized boolean updateWidgetPos(int mouseX, int mouseY) {
		Pick pick = widget.pickWidget(mouseX, mouseY);
		int result = widget.indexOf(pick.getNode());
		widget.highlight(result);

		return result != -1;
	}

	/**
	 * Starts the transform with a pick.
	 * @param x screen coordinate in pixels
	 * @param y screen coordinate in pixels
	 * @return true if a knot was picked
	 */
	public synchronized boolean startTransform(int x, int y) {
		user.startTransform();

		// startPath is the snapshot every setDragChanges call reports as the starting path.
		startPath.clear();
		List<Vec3> curPath = user.getPath(); 
		startPath.addAll(curPath);

		// Repopulate in case nubs (path changed)
		if (curPath.size() != transformables.size()) {
			repopulateTransformables();
		}
		
		// Copy nubs from path
		for (int i=0; i<curPath.size(); i++) {
			transformables.get(i).transformData.translation.set(curPath.get(i));
		}
		
		Pick pick = widget.pickWidget(x, y);
		int selectedKnot = widget.indexOf(pick.getNode());
		
		// Select (add to selection list) the same one as user has selected
		setSelectKnot(selectedKnot);

		return selectedKnot != -1;
	}
	public void setSelectKnot(int selectedKnot) {
		// A -1 pick keeps the previous selection.
		if (selectedKnot != -1) {
			// Select (add to selection list) the same one as user has selected
			selection.clear();
			widget.highlight(selectedKnot);
			selection.add(transformables.get(selectedKnot));
			transformTool.update();
		}
	}
	
	public int getSelectedKnot() {
		// Matches by identity, so this returns -1 for a selected knot that is not in
		// transformables, as after insertCorner.
		return selection.isEmpty() ? -1 : transformables.indexOf(selection.get(0));
	}
	
	/**
	 * Creates a new list of Vec3 (points) from the transformables.
	 * 
	 * @return the positions of the transformables
	 */
	private List<Vec3> createPathFromTransformables() {
		List<Vec3> result = new ArrayList<Vec3>();
		for (Transformable x : transformables)
			result.add(new Vec3(x.getTransformData().translation));
		return result;
	}

    class TransformableKnot implements Transformable {
        final TransformData transformData = new TransformData();
        
        public TransformableKnot(Vec3 v) {
        		transformData.translation.set(v);
        }

        @Override
        public TransformData getTransformData() {
            // Returns a copy, so a knot only moves through setTransformData.
            return new TransformData(transformData);
        }

        @Override
        public Transformable setTransformData(TransformData td) {
            transformData.set(td);
            
            List<Vec3> newPath = createPathFromTransformables();
            // Intermediate drag steps report with transformEnd false and move the spheres
            // immediately.
            user.setDragChanges(new ArrayList<Vec3>(startPath), newPath, false);
            widget.set(newPath);
            
            return this;
        }
    }
}
