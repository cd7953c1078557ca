/*
 * Configures a CustomFilter with the extensions jpg, jpeg, png and gif, and a description read
 * from a resource bundle.
 */
package no.zenriro.hvrc.utils.file;

import java.util.ResourceBundle;

public class ImageFileFilter extends CustomFilter {

    /**
     * Convenience constructor
     */
    public ImageFileFilter() {
        super("jpg");
        addExtensions("jpeg");
        addExtensions("png");
        addExtensions("gif");

        // ResourceBundle throws MissingResourceException here if the bundle or the
        // Image_file_types key cannot be found.
        this.setDescription(ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Image_file_types"));
    }
}
