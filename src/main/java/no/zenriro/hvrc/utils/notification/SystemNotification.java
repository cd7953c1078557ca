package no.zenriro.hvrc.utils.notification;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;

/**
 * Static wrapper around one AWT tray icon. If postNotification is called before initSystemTray, or
 * on a platform without a tray, the message goes to standard output instead.
 */
public final class SystemNotification {
    static Boolean trayInitialised = false;
    static SystemTray systemTray = null;
    static TrayIcon trayIcon = null;

    private SystemNotification() {
        // All static...
    }

    /**
     * Initializes system tray background notification/message facility
     *
     * @param tooltip
     *            text shown when cursor stays over the systray icon
     * @param icon
     *            to show in the systray
     */
    public static void initSystemTray(String tooltip, Image icon) {
        if (isSystemNotificationSupported() == false) {
            return; // Ensure we act fine on a not supported platform
        }
        systemTray = SystemTray.getSystemTray();
        trayIcon = new TrayIcon(icon, tooltip);
        trayIcon.setToolTip(tooltip);
        trayIcon.setImageAutoSize(true);
        try {
            systemTray.add(trayIcon);
        } catch (AWTException e) {
            // Clearing the icon makes later posts fall back to standard output, rather than using
            // an icon that never made it into the tray.
            trayIcon = null;
            System.err.println("SystemNotification: System tray not accessible on this platform");
        }
    }

    /**
     * Posts a systray notification
     *
     * @param message
     *            to post
     */
    public static void postNotification(String message) {
        if (isSystemNotificationSupported() == false || trayIcon == null) {
            System.out.println("Notification: " + message);
            return; // Ensure we act fine on a not supported platform
        }
        try {
            // The tooltip given to initSystemTray doubles as the message title.
            trayIcon.displayMessage(trayIcon.getToolTip(), message, TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            System.err.println("SystemNotification: Failed to post: " + message);
            System.err.println("SystemNotification: " + e.getLocalizedMessage());
        }
    }

    /**
     * @return true if system notifications are supported on the current platform
     */
    public static boolean isSystemNotificationSupported() {
        return !GraphicsEnvironment.isHeadless() && SystemTray.isSupported();
    }
}
