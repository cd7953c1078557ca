/*
 * Marks a type that can report its PluginInformation metadata.
 */
package no.zenriro.hvrc.utils.plugin;

public interface HasPluginInformation {
    PluginInformation getPluginInformation();
}
