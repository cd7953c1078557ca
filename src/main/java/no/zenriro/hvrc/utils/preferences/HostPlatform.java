package no.zenriro.hvrc.utils.preferences;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * HostPlatform provides constants and methods for detecting the host
 * operating platform and the current look-and-feel, and for setting frame icons.
 */
public final class HostPlatform
{
  /**
   * Return values of getHostOS and inputs to getOsName.
   */
  public static final int UNKNOWN = 0;
  public static final int WINDOWS = 1;
  public static final int MACOSX = 2;
  public static final int LINUX = 3;

  // Don't ever instantiate HostPlatform.
  private HostPlatform()
  {
  }

  public Object clone() throws CloneNotSupportedException // Don't clone
                                                          // HostPlatform.
  {
    throw new CloneNotSupportedException();
  }

  /**
   * Any code other than the three known ones yields "Java Platform".
   */
  public static String getOsName(int OSType)
  {
    String osName;
    switch (OSType)
    {
      case WINDOWS:
        osName = "Microsoft Windows";
        break;
      case MACOSX:
        osName = "Apple macOS";
        break;
      case LINUX:
        osName = "Linux";
        break;
      default:
        osName = "Java Platform";
        break;
    }
    return osName;
  }


  public static int getHostOS()
  {
    int hostOS = UNKNOWN;

    // Prefix test on the lower-cased os.name; for example, "Windows 10" becomes "windows 10",
    // which starts with "win". Recomputed on each call.
    if (System.getProperty("os.name").toLowerCase().startsWith("mac"))
    {
      hostOS = MACOSX;
    }
    else if (System.getProperty("os.name").toLowerCase().startsWith("win"))
    {
      hostOS = WINDOWS;
    }
    else if (System.getProperty("os.name").toLowerCase().startsWith("linux"))
    {
      hostOS = LINUX;
    }
    return hostOS;
  }


  public static boolean isMacOSX()
  {
    return (getHostOS() == MACOSX);
  }

  public static boolean isWindows()
  {
    return (getHostOS() == WINDOWS);
  }

  public static boolean isLinux()
  {
    return (getHostOS() == LINUX);
  }

  public static boolean is64Bit()
  {
    // A missing property counts as not 64-bit.
    String os = System.getProperty("sun.arch.data.model");
    if (os != null && os.equals("64"))
    {
      return true;
    }

    return false;
  }

  public static boolean isCocoaAware()
  {
    // The Java version is compared as a string. For example, "17.0.2" vs "1.5": after the shared
    // '1', '7' sorts above '.', so the result is positive.
    return isMacOSX() &&
           !System.getProperty("os.version").startsWith("10.4") &&
           !System.getProperty("os.version").startsWith("10.3") &&
           (System.getProperty("java.version").compareTo("1.5") >= 0);
  }


  @Deprecated
  public static boolean isWindowsVista()
  {
    return (isWindows() && (System.getProperty("os.name").contains("Vista") ||
                            System.getProperty("os.name").contains("Windows 7") ||
                            System.getProperty("os.name").contains("Windows 8") ||
                            System.getProperty("os.version").compareTo("6.0") >= 0));
  }

  public static boolean isWindowsXP()
  {
    return (isWindows() && (System.getProperty("os.name").contains("XP")));
  }


  public static KeyStroke getHelpKey(int modifiers)
  {
    // modifiers only apply on macOS; the other keys ignore them.
    KeyStroke helpKey = null;
    switch (getHostOS())
    {
      case WINDOWS:
        helpKey = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
        break;
      case MACOSX:
        // key code of '?'
        helpKey = KeyStroke.getKeyStroke(63, modifiers);
        break;
      default:
        helpKey = KeyStroke.getKeyStroke(KeyEvent.VK_HELP, 0);
        break;
    }
    return helpKey;
  }


  public static void setFrameIcon(Frame frame, String image)
  {
    // If we're running on Mac OS X, we shouldn't set the frame icon.
    if (isMacOSX())
      return;

    // A leading slash makes getResource resolve from the classpath root, not this package.
    if (image != null && !image.startsWith("/"))
      image = "/" + image;

    ImageIcon icon = new ImageIcon(HostPlatform.class.getResource(image));
    frame.setIconImage(icon.getImage());
  }

  public static void setFrameIcons(Frame frame, String... paths)
  {
    // If we're running on Mac OS X, we shouldn't set the frame icon.
    if (isMacOSX())
      return;

    List<java.awt.Image> icons = new ArrayList<java.awt.Image>();

    for (String image : paths)
    {
      if (image != null && !image.startsWith("/"))
        image = "/" + image;
      	// A missing resource gives a null URL, which ImageIcon rejects with NullPointerException.
      	// Catching it lets the remaining icons still load.
      	try
	      {
      		icons.add(new ImageIcon(HostPlatform.class.getResource(image)).getImage());
      	}
      	catch (NullPointerException ne)
      	{
      		System.err.println("setFrameIcons failed to load icon "+image);
      	}
    }

  	// If no icon loaded, the frame's icons are left unchanged.
  	if (!icons.isEmpty())
  		frame.setIconImages(icons);
  }


  /**
  *
  * @param lookAndFeelClassName Look-and-feel class name.
  * @return Returns TRUE if the current look-and-feel class name is the same as the
   * argument and FALSE otherwise.
  */
  public static boolean isLookAndFeel(String lookAndFeelClassName)
  {
  	boolean isLaf;
  	LookAndFeel laf = UIManager.getLookAndFeel();
  	// No look set yet counts as no match.
  	if (laf == null)
  	{
  		isLaf = false;
  	}
  	else if (laf.getClass().getName().compareTo(lookAndFeelClassName) == 0)
  	{
  		isLaf = true;
  	}
  	else
  	{
  		isLaf = false;
  	}
  	return(isLaf);
  }


  /**
  * @return Returns TRUE if the current look-and-feel is a dark theme and FALSE otherwise.
  */
  public static boolean isDarkLookAndFeel()
  {
  	boolean isDarkLaf;
  	// Only these three class names count as dark.
  	if (isLookAndFeel("com.formdev.flatlaf.FlatDarculaLaf") ||
        isLookAndFeel("com.formdev.flatlaf.FlatDarkLaf") ||
        isLookAndFeel("com.formdev.flatlaf.themes.FlatMacDarkLaf"))
  	{
  		isDarkLaf = true;
  	}
  	else
  	{
  		isDarkLaf = false;
  	}

  	return(isDarkLaf);
  }
  
  /**
  * @return Returns TRUE if the current look-and-feel is the system look-and-feel and FALSE otherwise.
  */
  public static boolean isSystemLookAndFeel()
  {
  	return(isLookAndFeel(UIManager.getSystemLookAndFeelClassName()));
  }
  
  /**
  * @return Returns TRUE if the current look-and-feel is the cross-platform look-and-feel and FALSE otherwise.
  */
  public static boolean isCrossPlatformLookAndFeel()
  {
  	return(isLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()));
  }
  
}
