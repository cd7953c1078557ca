/*
 * Batch tool that lifts models stored in the model database so their lowest point sits at a chosen
 * height. moveWithUI connects to the database; unzipAllData exports and unpacks every item into
 * the working folder and measures the bottom of each item's wrl file. The modal UI then lists the
 * models whose bottom lies below the Miny threshold for the user to tick. For each ticked entry,
 * move wraps the VRML text in a Transform that shifts it by Miny minus the measured bottom and
 * checks that the result still loads. createZipAndUpdateDatabase then rezips the folder and writes
 * it back into the item's data column.
 */
package no.zenriro.hvrc.database.modeldb.util;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.database.modeldb.db.data.Item;
import no.zenriro.hvrc.database.modeldb.db.derby.hibernate.DBManager;
import no.zenriro.hvrc.database.modeldb.db.derby.hibernate.ModelDBHibernateUtil;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.JTextFieldFloatBinding;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.IOUtils;
import no.zenriro.hvrc.utils.zip.ZipHelper;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jogamp.java3d.loaders.Scene;

/**
 * Fix lower Y coordinate.
 */
public class ModelYChanger {

    /**
     * Database folder used only by main; moveWithUI takes the folder as a parameter.
     */
    private static final String DB_HOME = "C:\\Users\\jdoe\\.haldenvr\\haldenvr_data\\modelbank";

    public static void main(String[] args) {
        moveWithUI(new File("C:\\temp\\batch_update_models"), DB_HOME);
        
        // Ends the process explicitly because the dialogs created along the way are hidden but not
        // disposed, which keeps the Swing event thread alive.
        System.exit(0);
    }
    
    /**
     * @param workingDir folder for doing work
     * @param dbHome database folder
     */
    public static void moveWithUI(File workingDir, String dbHome) {
        // The working folder receives each exported zip and unpacked item folder; "out" receives
        // the rebuilt zips.
        workingDir.mkdirs();

        File outputDir = new File(workingDir, "out");
        outputDir.mkdirs();


        // Setup database
        System.setProperty("DB_HOME_PROPERTY", dbHome);
        DBManager manager = new DBManager();
        if (!manager.checkConnection()) {
            System.err.println("Warning:  failed to connect to database!");
            return;
        }
        
        // Any throwable from the batch is only printed, and the database is shut down in every
        // case.
        try {
            moveAll(workingDir, outputDir, manager);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            manager.shutdown();
        }
    }

    /**
     * For each ticked entry the offset is Miny minus the measured bottom, e.g. bottom -0.25 with
     * Miny 0.001 gives 0.251 and bottom 0.0 gives 0.001, so both end at 0.001. An exception for
     * one entry is printed and the loop moves on; n counts entries whose file was moved and whose
     * database row was written without error.
     */
    private static boolean moveAll(File workingDir, File outputDir, DBManager manager) {
        List<UnzippedEntry> unzippedEntries = unzipAllData(workingDir, manager);

        UI ui = new UI(unzippedEntries);
        int n = 0;
        // Closing the dialog without OK leaves okPressed false, so nothing is changed and the
        // message reports 0.
        if (ui.okPressed) {
            for (UnzippedEntry entry : ui.getFilteredEntries()) {
                try {
                    File wrlFileIn = entry.wrlFileIn;
                    // miny is read after the dialog closed, so the last value typed is the one
                    // applied to every ticked entry.
                    if (move(wrlFileIn, -entry.lowerY+ui.miny.get())) {
                        createZipAndUpdateDatabase(outputDir, entry, wrlFileIn);
                        n++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        JOptionPane.showMessageDialog(null, n+" models changed");
        System.out.println("done");
        return false;
    }
    
    private static void createZipAndUpdateDatabase(File outputDir, UnzippedEntry entry, File wrlFileIn) throws IOException, SQLException {
        // Create new zip
        new ZipHelper().makeZipOfDirectory(entry.mainFolder, outputDir.getAbsolutePath());
        // The zip is looked up by the wrl base name, which unzipAllData derives from the main
        // folder name.
        File outputFile = new File(outputDir, FileUtils.getBaseName(wrlFileIn.getPath())+".zip");
        // Insert back to database
        try (FileInputStream inputStream = new FileInputStream(outputFile)) {
            // Works in the factory's current session inside one transaction; the session is closed
            // in finally if it is still open.
            Session session = ModelDBHibernateUtil.getSessionFactory().getCurrentSession();
            Transaction tx = session.beginTransaction();
            try {
                // read the binary data through a blob
                byte[] data = session.getLobHelper().createBlob(inputStream, outputFile.length()).getBytes(1, (int) outputFile.length());
                // The id is an int taken from the database listing, so only that item's data
                // column is replaced.
                session.createQuery("update Item itm set itm.data = :newData where itm.id = " + entry.itemId).setBinary("newData", data).executeUpdate();
                tx.commit();
            } catch (RuntimeException | SQLException e) {
                tx.rollback();
                throw e;
            } finally {
                if (session.isOpen()) {
                    session.close();
                }
            }
        }
    }

    /**
     * Puts a transform around the contents of the vrml file to move it up in y space
     *
     * @param wrlFile the wrl file to read/write
     * @param offset the y translation to apply
     * @return true if the file was adjusted
     */
    static boolean move(File wrlFile, float offset) {
        // The wrapped copy is written beside the original and reloaded; only if it loads into a
        // bounding box is the original deleted and replaced by it. On failure the original stays
        // and the adjusted copy is left behind.
        File adjusted = new File(getAdjustedVrmlFileName(wrlFile));
        move(wrlFile, adjusted, offset);
        if (getBBox(adjusted) != null) {
            try {
                Files.delete(wrlFile.toPath());
                Files.move(adjusted.toPath(), wrlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("Failed to insert adjustment Transform correctly "+wrlFile);
        }
        return false;
    }

    /**
     * @param wrlFilename the wrl file
     * @return the path without extension, suffixed with "_adjusted.wrl"
     */
    private static String getAdjustedVrmlFileName(File wrlFilename) {
        return FileUtils.removeExt(wrlFilename.getPath())+"_adjusted.wrl";
    }
    
    /**
     *
     * @param wrlFile the file in question
     * @return the bbox of the model in center coordinates
     */
    public static BBox getBBox(File wrlFile) {
        // A load failure comes back as an Error scene rather than an exception, and like a
        // malformed URL it yields null.
        try {
            Scene scn = PluggableLoader.load(wrlFile.toURI().toURL());
            if (scn instanceof PluggableLoader.Error) {
                System.err.println("Failed to load "+wrlFile+" "+scn);
            }
            else {
                return new BBox(BoundingBoxHelper.getBoundingBox(scn.getSceneGroup()));
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads and writes the text as UTF-8; any exception is printed and swallowed, so the reload in
     * the caller is the only failure check.
     */
    private static void move(File wrlFile, File adjustedFile, float offset) {
        try (FileInputStream fin = new FileInputStream(wrlFile)) {
            byte[] data = IOUtils.readFully(fin);
            String str = insertAdjustmenTransform(new String(data, StandardCharsets.UTF_8), offset);

            try (FileOutputStream fout = new FileOutputStream(adjustedFile)) {
                fout.write(str.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *
     * @param in the VRML input to wrap in an adjustment Transform
     * @return input + adjustment Transform
     */
    private static String insertAdjustmenTransform(String in, float deltay) {
        int x = findStartIndex(in);
        String s = in.substring(0, x)
                + "Transform { "
                + "translation 0 " + deltay + " 0 "
                + "children [\n"
                + in.substring(x);
        // might be trailing whitespace, so use the last closing bracket
        int closeBracketIndex = s.lastIndexOf("}") + 1;
        // in case of trailing ROUTE statements
        int routePos = s.indexOf("ROUTE");
        if (routePos >= 0) {
            closeBracketIndex = Math.min(routePos, closeBracketIndex);
        }
        String res = s.substring(0, closeBracketIndex) + "\n] } " + s.substring(closeBracketIndex);
        return res;
    }

    /**
     * @param s
     * @return index into s of first char after whitespace and comments
     */
    private static int findStartIndex(String s) {
        // Alternates between skipping whitespace and skipping a "#" comment up to its line end
        // until some other character is reached, so header and comment lines stay above the new
        // Transform.
        int i = 0;
        while (true) {
            i = eat(s, i, ' ', '\t', '\n', '\r');
            if (s.charAt(i) == '#') {
                i = eatUntil(s, i, '\n', '\r');
            } else {
                return i;
            }
        }
    }

    /**
     * Returns the first index at or after i whose character is not in cs, or the string length if
     * every remaining character is in cs.
     */
    private static int eat(String s, int i, char... cs) {
        for (int x = i; x < s.length(); x++) {
            if (!ArrayUtils.contains(cs, s.charAt(x))) {
                return x;
            }
        }
        return s.length();
    }

    /**
     * Returns the first index at or after i whose character is in cs, or the string length if none
     * is.
     */
    private static int eatUntil(String s, int i, char... cs) {
        for (int x = i; x < s.length(); x++) {
            if (ArrayUtils.contains(cs, s.charAt(x))) {
                return x;
            }
        }
        return s.length();
    }

    /**
     * For each item the data is saved as "<id>.zip" in the directory and unpacked into folder
     * "<id>"; the first subfolder is taken as the main folder, with a wrl file expected under the
     * folder's own name. An item that throws is printed and gets no entry. The progress dialog is
     * non-modal, so the loop runs while it shows.
     */
    private static List<UnzippedEntry> unzipAllData(File directory, DBManager mgr) {
        List<UnzippedEntry> unzippedEntries = new ArrayList<>();
        // Get all items from database
        List<Item> items = mgr.listItems();
        // create a progress bar
        JProgressBar pb = new JProgressBar(0, items.size());
        JDialog dialog = new JDialog((JFrame) null,  "Extracting models from database", false);
        dialog.add(pb);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        // unzip them all and store their info
        for (Item i : items) {
            try {
                System.out.println("item: " + i.getId() + " " + i);
                File exportFile = new File(directory, i.getId() + ".zip");
                mgr.saveItemDataToFile(i.getId(), exportFile);
                File itemFolder = new File(directory, "" + i.getId());
                itemFolder.mkdirs();
                ZipHelper.unzip(exportFile, itemFolder);
                // Find directories in unzipped folder
                File[] listOfFiles = itemFolder.listFiles((File current) -> {
                    return current.isDirectory();
                });
                if (listOfFiles.length > 0) {
                    File mainFolder = listOfFiles[0]; // Take the first folder
                    File wrlFile = new File(mainFolder, FileUtils.getBaseName(mainFolder) + ".wrl");
                    // Measured before any change; the same value drives both the list filter and
                    // the offset.
                    float lowerBBoxY = getLowerY(wrlFile);
                    unzippedEntries.add(new UnzippedEntry(i.getId(), i.getName(), mainFolder, wrlFile, lowerBBoxY));
                } else {
                    System.err.println("  failed to find first folder");
                }
                // update progress bar
                pb.setValue(items.indexOf(i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        dialog.setVisible(false);
        return unzippedEntries;
    }

    public static float getLowerY(File wrlFile) {
        BBox bbox = getBBox(wrlFile);

        // An empty box maps to Float.MAX_VALUE, which is never below miny, so such models are
        // never listed.
        return bbox.isEmpty()
                ? Float.MAX_VALUE
                : bbox.getLowerCenter().y;
    }

    /**
     * Keeps input order and uses strict less-than: with miny 0.001, bottoms 0.0 and -2 are kept
     * while 0.001 and 0.5 are dropped.
     */
    static List<UnzippedEntry> removeCorrectModels(List<UnzippedEntry> allEntries, float miny) {
        List<UnzippedEntry> filtered = new ArrayList<>();
        for (UnzippedEntry e : allEntries) {
            if (e.lowerY < miny) {
                filtered.add(e);
            }
        }
        return filtered;
    }
    
    static class UnzippedEntry {

        final int itemId;
        final String itemName;
        File mainFolder;
        final File wrlFileIn;
        /**
         * The bottom measured at export time; it is not updated after the file is moved.
         */
        private float lowerY;

        UnzippedEntry(int itemId, String itemName, File mainFolder, File wrlFileIn, float lowerY) {
            this.itemId = itemId;
            this.itemName = itemName;
            this.mainFolder = mainFolder;
            this.wrlFileIn = wrlFileIn;
            this.lowerY = lowerY;
        }
    }

    /**
     * The constructor blocks until the modal dialog is hidden by OK or closed. Editing the text
     * field changes miny, which rebuilds the list through ownerPropertyChange.
     */
    static class UI extends DefaultPropertyOwner {

        public final Property<Float> miny = addObjectProperty("Miny", 0.001f);
        JDialog jDialog = new JDialog((JFrame) null, "Select models to fix", true);
        JPanel listPnl = new JPanel(new MigLayout("fill", "", ""));
        JScrollPane scrollPane = new JScrollPane(listPnl);
        Map<JCheckBox, UnzippedEntry> checkBoxEntryMap = new HashMap<>();
        private List<UnzippedEntry> unzippedEntries;
        boolean okPressed = false;

        UI(List<UnzippedEntry> unzippedEntries) {
            this.unzippedEntries = unzippedEntries;
            updateListPnl();
            JTextField tf = new JTextField();
            new JTextFieldFloatBinding(tf, miny);
            JPanel buttPnl = new JPanel(new MigLayout("", "", ""));
            buttPnl.add(tf, "growx, wrap");
            // All and None act only on the checkboxes currently listed.
            buttPnl.add(new JButton(new LambdaAction("All", () -> checkBoxEntryMap.keySet().stream().forEach((cb) -> cb.setSelected(true)))), "split 3");
            buttPnl.add(new JButton(new LambdaAction("None", () -> checkBoxEntryMap.keySet().stream().forEach((cb) -> cb.setSelected(false)))));
            buttPnl.add(new JButton(new LambdaAction("OK", () -> {
                okPressed = true;
                jDialog.setVisible(false);
            })));
            jDialog.add(scrollPane, BorderLayout.CENTER);
            jDialog.add(buttPnl, BorderLayout.SOUTH);
            jDialog.setSize(600, 600);
            jDialog.setLocationRelativeTo(null);
            jDialog.setVisible(true);
        }

        @Override
        protected void ownerPropertyChange(PropertyChangeEvent evt) {
            super.ownerPropertyChange(evt);
            if (evt.getSource() == miny) {
                updateListPnl();
            }
        }

        /**
         * Iterates a HashMap, so entries come back in no particular order and moveAll processes
         * them in that order.
         */
        List<UnzippedEntry> getFilteredEntries() {
            List<UnzippedEntry> res = new ArrayList<>();
            for (Map.Entry<JCheckBox, UnzippedEntry> e : checkBoxEntryMap.entrySet()) {
                if (e.getKey().isSelected()) {
                    res.add(e.getValue());
                }
            }
            return res;
        }

        /**
         * Clears the map as well as the panel, so ticks made before a miny change are lost and
         * every new checkbox starts unticked. A jpg with the wrl's base name, if present, is shown
         * before its checkbox.
         */
        private void updateListPnl() {
            List<UnzippedEntry> filteredEntries = removeCorrectModels(unzippedEntries, miny.get());
            listPnl.removeAll();
            checkBoxEntryMap.clear();
            for (UnzippedEntry e : filteredEntries) {
                String str = " (" + e.lowerY + "m)";
                JCheckBox cb = new JCheckBox(e.itemName + str);
                File screenshot = FileUtils.toNewExtension(e.wrlFileIn, "jpg");
                if (screenshot.exists()) {
                    try {
                        BufferedImage img = ImageIO.read(screenshot);
                        JLabel jl = new JLabel(new ImageIcon(img));
                        listPnl.add(jl);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                listPnl.add(cb, "pushx, wrap");
                checkBoxEntryMap.put(cb, e);
                listPnl.validate();
                listPnl.invalidate();
                listPnl.revalidate();
            }
            // The scroll step is about a third of an average row: preferred height 900 with 10
            // entries gives 900 / 30 = 30 pixels, and Math.max keeps an empty list from dividing
            // by zero.
            scrollPane.getVerticalScrollBar().setUnitIncrement(listPnl.getPreferredSize().height / (3 * Math.max(1, filteredEntries.size())));
            scrollPane.repaint();
        }
    }
}
