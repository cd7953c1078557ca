/*
 * Builds and shows a multi-page wizard for adding a model to a model database, configured through
 * the setters before show is called. show creates three pages, or five in expert mode with icon
 * and meta pages added, and hands them with a result producer to the wizard framework, storing the
 * returned map in result. Once the wizard returns, show clears its own and the pages' references
 * to the owner, database and hidden categories, so the instance holds no database after its first
 * show call. main prepares locale, look and feel, database, loaders and plugins and opens the
 * wizard in expert mode over a blank frame.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.db.DBModelDatabase;
import no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard.plugins.SelectModelPluginMgr;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.adjust.ModelImporter;
import no.zenriro.hvrc.utils.preferences.HostPlatform;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

public class UploadModelWizard {

    private Frame owner;
    private ModelDatabase modelDatabase;
    /**
     * Passed unchanged to the select-model page; stays 7 unless setModelTypes is called.
     */
    private int modelTypes = 7;
    private File modelFile;
    private List<String> hiddenCategories;
    /**
     * Null until show returns a map; afterwards holds the wizard's result without the MODEL,
     * MODEL_ATTRIBUTES and MODEL_ICON entries.
     */
    Map result;
    private String mbI18NResourceBundle;
    /**
     * Adds the icon and meta pages and also keeps hidden categories from being applied, so every
     * category stays visible.
     */
    private boolean expertMode = false;

    public UploadModelWizard(Frame owner, ModelDatabase modelDatabase) {
        this.owner = owner;
        this.modelDatabase = modelDatabase;
    }

    public void setModelTypes(int modelTypes) {
        this.modelTypes = modelTypes;
    }

    public void setModelFile(File modelFile) {
        this.modelFile = modelFile;
    }

    public void setHiddenCategories(List<String> hiddenCategories) {
        this.hiddenCategories = hiddenCategories;
    }

    public void setMBI18NResourceBundle(String mbI18NResBundle) {
        this.mbI18NResourceBundle = mbI18NResBundle;
    }

    public void setExpertMode(boolean e) {
        expertMode = e;
    }

    public void show() {
        // Create wizard
        SelectModelPage selectModelPage = new SelectModelPage(owner);
        selectModelPage.setModelTypes(modelTypes);
        selectModelPage.setModelFile(modelFile);
        ModelDetailsPage modelDetailsPage = new ModelDetailsPage(modelDatabase);
        SelectCategoryPage selectCategoryPage = new SelectCategoryPage(modelDatabase);
        // The tree keeps its own bundle unless one was supplied.
        if (mbI18NResourceBundle != null) {
            selectCategoryPage.mbTree.setMBI18NResourceBundle(mbI18NResourceBundle);
        }
        if (hiddenCategories != null && !expertMode) {
            selectCategoryPage.setHiddenCategories(hiddenCategories);
        }
        WizardPage[] pages = null;
        if (expertMode) {
            IconPage iconPage = new IconPage();
            MetaPage metaPage = new MetaPage();
            pages = new WizardPage[]{selectModelPage, modelDetailsPage, iconPage, metaPage, selectCategoryPage};
        } else {
            pages = new WizardPage[]{selectModelPage, modelDetailsPage, selectCategoryPage};
        }
        // Set image for wizard
        try {
            // The image is put into the global UIManager table, so it also applies to any later
            // wizard; a missing resource leaves the key untouched and a read error is only
            // printed.
            URL url = this.getClass().getClassLoader().getResource("no/zenriro/hvrc/database/modeldb/ui/uploadmodelwizard/images/uploadModelWizard.png");
            if (url != null) {
                UIManager.put("wizard.sidebar.image", ImageIO.read(url));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        ResultProducer resultProducer = new ResultProducer(modelDatabase);
        Wizard wizard = WizardPage.createWizard(pages, resultProducer);
        // Without an owner the framework chooses the placement; otherwise a 693 by 452 window is
        // centred over the owner, e.g. owner at x 100, width 800 gives x = 100 + 400 - 346 = 154,
        // and y 50, height 600 gives y = 50 + 300 - 226 = 124.
        if (owner == null) {
            result = (Map) WizardDisplayer.showWizard(wizard);
        } else {
            Rectangle bounds = owner.getBounds();
            int width = 693;
            int height = 452;
            result = (Map) WizardDisplayer.showWizard(wizard, new Rectangle(bounds.x + bounds.width / 2 - width / 2, bounds.y + bounds.height / 2 - height / 2, width, height));
        }
        // null out references
        modelDatabase = null;
        owner = null;
        hiddenCategories = null;
        selectModelPage.owner = null;
        selectCategoryPage.modelDatabase = null;
        selectCategoryPage.hiddenCategories = null;
        resultProducer.modelDatabase = null;
        // Only these three keys are dropped; every other entry the result producer put in stays
        // readable through result.
        if (result != null) {
            if (result.containsKey("MODEL")) {
                result.remove("MODEL");
            }
            if (result.containsKey("MODEL_ATTRIBUTES")) {
                result.remove("MODEL_ATTRIBUTES");
            }
            if (result.containsKey("MODEL_ICON")) {
                result.remove("MODEL_ICON");
            }

        }
    }

    public static void main(String[] args) {
        // Fixes the locale to US English for this standalone run.
        Locale.setDefault(new Locale.Builder().setLanguage("en").setRegion("US").build());
        try {
            // Any look-and-feel failure is logged and the wizard still opens with the default look
            // and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(UploadModelWizard.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(UploadModelWizard.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(UploadModelWizard.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(UploadModelWizard.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Setup database
        System.setProperty("DB_HOME_PROPERTY", System.getProperty("user.home") + File.separator + ".haldenvr" + File.separator + "haldenvr_data" + File.separator + "modelbank");
        final DBModelDatabase modelDatabase = DBModelDatabase.getInstance();

        // Register model loaders
        ModelImporter.registerAllStableLoaders();
        // IFC loader on 64-bit Windows
        if (HostPlatform.isWindows() && HostPlatform.is64Bit()) {
            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ifc.IfcLoader", null, new String[]{"ifc"});
        }
        // The relative path resolves against the process working directory; the printed absolute
        // path and existence flag show where plugins are looked for.
        File plugins = new File("../../haldenplanner/plugins");
        System.out.println("PLUGINS FOLDER: " + plugins.getAbsolutePath());
        System.out.println("PLUGINS FOLDER EXISTS: " + plugins.exists());
        // Configure SelectModelPluginMgr
        SelectModelPluginMgr.getInstance().configure(plugins);
        // Frame and wizard are built on the event dispatch thread; closing the frame exits the
        // JVM.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setSize(800, 600);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
            UploadModelWizard modelWItem = new UploadModelWizard(frame, modelDatabase);
            modelWItem.setExpertMode(true);
            modelWItem.show();
        });
    }

}
