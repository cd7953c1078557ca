package no.zenriro.hvrc.navigation.tools;

/**
 * NavigationMode class.  Represents the mode the viewer is in
 */
public enum NavigationMode {
	NO_NAVIGATION,
	EXAMINE_NAVIGATION,
	FLY_NAVIGATION,
	WALK_NAVIGATION;

	/**
	 * Only EXAMINE moves the camera directly; NO_NAVIGATION counts as neither kind.
	 */
	public boolean isCameraNavigation()
	{
		return this == EXAMINE_NAVIGATION;
	}

	public boolean isAvatarNavigation()
	{
		return (this == FLY_NAVIGATION || this == WALK_NAVIGATION);
	}
}
