package no.zenriro.hvrc.utils.swing.closetab;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.utils.swing.PopupTriggerHandler;

public class CloseTabPane extends JTabbedPane
{
	public CloseTabPane()
	{
		addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// The pane stays hidden while empty; addCloseTab shows it again.
				if (getTabCount() == 0)
					setVisible(false);
			}
		});
		setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
		setVisible(false);
		Dimension dim = new Dimension(100, 200);
		setMinimumSize(dim);
		setPreferredSize(dim);
		setSize(dim);

		// forward popup triggers on a tab to that tab's own handler
		addMouseListener(new PopupTriggerHandler()
		{

			public void handlePopupTrigger(MouseEvent mouseEvent)
			{
				int index = indexAtLocation( mouseEvent.getX(), mouseEvent.getY() );
				if( index != -1)
				{
					// Assumes every tab was added through addCloseTab, so each tab component is a
					// CloseTab.
					CloseTab closeTab = (CloseTab) getTabComponentAt(index);
					if( closeTab.popupTriggerHandler != null )
						closeTab.popupTriggerHandler.mouseClicked(mouseEvent);
				}
			}

		});

	}

	/**
	 * Add a tab into this component.
	 * <p/>
	 * If the component is already in a tab, that tab's title is updated and its existing close tab is returned.
	 *
	 * @param title         title of the tab
	 * @param component     the component inside tab
	 * @param closeListener the close listener
	 * @return the new close tab or corresponding existing close tab
	 */
	public CloseTab addCloseTab(String title, Component component, CloseListener closeListener)
	{
		int i = indexOfComponent(component);
		if (i != -1)
		{
			// An existing tab keeps its original close listener; the closeListener passed here is
			// not used.
			CloseTab c = (CloseTab) getTabComponentAt(i);
			if (!getTitleAt(i).equals(title))
			{
				setTitleAt(i, title);
				c.revalidate();
				c.repaint();
			}
			return c;
		}

		CloseTab tab = new CloseTab(this, closeListener);
		if (!isVisible())
		{
			setVisible(true);
		}

		addTab(title, component);
		// The tab component must be set after addTab, because the new tab only then exists at the
		// last index.
		setTabComponentAt(getTabCount() - 1, tab);
		setSelectedComponent(component);
		return tab;
	}
}
