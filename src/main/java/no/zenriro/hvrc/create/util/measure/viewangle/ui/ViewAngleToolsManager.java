/*
 * Keeps the set of view-angle tools shown in a 3D canvas and ties them to two Swing controls: a
 * combo box listing the tools, and a button that opens a properties dialog for the selected tool.
 * Each new tool gets its own live BranchGroup under the shared Locale and a ViewAngleHandler,
 * which is stored both in the handlers vector and in the combo box. The field handler tracks the
 * combo selection through itemStateChanged. Turning the view-angle state off either hides the
 * tools or discards them all, depending on onlyHideTools. The dialog's spinner and check box write
 * angle and transparency straight into the selected handler.
 */
package no.zenriro.hvrc.create.util.measure.viewangle.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.create.util.measure.viewangle.ViewAngle;
import no.zenriro.hvrc.create.util.measure.viewangle.ViewAngleActivateListener;
import no.zenriro.hvrc.utils.tool3dchooser.Tool3DChooser;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.OrderedGroup;

public class ViewAngleToolsManager implements ItemListener, ViewAngleToolListener, ViewAngleStateListener,
		ViewAngleActivateListener, ChangeListener, ActionListener {
	Tool3DChooser chooser;
	Tool3DAngleChooser angleChooser;
	ViewAngleDialog viewAngleDialog;
	/**
	 * Holds the same ViewAngleHandler objects as the combo box, added and removed together, so
	 * showAllHandlers can match a vector index to the combo's selected index.
	 */
	Vector handlers;
	/**
	 * The tool currently selected in the combo box, or null after all tools are discarded; dialog
	 * changes and the activation check in setActive go through it.
	 */
	ViewAngleHandler handler;
	Canvas3D canvas;
	Locale locale;
	BranchGroup scenePickableBG;
	OrderedGroup sceneShapeOG;
	BranchGroup sceneShapeBG;
	boolean viewAngleState;
	/**
	 * When false, selecting a tool in the combo box makes it the current handler without
	 * activating it.
	 */
	boolean selectedViewAngleToolActive = true;
	int newToolIndex = 0;
	private JFrame owner;
	/**
	 * When true, turning the view-angle state off only hides the tools instead of removing them.
	 */
	boolean onlyHideTools = false;
	/**
	 * Keeps every tool visible in showAllHandlers even while the tools are being hidden.
	 */
	boolean toolsAlwaysVisible = false;

	public ViewAngleToolsManager(JFrame owner, Canvas3D canvas, Locale locale, BranchGroup scenePickableBG) {
		this.owner = owner;
		this.canvas = canvas;
		this.locale = locale;
		this.scenePickableBG = scenePickableBG;
		handlers = new Vector();
		chooser = new Tool3DChooser();
		chooser.getObjectsComboBox().addItemListener(this);
		angleChooser = new Tool3DAngleChooser();
		angleChooser.getViewAngleBtn().addActionListener(this);
		// Created once and reused for every tool; actionPerformed rebinds it to the selected
		// handler each time it opens.
		viewAngleDialog = new ViewAngleDialog(owner, true);
	}

	/*
	 * ChangeListener method
	 */
	public void stateChanged(ChangeEvent event) {
		// A null handler, for example after all tools are discarded, ends up in the
		// NullPointerException catch below, where it is only printed.
		try {
			// The spinner's value is cast to Double, so its model must hold Double values.
			if (event.getSource().equals(viewAngleDialog.getViewAnglePanel().getJSpinner())) {
				handler.setAngle(((Double) ((JSpinner) event.getSource()).getValue()).doubleValue());
			} else if (event.getSource().equals(viewAngleDialog.getViewAnglePanel().getCheckBox())) {
				handler.setTransparency(((JCheckBox) event.getSource()).isSelected());
				if (((JCheckBox) event.getSource()).isSelected()) {
					handler.setTransparency(true);
				} else {
					handler.setTransparency(false);
				}
			}
		} catch (NullPointerException e) {
			// the target being used is deleted
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * ViewAngleActivateListener method
	 */
	public void setActive(ViewAngle source, boolean state) {
		// Only the selected tool controls the properties button, so activating or deactivating any
		// other tool leaves the button alone.
		if (source.equals(handler.getViewAngle())) {
			angleChooser.setVisible(state);
		}
	}

	/*
	 * ActionListener method
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource().equals(angleChooser.getViewAngleBtn())) {
			// The listeners are attached just before showing and removed as soon as setVisible
			// returns, so spinner and check box changes reach the handler selected at that moment.
			viewAngleDialog.addViewAngleValueListener(this);
			viewAngleDialog.addViewAngleTransparencyListener(this);
			viewAngleDialog.getViewAnglePanel().getCheckBox().setSelected(handler.isTransparent());
			viewAngleDialog.getViewAnglePanel().getJSpinner().setValue(handler.getAngle());
			// Combo indices start at 0 while the title counts from 1; the first entry gives the
			// suffix ": 1".
			int selectedIndex = chooser.getObjectsComboBox().getSelectedIndex() + 1;
			String dialogTitle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure")
					.getString("View_Angle_Properties");
			viewAngleDialog.setTitle(dialogTitle + ": " + selectedIndex);
			viewAngleDialog.setVisible(true);
			viewAngleDialog.removeViewAngleValueListener(this);
			viewAngleDialog.removeViewAngleTransparencyListener(this);
		}
	}

	/*
	 * ItemListener method
	 */
	public void itemStateChanged(ItemEvent event) {
		// JComboBox sends one event for the item being deselected and one for the item being
		// selected. Each call deactivates the current handler and adopts the event's item, so
		// after the pair the newly selected tool is current, and it is active if
		// selectedViewAngleToolActive is set.
		if (handler != null) {
			handler.setActive(false);
		}
		handler = (ViewAngleHandler) event.getItem();
		if (selectedViewAngleToolActive) {
			handler.setActive(true);
		}
	}

	/*
	 * ViewAngleToolListener method
	 */
	public void addNewViewAngleTool() {
		// Re-enables the chooser when the first tool is added to an empty list.
		if (chooser.getObjectsComboBox().getItemCount() == 0) {
			chooser.setEnabled(true);
		}
		BranchGroup viewAngleToolBG = new BranchGroup();
		// Capabilities must be set before addBranchGraph makes the group live; they allow
		// detaching the tool later and adding, reading and replacing its children.
		viewAngleToolBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		viewAngleToolBG.setCapability(BranchGroup.ALLOW_DETACH);
		viewAngleToolBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		viewAngleToolBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		locale.addBranchGraph(viewAngleToolBG);
		handler = new ViewAngleHandler(canvas, locale, viewAngleToolBG, scenePickableBG);
		handler.addViewAngleListener(this);
		handler.setViewAngleState(true);
		angleChooser.setVisible(false);
		// Adding and selecting the handler in the combo box fires itemStateChanged, which
		// deactivates the previous tool and activates this one when selectedViewAngleToolActive is
		// set.
		addViewAngleHandler(handler);
		setChooserVisible(true);
		// Passes the handler's own angle back in, so it is applied again once the tool is
		// registered and selected.
		handler.setAngle(handler.getAngle());
	}

	/*
	 * ViewAngleToolListener method
	 */
	public void removeViewAngleTool() {
		if (chooser.getObjectsComboBox().getSelectedItem() != null) {
			removeViewAngleHandler((ViewAngleHandler) chooser.getObjectsComboBox().getSelectedItem());
		}
		// always keep at least one tool
		if (chooser.getObjectsComboBox().getItemCount() == 0) {
			addNewViewAngleTool();
		}
	}

	/*
	 * ViewAngleStateListener method
	 */
	public void setViewAngleState(boolean state) {
		// When false, the tools are hidden or discarded and the chooser is hidden. When true,
		// hidden tools are reshown only if onlyHideTools is set, because new tools come from
		// addNewViewAngleTool.
		viewAngleState = state;
		if (!state) {
			if (onlyHideTools) {
				showAllHandlers(false);
			} else {
				// Discarding everything also clears the current handler and the counter, so
				// numbering starts again from 1.
				removeAllViewAngleHandlers();
				handler = null;
				newToolIndex = 0;
			}
			setChooserVisible(state);
		} else {
			if (onlyHideTools) {
				showAllHandlers(true);
			}
		}
	}
	
	public void setOnlyManualRemovalOfTools(boolean state) {
		onlyHideTools = state;
	}
	
	public void setToolsAlwaysVisible(boolean state) {
		toolsAlwaysVisible = state;
		// Keeping tools visible requires keeping them, so this also forces onlyHideTools on;
		// passing false leaves onlyHideTools as it was.
		if (toolsAlwaysVisible) {
			setOnlyManualRemovalOfTools(true);
		}
	}

	/*
	 * ViewAngleStateListener method
	 */
	public boolean getViewAngleState() {
		return viewAngleState;
	}

	public void setSelectedViewAngleToolActive(boolean state) {
		selectedViewAngleToolActive = state;
		// Applies the flag to the current tool at once; later selections pick it up in
		// itemStateChanged.
		if (handler != null) {
			handler.setActive(state);
		}
	}

	public void setChooserVisible(boolean state) {
		chooser.setVisible(state);
		// Hiding the chooser also hides the properties button, but showing the chooser does not
		// show the button; setActive handles that.
		if (!state) {
			angleChooser.setVisible(state);
		}
	}

	public Tool3DChooser getChooser() {
		return chooser;
	}

	public Tool3DAngleChooser getAngleChooser() {
		return angleChooser;
	}

	// handler maintenance methods

	public void addViewAngleHandler(ViewAngleHandler h) {
		// Numbers the new tool one above the highest number already in the combo box, for example
		// tools 1 and 3 give 4, and stores that number in the handler's description as plain
		// digits.
		newToolIndex = computeToolIndex();
		h.setDescription("" + newToolIndex);
		newToolIndex++;
		handlers.addElement(h);
		// The first item added to an empty JComboBox is selected on its own; setSelectedItem makes
		// the new tool the selection in the other cases too, which fires itemStateChanged.
		chooser.getObjectsComboBox().addItem(h);
		chooser.getObjectsComboBox().setSelectedItem(h);
	}

	public void removeViewAngleHandler(ViewAngleHandler h) {
		// Matches by identity, not by equals.
		for (int i = 0; i < handlers.size(); i++) {
			ViewAngleHandler handler = (ViewAngleHandler) handlers.elementAt(i);
			if (handler == h) {
				handlers.removeElementAt(i);
			}
		}
		// Removing the selected item makes the combo box select another one if any remain, and
		// itemStateChanged then makes that one current.
		chooser.getObjectsComboBox().removeItem(h);
		h.removeViewAngleToolFromSceneGraph();
		h.removeViewAngleListener(this);
		h = null;
	}

	public void showAllHandlers(boolean state) {
		// Relies on handlers and the combo box holding the tools in the same order, so only the
		// tool at the selected index is switched active or inactive.
		int selectedIndex = chooser.getObjectsComboBox().getSelectedIndex();
		for (int i = 0; i < handlers.size(); i++) {
			ViewAngleHandler handler = (ViewAngleHandler) handlers.elementAt(i);
			if (i == selectedIndex) {
				handler.setActive(state);
			}
			// only visible when tools are allowed to be displayed
			handler.setVisible((state || toolsAlwaysVisible));
		}
	}

	public boolean containsHandlers() {
		return handlers.size() > 0;
	}

	public void removeAllViewAngleHandlers() {
		// Only the current tool is unregistered as a listener here; the loop below turns every
		// stored tool off and takes it out of the scene graph.
		if (handler != null) {
			handler.removeViewAngleListener(this);
		}
		handler = null;
		chooser.getObjectsComboBox().removeAllItems();
		for (int i = 0; i < handlers.size(); i++) {
			ViewAngleHandler handler = (ViewAngleHandler) handlers.elementAt(i);
			handler.setViewAngleState(false);
			handler.setActive(false);
			handler.removeViewAngleToolFromSceneGraph();
			handler = null;
		}
		handlers.removeAllElements();
	}

	/**
	 * Unlike showAllHandlers, sets every tool to exactly the given visibility, ignoring
	 * toolsAlwaysVisible and activation.
	 */
	public void setViewAngleToolsVisible(boolean state) {
		for (int i = 0; i < handlers.size(); i++) {
			ViewAngleHandler handler = (ViewAngleHandler) handlers.elementAt(i);
			handler.setVisible(state);
		}
	}

	private int computeToolIndex() {
		int maxIndex = -1;
		int k = 0;
		int count = 0;
		String token = null;
		// An empty combo box numbers the first tool 1.
		if ((count = chooser.getObjectsComboBox().getItemCount()) == 0) {
			return 1;
		}
		for (int i = 0; i < count; i++) {
			token = chooser.getObjectsComboBox().getItemAt(i).toString();
			// Takes the text after the last space of each item's string form as its number, so
			// every item's toString must end in a space followed by an integer, or parseInt
			// throws; items ending " 2" and " 5" give 6.
			k = Integer.parseInt(token.substring(token.lastIndexOf(" ")).trim());
			if (k > maxIndex) {
				maxIndex = k;
			}
		}
		return maxIndex + 1;
	}
}
