/*
 * Adapts one Archive into a property owner for the inspector and a drag payload for the list. The
 * constructor copies the archive's fields into named properties, chosen by exact class. toString,
 * isBroken and createOrGetArchive read those properties back. Property changes are forwarded to
 * the owning ArchiveListPane so the list repaints.
 */
package no.zenriro.hvrc.vred.ui.project;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.FileEditor;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.FileSystemArchive;
import no.zenriro.hvrc.vreng.project.FolderArchive;
import no.zenriro.hvrc.vreng.project.SchemeToUrlArchive;
import no.zenriro.hvrc.vreng.project.ZipArchive;

public class ArchiveWrapper extends DefaultPropertyOwner implements Transferable
{
    /**
     * Its representation class is ArchiveWrapper, which is the class isDataFlavorSupported
     * compares against.
     */
    public static final DataFlavor FLAVOR = new DataFlavor(ArchiveWrapper.class, ArchiveWrapper.class.getSimpleName());
    /**
     * Holds archive.getClass() and is compared with ==, so a subclass of one of the handled types
     * matches none of the branches.
     */
    public Class type;
    /**
     * The wrapped archive, returned as it is by createOrGetArchive when its exact class has no
     * property mapping.
     */
    private Archive archive;
    private ArchiveListPane archiveListPane;

    public ArchiveWrapper(Archive archive, ArchiveListPane archiveListPane) 
    {
        this.type = archive.getClass();
        this.archive = archive;
        this.archiveListPane = archiveListPane;
        if (type == FolderArchive.class) {
            // The DIRECTORY mode hint is stored as user data on the property, keyed by the enum
            // class.
            Property _property = addObjectProperty("Folder", ((FolderArchive)archive).folder);
            _property.setUserData(FileEditor.Mode.class, FileEditor.Mode.DIRECTORY);
        } else if (type == ZipArchive.class) {
            Property _property = addObjectProperty("File", ((ZipArchive)archive).archive);
            CustomFilter fileFilter = new CustomFilter("zip");
            fileFilter.setDescription(VREditorI18N.get("Zip_files"));
            // The zip filter is attached as user data, keyed by FileFilter.class.
            _property.setUserData(FileFilter.class, fileFilter);
        } else if (type == SchemeToUrlArchive.class) {
            addObjectProperty("HostPath", ((SchemeToUrlArchive)archive).getHostPath());
            addObjectProperty("SchemeName", ((SchemeToUrlArchive)archive).getSchemeName());
        } else if (type == FileSystemArchive.class) {
            FileSystemArchive fileSystemArchive = (FileSystemArchive)archive;
            addObjectProperty("Prefix", fileSystemArchive.prefix);
            addObjectProperty("FileSystemUuid", fileSystemArchive.fileSystemUuid);
        }
    }
    
    @Override
    protected void ownerPropertyChange(PropertyChangeEvent event)
    {
        super.ownerPropertyChange(event);
        // The pane is told about the change after the base class has handled it.
        archiveListPane.archiveWrapperChanged(this, event);
    }
    
    @Override   
    public String toString() 
    {
        // The list row text comes from the current property values, so edits show up after the
        // pane repaints the row. For example, a file-system entry shows its prefix and UUID
        // separated by a space.
        if (type == FolderArchive.class) {
            return "" + getProperty("Folder").get();
        }
        if (type == ZipArchive.class) {
            return "" + getProperty("File").get();
        }
        if (type == SchemeToUrlArchive.class) {
            return "" + getProperty("SchemeName").get() + " " + getProperty("HostPath").get();
        }
        if (type == FileSystemArchive.class) {
            return "" + getProperty("Prefix").get() + " " + getProperty("FileSystemUuid").get();
        }
        return type.getSimpleName();
    }
    
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { FLAVOR };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) 
    {
        // Matches any flavor whose representation class is exactly this wrapper's class.
        return flavor.getRepresentationClass() == getClass();
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException 
    {
        if (isDataFlavorSupported(flavor)) {
            return this;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    /**
     * Builds a new archive of the same exact class from the edited property values. The casts
     * assume the properties still hold File or String values. Other types get the original archive
     * back, unchanged.
     */
    public Archive createOrGetArchive() 
    {
        if (type == FolderArchive.class) {
            return new FolderArchive((File)getProperty("Folder").get());
        } else if (type == ZipArchive.class) {
            return new ZipArchive((File)getProperty("File").get());
        } else if (type == SchemeToUrlArchive.class) {
            return new SchemeToUrlArchive((String)getProperty("HostPath").get(), (String)getProperty("SchemeName").get());
        } else if (type == FileSystemArchive.class) {
            return new FileSystemArchive((String)getProperty("Prefix").get(), (String)getProperty("FileSystemUuid").get());
        }
        return archive;
    }

    // The JList uses this to paint red. 
    public boolean isBroken() 
    {
        // This check tests the wrapped archive with instanceof, but reads the edited property
        // value. So an edited path is checked and not the original one. A property value that is
        // not a File never counts as broken.
        if (archive instanceof FolderArchive) {
            if (getProperty("Folder").get() instanceof File folder && (!folder.exists() || !folder.isDirectory())) {
                return true;
            }
        } else if (archive instanceof ZipArchive) {
            if (getProperty("File").get() instanceof File file && (!file.exists() || !file.isFile())) {
                return true;
            }
        }
        return false;
    }

}
