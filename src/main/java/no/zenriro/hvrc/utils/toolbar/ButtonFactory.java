package no.zenriro.hvrc.utils.toolbar;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * Factory class, which helps creating {@link JButton} and {@link JToggleButton}
 * instances using a consistent pattern.
 */
public final class ButtonFactory {

	/**
	 * Default insets, set to zero to minimize button size:
	 */
	private static Insets insets = new Insets(0, 0, 0, 0);

	/**
	 * Constructor, private since we only want static access.
	 */
	private ButtonFactory() {
		// nothing;
	}

	/**
	 * Allows for changing the default insets for buttons.
	 * 
	 * @param newInsets
	 *            set the new insets
	 */
	public static void setInsets(final Insets newInsets) {
		// Only buttons created after this call use the new insets; buttons made earlier keep the
		// margin they were given.
		insets = newInsets;
	}

	/**
	 * Convenience {@link ImageIcon} factory.
	 * <p>
	 * FIXME should ideally be elsewhere.
	 * 
	 * @param iconFilename
	 *            the name of the icon, null returns null
	 * @return {@link ImageIcon} corresponding to file.
	 */
	private static ImageIcon getImageIcon(final String iconFilename) {

		// A null filename yields a null icon, so the button is built without an icon.
		ImageIcon imageIcon = null;
		
		if (iconFilename != null) {
			// The name is resolved through this class's class loader, so it is a classpath
			// resource path, not a file system path.
			imageIcon = new ImageIcon(ButtonFactory.class.getClassLoader()
					.getResource(iconFilename));
		}

		return imageIcon;
	}

	/**
	 * Produces a configured button instance.
	 * 
	 * @param accessibleName
	 *            the name when accessed via assistive technology
	 * @param toolTip
	 *            the tooltip that appears for this button
	 * @param iconFilename
	 *            the name of icon resource
	 * @return the configured button instance
	 */
	public static JButton getButton(final String accessibleName,
			final String toolTip, final String iconFilename) {

		// No text is set, so the button shows only its icon; the tooltip and accessible name stand
		// in for a label.
		final JButton button = new JButton(null, getImageIcon(iconFilename));
		button.setToolTipText(toolTip);
		button.setMargin(insets);

		// Set explicitly because an icon-only button has no text for assistive technology to read.
		button.getAccessibleContext().setAccessibleName(accessibleName);

		return button;
	}

	/**
	 * Convenience {@link JButton} setup factory.
	 * 
	 * @param action
	 *            the action to set up a button for
	 * @return the configured button instance
	 */
	public static JButton getButton(final Action action) {

		final JButton button = new JButton(action);
		// The tooltip comes from the action's SHORT_DESCRIPTION; the cast requires that value to
		// be a String or null.
		button.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
		button.setMargin(insets);

		return button;
	}

	/**
	 * Builds a configured {@link JToggleButton}.
	 * 
	 * @param accessibleName
	 *            the name when accessed via assistive technology
	 * @param toolTip
	 *            the tooltip that appears for this button
	 * @param iconFilename
	 *            the name of icon resource
	 * @return {@link JToggleButton} instance
	 */
	public static JToggleButton getToggleButton(final String accessibleName,
			final String toolTip, final String iconFilename) {

		// Icon-only toggle, configured the same way as getButton(String, String, String).
		final JToggleButton button = new JToggleButton(null,
				getImageIcon(iconFilename));
		button.setToolTipText(toolTip);
		button.setMargin(insets);

		button.getAccessibleContext().setAccessibleName(accessibleName);

		return button;
	}

	/**
	 * Returns a configured {@link JToggleButton}.
	 * 
	 * @param action
	 *            the {@link Action} to set up the button with
	 * @return the {@link JToggleButton} instance
	 */
	public static JToggleButton getToggleButton(final Action action) {

		final JToggleButton button = new JToggleButton(action);
		button.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
		button.setMargin(insets);

		return button;
	}
}
