/*
 * Builds one collapsible property pane for each editor-visible component of a simulation object
 * and keeps each pane's collapsed state across rebuilds. setSimulationObject and objectChanged
 * save the state of the panes on screen, then populate detaches old listeners, clears the list and
 * rebuilds it, restoring state looked up by a class-and-index key. Each pane header gets a
 * copy/paste context menu and a copy-only drag source. The world change counter stored at each
 * populate lets setSimulationObject skip a rebuild when the same unchanged object is set again.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import no.zenriro.hvrc.utils.swing.HasRemoveListeners;
import no.zenriro.hvrc.utils.swing.PopupTriggerHandler;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.actions.CopyComponentAction;
import no.zenriro.hvrc.vred.ui.actions.PasteComponentValuesAction;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.TransferableComponent;

public class ComponentsPane implements HasRemoveListeners
{
	private final Editor editor;

	public final CollapsablePanes panes = new CollapsablePanes();
	private SimulationObject simObj;
	/**
	 * Keys come from getId; a missing key reads as expanded. The map is never cleared, so a
	 * component with the same class and index in another object reuses the stored state.
	 */
	Map<String, Boolean> collapsedState = new HashMap<String, Boolean>();
	/**
	 * Nested state saved by PropertiesPane.saveCollapsedState, handed back unchanged to
	 * restoreCollapsedState.
	 */
	Map<String, Object> collapsedChildState = new HashMap<String, Object>();

	/**
	 * Change counter value when populate was last called, used to determine if
	 * SimulationObject has been changed since. (need to update anyway when
	 * SimulationObject has changed even if it is same as shown when
	 * setSimulationObject was called)
	 */
	private long lastPopulateChange = 0;

	public ComponentsPane(Editor editor)
	{
		super();
		this.editor = editor;
	}

	public void setSimulationObject(SimulationObject simObj,
			SimulationComponent toScrollTo)
	{
		// A component to scroll to forces a rebuild even for the same unchanged object, so that
		// component can be expanded and brought into view.
		if (toScrollTo != null
				|| hasSimulationObjectChangedSinceLastPopulate(simObj))
		{
			this.simObj = simObj;
			// The saved state comes from the panes still on screen, keyed through each component's
			// own object, so assigning simObj first does not change it.
			saveCollapsedState();
			// Forces the target pane open; with a null target the key is "", which getId never
			// gives a connected component.
			collapsedState.put(getId(toScrollTo), false);
			populate(toScrollTo);
		}
	}

	private boolean hasSimulationObjectChangedSinceLastPopulate(
			SimulationObject simObj)
	{
		// Example: if the last populate saw counter 40, an object last changed at 40 is rebuilt,
		// while one last changed at 39 is skipped when set again.
		return this.simObj != simObj
				|| (simObj != null && simObj.getLastChange() >= this.lastPopulateChange);
	}

	public void objectChanged()
	{
		saveCollapsedState();
		populate(null);
	}

	void populate(SimulationComponent toScrollTo)
	{
		// Stored before building, so any change made from here on counts as newer.
		lastPopulateChange = editor.getWorld().getChangeCounter().get();

		// Detaches listeners on the old panes before they are removed.
		removeListeners();
		panes.removeAll();
		if (simObj != null)
		{
			for (Iterator<SimulationComponent> it = simObj.iterator(); it
					.hasNext();)
			{
				SimulationComponent comp = it.next();
				if (comp.showInEditor())
				{
					PropertiesPane pane = new PropertiesPane(editor, comp);
					pane.setCollapsed(isStateCollapsed(comp));
					pane.restoreCollapsedState(collapsedChildState
							.get(getId(comp)));
					initHeaderPopupAndDnD(pane.getHeader(), comp);
					panes.add(pane);
				}
			}
		}
		// The children were replaced, so the layout must be redone and the list redrawn.
		panes.revalidate();
		panes.repaint();
		scrollToShow(toScrollTo);
	}

	private void initHeaderPopupAndDnD(final JComponent header,
			final SimulationComponent component)
	{
		// Add context menu handler
		header.addMouseListener(new PopupTriggerHandler()
		{
			@Override
			protected void handlePopupTrigger(MouseEvent event)
			{
				JPopupMenu pop = new JPopupMenu();
				pop.add(new CopyComponentAction(component));
				pop.add(new PasteComponentValuesAction(editor, component));
				pop.show(event.getComponent(), event.getX(), event.getY());
				pop.setVisible(true);
			}
		});

		header.setTransferHandler(new TransferHandler()
		{
			@Override
			public int getSourceActions(JComponent c)
			{
				return TransferHandler.COPY;
			}

			@Override
			public Transferable createTransferable(JComponent c)
			{
				return new TransferableComponent(component);
			}
		});

		// A drag on the header exports the component through the transfer handler above, as a copy
		// only.
		new DragSource().createDefaultDragGestureRecognizer(header,
				DnDConstants.ACTION_COPY, new DragGestureListener()
				{
					@Override
					public void dragGestureRecognized(DragGestureEvent event)
					{
						header.getTransferHandler().exportAsDrag(header,
								event.getTriggerEvent(), DnDConstants.ACTION_COPY);
					}
				});
	}

	private void scrollToShow(SimulationComponent toScrollTo)
	{
		final PropertiesPane showMe = getPropertiesPane(toScrollTo);
		if (showMe != null)
		{
			// Deferred so the scroll runs after the revalidated layout has given the pane its
			// bounds.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					showMe.scrollRectToVisible(showMe.getBounds());
				}
			});
		}
	}

	/**
	 * A "key" of the form "class name:index" used by collapsedState, where
	 * index is the position of the component among the components of the
	 * same class in its SimulationObject.
	 */
	private String getId(SimulationComponent comp)
	{
		if (comp != null && comp.getSimulationObject() != null)
		{
			// Example: the third component of class Foo in its object gets the key "Foo's class
			// name:2".
			int id = comp.getSimulationObject().getComponents(comp.getClass())
					.indexOf(comp);
			if (id < 0)
			{
				System.err.println(this.getClass().getSimpleName() + ".getId "
						+ comp + " is not connected to SimulationObject");
				// Falls back to index 0 so a detached component still gets a key; it then shares
				// state with the first component of its class.
				id = 0;
			}
			return comp.getClass().getName() + ":" + id;
		}
		else
			return "";
	}

	void setCollapsedState(SimulationComponent comp, Boolean state)
	{
		String id = getId(comp);
		collapsedState.put(id, state);
	}

	/**
	 * Save collapsedbit+subcomponentState for component
	 */
	private void setCollapsedState(SimulationComponent comp, PropertiesPane pane)
	{
		String id = getId(comp);
		collapsedState.put(id, pane.isCollapsed());
		collapsedChildState.put(id, pane.saveCollapsedState());
	}

	boolean isStateCollapsed(SimulationComponent comp)
	{
		Boolean state = collapsedState.get(getId(comp));
		if (state == null)
			return false;
		else
			return state;
	}

	/**
	 * Save the state of all PropertyCollapse needed between calls to populate
	 */
	private void saveCollapsedState()
	{
		for (int i = 0; i < panes.getComponentCount(); i++)
		{
			if (panes.getComponent(i) instanceof PropertiesPane)
			{
				PropertiesPane pane = (PropertiesPane) panes.getComponent(i);
				SimulationComponent sc = (SimulationComponent) pane
						.getPropertyOwner();
				setCollapsedState(sc, pane);
			}
		}
	}

	PropertiesPane getPropertiesPane(SimulationComponent comp)
	{
		for (Component c : panes.getComponents())
		{
			if (c instanceof PropertiesPane)
			{
				PropertiesPane props = (PropertiesPane) c;
				// Identity comparison: only the exact component instance matches.
				if (props.propertyOwner == comp)
				{
					return props;
				}
			}
		}
		return null;
	}

	public void removeListeners()
	{
		HasRemoveListeners.invokeRemoveListenersOnChildren(panes);
	}

}
