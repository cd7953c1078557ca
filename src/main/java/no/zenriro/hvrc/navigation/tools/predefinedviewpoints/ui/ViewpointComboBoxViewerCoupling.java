/*
 * Connects a ViewpointComboBox to a viewer so that each non-null selection moves the viewer to
 * that viewpoint. If either argument is null, nothing is connected.
 */
package no.zenriro.hvrc.navigation.tools.predefinedviewpoints.ui;

import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.PredefinedViewpointListener;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class ViewpointComboBoxViewerCoupling {
	private ViewpointComboBox comboBox;
	private GenericViewerInterface viewer;
	
	public ViewpointComboBoxViewerCoupling(ViewpointComboBox comboBox, GenericViewerInterface viewer) {
		this.comboBox = comboBox;
		this.viewer = viewer;
		init();
	}
	
	private void init() {
		if(comboBox == null || viewer == null)
			return;
		comboBox.addPredefinedViewpointListener(new PredefinedViewpointListener() {
			public void viewpointChanged(Viewpoint viewpoint) {
				// A selection without a matching label arrives as null and is skipped.
				if(viewpoint != null)
					viewer.goToPredefinedViewpoint(viewpoint);
			}
		});
	}
}
