package no.zenriro.hvrc.create.modelbank.ui.tags;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.create.core.tags.TagsI18N;
import no.zenriro.hvrc.create.modelbank.ModelBankI18N;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ui.CategoryIcon;
import no.zenriro.hvrc.database.modeldb.ui.IconPanel;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankPanel;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconListener;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;

/**
 * GUI tool that allows to assign an existing predefined set of tags to models.
 */
public class TagPanel implements ReadOnlyMBPanel.SelectionListener, ReadOnlyMBPanel.StructureListener {

    private final static Logger log = Logger.getLogger(TagPanel.class.getName());
    private JPanel mainPanel;
    private final ModelDatabase modelDatabase;
    // GUI model bank tree component
    private final ReadOnlyMBPanel modelBank;
    // Models selection list data model
    private final DefaultListModel<String> selectionModel = new DefaultListModel<>();
    // GUI components displaying selection data model
    private final JList<String> selection = new JList<>();
    // Selected models data structure
    private final HashMap<String, Model> map = new HashMap<>();
    // Data model for selected and available tags
    private final DefaultListModel<Tag> selectedTagsModel = new DefaultListModel<>();
    private final DefaultListModel<Tag> availableTagsModel = new DefaultListModel<>();
    // The list of tags data
    private final List<Tag> tags = new ArrayList<>();
    // A list of tag changes listeners
    private final List<TagChangeListener> tagChangeListeners = new ArrayList<>();

    /**
     * Creates a panel to manipulate the tags.
     * 
     * @param modelDatabase The database that this panel should use to access the remote database with.
     * @param mbTags The existing set of tag
     */
    public TagPanel(ModelDatabase modelDatabase, List<Tag> mbTags) {
        this.modelDatabase = modelDatabase;
        this.modelBank = new ReadOnlyMBPanel(modelDatabase, modelDatabase.getCategoryStructureURL());
        init(mbTags);
    }

    /**
     * Creates a panel to manipulate the tags.
     * 
     * @param mbp an existing model bank panel from which the model database and model bank
     * categories URLs will be the same.
     * @param mbTags Tags of the database
     */
    public TagPanel(ModelBankPanel mbp, List<Tag> mbTags) {
        this.modelDatabase = mbp.getModelDatabase();
        // Reuses the URL and tree string of the given panel, so both show the same category
        // structure.
        this.modelBank = new ReadOnlyMBPanel(mbp.getModelDatabase(), mbp.getModelBankTree().getUrlString(), mbp.getModelBankTree().getTreeString());
        init(mbTags);
    }

    private void init(List<Tag> mbTags) {
        // Initialize tags
        mbTags.forEach(tag -> tags.add(tag));
        modelBank.setEnabled(true);
        // Set listeners
        this.modelBank.addSelectionListener(this);
        this.modelBank.addStructureListener(this);
        this.modelBank.setPreferredSize(new Dimension(300, 600));
        // Create main panel
        mainPanel = new JPanel(new BorderLayout());
        initComponents();
    }

    private void initComponents() {
        // MigLayout panel
        JPanel dbTagSelectionPanel = new JPanel();
        dbTagSelectionPanel.setLayout(new MigLayout("fill"));
        /********** Tags panel **********/
        JPanel listsPanel = new JPanel();
        listsPanel.setLayout(new MigLayout("filly"));
            /* This renderer displays tags by their name. */
        DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object cellvalue, int index, boolean isSelected, boolean cellHasFocus) {
                // Tags are displayed by name. Any other value is rendered unchanged.
                if (cellvalue instanceof Tag) {
                    cellvalue = ((Tag) cellvalue).name;
                }

                return super.getListCellRendererComponent(list, cellvalue, index,
                        isSelected, cellHasFocus);
            }
        };
            /*---Available tags panel---*/
        final JList_<Tag> availableTags = new JList_<>();
        availableTags.setCellRenderer(renderer);
        // Initially every tag is available and none is selected.
        tags.forEach(t -> availableTagsModel.addElement(t));
        availableTags.setModel(availableTagsModel);
        JScrollPane availableTagsScrollPane = new JScrollPane(availableTags, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        availableTagsScrollPane.setPreferredSize(new Dimension(200, 160));
        availableTags.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only left-button double (or more) clicks move a tag. Single clicks just change
                // the list selection used by the arrow buttons.
                if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() > 1)) {
                    selectTag(getTagAtPoint(new Point(e.getX(), e.getY()), availableTags));
                }
            }
        });
        JPanel availablePanel = new JPanel(new MigLayout("fill"));
        TitledBorder availablePanelBorder = BorderFactory.createTitledBorder(TagsI18N.getString("Available_Tags") + ":");
        availablePanelBorder.setBorder(BorderFactory.createEmptyBorder());
        availablePanel.setBorder(availablePanelBorder);
        availablePanel.add(availableTagsScrollPane, "grow");
            /*---Selected tags panel---*/
        final JList_<Tag> selectedTags = new JList_<>();
        selectedTags.setCellRenderer(renderer);
        selectedTags.setModel(selectedTagsModel);
        JScrollPane selectedTagsScrollPane = new JScrollPane(selectedTags, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        selectedTagsScrollPane.setPreferredSize(new Dimension(200, 160));
        selectedTags.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() > 1)) {
                    deselectTag(getTagAtPoint(new Point(e.getX(), e.getY()), selectedTags));
                }
            }
        });
        JPanel selectedTagsPanel = new JPanel(new MigLayout("fill"));
        TitledBorder selectedTagsPanelBorder = BorderFactory.createTitledBorder(TagsI18N.getString("Selected_Tags") + ":");
        selectedTagsPanelBorder.setBorder(BorderFactory.createEmptyBorder());
        selectedTagsPanel.setBorder(selectedTagsPanelBorder);
        selectedTagsPanel.add(selectedTagsScrollPane, "grow");
            /*---Arrow buttons panel---*/
        JPanel arrowsPanel = new JPanel();
        arrowsPanel.setLayout(new MigLayout("gapy 0"));
        JButton addButton = new JButton(">");
        addButton.addActionListener(ae -> {
            // Move all selected available tags into the selected tags list
            availableTags.getSelectedValuesList().forEach(tag -> {
                selectTag(tag);
            });
        });
        JButton removeButton = new JButton("<");
        removeButton.addActionListener(ae -> {
            // Move all selected selected tags into the available tags list
            selectedTags.getSelectedValuesList().forEach(tag -> {
                deselectTag(tag);
            });
        });
        arrowsPanel.add(addButton, "gapy 30, wrap");
        arrowsPanel.add(removeButton, "wrap");
        // Tags panels layout
        listsPanel.add(availablePanel, "dock west, growy, shrinkx 0");
        listsPanel.add(arrowsPanel, "alignx center, aligny top, growx 0, shrinkx 0");
        listsPanel.add(selectedTagsPanel, "dock east, growy, shrinkx 0");
        dbTagSelectionPanel.add(listsPanel, "grow, wrap");
        /********** Selected models panel **********/
        JPanel selectionPanel = new JPanel();
        selectionPanel.setLayout(new MigLayout("fill, ins 0"));
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("fill, ins n n 0 n"));
        TitledBorder titleBorder = BorderFactory.createTitledBorder(ModelBankI18N.get("Selected_Models") + ":");
        titleBorder.setBorder(BorderFactory.createEmptyBorder());
        panel.setBorder(titleBorder);
        // Create the selection data model to be updated
        selection.setModel(selectionModel);
        panel.add(new JScrollPane(selection, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), "grow, wrap, push");
        JButton removeModelsButton = new JButton("-");
        removeModelsButton.setMinimumSize(new Dimension(34, 28));
        removeModelsButton.setPreferredSize(new Dimension(36, 28));
        removeModelsButton.putClientProperty("JButton.buttonType", "square");
        removeModelsButton.addActionListener(ae -> {
            // The icon is looked up through map before the path is removed from it. Reversing the
            // order would pass null to getModelIcon and leave the icon marked.
            for (String path : selection.getSelectedValuesList()) {
                ModelIcon icon = modelBank.getModelIcon(map.get(path));
                if (icon != null) {
                    icon.setLoaded(false);
                }
                map.remove(path);
                selectionModel.removeElement(path);
            }
        });
        JButton clearButton = new JButton(ModelBankI18N.get("Clear_All"));
        clearButton.setMinimumSize(new Dimension(50, 28));
        clearButton.setPreferredSize(new Dimension(100, 28));
        clearButton.putClientProperty("JButton.buttonType", "square");
        clearButton.addActionListener(ae -> clearSelectedModels());
        panel.add(removeModelsButton, "aligny bottom, split 2");
        panel.add(clearButton, "");
        selectionPanel.add(panel, "grow, push, spany 2");
        // ----- Action choise panel -------
        JPanel actionChoisePanel = new JPanel();
        TitledBorder actionChoisePanelborder = BorderFactory.createTitledBorder(ModelBankI18N.get("Choose_Action") + ":");
        actionChoisePanelborder.setBorder(BorderFactory.createEmptyBorder());
        actionChoisePanel.setBorder(actionChoisePanelborder);
        actionChoisePanel.setLayout(new MigLayout("wrap 1, insets n"));
        JRadioButton addTagsRadio = new JRadioButton(TagsI18N.getString("Add_Tags_To") + " " + ModelBankI18N.get("Models"));
        JRadioButton removeTagsRadio = new JRadioButton(TagsI18N.getString("Remove_Tags_From") + " " + ModelBankI18N.get("Models"));
        ButtonGroup group = new ButtonGroup();
        group.add(addTagsRadio);
        group.add(removeTagsRadio);
        addTagsRadio.setSelected(true);
        actionChoisePanel.add(addTagsRadio);
        actionChoisePanel.add(removeTagsRadio);
        selectionPanel.add(actionChoisePanel, "aligny top, wrap, gapafter 0");
        // ----- Apply button ------
        JButton applyButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Apply"));
        applyButton.addActionListener(ae -> {
            // Validate selected tags (if any)
            if (selectedTagsModel.isEmpty()) {
                JOptionPane.showMessageDialog(mainPanel, TagsI18N.getString("You_Must_Select_At_Least_One_Tag"), "", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Validate selected models (if any)
            if (map.isEmpty()) {
                JOptionPane.showMessageDialog(mainPanel, ModelBankI18N.get("You_Must_Select_At_Least_One_Model"), "", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The radio group holds two buttons and starts with "add" selected, so false here
            // always means remove.
            boolean add = addTagsRadio.isSelected();
            String query = (add ? ModelBankI18N.get("Are_You_Sure_You_Want_To_Add_The_Tags_To_The_Models") : ModelBankI18N.get("Are_You_Sure_You_Want_To_Remove_The_Tags_From_The_Models")) + "?";
            query += "\n" + ModelBankI18N.get("NOTE") + ": " + ModelBankI18N.get("This_Action_Can_Not_Be_Undone") + "!";
            if (JOptionPane.showConfirmDialog(mainPanel, query, ModelBankI18N.get("Confirmation_Request"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
            // Now we call function to upload tags
            List<String> selectedTagStrings = new ArrayList<>();
            // Names are collected in the order of the selected list. They are re-sorted per model
            // before upload.
            for (int i = 0; i < selectedTagsModel.size(); i++) {
                selectedTagStrings.add(selectedTagsModel.getElementAt(i).name);
            }
            uploadTags(add, selectedTagStrings);
        });
        selectionPanel.add(applyButton, "gapbottom 5, alignx right");
        dbTagSelectionPanel.add(selectionPanel, "grow");
        // Set panels preferred size
        int prefWidth = IconPanel.getLargeIconWidth() * 3 + 25;
        modelBank.setPreferredSize(new Dimension(prefWidth + 10, 600));
        modelBank.setSize(new Dimension(prefWidth, 600));
        // Create the splitPane
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, modelBank, dbTagSelectionPanel);
        splitPane.setDividerSize(2);
        // Disabling the split pane stops the divider from being dragged.
        splitPane.setEnabled(false);
        splitPane.setContinuousLayout(false);
        splitPane.setOneTouchExpandable(false);
        // A weight of 1 gives all extra width to the model bank on the left.
        splitPane.setResizeWeight(1);
        splitPane.setDoubleBuffered(true);
        splitPane.resetToPreferredSizes();
        splitPane.revalidate();
        splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        mainPanel.add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Icons are un-marked before map is cleared, because setModelsSelected finds the icons through
     * map's values.
     */
    private void clearSelectedModels() {
        selectionModel.clear();
        setModelsSelected(false);
        map.clear();
    }

    private void resetSelectedTags() {
        // deselectTag removes element 0 each time, so the loop ends when the selected list is
        // empty. Every tag goes back to the end of the available list.
        while (!selectedTagsModel.isEmpty()) {
            deselectTag(selectedTagsModel.getElementAt(0));
        }
    }

    private void selectTag(Tag tag) {
        moveTag(tag, availableTagsModel, selectedTagsModel);
    }

    private void deselectTag(Tag tag) {
        moveTag(tag, selectedTagsModel, availableTagsModel);
    }

    /**
     * Keeps each tag in exactly one of the two lists. Nothing happens for null, which is what a
     * double-click on empty list space yields, or when dest already holds the tag.
     */
    private void moveTag(Tag tag, DefaultListModel<Tag> src, DefaultListModel<Tag> dest) {
        if ((tag != null) && (!dest.contains(tag))) {
            dest.addElement(tag);
            src.removeElement(tag);
        }
    }

    /**
     * locationToIndex returns the nearest cell even for a point below the last row. The bounds
     * check restricts the result to a click inside a cell, and null is returned otherwise. An
     * empty list gives -1.
     */
    private <T extends Object> T getTagAtPoint(Point p, JList<T> list) {
        int index = list.locationToIndex(p);
        if (index != -1) {
            Rectangle cellBounds = list.getCellBounds(index, index);
            if (cellBounds.contains(p)) {
                return list.getModel().getElementAt(index);
            }
        }
        return null;
    }

    private void setModelsSelected(boolean select) {
        for (Model m : map.values()) {
            final ModelIcon modelIcon = modelBank.getModelIcon(m);
            if (modelIcon != null) {
                modelIcon.setLoaded(select);
            }
        }
    }

    public ModelBankPanel getModelBank() {
        return modelBank;
    }

    /**
     * Adds a listener for a change in the tag collection.
     * 
     * @param tcl 
     */
    public void addTagsChangedListener(TagChangeListener tcl) {
        tagChangeListeners.add(tcl);
    }

    /**
     * Adds a listener for model icons.
     * 
     * @param mil
     */
    public void addModelIconListener(ModelIconListener mil) {
        modelBank.addModelIconListener(mil);
    }

    /**
     * Update the underlying model bank tree with a new tree string.
     */
    public void updateMBTree(String treeString) {
        modelBank.setTreeString(treeString);
        modelBank.updateTree();
    }

    /**
     * Reset selected tags and remove all selected models. Ready to start a new
     * tag assign.
     */
    public void resetAll() {
        resetSelectedTags();
        clearSelectedModels();
        // Moves the tree back to its root so the next assignment starts from the top.
        TreePath rootPath = new TreePath(modelBank.getModelBankTree().getRoot().getPath());
        modelBank.setSelectedTreePath(rootPath);
    }

    public boolean hasUserSelection() {
        // This is true when either a model or a tag is chosen, not only when both are.
        return !(selectionModel.isEmpty() && selectedTagsModel.isEmpty());
    }

    @Override
    public void modelSelected(Model model, boolean add) {
        if (add) {
            // The model path is the key of both map and the visible list, so selecting the same
            // model twice adds it once. The list then scrolls to the newly appended row.
            if (!map.containsKey(model.getPath())) {
                map.put(model.getPath(), model);
                selectionModel.addElement(model.getPath());
                selection.ensureIndexIsVisible(selectionModel.size() - 1);
            }
        } else {
            map.remove(model.getPath());
            selectionModel.removeElement(model.getPath());
        }
    }

    /**
     * Called each time a model icon is created in the tree.
     * <BR><BR>
     * If the model referenced in the argument has already been selected its
     * icon will appear as loaded in the tree.
     * 
     * @param mi
     *            the generated model icon
     */
    @Override
    public void modelIconCreated(ModelIcon mi) {
        // Icons may be created after their model was selected, for example when a category is
        // opened later. They are marked here so the tree matches the selection.
        if (map.containsKey(mi.getModel().getPath())) {
            mi.setLoaded(true);
        }
    }

    @Override
    public void categoryIconCreated(CategoryIcon ci) {
    }

    public JPanel getPanel() {
        return mainPanel;
    }

    // This routine is called when the Apply button is clicked.
    private void uploadTags(boolean add, List<String> tags) {
        log.log(Level.INFO, "{0} these tags:", add ? "Add " : "Remove ");
        tags.forEach(tag -> {
            log.log(Level.INFO, "{0}", tag);
        });
        log.log(Level.INFO, "{0} these objects", add ? "To " : "From ");
        // This is a view backed by map, not a snapshot, so the worker reads the selection as it
        // stands when it runs. clearSelectedModels is only reached after both loops have finished
        // with it.
        Set<Map.Entry<String, Model>> entries = map.entrySet();
        entries.forEach(entry -> {
            log.log(Level.INFO, " {0}", entry.getKey());
        });
        log.log(Level.INFO, "");
        
        final ProgressMonitor waitDialog = new ProgressMonitor(SwingUtilities.getWindowAncestor(mainPanel),
                TagsI18N.getString("Updating_Tags"));
        final SwingWorker sw = new SwingWorker() {
            
            @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION", justification = "Better safe than sorry")
            @Override
            public Object construct() {
                // All models are read and their new tag strings are computed before anything is
                // written. An exception while reading therefore leaves every model on the server
                // unchanged.
                HashMap<Model, String> uploadMap = new HashMap<>();
                try {
                    waitDialog.setProgress("...");
                    // Prepare the entries that should be uploaded
                    log.log(Level.FINE, "Processing entries to upload");
                    for (Map.Entry<String, Model> entry : entries) {
                        log.log(Level.FINE, "{0}", entry.getValue().getName());
                        // Current tags in model bank string
                        String str[] = getTags(entry.getValue().getModelURL());
                        List<String> finalTags = new ArrayList<>();
                        // Arrays.asList is fixed-size, so it is copied into an ArrayList to allow
                        // the add and remove below.
                        finalTags.addAll(Arrays.asList(str));
                        int originalSize = finalTags.size();
                        if (add) {
                            // Add tags selected to model's tags but don't add duplicates
                            tags.stream().filter(t -> !finalTags.contains(t)).forEach(finalTags::add);
                        } else { // remove
                            // Remove tags selected from model's tags
                            tags.forEach(finalTags::remove);
                        }
                        // Check whether string will be committed to server
                        boolean commitTagsString = (originalSize != finalTags.size());
                        log.log(Level.FINE, "Should tag string be committed to server = {0}", commitTagsString);
                        if (commitTagsString) {
                            // Sort the final tags
                            String sortedTags[] = finalTags.toArray(new String[finalTags.size()]);
                            Arrays.sort(sortedTags);
                            String finalTagsStr = TagUtils.combine(sortedTags);
                            uploadMap.put(entry.getValue(), finalTagsStr);
                            log.log(Level.FINE, "String to commit to server: [{0}]", finalTagsStr);
                        }
                    }
                    // Upload the set of attributes
                    for (Map.Entry<Model, String> uploadMapEntry : uploadMap.entrySet()) {
                        Model model = uploadMapEntry.getKey();
                        waitDialog.setProgress(model.getName());
                        String modelTags = uploadMapEntry.getValue();
                        // Only the "tags" attribute is written, one call per changed model, keyed
                        // by the model path.
                        modelDatabase.setModelAttributes(model.getPath(), null, new String[]{"tags"}, new String[]{modelTags});
                    }
                    // Listeners hear nothing when every selected model already had, or already
                    // lacked, all the chosen tags.
                    if (!uploadMap.isEmpty()) { // Notify listeners about tags change
                        tagChangeListeners.forEach(t -> {
                            t.tagsHaveChanged();
                        });
                    } // Reset tag and models selections
                    // Selections are cleared only after every upload returned. On an exception
                    // they stay in place so the same action can be applied again.
                    SwingUtilities.invokeLater(() -> {
                        clearSelectedModels();
                        resetSelectedTags();
                        // Notify user that the tag(s) successfully added to the model bank
                        JOptionPane.showMessageDialog(mainPanel, ModelBankI18N.get("Tags_Uploaded_To_Server_Successfully") + "!", "", JOptionPane.INFORMATION_MESSAGE);
                    });
                } catch (Exception e) { // Notify user that something went wrong
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mainPanel, ModelBankI18N.get("There_Was_An_Error_Uploading_The_Tags_To_The_Server") + "!", "", JOptionPane.ERROR_MESSAGE));
                }
                // This is true when at least one model needed a new tag string, even if the upload
                // then failed.
                return !uploadMap.isEmpty();
            }
            
            @Override
            public void finished() {
                // The progress dialog is hidden here whether construct succeeded or caught an
                // exception.
                waitDialog.setVisible(false);
            }
        };
        // The worker is started before the dialog is shown, and finished() hides it again.
        sw.start();
        waitDialog.setVisible(true);
    }

    private String[] getTags(String modelUrl) {
        String tagsAttrVal = modelDatabase.getModelAttribute(modelUrl, null, "tags");
        log.log(Level.FINE, "Current tags: {0}", tagsAttrVal);
        return TagUtils.split(tagsAttrVal);
    }

    /**
     * A JList extension that will set the tooltips of the elements of
     * the list with the tag description.
     */
    public static class JList_<E> extends JList<E> {

        @Override
        public String getToolTipText(MouseEvent e) {
            String tip = "";
            int index = locationToIndex(e.getPoint());

            if (index != -1) {
                Object item = getModel().getElementAt(index);
                if (item instanceof Tag) {
                    String description = ((Tag) item).description;
                    // A tag with an empty description gets a tooltip naming the tag instead.
                    // Points that map to no cell give an empty tooltip.
                    if ((description.isEmpty()) || (description.equals(""))) {
                        description = ModelBankI18N.get("Missing_Description_For") + " \"" + ((Tag) item).name + "\".";
                    }
                    tip = description;
                } else {
                    tip += item;
                }
            }

            return tip;
        }
    }

    /**
     * An interface implemented by all classes that have to be notified when a tag collection
     * is altered.
     * 
     */
    public interface TagChangeListener {

        /**
         * Notify that the tags collection changed meaning that some or all of the models in
         * model bank tree have at least one new tag or had some tags removed. This implies that
         * the set of tags has been altered.
         */
        public void tagsHaveChanged();
    }
}
