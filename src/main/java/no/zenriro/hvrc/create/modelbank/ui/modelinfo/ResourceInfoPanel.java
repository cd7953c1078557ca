package no.zenriro.hvrc.create.modelbank.ui.modelinfo;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import no.zenriro.hvrc.create.modelbank.ModelBankI18N;
import no.zenriro.hvrc.database.modeldb.ResourceInfo;

/**
 * Lists the resources of a model (textures, inlines, movies, audio clips, prototypes), one
 * DisplayOneResourcePanel each. The list is rebuilt by updateComponents(), which also hides the
 * panel when there is nothing to show.
 */
public class ResourceInfoPanel extends JPanel {

	private ResourceInfo[] resourceInfo = new ResourceInfo[0];
	private final JLabel titleLabel;
	private final JPanel listPanel;

	public ResourceInfoPanel() {
		setLayout(new BorderLayout());
		titleLabel = new JLabel();
		listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		add(titleLabel, BorderLayout.NORTH);
		add(new JScrollPane(listPanel), BorderLayout.CENTER);
	}

	/**
	 * Takes the resources to show at the next updateComponents(); null means none.
	 */
	public void setResourceInfo(ResourceInfo[] resourceInfo) {
		this.resourceInfo = resourceInfo != null ? resourceInfo : new ResourceInfo[0];
	}

	public void clearResourceInfo() {
		resourceInfo = new ResourceInfo[0];
	}

	public void updateComponents() {
		listPanel.removeAll();
		int count = 0;
		for (ResourceInfo info : resourceInfo) {
			if (info != null) {
				listPanel.add(new DisplayOneResourcePanel(info));
				count++;
			}
		}
		titleLabel.setText("  " + ModelBankI18N.get("Resources") + ": " + count);
		setVisible(count > 0);
		revalidate();
		repaint();
	}
}
