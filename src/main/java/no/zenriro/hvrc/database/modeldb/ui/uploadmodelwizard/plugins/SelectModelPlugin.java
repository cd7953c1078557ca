/*
 * Plugin contract for picking a model file over a window, with a display name.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard.plugins;

import java.awt.Window;
import java.io.File;

public interface SelectModelPlugin {

    File show(Window owner);

    String getDisplayName();

}
