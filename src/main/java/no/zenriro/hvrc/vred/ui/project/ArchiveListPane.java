/*
 * Edits an ordered list of archives: a list on the left and a property inspector on the right for
 * the selected entry. setArchives wraps each folder, zip and file-system archive in an
 * ArchiveWrapper for the list and keeps every other archive aside. getArchives rebuilds the full
 * list from the kept-aside archives plus the wrappers in list order. Toolbar buttons, a popup menu
 * and drag and drop through ArchiveTransferHandler add, remove and reorder entries. Edits made in
 * the inspector come back through archiveWrapperChanged, which repaints the entry.
 */
package no.zenriro.hvrc.vred.ui.project;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.PopupTriggerHandler;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.ui.inspector.PropertyOwnerInspect;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.ClasspathArchive;
import no.zenriro.hvrc.vreng.project.FileSystemArchive;
import no.zenriro.hvrc.vreng.project.FolderArchive;
import no.zenriro.hvrc.vreng.project.ZipArchive;

public class ArchiveListPane extends JPanel
{
    private final JList<ArchiveWrapper> list = new JList();
    
    private PropertyOwnerInspect archiveInspector;
    private JLabel headerLbl = new JLabel("");
    /**
     * Archives of any type this pane does not list, such as the ClasspathArchive in the test data.
     * They are never shown or reordered, and getArchives puts them first.
     */
    List<Archive> hiddenArchives = new ArrayList<>();
    /**
     * Package-visible because ArchiveTransferHandler reads its size to decide whether a drop is
     * allowed.
     */
    DefaultListModel<ArchiveWrapper> listModel = new DefaultListModel<>();
    Icon folderIcon = createIcon("Folder16.png");
    Icon zipIcon = createIcon("Zip16.png");
    
    public static void main(String[] args) 
    {
        var archives = createTestArchives();
        ArchiveListPane archiveListPane = new ArchiveListPane(new SetDirectly());
        archiveListPane.setArchives(archives);
        var window = UIUtils.showComponentInJFrame(archiveListPane);
        window.setSize(new Dimension(500, 500));
    }

    /**
     * Builds sample entries for the two main methods, covering the three listed types and one
     * hidden type.
     */
    static List<Archive> createTestArchives() 
    {
        var archives = new ArrayList<Archive>();
        archives.add(new FolderArchive(new File("c:\\temp")));
        archives.add(new FolderArchive(new File(".")));
        archives.add(new ZipArchive(new File("c:\\temp\\license.zip")));
        archives.add(new FileSystemArchive("https://localhost/fs/api/", "00000000-0000-0000-0000-000000000000"));
        archives.add(new ClasspathArchive(""));
        return archives;
    }
    
    public ArchiveListPane(PropertyEditorListener listener) 
    {
        archiveInspector = new PropertyOwnerInspect(listener, new DefaultPropertyOwner());
        // Starts with no owner, so the inspector is empty until setArchives or a click selects an
        // entry.
        archiveInspector.setPropertyOwner(null);
        headerLbl.setHorizontalAlignment(SwingConstants.CENTER);
        headerLbl.setFont(headerLbl.getFont().deriveFont(Font.BOLD, headerLbl.getFont().getSize() + 2));
        headerLbl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
                
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setPreferredSize(new Dimension(200, 100));
        list.setMinimumSize(new Dimension(100, 100));
        list.setDragEnabled(true);
        // INSERT drop mode reports drop positions as gaps between rows, and ArchiveTransferHandler
        // turns these into moveItem calls.
        list.setDropMode(DropMode.INSERT);
        list.setTransferHandler(new ArchiveTransferHandler(this));

        list.setModel(listModel);
        list.addMouseListener(new PopupTriggerHandler() { 
            protected void handlePopupTrigger(MouseEvent event)  
            {
                if (event.getSource() == list) {
                    // Selects the row under the pointer first, so the Remove item acts on the
                    // clicked row and not on an earlier selection. When locationToIndex gives -1,
                    // the current selection is kept.
                    int index = list.locationToIndex(event.getPoint());
                    if (index >= 0) {
                        list.setSelectedIndex(index);
                    }
                    JPopupMenu popupMenu = new JPopupMenu();
                    popupMenu.add(new LambdaAction(VREditorI18N.get("Remove"), () -> listModel.removeElement(list.getSelectedValue())));
                    popupMenu.show(list, event.getX(), event.getY());
                }
            };
        });
        // Any selection change, including one made by the code, such as in setArchives or
        // moveItem, refreshes the inspector and header.
        list.addListSelectionListener(_event -> inspectSelectedArchive());
        list.setCellRenderer(new ListCellRenderer<ArchiveWrapper>() {
            DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
            @Override
            public Component getListCellRendererComponent(JList<? extends ArchiveWrapper> list, ArchiveWrapper value, int index, boolean isSelected, boolean cellHasFocus) 
            {
                JLabel c = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Broken entries are drawn red, or pink when selected, and the check runs on every
                // repaint. That is why archiveWrapperChanged forces a repaint after an edit.
                if (value.isBroken()) {
                    if (isSelected) {
                        c.setForeground(Color.PINK);
                    } else {
                        c.setForeground(Color.RED);
                    }
                }
                // The icon is picked by exact class, because type holds archive.getClass().
                // File-system entries get no icon of their own.
                if (value.type == ZipArchive.class) {
                    c.setIcon(zipIcon);
                } else if (value.type == FolderArchive.class) {
                    c.setIcon(folderIcon);
                } else if (value.type == FileSystemArchive.class) {
                }
                return c;
            }
            
        });
        
        JScrollPane listScrollPane = new JScrollPane(list);
        // Each add button inserts an archive with an empty path or empty strings. addToListModel
        // then selects it, so the user fills in the values in the inspector.
        JButton addFolderButton = createButton("/no/zenriro/hvrc/vred/ui/project/AddFolder20.png", ProjectI18N.get("AddFolderTooltip"), () -> addToListModel(new FolderArchive(new File(""))));
        JButton addZipButton = createButton("/no/zenriro/hvrc/vred/ui/project/AddZip20.png", ProjectI18N.get("AddZipTooltip"), () -> addToListModel(new ZipArchive(new File(""))));
        JButton addWwwButton = createButton("/no/zenriro/hvrc/vred/ui/project/AddZip20.png", ProjectI18N.get("AddWwwTooltip"), () -> addToListModel(new FileSystemArchive("","")));
        JButton removeButton = createButton("/no/zenriro/hvrc/vred/ui/project/Remove20.png", ProjectI18N.get("RemoveTooltip"), this::removeSelected);
        JButton moveUpButton = createButton("/no/zenriro/hvrc/vred/ui/project/Up20.png", ProjectI18N.get("MoveUpTooltip"), () -> moveItem(list.getSelectedIndex(), -1));
        JButton moveDownButton = createButton("/no/zenriro/hvrc/vred/ui/project/Down20.png", ProjectI18N.get("MoveDownTooltip"), () -> moveItem(list.getSelectedIndex(), 1));
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(addFolderButton);
        toolBar.add(addZipButton);
        toolBar.add(addWwwButton);
        toolBar.add(removeButton);
        toolBar.addSeparator();
        toolBar.add(moveUpButton);
        toolBar.add(moveDownButton);
        
        JPanel leftPane = new JPanel(new MigLayout("fill, insets 0 0 0 0", "", "[][][]push"));
        leftPane.setBorder(BorderFactory.createEmptyBorder());
        leftPane.add(headerLbl, "growx, pushx, wrap");
        var separator = new JSeparator(JSeparator.HORIZONTAL);
        leftPane.add(separator, "growx, gap 5 5 0 5, wrap");

        leftPane.add(archiveInspector.getContent(), "grow, wrap");
        // The list column grows by weight 35 and the inspector column by weight 65. The toolbar
        // spans both columns above them.
        this.setLayout(new MigLayout("", "[grow 35][grow 65]"));
        add(toolBar, "spanx 2, wrap, growx");
        add(listScrollPane, "grow, pushy, width 50:50:10000");
        add(leftPane, "grow, , width 50:50:10000, wrap");
        
    }
        
    /**
     * Appends the wrapper at the end, then selects it and scrolls it into view. The selection
     * listener then shows its properties.
     */
    private void addToListModel(Archive archive) 
    {
        var wrapper = new ArchiveWrapper(archive, this);
        listModel.addElement(wrapper);
        list.setSelectedValue(wrapper, true);
    }

    /**
     * Keeps a selection near the removed row. For example, removing index 2 of three rows leaves
     * two, and min(1, 2) selects index 1. If nothing is selected, selectedIndex is -1 and
     * removeElement finds no null entry.
     */
    private void removeSelected() 
    {
        int selectedIndex = this.list.getSelectedIndex();
        listModel.removeElement(list.getSelectedValue());
        this.list.setSelectedIndex(Math.min(listModel.getSize() - 1, selectedIndex));
    }
        
    private JButton createButton(String iconPath, String toolTip, Runnable action) 
    {
        return new JButton(new AbstractAction("", createIcon(iconPath)) {
            { putValue(Action.SHORT_DESCRIPTION, toolTip); }
            @Override
            public void actionPerformed(ActionEvent e) { action.run(); }
        });
    }
    
    /**
     * Paths are resolved by Class.getResource, so the bare names for the list icons are looked up
     * next to this class's package.
     */
    private Icon createIcon(String iconPath) 
    {
        return new ImageIcon(getClass().getResource(iconPath));
    }
    
    private void inspectSelectedArchive()
    {
        // The cast to Object lets the pattern test run. A null selection fails the test and clears
        // the inspector.
        if ((Object) list.getSelectedValue() instanceof ArchiveWrapper archiveWrapper) {
            // The owner is only replaced when the selection points at a different wrapper, so
            // re-selecting the same entry keeps the current inspector state.
            if (archiveInspector.getPropertyOwner() != archiveWrapper) {
                archiveInspector.setPropertyOwner(archiveWrapper);
            }
            var simpleName = archiveWrapper.type.getSimpleName();
            // The header is localized with the archive's simple class name as the key.
            headerLbl.setText(VREditorI18N.get(simpleName));
        } else {
            archiveInspector.setPropertyOwner(null);
        }
    }

    /**
     * Shifts the entry at index by movement, which may be negative. The toolbar passes ±1, and the
     * transfer handler passes the distance to the drop row. The selected value is captured first
     * and reselected afterwards, because it may not be the moved entry during a drag.
     */
    void moveItem(int index, int movement) 
    {
        // Nothing selected
        if (index < 0) {
            return;
        }
        var selectedValue = list.getSelectedValue();
        ArchiveWrapper value = listModel.remove(index);
        // The clamp is applied after the removal, so the upper bound is one less than before. For
        // example, moving index 2 of three rows down gives 3, clamped to 2, so the entry stays
        // last. Moving index 0 up gives -1, clamped to 0.
        index = MathUtils.clamp(index + movement, 0, listModel.size());
        listModel.add(index, value);
        list.setSelectedValue(selectedValue, false);
    }

    public void setArchives(List<Archive> archives) 
    {
        // Both lists are cleared, so each call replaces the earlier content completely.
        listModel.clear();
        hiddenArchives.clear();
        for (var archive : archives) {
            // Uses instanceof here, while ArchiveWrapper branches on the exact class.
            if (archive instanceof FolderArchive || archive instanceof ZipArchive || archive instanceof FileSystemArchive) {
                listModel.add(listModel.size(), new ArchiveWrapper(archive, this));
            } else {
                hiddenArchives.add(archive);
            }
        }
        if (!listModel.isEmpty()) {
            // Selects the first entry without scrolling, so the inspector shows something right
            // away.
            list.setSelectedValue(listModel.getElementAt(0), false);
        }
    }

    public List<Archive> getArchives() 
    {
        // The new list starts as a copy of the hidden archives, so they always come before the
        // listed ones. Each listed wrapper then adds an archive rebuilt from its current property
        // values.
        var newArchives = new ArrayList<Archive>(hiddenArchives);
        for (int index = 0; index < listModel.getSize(); index++) {
            ArchiveWrapper archiveWrapper = listModel.getElementAt(index);
            newArchives.add(archiveWrapper.createOrGetArchive());
        }
        return newArchives;
    }

    /**
     * Called by ArchiveWrapper whenever one of its properties changes.
     */
    public void archiveWrapperChanged(ArchiveWrapper archiveWrapper, PropertyChangeEvent _event) 
    {
        if (archiveWrapper == list.getSelectedValue()) {
            // Setting the wrapper back in its own slot makes DefaultListModel fire a contents
            // change. The row is then redrawn with its new text, and the broken colouring is
            // checked again. Only the selected wrapper is handled, because that is the one the
            // inspector edits.
            listModel.setElementAt(archiveWrapper, list.getSelectedIndex());
        }
    }

}
