/*
 * Builds a localized Viewpoints menu of six radio items. Each item fires a fixed Viewpoint to the
 * registered PredefinedViewpointListeners when it is clicked or its shortcut is pressed. State
 * moves two ways: a user choice runs the item's action, which calls notifyListeners, while a
 * change made elsewhere arrives through viewpointChanged, which only moves the radio mark. All six
 * items share one ButtonGroup, so the mark is on one item at most.
 */
package no.zenriro.hvrc.navigation.tools.predefinedviewpoints.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.PredefinedViewpointListener;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint;
import no.zenriro.hvrc.navigation.tools.ui.NavigationModeListener;

/**
 * Menu of six viewpoint actions with menu shortcuts. It is also a listener, so it can mark the
 * current item.
 */
public class ViewpointMenu extends JMenu implements PredefinedViewpointListener {
	
	private String topText;
	private String frontText;
	private String leftText;
	private String rightText;
	private String backText;
	private String bottomText;
	private Action topAction;
	private Action frontAction;
	private Action leftAction;
	private Action rightAction;
	private Action backAction;
	private Action bottomAction;
	private JMenuItem top;
	private JMenuItem front;
	private JMenuItem left;
	private JMenuItem right;
	private JMenuItem back;
	private JMenuItem bottom;
	private ArrayList<PredefinedViewpointListener> viewpointListeners;
	private ArrayList<NavigationModeListener> navigationModeListeners;
	public ViewpointMenu() {
		// getBundle and each getString throw MissingResourceException if the bundle or a key is
		// absent, so all seven keys must exist for the menu to be built.
		ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools");
		setText(bundle.getString("Viewpoints"));
		topText = bundle.getString("Top");
		frontText = bundle.getString("Front");
		leftText = bundle.getString("Left");
		rightText = bundle.getString("Right");
		backText = bundle.getString("Back");
		bottomText = bundle.getString("Bottom");
		// Platform menu modifier. Keys 1 to 6 follow the item order top, front, left, right, back,
		// bottom.
		int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		KeyStroke topKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, menuShortcutKeyMask);
		KeyStroke frontKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, menuShortcutKeyMask);
		KeyStroke leftKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, menuShortcutKeyMask);
		KeyStroke rightKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, menuShortcutKeyMask);
		KeyStroke backKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, menuShortcutKeyMask);
		KeyStroke bottomKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, menuShortcutKeyMask);
		// Each action holds one fixed Viewpoint. The menu item takes its label and accelerator
		// from the action, so editing the name or key here changes the visible item too.
		topAction = new AbstractAction(topText) {
			public void actionPerformed(ActionEvent e) {
				Viewpoint viewpoint = Viewpoint.TOP;
				notifyListeners(viewpoint);
			}
		};
		topAction.putValue(Action.ACCELERATOR_KEY, topKeyStroke);
		frontAction = new AbstractAction(frontText) {
			public void actionPerformed(ActionEvent e) {
				Viewpoint viewpoint = Viewpoint.FRONT;
				notifyListeners(viewpoint);
			}
		};
		frontAction.putValue(Action.ACCELERATOR_KEY, frontKeyStroke);
		leftAction = new AbstractAction(leftText) {
			public void actionPerformed(ActionEvent e) {
				Viewpoint viewpoint = Viewpoint.LEFT;
				notifyListeners(viewpoint);
			}
		};
		leftAction.putValue(Action.ACCELERATOR_KEY, leftKeyStroke);
		rightAction = new AbstractAction(rightText) {
			public void actionPerformed(ActionEvent e) {
				Viewpoint viewpoint = Viewpoint.RIGHT;
				notifyListeners(viewpoint);
			}
		};
		rightAction.putValue(Action.ACCELERATOR_KEY, rightKeyStroke);
		backAction = new AbstractAction(backText) {
			public void actionPerformed(ActionEvent e) {
				Viewpoint viewpoint = Viewpoint.BACK;
				notifyListeners(viewpoint);
			}
		};
		backAction.putValue(Action.ACCELERATOR_KEY, backKeyStroke);
		bottomAction = new AbstractAction(bottomText) {
			public void actionPerformed(ActionEvent e) {
				Viewpoint viewpoint = Viewpoint.BOTTOM;
				notifyListeners(viewpoint);
			}
		};
		bottomAction.putValue(Action.ACCELERATOR_KEY, bottomKeyStroke);
		// Built from the actions, so each item shows the action's name and accelerator. A click or
		// the shortcut also sets the radio mark on that item.
		top = new JRadioButtonMenuItem(topAction);
		front = new JRadioButtonMenuItem(frontAction);
		left = new JRadioButtonMenuItem(leftAction);
		right = new JRadioButtonMenuItem(rightAction);
		back = new JRadioButtonMenuItem(backAction);
		bottom = new JRadioButtonMenuItem(bottomAction);
		// The group keeps at most one item selected. Until the first choice or viewpointChanged
		// call, no item is marked.
		ButtonGroup group = new ButtonGroup();
		group.add(top);
		group.add(front);
		group.add(left);
		group.add(right);
		group.add(back);
		group.add(bottom);
		
		add(top);
		add(front);
		add(left);
		add(right);
		add(back);
		add(bottom);
		
		// Initialized last. The actions read it only when fired, and user input cannot reach them
		// until the items are in a shown menu.
		viewpointListeners = new ArrayList<PredefinedViewpointListener>();
	}

	/**
	 * Only marks the item and never calls notifyListeners, so driving it from elsewhere does not
	 * echo back. A null viewpoint throws.
	 */
	public void viewpointChanged(Viewpoint viewpoint) {
		// A Viewpoint outside these six cases matches nothing and leaves the current mark
		// unchanged.
		switch(viewpoint) {
		case TOP :
			top.setSelected(true);
			break;
		case FRONT :
			front.setSelected(true);
			break;
		case LEFT :
			left.setSelected(true);
			break;
		case RIGHT :
			right.setSelected(true);
			break;
		case BACK :
			back.setSelected(true);
			break;
		case BOTTOM :
			bottom.setSelected(true);
			break;
		}
	}
	
	/**
	 * No null or duplicate check. A listener added twice is called twice.
	 */
	public void addPredefinedViewpointListener(PredefinedViewpointListener l) {
		viewpointListeners.add(l);
	}
	
	public void removePredefinedViewpointListener(PredefinedViewpointListener l) {
		// ArrayList.remove drops only the first equal entry, so a listener added twice stays
		// registered once after one removal.
		viewpointListeners.remove(l);
	}
	
	/**
	 * Runs on the calling thread, in registration order.
	 */
	private void notifyListeners(Viewpoint viewpoint) {
		// The loop walks the live list. A listener that adds or removes listeners from inside
		// viewpointChanged makes the iterator throw ConcurrentModificationException.
		for(PredefinedViewpointListener l : viewpointListeners)
			l.viewpointChanged(viewpoint);
	}
}
