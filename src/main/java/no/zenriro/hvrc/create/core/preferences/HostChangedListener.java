package no.zenriro.hvrc.create.core.preferences;

/**
 * Told by the preferences window when the user has chosen another CREATE server host.
 */
public interface HostChangedListener {

    void hostChanged();
}
