/*
 * Builds a collapsible pane for one PropertyOwner. It holds an editor for each property flagged
 * showInEditor. For a SimulationComponent it adds an Event Ins sub-pane with a play button per
 * no-argument method. The header gets a help button when Help covers the owner, and a remove
 * button for components other than Transform, which goes through the editor as a DeleteEdit. The
 * editors map, keyed by property name, is what collapse-state saving, restoring and
 * removeListeners walk.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.annotation.AnnotationUtils;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.utils.swing.HasRemoveListeners;
import no.zenriro.hvrc.utils.swing.closetab.CloseButton;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.DeleteEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.MethodCall;
import no.zenriro.hvrc.vreng.event.SortedMethods;
import no.zenriro.hvrc.vreng.sg.Transform;

public class PropertiesPane extends CollapsablePane implements
		HasCollapsableChildren, HasRemoveListeners {
	/**
	 * Collapse state kept across rebuilds. It maps property name to the nested state of that
	 * editor, and records whether Event Ins is collapsed, which defaults to true.
	 */
	static class PropertyState {
		Map<String, Object> map              = new HashMap<String, Object>();
		boolean             eventInCollapsed = true;
	}

	private final Editor                editor;
	public final PropertyOwner          propertyOwner;
	/**
	 * saveCollapsedState fills and returns this same instance, and restoreCollapsedState replaces
	 * it with the one passed in.
	 */
	private PropertyState               propState        = new PropertyState();
	private Map<String, PropertyEditor> editors          = new HashMap<String, PropertyEditor>();
	private CollapsablePane             eventInPane;

	/**
	 * Loaded once for the class. On IOException it stays null.
	 */
	private static ImageIcon            playIcon;
	static {
		try {
			playIcon = new ImageIcon(ImageIO.read(PropertiesPane.class.getResource("ButtonPlay_14.gif")));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public PropertiesPane(Editor editor, PropertyOwner propertyOwner) {
		this.editor = editor;
		this.propertyOwner = propertyOwner;

		CollapsablePanes contents = new CollapsablePanes();
		contents.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));
		for (Property<?> property : propertyOwner) {
			if (property.showInEditor) {
				PropertyEditor propertyEditor = property.createEditor(editor);
				if (propertyEditor != null) {
					// Only editors that exist are recorded. Properties whose createEditor returns
					// null get no UI and no state.
					editors.put(property.getName(), propertyEditor);
					contents.add(propertyEditor.getEditorUI());
				}
			}
		}

		CollapsableHeader header = new CollapsableHeader(AnnotationUtils.getI18NClassName(propertyOwner.getClass()));

		if (propertyOwner instanceof SimulationComponent) {
			// Null when the component has no no-argument methods, and then no sub-pane is added.
			eventInPane = createEventInsPane((SimulationComponent)propertyOwner);
			if (eventInPane != null) {
				contents.add(eventInPane);
			}
		}

		Component helpButton = createHelpButton();
		if (helpButton != null) {
			header.add(helpButton);
		}
		// Transform components get no remove button.
		if (propertyOwner instanceof SimulationComponent
				&& !(propertyOwner instanceof Transform)) {
			Component removeComponentButton = createRemoveComponentButton((SimulationComponent) propertyOwner);
			header.add(removeComponentButton);
		}

		init(header, contents, null, false);
	}

	private Component createHelpButton() {
		// Returns null when the editor has no Help or Help has nothing for this owner.
		Help help = (Help)editor.get(Help.class);
		if (help != null && help.hasHelp(propertyOwner)) {
			return new HeaderButton(event -> help.showHelp(propertyOwner), "?");
		}
		return null;
	}

	public PropertyOwner getPropertyOwner() {
		return propertyOwner;
	}

	private CollapsablePane createEventInsPane(SimulationComponent comp) {
		// Copies the methods into a list so they can be sorted without touching the component's
		// SortedMethods.
		List<MethodCall> methodCalls = new ArrayList<MethodCall>(
				getNoArgs(comp.getMethods()));
		if (methodCalls.isEmpty()) {
			return null;
		}

		// Case-insensitive by display name. For example, "stop", "Play", "reset" sort to "Play",
		// "reset", "stop".
		Collections.sort(methodCalls,
				(obj1, obj2) -> obj1.getDisplayName().compareToIgnoreCase(obj2.getDisplayName()));

		CollapsableHeader header = new CollapsableHeader(VREditorI18N.get("Event_Ins"));
		header.setOpaque(false);

		CollapsablePanes panes = new CollapsablePanes();
		for (MethodCall methodCall : methodCalls) {
			panes.add(createMethodsUI(methodCall));
		}

		return new CollapsablePane(header, panes, true);
	}

	private Collection<MethodCall> getNoArgs(SortedMethods methods) {
		List<MethodCall> noArgs = new ArrayList<MethodCall>();
		for (Iterator<SortedMethods.PriorityMethod> iter = methods.iterator(); iter
				.hasNext();) {
			SortedMethods.PriorityMethod priorityMethod = iter.next();
			// Only methods that take no arguments are kept, because the play button invokes them
			// with an empty array.
			if (priorityMethod.sig.getArgumentCount() == 0) {
				noArgs.add(priorityMethod.call);
			}
		}
		return noArgs;
	}

	private JComponent createMethodsUI(final MethodCall methodCall) {
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("insets 0 0 0 0"));
		panel.add(new JLabel(methodCall.getDisplayName()), "pushx");
		JButton button = new JButton(playIcon);
		button.addActionListener(e -> {
            try {
                // Invoked with no arguments. Errors are printed, so a failing call never
                // propagates into the Swing listener.
                methodCall.invoke(new Object[0]);
            } catch (Exception err) {
                err.printStackTrace();
            }
        });
		button.setMargin(new Insets(2, 2, 2, 2));
		panel.add(button);
		return panel;
	}

	private CloseButton createRemoveComponentButton(
			final SimulationComponent component) {
		CloseButton removeComponentButton = new CloseButton();
		removeComponentButton.setToolTipText(VREditorI18N
				.get("Remove_Component"));
		removeComponentButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeComponent(component);
			}
		});
		return removeComponentButton;
	}

	private void removeComponent(SimulationComponent component) {
		// Removal is routed through editor.doEdit as a DeleteEdit on the current selection and
		// world, not done directly.
		DeleteEdit edit = new DeleteEdit(editor.getSelection(),
				editor.getWorld(), component);
		editor.doEdit(edit);
	}

	@Override
	public Object saveCollapsedState() {
		// Only editors that themselves have collapsible children contribute state.
		for (String propertyName : editors.keySet()) {
			PropertyEditor propertyEditor = editors.get(propertyName);
			if (propertyEditor instanceof HasCollapsableChildren) {
				HasCollapsableChildren hcc = (HasCollapsableChildren) propertyEditor;
				propState.map.put(propertyName, hcc.saveCollapsedState());
			}
		}
		if (eventInPane != null) {
			// The Event Ins flag is recorded only when that sub-pane exists. Otherwise the
			// previous value is kept.
			propState.eventInCollapsed = eventInPane.isCollapsed();
		}
		return propState;
	}

	@Override
	public void restoreCollapsedState(Object state) {
		// Anything other than a PropertyState, including null, is ignored.
		if (state instanceof PropertyState) {
			propState = (PropertyState) state;
			for (String propertyName : propState.map.keySet()) {
				// Names with no matching editor give null, fail the instanceof check and are
				// skipped.
				PropertyEditor propertyEditor = editors.get(propertyName);
				if (propertyEditor instanceof HasCollapsableChildren) {
					HasCollapsableChildren hcc = (HasCollapsableChildren) propertyEditor;
					Object s = propState.map.get(propertyName);
					hcc.restoreCollapsedState(s);
				}
			}
			if (eventInPane != null) {
				eventInPane.setCollapsed(propState.eventInCollapsed);
			}
		}
	}

	/**
	 * Meant to be called when the pane is discarded, so that editors stop reacting to property
	 * changes.
	 */
	public void removeListeners() {
		for (PropertyEditor propertyEditor : editors.values()) {
			propertyEditor.removeListeners();
		}
	}
}
