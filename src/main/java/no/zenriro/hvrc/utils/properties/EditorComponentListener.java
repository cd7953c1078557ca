package no.zenriro.hvrc.utils.properties;

/**
 * Editor component listener.
 */
public interface EditorComponentListener {

    /**
     * Set editor component event.
     *
     * @param  eventObject  Incoming event.
     */
    void setEditorComponentEvent(EditorComponentEvent eventObject);
}
