package no.zenriro.hvrc.utils.plugin;

import java.util.Date;

/**
 * Descriptive metadata that a plugin reports about itself.
 */
public interface PluginInformation {
    String getName();
    String getVersion();
    String getStatus();
    Date getBuildDate();
    String getDescription();
    String getCopyright();
}
