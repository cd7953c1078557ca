package no.zenriro.hvrc.create.core.tags;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import no.zenriro.hvrc.utils.util.ListenerList;

/**
 * Dialog for choosing tags from a list: a click toggles a tag, OK hands the chosen tags to the
 * listeners. Chosen tags missing from the item list are listed too, so none is lost.
 */
public class TagSelector extends JDialog {

	/**
	 * Told the chosen tags, both when the user confirms and when they are set in code.
	 */
	public interface TagSelectorListener {
		void setTags(Tag[] tags);
	}

	private final ListenerList<TagSelectorListener> listeners = new ListenerList<>();
	private final JList<Tag> list = new JList<>();
	private Tag[] items = new Tag[0];
	private List<Tag> selection = new ArrayList<>();

	public TagSelector(Frame owner, Tag[] items) {
		super(owner, TagsI18N.getString("Tags"));
		list.setSelectionModel(new DefaultListSelectionModel() {
			@Override
			public void setSelectionInterval(int index0, int index1) {
				// a click toggles the tag instead of replacing the choice
				if (isSelectedIndex(index0)) {
					removeSelectionInterval(index0, index1);
				} else {
					addSelectionInterval(index0, index1);
				}
			}
		});
		list.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int index = list.locationToIndex(e.getPoint());
				list.setToolTipText(index < 0 ? null : list.getModel().getElementAt(index).description);
			}
		});
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(e -> {
			setVisible(false);
			setSelection(list.getSelectedValuesList().toArray(new Tag[0]));
		});
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.addActionListener(e -> {
			setVisible(false);
			updateList();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setItemList(items);
		setSize(260, 340);
	}

	public void addTagSelectorListener(TagSelectorListener l) {
		listeners.addListener(l);
	}

	/**
	 * The tags offered; null for none.
	 */
	public void setItemList(Tag[] items) {
		this.items = items == null ? new Tag[0] : items.clone();
		updateList();
	}

	/**
	 * The tags offered, by name.
	 */
	public void setItemList(String[] names) {
		setItemList(TagUtils.getAsTags(names));
	}

	/**
	 * Chooses the given tags and tells the listeners.
	 */
	public void setSelection(Tag[] tags) {
		selection = new ArrayList<>(Arrays.asList(tags));
		updateList();
		Tag[] chosen = selection.toArray(new Tag[0]);
		for (TagSelectorListener l : listeners) {
			l.setTags(chosen);
		}
	}

	/**
	 * A copy of the chosen tags.
	 */
	public List<Tag> getSelection() {
		return new ArrayList<>(selection);
	}

	private void updateList() {
		TreeSet<Tag> shown = new TreeSet<>(Arrays.asList(items));
		shown.addAll(selection);
		Tag[] all = shown.toArray(new Tag[0]);
		list.setListData(all);
		for (int i = 0; i < all.length; i++) {
			if (selection.contains(all[i])) {
				list.getSelectionModel().addSelectionInterval(i, i);
			}
		}
	}
}
