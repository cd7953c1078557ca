/*
 * Shows the 3D rendering options as a tab and keeps them in step with string properties under
 * "hvrc." keys in UserPreferences. The constructor builds the panel once and fills it from the
 * stored values. PreferencesFrame calls updateFields each time it is shown, which reloads the
 * controls from the preferences and drops any edits that were not applied. apply writes the
 * controls back as "true"/"false" strings, plus the eye-distance text, and then calls
 * updateRenderingProperties. Saving to disk happens afterwards in the frame, once every tab has
 * applied.
 */
package no.zenriro.hvrc.utils.preferences;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RenderingTab implements PreferenceTab {

	private final JCheckBox j3dmipmap = new JCheckBox(PreferencesI18N.get("Enable_texture_mip-mapping"));

	private final JCheckBox j3daa = new JCheckBox(PreferencesI18N.get("Enable_implicit_anti-aliasing"));

	private final JCheckBox j3dstereo = new JCheckBox(PreferencesI18N.get("Enable_stereoscopic_rendering"));

	private final JLabel stereoEyeDistanceLabel = new JLabel(PreferencesI18N.get("Eye_distance"));

	/**
	 * Free text stored unchanged under "hvrc.stereo.eyeDistance". It and its label are enabled
	 * only while stereoscopic rendering is selected.
	 */
	private final JFormattedTextField stereoEyeDistance = new JFormattedTextField();

	private final JCheckBox j3drenderlock = new JCheckBox(PreferencesI18N.get("Enable_render_lock"));

	private final JCheckBox j3doptimizeforspace = new JCheckBox(PreferencesI18N.get("Optimize_for_space"));

	private final UserPreferences prefs;

	/**
	 * Built once in the constructor, so getComponent returns the same panel each time and the
	 * controls keep their state between showings.
	 */
	private final JPanel renderingPrefsPanel;

    
	public RenderingTab(UserPreferences prefs) {
		this.prefs = prefs;
		renderingPrefsPanel = initRenderingPrefsPanel();
	}
	
	private JPanel initRenderingPrefsPanel() {
		// Boolean.valueOf is true only for "true" in any case, so a missing key (null) or text
		// such as "yes" leaves the box unchecked, while "TRUE" checks it.
		j3dmipmap.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.mipmap")));
		j3dmipmap.setToolTipText(PreferencesI18N.get("mipmap_tooltip"));
		j3dmipmap.setContentAreaFilled(false);

		j3daa.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.implicitAntialiasing")));
		j3daa.setToolTipText(PreferencesI18N.get("aa_tooltip"));
		j3daa.setContentAreaFilled(false);

		j3dstereo.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.stereo")));
		j3dstereo.setToolTipText(PreferencesI18N.get("Enable_initialisation_of_3D_views_in_stereo_mode."));
		j3dstereo.setContentAreaFilled(false);
		// Fires only on user clicks, so the starting enabled state of the eye-distance label and
		// field is set separately from the stored "hvrc.stereo" value below.
		j3dstereo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stereoEyeDistance.setEnabled(j3dstereo.isSelected());
				stereoEyeDistanceLabel.setEnabled(j3dstereo.isSelected());
			}
		});
		stereoEyeDistanceLabel.setToolTipText(PreferencesI18N.get("eyedist_tooltip"));
		stereoEyeDistanceLabel.setEnabled(Boolean.valueOf(prefs.getProperty("hvrc.stereo")));
		stereoEyeDistanceLabel.setRequestFocusEnabled(false);
		stereoEyeDistanceLabel.setVerifyInputWhenFocusTarget(false);

		stereoEyeDistance.setText(prefs.getProperty("hvrc.stereo.eyeDistance"));
		stereoEyeDistance.setToolTipText(PreferencesI18N.get("eyedist_tooltip"));
		stereoEyeDistance.setEnabled(Boolean.valueOf(prefs.getProperty("hvrc.stereo")));
		stereoEyeDistance.setPreferredSize(new Dimension(100, 28));
		stereoEyeDistanceLabel.setLabelFor(stereoEyeDistance);

		j3drenderlock.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.renderLock")));
		j3drenderlock.setToolTipText(PreferencesI18N.get("renderlock_tooltip"));
		j3drenderlock.setContentAreaFilled(false);
		
		j3doptimizeforspace.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.optimizeForSpace")));
		j3doptimizeforspace.setToolTipText(PreferencesI18N.get("optmizeForSpace_tooltip"));
		j3doptimizeforspace.setContentAreaFilled(false);

		JPanel optionsPanel = new JPanel(new MigLayout("gapy 12"));
		optionsPanel.setOpaque(false);
		optionsPanel.add(j3dmipmap, "wrap");
		optionsPanel.add(j3daa, "wrap");
		optionsPanel.add(j3dstereo, "wrap");
		// The 50-pixel left gap indents the eye-distance row under the stereo checkbox, to show
		// that it depends on that option.
		optionsPanel.add(stereoEyeDistanceLabel, "gapleft 50, split 3");
		optionsPanel.add(stereoEyeDistance, "wrap, gapy 4 4");
		optionsPanel.add(j3drenderlock, "wrap");
		optionsPanel.add(j3doptimizeforspace, "wrap");

		JLabel label = new JLabel(PreferencesI18N.get("This_application_must_be_restarted_for_changes_to_take_effect"));
		// Shrinks the restart notice to one point below the label's default font size.
		label.setFont(label.getFont().deriveFont(label.getFont().getSize()-1f));
		label.setLabelFor(optionsPanel);

		JPanel centerPanel = new JPanel(new MigLayout("", "", "[]50[]"));
		centerPanel.setOpaque(false);
		centerPanel.add(optionsPanel, "center");
		centerPanel.add(label, "dock south, center");

		JPanel rootPanel = new JPanel(new MigLayout("fill"));
		rootPanel.setOpaque(false);
		rootPanel.add(centerPanel, "center");
		
		return rootPanel;
	}


	@Override
	public String getTitle() {
		return PreferencesI18N.get("3D_View");
	}

	@Override
	public JComponent getComponent() {
		return renderingPrefsPanel;
	}

	@Override
	public void apply() {
		prefs.setProperty("hvrc.mipmap", Boolean.toString(j3dmipmap.isSelected()));
		prefs.setProperty("hvrc.implicitAntialiasing", Boolean.toString(j3daa.isSelected()));
		prefs.setProperty("hvrc.stereo", Boolean.toString(j3dstereo.isSelected()));
		String e = stereoEyeDistance.getText();
		// An empty field is stored as "0", for example after the user clears it. The text is also
		// written back into the field so that it matches the saved value.
		if ((e==null) || (e.compareTo("")==0)) {
			e = "0";
			stereoEyeDistance.setText(e);
		}
		prefs.setProperty("hvrc.stereo.eyeDistance", e);
		prefs.setProperty("hvrc.renderLock", Boolean.toString(j3drenderlock.isSelected()));
		prefs.setProperty("hvrc.optimizeForSpace", Boolean.toString(j3doptimizeforspace.isSelected()));
		// Runs only after every key of this tab has been set, so it sees the complete new set of
		// rendering values.
		prefs.updateRenderingProperties();
	}

	@Override
	public void updateFields() {
		j3dmipmap.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.mipmap")));
		j3daa.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.implicitAntialiasing")));
		// setSelected does not fire the stereo ActionListener, so the enabled state of the
		// eye-distance field and label is reloaded directly on the next two lines.
		j3dstereo.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.stereo")));
		stereoEyeDistance.setText(prefs.getProperty("hvrc.stereo.eyeDistance"));
		stereoEyeDistance.setEnabled(Boolean.valueOf(prefs.getProperty("hvrc.stereo")));
		stereoEyeDistanceLabel.setEnabled(Boolean.valueOf(prefs.getProperty("hvrc.stereo")));

		j3drenderlock.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.renderLock")));
		j3doptimizeforspace.setSelected(Boolean.valueOf(prefs.getProperty("hvrc.optimizeForSpace")));
	}
    
}
