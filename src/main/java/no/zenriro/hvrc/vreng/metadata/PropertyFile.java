/*
 * Exposes each key and value of a project properties file as a read-only string property on the
 * component, beside its Path property. reload runs when the component is attached to a world and
 * whenever Path changes; it removes the previous dynamic properties from the public fields, reads
 * the file through the world's project, adds the new ones and notifies listeners. The static load
 * reads the same format into a plain map without touching any component.
 */
package no.zenriro.hvrc.vreng.metadata;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

@I18N(bundle = "no/zenriro/hvrc/vreng/vreng")
public class PropertyFile extends SimulationComponent {

    public final Property<RelativePath> path = addObjectProperty("Path", new RelativePath("", FileType.PROPERTY));
    private final List<Property> dynamicProps = new ArrayList<Property>();

    public PropertyFile() {
    }

    /**
     * Returns a copy, so callers cannot alter the list that reload maintains.
     */
    public List<Property> getDynamicProperties() {
        return new ArrayList<Property>(dynamicProps);
    }

    @Override
    protected void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        if (propertyChangeEvent.getSource() == path) {
            reload();
        }
    }

    private void reload() {
        World world = getWorld();
        // Before attachment there is no project to read from; attachedToWorld calls reload again
        // once a world exists.
        if (world == null) {
            return;
        }
        synchronized (dynamicProps) {
            // Old properties leave the public fields before the list is cleared, so a reload never
            // leaves stale keys visible.
            ownerImpl.publicFields.removeAll(dynamicProps);

            dynamicProps.clear();

            Project project = world.getProject();
            InputStream propertyStream = project.toStream(this.path.get());

            // A missing file still notifies listeners, because the old properties were already
            // removed.
            if (propertyStream == null) {
                notifyPropertyListChanged();
                return;
            }
            try (propertyStream) {
                PropertyResourceBundle bundle = new PropertyResourceBundle(propertyStream);
                Enumeration<String> keys = bundle.getKeys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = bundle.getString(key);
                    SetGet<String> sg = new ObjectSetGet<String>(String.class, value);
                    Property prop = new Property(this, propertyListener, key, (SetGet) sg);
                    prop.setReadOnly(true);
                    dynamicProps.add(prop);
                }
            } catch (IOException e) {
                // Unable to create resource
                e.printStackTrace();
            }
            // If reading failed partway, the entries read before the failure are still published.
            ownerImpl.publicFields.addAll(dynamicProps);
            notifyPropertyListChanged();
        }
    }

    @Override
    protected void attachedToWorld() {
        reload();
    }

    public static Map<String, String> load(RelativePath path, Project project) {
        Map<String, String> map = new HashMap<String, String>();

        InputStream propertyStream = project.toStream(path);
        // A missing file yields an empty map; a read failure returns whatever entries were read
        // before it.
        if (propertyStream == null) {
            return map;
        }

        try (propertyStream) {
            PropertyResourceBundle bundle = new PropertyResourceBundle(propertyStream);
            Enumeration<String> keys = bundle.getKeys();

            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = bundle.getString(key);
                map.put(key, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
