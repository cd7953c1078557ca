package no.zenriro.hvrc.utils.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Utility functions related to swing GUI.
 */
@SuppressWarnings("unused")
public class UIUtils
{
	@SuppressWarnings("SameParameterValue")
	public static void invokeAndWait(Runnable r)
	{
		try
		{
			// On the EDT, SwingUtilities.invokeAndWait would throw, so r runs directly.
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs r off the event dispatch thread: on the EDT it starts a new thread, elsewhere it runs
	 * synchronously in the calling thread.
	 */
	public static void invokeLaterNotInEDT(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			new Thread(r).start();
		}
		else
			r.run();
	}

	/**
	 * Invoke code at a later time in EDT process.  If current thread IS edt, code is executed immediately.
	 */
	public static void invokeInEDT(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/**
	 * Queues an empty task and waits for it, so every event queued before the call has been
	 * handled. Called on the EDT it returns at once, with nothing flushed.
	 */
	public static void flushEDT()
	{
		invokeAndWait(() ->
		{
		});
	}

	/**
	 * WHEN_IN_FOCUSED_WINDOW makes both keys work wherever focus is inside the window, not only on
	 * comp.
	 */
	public static void bindEscAndEnterToOkAndCancel(JComponent comp, AbstractButton okbutt, AbstractButton cancelbutt)
	{
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "Cancel");
		comp.getActionMap().put("Cancel", new FireButtonClickAction(cancelbutt));

		stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "Enter");
		comp.getActionMap().put("Enter", new FireButtonClickAction(okbutt));
	}

	/**
	 * This method binds one Jdialog instance to ESC key,
	 * means that dialog will be hidden when ESC key is pressed (resembles Escape -> Cancel functionality)
	 */
	public static void hideDialogOnEsc(final JDialog dialog)
	{
		dialog.getRootPane().registerKeyboardAction(e -> dialog.setVisible(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * This method binds one Jframe instance to ESC key,
	 * means that frame will be hidden when ESC key is pressed (resembles Escape -> Cancel functionality)
	 */
	public static void hideFrameOnEsc(final JFrame frame)
	{
		frame.getRootPane().registerKeyboardAction(e -> frame.setVisible(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Finds a subcomponent by name.
	 * Searches through a component and its subcomponents.
	 *
	 * @param root       The starting point for the search.
	 * @param nameWanted The expected name for the target.
	 * @return The matching component or null if there isn't one.
	 */
	public static Component getChildNamed(Component root, String nameWanted)
	{
		// nameWanted must be non-null. The search is depth-first and returns the first match in
		// pre-order.
		if (nameWanted.equals(root.getName()))
			return root;

		if (root instanceof Container)
		{
			// Items of a JMenu sit in its popup rather than among its children, so
			// getMenuComponents is used to reach them.
			Component[] children = (root instanceof JMenu) ?
					((JMenu) root).getMenuComponents() : ((Container) root).getComponents();
			for (Component child : children)
			{
				Component grandChild = getChildNamed(child, nameWanted);
				if (grandChild != null)
					return grandChild;
			}
		}
		return null;
	}

	/**
	 * Recursively add all subcomponents in root to children.
	 *
	 * @param root     container with subcomponents to be found
	 * @param children Components will get added to this list
	 */
	public static void getAllSubComponents(Container root, List<Component> children)
	{
		if (root == null || children == null)
			return;

		for (Component component : root.getComponents())
		{
			// Pre-order: each container is added before its own children. The list is appended to,
			// so entries already in it stay and may repeat.
			children.add(component);
			//noinspection RedundantCast
			if (component instanceof Container)
				getAllSubComponents((Container) component, children);
		}
	}

	/**
	 * Recursively add all non-swing subcomponents in root to children.  This allows us to get all AWT Canvas component for example.
	 *
	 * @param root     container with subcomponents to be found
	 * @param children Components will get added to this list
	 */
	public static void getAWTComponents(Container root, List<Component> children)
	{
		if (root == null || children == null)
			return;

		for (Component component : root.getComponents())
		{
			// Containers are searched but never collected, so only leaf components such as a
			// Canvas end up in the list.
			if (component instanceof Container)
				getAWTComponents((Container) component, children);
			else if (!(component instanceof JComponent))
				children.add(component);
		}
	}

	/**
	 * Clamps the preferred dimensions of a component to the given maximum width and height.
	 *
	 * @param comp          component to be clamped
	 * @param maximumWidth  max width
	 * @param maximumHeight max height
	 */
	@SuppressWarnings("WeakerAccess")
	public static void clampPreferredSizeMaximum(Component comp, int maximumWidth, int maximumHeight)
	{
		// Only shrinks. For example, preferred 300x50 with limits 200x100 becomes 200x50. The
		// result is fixed from then on and no longer follows content changes.
		Dimension preferred = comp.getPreferredSize();
		comp.setPreferredSize(new Dimension(Math.min(preferred.width, maximumWidth), Math.min(preferred.height, maximumHeight)));
	}

	/**
	 * Generically returns elements from a ListModel. Could get slow if the list gets big.
	 *
	 * @param model List to look in.
	 * @param clazz Only elements that can be cast to this class will be returned. Use Object.class to accept any non-null element.
	 */
	public static <T> List<T> getListModelElements(ListModel model, Class<T> clazz)
	{
		List<T> elements = new ArrayList<>();
		for (int i = 0; i < model.getSize(); ++i)
		{
			Object elem = model.getElementAt(i);
			// Elements must be non-null, since getClass is called on each. The isAssignableFrom
			// check is what makes the unchecked cast below hold.
			if (clazz.isAssignableFrom(elem.getClass()))
				elements.add((T) elem);
		}
		return elements;
	}

	public static void rezizeToScreen(Frame frame)
	{
		// Adjust for taskbar using system API
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(frame.getGraphicsConfiguration());
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// For example, a 1920x1080 screen with a 40 px bottom taskbar gives 1920x1040, placed at
		// (0, 0).
		screenSize.width -= screenInsets.left + screenInsets.right;
		screenSize.height -= screenInsets.top + screenInsets.bottom;

		// Resize window to adjusted work area and move to corner
		frame.setSize(screenSize);
		frame.setLocation(screenInsets.left, screenInsets.top);
	}

	public static JFrame showImageInJFrame(Image image)
	{
		JFrame frame = new JFrame();
		// EXIT_ON_CLOSE: closing this frame ends the whole JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new JLabel(new ImageIcon(image)));
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	public static void showScaledImageInJFrame(Image image, float scale)
	{
		// The image must already be loaded: with a null observer an unloaded image reports -1, and
		// a size of zero or less makes BufferedImage throw. For example, 200x100 at scale 0.5
		// gives 100x50.
		BufferedImage rescaledImage = new BufferedImage(Math.round(image.getWidth(null) * scale), Math.round(image.getHeight(null) * scale), BufferedImage.TYPE_INT_ARGB);
		Graphics       graphics     = rescaledImage.getGraphics();
		graphics.drawImage(image, 0, 0, rescaledImage.getWidth(), rescaledImage.getHeight(), null);

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new JLabel(new ImageIcon(rescaledImage)));
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Shows a component in a new JFrame.
	 *
	 * @param component the component to add to a JFrame.
	 */

	public static JFrame showComponentInJFrame(Component component)
	{
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(BorderLayout.CENTER, component);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	public static JDialog showComponentInJDialog(Frame owner, String title, boolean modal, Component component)
	{
		// The dialog is returned hidden; the caller shows it. Esc only hides it and does not
		// dispose it.
		JDialog dialog = new JDialog(owner, title, modal);
		hideDialogOnEsc(dialog);
		dialog.add(component, BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		return dialog;
	}

	/**
	 * Gets any text found in the system clipboard.
	 */
	public static String getSystemClipboardStringContents()
	{
		Transferable  contents      = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		try
		{
			// Returns null when the clipboard holds no text or cannot be read.
			if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor))
				return (String) contents.getTransferData(DataFlavor.stringFlavor);
		}
		catch (UnsupportedFlavorException | IOException ignored)
		{
		}
		return null;
	}


	/**
	 * Checks to see if any modal dialog is showing.
	 */
	public static boolean isModalDialogShowing()
	{
		Window[] windows = Window.getWindows();
		if (windows != null)
		{
			for (Window window : windows)
			{
				// Hidden modal dialogs do not count.
				if (window.isShowing() && ( window instanceof Dialog ))
				{
					if (((Dialog) window).isModal())
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Recursively sets tooltip on so far as subcomponents exist.
	 */
	public static void setToolTipOnComponentAndSubComponents(Component comp, String toolTip)
	{
		if (comp == null)
			return;

		// Only Swing components take a tooltip, but plain AWT containers are still searched so
		// nested Swing children are reached.
		if (comp instanceof JComponent)
			((JComponent) comp).setToolTipText(toolTip);

		if (comp instanceof Container)
		{
			Container cont = (Container) comp;
			for (int i = 0; i < cont.getComponentCount(); i++)
				setToolTipOnComponentAndSubComponents(cont.getComponent(i), toolTip);
		}
	}

	/**
	 * Registers key mappings for a menu item.  The first key stroke becomes the accelerator, the
	 * remaining key strokes are mapped to the same action.
	 */
	public static void registerMapping(JMenuItem item, KeyStroke... accModifiers)
	{
		registerMapping(item, JComponent.WHEN_IN_FOCUSED_WINDOW, accModifiers);
	}

	@SuppressWarnings("WeakerAccess")
	public static void registerMapping(JMenuItem item, int ifFocusedComp, KeyStroke... accModifiers)
	{
		if (item != null)
		{
			// accModifiers must hold at least one stroke.
			KeyStroke stroke = accModifiers[0];
			item.setAccelerator(stroke);
			InputMap inputMap = item.getInputMap(ifFocusedComp);
			// The lookup comes after setAccelerator, so the extra strokes share the action key
			// installed for the accelerator. If none exists under ifFocusedComp, value is null,
			// and put then removes those strokes instead.
			Object   value    = inputMap.get(stroke);
			if (accModifiers.length > 1)
			{
				for (int i = 1; i < accModifiers.length; i++)
					inputMap.put(accModifiers[i], value);
			}
		}
	}

	public static void addShortcutOnly(JMenuItem itemMenu, KeyStroke stroke)
	{
		addShortcutOnly(itemMenu, JComponent.WHEN_IN_FOCUSED_WINDOW, stroke);
	}

	public static void addShortcutOnly(JMenuItem itemMenu, int ifFocusedComp, KeyStroke stroke)
	{
		if (itemMenu != null)
		{
			itemMenu.setAccelerator(stroke);
			InputMap inputMap = itemMenu.getInputMap(ifFocusedComp);
			// Set after the accelerator so it replaces that binding. The shortcut is shown in the
			// menu, but the "none" key has no action, so pressing it does nothing here.
			inputMap.put(stroke, "none");
		}
	}

	public static int getDefaultLabelFontSize()
	{
		UIDefaults defaults = UIManager.getDefaults();
		Object     field    = defaults.get("Label.font");
		if (field instanceof Font)
			return (( Font ) field).getSize();

		// Fallback when the look and feel gives no Font for labels.
		return 12;
	}

	/*
		This method gets selected Items from tables even if the list is sorted
	 */
	public static List getSelectedItemsInTable(JTable table, List list)
	{
		ListSelectionModel listSelectionModel = table.getSelectionModel();
		List               res                = new ArrayList();
		// list must be in model order with one entry per model row. The selection model uses view
		// indices, so each model row i is converted before testing.
		for (int i = 0; i < list.size(); i++)
			if (listSelectionModel.isSelectedIndex(table.convertRowIndexToView(i)))
				res.add(list.get(i));

		return res;
	}
}
