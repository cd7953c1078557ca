package no.zenriro.hvrc.vred.ui.split;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.sg.Model;

/**
 * Modal dialog for choosing the named (DEF) nodes of a model to split off into objects of their
 * own. Each change of the choice is shown through the split visualiser.
 */
public class SplitDialog extends JDialog {

	/** Shows a preview of the nodes about to be split. */
	public interface SplitVisualiser {
		void visualise(String[] nodeNames);
	}

	/** Told of every change of the chosen nodes; may be null. */
	public SplitVisualiser splitVisualiser;

	private final JList<String> nodeList = new JList<String>();
	private boolean accepted;

	public SplitDialog(Frame owner) {
		super(owner, VREditorI18N.get("Split"), true);
		nodeList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		nodeList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && splitVisualiser != null) {
				splitVisualiser.visualise(getSelectedNodeNames());
			}
		});

		JButton ok = new JButton(VREditorI18N.get("OK"));
		JButton cancel = new JButton(VREditorI18N.get("Cancel"));
		ok.addActionListener(e -> {
			accepted = true;
			dispose();
		});
		cancel.addActionListener(e -> dispose());
		UIUtils.bindEscAndEnterToOkAndCancel(getRootPane(), ok, cancel);

		getContentPane().setLayout(new MigLayout("fill", "[grow]", "[][grow][]"));
		add(new JLabel(VREditorI18N.get("Select_nodes_to_split")), "wrap");
		add(new JScrollPane(nodeList), "grow, wrap");
		add(ok, "split 2, tag ok");
		add(cancel, "tag cancel");
		setSize(300, 400);
		setLocationRelativeTo(owner);
	}

	/**
	 * Lists the model's named nodes and waits until the dialog is closed.
	 *
	 * @return true if closed with OK
	 */
	public boolean show(Model model) {
		List<String> names = new ArrayList<String>(model.namedObjects.keySet());
		Collections.sort(names);
		nodeList.setListData(names.toArray(new String[0]));
		accepted = false;
		setVisible(true);
		return accepted;
	}

	public String[] getSelectedNodeNames() {
		return nodeList.getSelectedValuesList().toArray(new String[0]);
	}
}
