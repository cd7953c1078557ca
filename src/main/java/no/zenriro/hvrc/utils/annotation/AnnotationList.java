/*
 * Keeps an ordered list of Annotation objects, with a lazily created shared instance, and mirrors
 * the list into a Swing table model and to two kinds of listeners. Each add or remove changes the
 * backing copy-on-write list first; a notify helper then fires the matching table row event,
 * attaches or detaches the list-level PropertyChangeListeners on that annotation, and calls each
 * AnnotationListListener. A PropertyChangeListener registered here is attached to every annotation
 * already present and to each one added later, so it hears field changes from the whole list. The
 * inner table model reads rows straight from the same list.
 */
package no.zenriro.hvrc.utils.annotation;

import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class AnnotationList implements Iterable<Annotation> {

    private static AnnotationList instance = null;
    private final List<AnnotationListListener> listListeners = new CopyOnWriteArrayList<AnnotationListListener>();
    private final List<PropertyChangeListener> propertyListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
    /**
     * Iteration works on a snapshot, so clear and removeAnnotationsWithTargetId can change the
     * list while they loop over it.
     */
    private final List<Annotation> annotations = new CopyOnWriteArrayList<Annotation>();
    private final AnnotationTableModel tableModel = new AnnotationTableModel();

    /**
     * Synchronized so that two first calls arriving together still create only one instance.
     */
    public static synchronized AnnotationList getInstance() {
        if (null == instance) {
            instance = new AnnotationList();
        }
        return instance;
    }

    /**
     * No duplicate check is made; notifyListenersAdd finds the row with indexOf, which returns the
     * first identical occurrence.
     */
    public void add(Annotation annotation) {
        annotations.add(annotation);
        notifyListenersAdd(annotation);
    }

    public void add(int index, Annotation annotation) {
        annotations.add(index, annotation);
        notifyListenersAdd(annotation);
    }

    /**
     * The whole batch is inserted first and notifications follow, one per annotation, each finding
     * its row with indexOf on the already-filled list.
     */
    public void addAll(Collection<Annotation> annotations) {
        this.annotations.addAll(annotations);
        for (Annotation annotation : annotations) {
            notifyListenersAdd(annotation);
        }
    }

    public Annotation get(int index) {
        return annotations.get(index);
    }

    /**
     * Listeners are detached from each annotation, then the list is emptied. A single data-changed
     * table event and listCleared follow; annotationRemoved is not called for each annotation.
     */
    public void clear() {
        for (Annotation annotation : annotations) {
            removeChangeListeners(annotation);
        }
        annotations.clear();
        tableModel.fireTableDataChanged();
        notifyListenersCleared();
    }

    public int indexOf(Annotation annotation) {
        return annotations.indexOf(annotation);
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException before any event fires. Listeners
     * receive the index the annotation had before removal.
     */
    public Annotation remove(int index) {
        Annotation annotation = annotations.remove(index);
        notifyListenersRemoved(annotation, index);
        return annotation;
    }

    /**
     * The row is looked up before removal because the annotation can no longer be found
     * afterwards; matching is by identity. When the annotation is absent, the method returns false
     * and fires nothing.
     */
    public boolean remove(Annotation o) {
        int row = annotations.indexOf(o);
        boolean result = annotations.remove(o);
        if (result) {
            notifyListenersRemoved(o, row);
        }
        return result;
    }

    /**
     * Each match goes through remove, so each one fires its own row deletion and
     * annotationRemoved. A null targetId matches nothing.
     */
    public void removeAnnotationsWithTargetId(String targetId) {
        for (Annotation annotation : annotations) {
            if (annotation.getTargetId().equals(targetId)) {
                remove(annotation);
            }
        }
    }

    public int size() {
        return annotations.size();
    }

    public boolean isEmpty() {
        return annotations.isEmpty();
    }

    /**
     * Returns a new ArrayList, so changes made to it do not touch this list. The local name hides
     * the field inside the block.
     */
    public ArrayList<Annotation> getAnnotations() {
        synchronized (annotations) {
            ArrayList<Annotation> annotations = new ArrayList<Annotation>();
            annotations.addAll(this.annotations);
            return annotations;
        }
    }

    public AnnotationTableModel getTableModel() {
        return tableModel;
    }

    /**
     * Tells the table that all rows may have changed, for example after field edits that fire no
     * row event.
     */
    public void update() {
        tableModel.fireTableDataChanged();

    }

    public void addAnnotationListListener(AnnotationListListener listener) {
        listListeners.add(listener);
    }

    public void removeAnnotationListListener(AnnotationListListener listener) {
        listListeners.remove(listener);
    }

    /**
     * The row is found after insertion. The table is told first, then list-level property
     * listeners are attached, then list listeners are called.
     */
    private void notifyListenersAdd(Annotation annotation) {
        int row = annotations.indexOf(annotation);
        tableModel.fireTableRowsInserted(row, row);
        addChangeListeners(annotation);
        for (AnnotationListListener listener : listListeners) {
            listener.annotationAdded(annotation);
        }
    }

    /**
     * The row comes from the caller because the annotation is already gone from the list.
     */
    private void notifyListenersRemoved(Annotation annotation, int row) {
        tableModel.fireTableRowsDeleted(row, row);
        removeChangeListeners(annotation);
        for (AnnotationListListener listener : listListeners) {
            listener.annotationRemoved(annotation);
        }
    }

    private void notifyListenersCleared() {
        for (AnnotationListListener listener : listListeners) {
            listener.listCleared();
        }
    }

    /**
     * The listener goes onto every current annotation now and onto each later one through
     * addChangeListeners. Adding the same listener twice registers it twice on each annotation.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners.add(listener);
        for (Annotation annotation : annotations) {
            annotation.addPropertyChangeListener(listener);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners.remove(listener);
        for (Annotation annotation : annotations) {
            annotation.removePropertyChangeListener(listener);
        }
    }

    private void addChangeListeners(Annotation annotation) {
        for (PropertyChangeListener listener : propertyListeners) {
            annotation.addPropertyChangeListener(listener);
        }
    }

    private void removeChangeListeners(Annotation annotation) {
        for (PropertyChangeListener listener : propertyListeners) {
            annotation.removePropertyChangeListener(listener);
        }
    }

    /**
     * The snapshot iterator does not support remove and throws UnsupportedOperationException; use
     * this class's remove methods instead.
     */
    public Iterator<Annotation> iterator() {
        return annotations.iterator();
    }

    /**
     * Three columns read straight from the outer list: 0 is the flag, 1 is the type icon and 2 is
     * the title.
     */
    public class AnnotationTableModel extends AbstractTableModel {

        private String[] columnNames = {
            AnnotationI18N.getString("TableColumn_Flagged"),
            AnnotationI18N.getString("TableColumn_Type"),
            AnnotationI18N.getString("TableColumn_Title")
        };
        /**
         * Matches columnNames by index; the Boolean and Icon classes make JTable use its checkbox
         * and icon renderers.
         */
        private Class[] classes = new Class[]{Boolean.class, Icon.class, String.class};
        private boolean readOnly;

        /**
         * The path is resolved against this class through getResource; when the resource is
         * missing, it prints a message and returns null.
         */
        ImageIcon createImageIcon(String path) {
            URL imgURL = getClass().getResource(path);
            if (imgURL != null) {
                return new ImageIcon(imgURL);
            } else {
                System.err.println("Couldn't find file: " + path);
                return null;
            }
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }
        public boolean isReadOnly() {
            return readOnly;
        }
        public int getRowCount() {
            return annotations.size();
        }

        @Override
        public String getColumnName(int collumn) {
            return columnNames[collumn];
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Only the flag and title columns can be edited, and none can while readOnly is set.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            if(readOnly){
                return false;
            }
            return column == 0 || column == 2;
        }

        /**
         * Column 0 becomes true only when the text is "true" in any letter case; any other value
         * gives false. Edits go through the setters, so the annotation's listeners fire, but no
         * table event is fired here.
         */
        @Override
        public void setValueAt(Object o, int row, int column) {
            Annotation annotation = annotations.get(row);
            if (annotation != null) {
                if (column == 0) {
                    annotation.setFlagged(Boolean.parseBoolean(o.toString()));
                }
                if (column == 2) {
                    annotation.setTitle(o.toString());
                }
            }
        }

        /**
         * The type column looks the type name up in the AnnotationType registry. A name that is
         * not registered, such as HAZARD by default, makes valueOf return null and getIcon throw
         * NullPointerException. Any column other than 0 or 1 returns the title.
         */
        public Object getValueAt(int row, int column) {
            Annotation annotation = annotations.get(row);
            if (column == 0) {
                return annotation.isFlagged();
            } else if (column == 1) {
                return AnnotationType.valueOf(annotation.getType()).getIcon();
            }
            return annotation.getTitle();
        }

        @Override
        public Class getColumnClass(int column) {
            return classes[column];
        }
    }
}
