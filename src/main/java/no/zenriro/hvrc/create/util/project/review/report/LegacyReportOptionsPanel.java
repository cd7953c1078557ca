/*
 * Builds the report options form, with one checkbox per review status label and, when allowed, a
 * choice between the current reviewer and all reviewers. getReportOptions then encodes those
 * selections into one string for the report request.
 */
package no.zenriro.hvrc.create.util.project.review.report;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class LegacyReportOptionsPanel extends JPanel {

	private ButtonGroup reviewerGroup = new ButtonGroup();
	private JCheckBox[] buttons;
	private JRadioButton currentReviewer, allReviewers;
	private String reviewer = null;
	
	public LegacyReportOptionsPanel(String[] options, String reviewer, boolean addAllOption) {
		this.reviewer = reviewer;
		
		setLayout(new BorderLayout(5, 5));
		
		// guidelines panel
		JPanel jPanelFileTypes = new JPanel();
		jPanelFileTypes.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Report_to_include_guidelines_with_status:")));
		jPanelFileTypes.setPreferredSize(new Dimension(360, 250));
		jPanelFileTypes.setLayout(new BoxLayout(jPanelFileTypes, BoxLayout.Y_AXIS));
		
		buttons = new JCheckBox[options.length];
		for (int i=0; i<options.length; i++) {
			buttons[i] = new JCheckBox(options[i]);
			// Every label but the first starts checked, so three labels give boxes 1 and 2
			// checked.
			if (i != 0) buttons[i].setSelected(true);
			jPanelFileTypes.add(buttons[i]);
		}
		
		// Reviewer panel
		JPanel jPanelReviewer = new JPanel();
		jPanelReviewer.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Report_by:")));
		jPanelReviewer.setPreferredSize(new Dimension(340, 100));
		jPanelReviewer.setLayout(new BoxLayout(jPanelReviewer, BoxLayout.Y_AXIS));
		currentReviewer = new JRadioButton(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Current_Reviewer_Only"));
		allReviewers = new JRadioButton(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("All_Reviewers"));
		currentReviewer.setSelected(true);
		jPanelReviewer.add(currentReviewer);
		jPanelReviewer.add(allReviewers);
		reviewerGroup.add(currentReviewer);
		reviewerGroup.add(allReviewers);
		
		// The reviewer radio pair is always built, but it is added only when addAllOption is true.
		// When it is hidden, currentReviewer stays selected and getReportOptions uses the reviewer
		// name.
		if (addAllOption) {
			add(jPanelReviewer, BorderLayout.CENTER);
		}
		add(jPanelFileTypes, BorderLayout.SOUTH);
		validate();
	}

	/**
	 * Gives the reviewer name, or "0" for all reviewers, followed by "+index" for each checked
	 * box, where index is the label's position in the options array. Reviewer "r1" with boxes 1
	 * and 2 checked gives "r1+1+2", and all reviewers with only box 0 checked gives "0+0".
	 */
	public String getReportOptions() {
		StringBuffer sb = new StringBuffer();
		if (allReviewers.isSelected()) {
			sb.append("0"); // flag all reviewers with a 0 (zero)
		} else {
			sb.append(reviewer);
		}
		for (int i=0; i<buttons.length; i++) {
			if (buttons[i].isSelected()) {
				sb.append("+"); //$NON-NLS-1$
				sb.append(i);
			}
		}
		return sb.toString();
	}
}
