package no.zenriro.hvrc.database.modeldb.ui;

import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import no.zenriro.hvrc.utils.preferences.HostPlatform;

/**
 * Class that describes a category in the model bank in a graphical way.
 */
public class CategoryIcon extends IconPanel {

	public static final int UP_CATEGORY = 21100;
	public static final int NORMAL_CATEGORY = 21201;
	public static final int MANIKIN_CATEGORY = 21202;
	public static final int ROOM_CATEGORY = 21203;

	private static final String NORMAL_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/folderNormalIcon.png";
	private static final String DARK_FOLDER_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/folderNormalIcon-dark.png";
	private static final String MACOSX_DARK_FOLDER_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/folderNormalIcon-macosx-dark.png";
	private static final String MACOSX_FOLDER_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/folderNormalIcon-macosx.png";
	private static final String MACOSX_LION_FOLDER_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/folderNormalIcon-macosx-lion.png";
	private static final String WINDOWS_FOLDER_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/folderNormalIcon-winxp.png";
	private static final String WINDOWS_VISTA_FOLDER_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/folderNormalIcon-vista.png";
	private static final String UBUNTU_LINUX_FOLDER_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/folderNormalIcon-ubuntu.png";
	protected int categoryType;

	protected ArrayList<CategoryIconListener> categoryIconListeners;

	/**
	 * Shared by every category icon. It is recomputed only when it is still null or when the look
	 * and feel differs from the one recorded in lnf.
	 */
	private static URL categoryImageURL = null;
	private URL decorationImageURL;
	private URL smallDecorationImageURL;
	/**
	 * Class name of the look and feel that the cached categoryImageURL was chosen for.
	 */
	private static String lnf = null;

	public CategoryIcon(String iconText, int categoryType, boolean smallIcon, boolean showIconText) {
		// Underscores in the category name are shown as spaces, so "Demo_Rooms" is displayed as
		// "Demo Rooms". A null text passes through unchanged.
		super((iconText != null) ? iconText.replace('_', ' ') : iconText, smallIcon, showIconText);

		if (lnf == null) {
			lnf = UIManager.getLookAndFeel().getClass().getName();
		}

		this.categoryType = categoryType;

		// init() must run before setImageURL(), because init() fills the shared categoryImageURL.
		init();

		super.setImageURL(categoryImageURL);

		if (categoryType == UP_CATEGORY) {
			this.setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString("Up"));
		}

		categoryIconListeners = new ArrayList<CategoryIconListener>();
	}

	public int getCategoryType() {
		return this.categoryType;
	}

	/**
	 * Override super-class method to avoid setting icon text with underscore
	 * character. As category names won't be allowed to have a space between
	 * words, we replace the underscore character with a space character when
	 * setting the icon text.
	 */
	@Override
	public void setIconText(String iconText) {
		// A null argument keeps the current text. Unlike the super-class version, this does not
		// update the tool tip or repaint.
		this.iconText = (iconText != null) ? iconText.replace('_', ' ') : this.iconText;
	}

	/**
	 * Get the name of this category.
	 */
	public String getName() {
		// If icon text is not null: Return string where space is replaced with
		// underscore.
		return (iconText != null) ? iconText.replace(' ', '_') : iconText;
	}

	/**
	 * Get the icon text. As category names won't be allowed to have a space
	 * between words, this method just call getName().
	 * 
	 * @return the icon text, i.e. the category name.
	 */
	public String getIconText() {
		// The displayed text is returned with spaces turned back into underscores, so "Demo Rooms"
		// comes back as "Demo_Rooms".
		return this.getName();
	}

	/**
	 * React on the case when the icon is pressed with the left mouse button.
	 * The method notifies any registered <code>CategoryIconListener</code>.
	 * 
	 * @see CategoryIconListener
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// This is an exact match, so the left button alone is required. A left press with Shift,
		// Ctrl or another button held sends no event.
		if (e.getModifiersEx() == MouseEvent.BUTTON1_DOWN_MASK) {
			int command = 0;
			if (categoryType == UP_CATEGORY) {
				command = CategoryIconEvent.CATEGORY_UP;
			} else {
				command = CategoryIconEvent.CATEGORY_SELECTED;
			}

			notifyCategoryIconListeners(new CategoryIconEvent(this, getName(), command));
		}
	}

	/**
	 * Add a category icon listener. Makes it possible to listen on events.
	 */
	public void addCategoryIconListener(CategoryIconListener cil) {
		categoryIconListeners.add(cil);
	}

	/**
	 * Remove any previusly registered category icon listener.
	 */
	public void removeCategoryIconListener(CategoryIconListener cil) {
		categoryIconListeners.remove(cil);
	}

	/**
	 * Notify all registered category icon listeners.
	 */
	protected void notifyCategoryIconListeners(CategoryIconEvent cie) {
		// Listeners are called in the order they were added. The size is re-read on each pass, so
		// a listener added during notification is also called.
		for (int i = 0; i < categoryIconListeners.size(); ++i) {
			categoryIconListeners.get(i).notifyCategoryIconEvent(cie);
		}
	}

	/**
	 * Initialize the category icon.
	 */
	private void init() {
		String decorationFile = null;
		String smallDecorationFile = null;

		// NORMAL_CATEGORY and unknown types leave decorationFile null, so setDecoration() is never
		// called for them.
		switch (categoryType) {
		case CategoryIcon.UP_CATEGORY:
			decorationFile = "no/zenriro/hvrc/database/modeldb/ui/images/up32.png";
			smallDecorationFile = "no/zenriro/hvrc/database/modeldb/ui/images/up16.gif";
			break;

		case CategoryIcon.MANIKIN_CATEGORY:
			decorationFile = "no/zenriro/hvrc/database/modeldb/ui/images/manikin32.png";
			smallDecorationFile = "no/zenriro/hvrc/database/ui/modeldb/ui/images/manikin16.gif";
			break;

		case CategoryIcon.ROOM_CATEGORY:
			decorationFile = "no/zenriro/hvrc/database/modeldb/ui/images/room32.png";
			smallDecorationFile = "no/zenriro/hvrc/database/modeldb/ui/images/room16.gif";
			break;

		case CategoryIcon.NORMAL_CATEGORY:
			// Fall through
		default:
			break;
		}

		try {
			// The folder image is chosen once and reused. It is chosen again only if the look and
			// feel changed since the last choice.
			if (categoryImageURL == null
					|| !lnf.equalsIgnoreCase(UIManager.getLookAndFeel().getClass().getName())) {
				lnf = UIManager.getLookAndFeel().getClass().getName();

				// If currently using 'Metal' Look&Feel, show generic folder
				// icon for any OS and any version.
				if (lnf.compareTo(UIManager.getCrossPlatformLookAndFeelClassName()) == 0) {
					categoryImageURL = getClass().getClassLoader().getResource(NORMAL_ICON);
				} else {
					// Host OS codes: 1 = Windows, 2 = Mac OS X, 3 = Linux
					switch (HostPlatform.getHostOS()) {
					case HostPlatform.WINDOWS:
						if (HostPlatform.isWindowsXP()) {
							categoryImageURL = getClass().getClassLoader().getResource(WINDOWS_FOLDER_ICON);
						} else {
							categoryImageURL = getClass().getClassLoader().getResource(WINDOWS_VISTA_FOLDER_ICON);
						}
						break;
					case HostPlatform.MACOSX:
						if (HostPlatform.isDarkLookAndFeel()) {
							categoryImageURL = getClass().getClassLoader().getResource(MACOSX_DARK_FOLDER_ICON);
						} else {
							categoryImageURL = getClass().getClassLoader().getResource(MACOSX_FOLDER_ICON);
						}
						break;
					case HostPlatform.LINUX:
						categoryImageURL = getClass().getClassLoader().getResource(UBUNTU_LINUX_FOLDER_ICON);
						break;
					default:
						categoryImageURL = getClass().getClassLoader().getResource(NORMAL_ICON);
						break;
					}
				}

				// On any host other than Mac OS X, a dark look and feel overrides the choice
				// above, including the Metal case.
				if (!HostPlatform.isMacOSX() && HostPlatform.isDarkLookAndFeel()) {
					categoryImageURL = getClass().getClassLoader().getResource(DARK_FOLDER_ICON);
				}
			}

			if (decorationFile != null) {
				// A small decoration is loaded only alongside a large one. If its URL is null,
				// setDecoration() falls back to the large image.
				if (smallDecorationFile != null) {
					smallDecorationImageURL = getClass().getClassLoader().getResource(smallDecorationFile);
				}

				decorationImageURL = getClass().getClassLoader().getResource(decorationFile);

				this.setDecoration(decorationImageURL, smallDecorationImageURL);
			}
		} catch (Exception e) {
			// Any failure is only printed. The icon keeps whatever URLs were set before the
			// failure.
			System.err.println(e);
		}
	}
}
