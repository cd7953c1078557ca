package no.zenriro.hvrc.utils.j3d.hud;

/**
 * Link between AnchorGroups and a ViewTracker, so that the hud is automatically adapted to the current view. 
 */
public class AnchorGroupViewBinding {

	private final AnchorGroups anchorGroups;
	private final ViewTracker viewTracker;
	private final ViewTracker.Listener listener = new ViewTracker.Listener() {
		@Override
		public void viewChanged(ViewTracker tracker, ViewData data) {
			anchorGroups.update(data);
		}
	};

	public AnchorGroupViewBinding(AnchorGroups anchorGroups, ViewTracker viewTracker) {
		this.anchorGroups = anchorGroups;
		this.viewTracker = viewTracker;
		// The tracker only notifies on a change, so the direct update below applies the current
		// view data at once instead of waiting for the next change.
		viewTracker.listeners.addListener(listener);
		anchorGroups.update(viewTracker.getViewData());
	}
	
	/**
	 * Only stops further updates; the anchor groups keep their last layout.
	 */
	public void destroy() {
		viewTracker.listeners.removeListener(listener);
	}
}
