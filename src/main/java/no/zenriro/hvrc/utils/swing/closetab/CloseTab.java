/*
 * Tab header panel for a CloseTabPane, made of a bold label and a close button. The label stores
 * no text of its own: its getText looks up this panel's index in the pane and returns that tab's
 * title. So setTitle writes to the pane, and the label follows. Clicking the button calls close,
 * which removes the tab and then notifies the listener with the removed content.
 */
package no.zenriro.hvrc.utils.swing.closetab;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.zenriro.hvrc.utils.swing.PopupTriggerHandler;

/**
 A tab component with a close button. The close button remove the content of selected tab.
 <p/>
 <strong>must be a child of CloseTabPane.</strong>
 <p/>
 */
public class CloseTab extends JPanel implements ActionListener
{
	private final CloseTabPane closeTabPane;
	private final JLabel label;
	private final CloseListener closeListener;

	/**
	 * Package-visible so CloseTabPane can forward popup triggers on this tab to it; null means
	 * they are ignored.
	 */
	PopupTriggerHandler popupTriggerHandler = null;

	public CloseTab(CloseTabPane pane, CloseListener closeListener_)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.closeTabPane = pane;
		this.closeListener = closeListener_;
		setOpaque(false);
		//read the title from the JTabbedPane
		label = new JLabel()
		{
			public String getText()
			{
				// Returns null when this panel is not, or no longer, a tab component of the pane,
				// for example after close removed it.
				int i = closeTabPane.indexOfTabComponent(CloseTab.this);
				if (i != -1)
					return closeTabPane.getTitleAt(i);

				return null;
			}
		};
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		add(label);

		//add more space between the label and the button
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		//tab button
		JButton button = new CloseButton();
		button.setName("close");
		button.addActionListener(this);
		// The shared listener paints the button's border only while the mouse is over it.
		button.addMouseListener(buttonMouseListener);
		add(button);

		//add more space to the top of the component
		setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
	}

	public void setPopupTriggerHandler(PopupTriggerHandler handler)
	{
		popupTriggerHandler = handler;
	}

	public void useBold(boolean flag)
	{
		label.setFont(label.getFont().deriveFont(flag ? Font.BOLD : Font.PLAIN));
	}

	//**** implement title change in one Jlabel
	public void setTitle(String title)
	{
		int i = closeTabPane.indexOfTabComponent(CloseTab.this);
		if (i != -1)
		{
			closeTabPane.setTitleAt(i, title);
			revalidate();
			repaint();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		close();
	}

	public void close()
	{
		int i = closeTabPane.indexOfTabComponent(this);
		if (i != -1)
		{
			// The content is fetched before remove, since afterwards index i no longer refers to
			// it.
			Component comp = closeTabPane.getComponentAt(i);
			closeTabPane.remove(i);
			if (closeListener != null)
				closeListener.tabClosed(this, comp);
		}
	}

	/**
	 * Static and shared by every close button; it acts on whichever button fired the event.
	 */
	private final static MouseListener buttonMouseListener = new MouseAdapter()
	{
		public void mouseEntered(MouseEvent e)
		{
			Component component = e.getComponent();
			if (component instanceof AbstractButton)
			{
				AbstractButton button = (AbstractButton) component;
				button.setBorderPainted(true);
			}
		}

		public void mouseExited(MouseEvent e)
		{
			Component component = e.getComponent();
			if (component instanceof AbstractButton)
			{
				AbstractButton button = (AbstractButton) component;
				button.setBorderPainted(false);
			}
		}
	};
}
