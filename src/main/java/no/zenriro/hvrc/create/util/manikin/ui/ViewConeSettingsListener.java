package no.zenriro.hvrc.create.util.manikin.ui;

/** Receives settings from the view cone dialog. */
public interface ViewConeSettingsListener {

    /**
     * Called after each spinner change, with all four current settings.
     */
    void viewConeSettingsEvent(ViewConeSettingsEvent event);

}
