package no.zenriro.hvrc.create.pmtool.modelbank;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.create.pmtool.PMPanel;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ui.MBTreeNodeUserObject;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankTree;
import no.zenriro.hvrc.database.modeldb.ui.ModelDetailsDialog;

/**
 * Chooses the model bank categories of one type (models, manikins or rooms) a project may use. The
 * left tree holds the model bank's categories of that type, the right tree the project's; adding a
 * category adds its sub-categories and the categories above it. Within a project category single
 * models can be left out: the project filter then lists the models that stay in.
 *
 * The project keeps the choice on the server as two texts of its model type folder: the category
 * structure (lines "level:type:flag:name", as the model bank gives them) and the filter (one model
 * URL a line; a category with every model left out has the line "/items/" + category + "////").
 */
public class ModelBankConfigPanel extends PMPanel implements Prj3DModelIconListener, Sys3DModelIconListener {

    /** "models", "manikins" or "rooms". */
    private final String modelType;
    /** Model.NORMAL, Model.MANIKIN or Model.ROOM. */
    private final int type;
    private final ModelDatabase modelDatabase = new HttpModelDatabase();

    private final JLabel sysLabel = new JLabel();
    private final JLabel prjLabel = new JLabel();
    private final ModelBankTree sysTree = new ModelBankTree(null, false);
    private final ModelBankTree prjTree = new ModelBankTree(null, false);
    private final JPanel sysIcons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final JPanel prjIcons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final JButton addButton = new JButton(">");
    private final JButton removeButton = new JButton("<");
    private ModelDetailsDialog detailsDialog;

    /** The model bank's category structure of this type. */
    private String structure = "";
    /** Paths ("a/b") of the project's categories. */
    private final Set<String> projectCategories = new LinkedHashSet<>();
    /** Category key ("a/b/") to the URLs of its models that stay in, for categories with models left out. */
    private final Map<String, Vector<String>> filter = new Hashtable<>();

    /**
     * @param modelType "models", "manikins" or "rooms"
     */
    public ModelBankConfigPanel(String modelType) {
        this.modelType = modelType;
        this.type = modelType.equals("manikins") ? Model.MANIKIN : modelType.equals("rooms") ? Model.ROOM : Model.NORMAL;
        initComponents();
        setControlsEnabled(false);
    }

    public void setLabels(String available, String project) {
        sysLabel.setText(available);
        prjLabel.setText(project);
    }

    /**
     * True when the project has at least one category of this type.
     */
    public boolean isOK() {
        return !projectCategories.isEmpty();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        addButton.setToolTipText(bundle.getString("Add_selected_category"));
        removeButton.setToolTipText(bundle.getString("Remove_selected_category"));
        addButton.addActionListener(e -> addSelectedCategory());
        removeButton.addActionListener(e -> removeSelectedCategory());
        sysTree.addTreeSelectionListener(e -> showModels(sysTree, sysIcons));
        prjTree.addTreeSelectionListener(e -> showModels(prjTree, prjIcons));

        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 6));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(sysLabel, constraints(0, 0, 0));
        add(prjLabel, constraints(2, 0, 0));
        add(scroll(sysTree, 200), constraints(0, 1, 1));
        add(buttons, constraints(1, 1, 0));
        add(scroll(prjTree, 200), constraints(2, 1, 1));
        add(scroll(sysIcons, 180), constraints(0, 2, 1));
        add(scroll(prjIcons, 180), constraints(2, 2, 1));
    }

    private static GridBagConstraints constraints(int x, int y, double weight) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.weightx = weight;
        c.weighty = weight;
        c.fill = weight > 0 ? GridBagConstraints.BOTH : GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        return c;
    }

    private static JScrollPane scroll(Component view, int height) {
        JScrollPane pane = new JScrollPane(view);
        pane.setPreferredSize(new Dimension(290, height));
        return pane;
    }

    private void setControlsEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
        sysTree.setEnabled(enabled);
        prjTree.setEnabled(enabled);
    }

    // -- PMPanel ----------------------------------------------------------

    @Override
    public void newProject() {
        structure = readStructure();
        projectCategories.clear();
        filter.clear();
        hasUnsavedChanges = false;
        SwingUtilities.invokeLater(() -> refresh(true));
    }

    @Override
    public void loadProject(boolean silent) {
        structure = readStructure();
        projectCategories.clear();
        filter.clear();
        Project project = ProjectDatabase.getInstance().getCurrentProject();
        int ok = ProjectDatabase.getInstance().getModelConfiguration(project, type);
        for (String[] entry : parse(project.getModelCategoryStructure(type))) {
            projectCategories.add(entry[0]);
        }
        Hashtable stored = ModelDatabase.updateFiltersHashtable(project.getModelFilter(type).trim());
        for (Object key : stored.keySet()) {
            filter.put((String) key, (Vector<String>) stored.get(key));
        }
        if (ok != 1 && !silent) {
            showWarning(bundle.getString("Failed_to_read_the_project's_model_configuration"),
                    bundle.getString("Project_Server_Communications_Error"));
        }
        hasUnsavedChanges = false;
        SwingUtilities.invokeLater(() -> refresh(true));
    }

    @Override
    public void save() {
        ProjectDatabase pdb = ProjectDatabase.getInstance();
        Project project = pdb.getCurrentProject();
        int response = pdb.setModelConfig(project, modelType, modelType, getProjectStructure());
        if (response == 1) {
            response = pdb.setModelConfig(project, modelType, "filter", getFilterText());
        }
        switch (response) {
            case 1:
                hasUnsavedChanges = false;
                break;
            case 2:
                showError(bundle.getString("Failed_to_save_model_data") + " " + bundle.getString("(database_update_failed_on_server)"),
                        bundle.getString("Project_Database_Update_Error"));
                break;
            default:
                showError(bundle.getString("Failed_to_save_model_data") + " " + bundle.getString("(failed_to_locate_project_server_database)"),
                        bundle.getString("Project_Server_Communications_Error"));
                break;
        }
    }

    @Override
    public void clear() {
        structure = "";
        projectCategories.clear();
        filter.clear();
        hasUnsavedChanges = false;
        closeWindows();
        refresh(false);
    }

    @Override
    public void closeWindows() {
        if (detailsDialog != null) {
            detailsDialog.dispose();
            detailsDialog = null;
        }
    }

    // -- Project configuration ---------------------------------------------

    private String readStructure() {
        String s = modelDatabase.getCategoryStructure(Model.getTypeChar(type));
        return s != null ? s : "";
    }

    /**
     * The lines of the model bank structure that belong to the project.
     */
    String getProjectStructure() {
        StringBuilder sb = new StringBuilder();
        for (String[] entry : parse(structure)) {
            if (projectCategories.contains(entry[0])) {
                sb.append(entry[1]).append('\n');
            }
        }
        return sb.toString();
    }

    String getFilterText() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Vector<String>> e : filter.entrySet()) {
            // A category with every model left out gets a line that names it but no model, so
            // that it reads back as filtered to nothing rather than as unfiltered.
            if (e.getValue().isEmpty()) {
                sb.append("/items/").append(e.getKey()).append("///\n");
            }
            for (String url : e.getValue()) {
                sb.append(url).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Each line of a category structure with its category path: {"a/b", "2:N:1:b"}.
     */
    static List<String[]> parse(String structure) {
        List<String[]> entries = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String line : structure.split("\n")) {
            String[] fields = line.trim().split(":", 4);
            if (fields.length < 4) {
                continue;
            }
            int level = Integer.parseInt(fields[0].trim());
            while (names.size() >= Math.max(level, 1)) {
                names.remove(names.size() - 1);
            }
            names.add(fields[3].trim());
            entries.add(new String[] {String.join("/", names), line.trim()});
        }
        return entries;
    }

    /**
     * Adds the category selected on the left with the categories above and below it.
     */
    private void addSelectedCategory() {
        String path = selectedPath(sysTree);
        if (path == null) {
            return;
        }
        for (String[] entry : parse(structure)) {
            String p = entry[0];
            if (p.equals(path) || p.startsWith(path + "/") || path.startsWith(p + "/")) {
                projectCategories.add(p);
            }
        }
        hasUnsavedChanges = true;
        refresh(true);
    }

    /**
     * Removes the project category selected on the right with the categories below it.
     */
    private void removeSelectedCategory() {
        String path = selectedPath(prjTree);
        if (path == null) {
            return;
        }
        projectCategories.removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
        filter.keySet().removeIf(k -> k.equals(path + "/") || k.startsWith(path + "/"));
        hasUnsavedChanges = true;
        refresh(true);
    }

    private void refresh(boolean enabled) {
        sysTree.updateTree(structure);
        prjTree.updateTree(getProjectStructure());
        sysIcons.removeAll();
        prjIcons.removeAll();
        sysIcons.revalidate();
        prjIcons.revalidate();
        repaint();
        setControlsEnabled(enabled);
    }

    private static String selectedPath(ModelBankTree tree) {
        TreePath selection = tree.getSelectionPath();
        if (selection == null || selection.getPathCount() < 2) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (int i = 1; i < selection.getPathCount(); i++) {
            Object user = ((DefaultMutableTreeNode) selection.getPathComponent(i)).getUserObject();
            names.add(((MBTreeNodeUserObject) user).getName());
        }
        return String.join("/", names);
    }

    /**
     * Shows the models of the category selected in the tree; on the project side each is marked
     * as in or out of the project.
     */
    private void showModels(ModelBankTree tree, JPanel icons) {
        icons.removeAll();
        String path = selectedPath(tree);
        if (path != null) {
            Vector<String> kept = filter.get(path + "/");
            for (Model model : modelDatabase.getModels(path, false)) {
                if (icons == sysIcons) {
                    Sys3DModelIcon icon = new Sys3DModelIcon(model);
                    icon.setSys3DModelIconListener(this);
                    icons.add(icon);
                } else {
                    Prj3DModelIcon icon = new Prj3DModelIcon(model, kept == null || kept.contains(model.getModelURL()));
                    icon.setPrj3DModelIconListener(this);
                    icons.add(icon);
                }
            }
        }
        int rows = (icons.getComponentCount() + 2) / 3;
        icons.setPreferredSize(new Dimension(270, Math.max(1, rows) * Prj3DModelIcon.getLargeIconWidth()));
        icons.revalidate();
        icons.repaint();
    }

    /**
     * Records the models of the shown project category that stay in; none left out clears the
     * category's filter.
     */
    @Override
    public void setSelectedPrj3DModelIcon(Prj3DModelIcon selectedPrj3DModelIcon) {
        String path = selectedPath(prjTree);
        if (path == null) {
            return;
        }
        Vector<String> kept = new Vector<>();
        boolean all = true;
        for (Component c : prjIcons.getComponents()) {
            Prj3DModelIcon icon = (Prj3DModelIcon) c;
            if (icon.isSelected()) {
                kept.add(icon.getModel().getModelURL());
            } else {
                all = false;
            }
        }
        if (all) {
            filter.remove(path + "/");
        } else {
            filter.put(path + "/", kept);
        }
        hasUnsavedChanges = true;
    }

    @Override
    public void showPrj3DModelInfo(Prj3DModelIcon prj3dModelIcon) {
        showDetails(prj3dModelIcon.getModel());
    }

    @Override
    public void showSys3DModelInfo(Sys3DModelIcon sys3dModelIcon) {
        showDetails(sys3dModelIcon.getModel());
    }

    private void showDetails(Model model) {
        if (detailsDialog == null) {
            detailsDialog = new ModelDetailsDialog(getOwner() != null ? getOwner() : (Component) this, modelDatabase);
        }
        detailsDialog.getModelDetailsPanel().update(model);
        detailsDialog.setVisible(true);
    }
}
