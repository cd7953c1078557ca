/*
 * Holds the process-wide list of model-selection plugins. getInstance lazily creates the single
 * manager, configure asks PluginLoader for every SelectModelPlugin found in a folder and replaces
 * the stored list, and getPlugins hands that list out. Until configure has run, getPlugins returns
 * null.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard.plugins;

import java.io.File;
import java.util.List;

import no.zenriro.hvrc.utils.plugin.PluginLoader;
import no.zenriro.hvrc.utils.plugin.PluginLog;

public class SelectModelPluginMgr {

    private List<SelectModelPlugin> plugins;
    private static SelectModelPluginMgr instance;

    private SelectModelPluginMgr() {
    }

    public static SelectModelPluginMgr getInstance() {
        if (instance == null) {
            instance = new SelectModelPluginMgr();
        }
        return instance;
    }

    public void configure(File pluginFolder) {
        PluginLog log = new PluginLog();
        System.out.println(">>> SELECT MODEL PLUGINS FOLDER: " + pluginFolder.getAbsolutePath());
        plugins = PluginLoader.getPluginInstances(pluginFolder, SelectModelPlugin.class, log);
        System.out.println(">>> NUM SELECT MODEL PLUGINS: " + plugins.size());
    }

    public List<SelectModelPlugin> getPlugins() {
        return plugins;
    }

}
