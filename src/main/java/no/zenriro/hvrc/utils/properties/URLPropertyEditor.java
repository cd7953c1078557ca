/*
 * Converts URL property values to and from text: getAsText gives the URL's external form or empty
 * text for null, while setAsText trims its input and parses it, with null or blank text giving
 * null.
 */
package no.zenriro.hvrc.utils.properties;

import java.beans.PropertyEditorSupport;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Edits URL properties as text. An empty text means no URL.
 */
public class URLPropertyEditor extends PropertyEditorSupport {

    @Override
    public String getAsText() {
        Object value = getValue();
        return value == null ? "" : ((URL) value).toExternalForm();
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        if (text == null || text.trim().isEmpty()) {
            setValue(null);
            return;
        }
        try {
            setValue(new URL(text.trim()));
        } catch (MalformedURLException e) {
            // MalformedURLException is checked and cannot leave setAsText, so it is rethrown as
            // IllegalArgumentException with the same message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
