/*
 * Maps one ITEM row through its getter annotations, so the persistence provider reads and writes
 * state through these accessors and the fields carry no mapping of their own. Model content, icon
 * and meta data are held as JDBC Blob and Clob handles. The owning category and the attribute row
 * are reached through the CATEGORY_ID and ATTRIBUTES_ID foreign key columns. Saving or deleting an
 * item carries its attributes along with it.
 */
package no.zenriro.hvrc.database.modeldb.db.data;

import java.sql.Blob;
import java.sql.Clob;
import java.util.Date;
import java.util.Properties;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One stored version of a model: the zipped model folder (data), its icon, optional meta data, the
 * attributes shown in the tools and free properties. Items with the same name, category and
 * dateTag are versions 1, 2, 3... of one model. Mapped through property access like
 * ItemAttributes.
 */
@Entity
@Table(name = "ITEM")
public class Item {

    /**
     * Integer here while Category uses Long, so the two keys are not interchangeable in queries or
     * maps.
     */
    private Integer id;
    private String name;
    private String displayName;
    private Date date;
    private Date dateTag;
    private long version;
    private Category category;
    private Blob icon;
    private Blob data;
    private String metaDescription;
    private Blob metaData;
    private Clob metaCharData;
    private Properties properties;
    private ItemAttributes attributes;

    /**
     * Stays null until the item is first persisted, when the generator named increment assigns it.
     */
    @Id
    @Column(name = "ITEM_ID")
    @GeneratedValue(generator = "increment")
    public Integer getId() {
        return id;
    }

    /**
     * Private, so application code cannot set the key; the provider still reaches it through
     * property access.
     */
    private void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "NAME")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "DISPLAY_NAME")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ITEM_DATE")
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_TAG")
    public Date getDateTag() {
        return dateTag;
    }

    public void setDateTag(Date dateTag) {
        this.dateTag = dateTag;
    }

    /**
     * A plain column, not an optimistic lock version.
     */
    @Column(name = "ITEM_VERSION")
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Owning side of Category.items, which is mappedBy category, so this setter decides
     * CATEGORY_ID; adding to the category's set alone changes nothing in the database.
     */
    @ManyToOne
    @JoinColumn(name = "CATEGORY_ID")
    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Lob
    @Column(name = "ICON")
    public Blob getIcon() {
        return icon;
    }

    public void setIcon(Blob icon) {
        this.icon = icon;
    }

    /**
     * Holds the zipped model folder described above; callers read it through the Blob's methods
     * rather than as a byte array.
     */
    @Lob
    @Column(name = "DATA")
    public Blob getData() {
        return data;
    }

    public void setData(Blob data) {
        this.data = data;
    }

    /**
     * An ordinary length-bounded text column rather than a LOB, unlike the two meta fields that
     * follow.
     */
    @Column(length = 32672, name = "META_DESCRIPTION")
    public String getMetaDescription() {
        return metaDescription;
    }

    public void setMetaDescription(String metaDescription) {
        this.metaDescription = metaDescription;
    }

    @Lob
    @Column(name = "META_DATA")
    public Blob getMetaData() {
        return metaData;
    }

    public void setMetaData(Blob metaData) {
        this.metaData = metaData;
    }

    @Lob
    @Column(name = "META_CHAR_DATA")
    public Clob getMetaCharData() {
        return metaCharData;
    }

    public void setMetaCharData(Clob metaCharData) {
        this.metaCharData = metaCharData;
    }

    /**
     * Stored serialized in a blob; a change made in place is seen at flush.
     */
    @Lob
    @Column(name = "PROPERTIES")
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * With cascade ALL and orphanRemoval, replacing or nulling this reference deletes the previous
     * ItemAttributes row at flush.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "ATTRIBUTES_ID")
    public ItemAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(ItemAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Name "chair" with version 3 gives "chair v3"; a null name gives "null v3".
     */
    @Override
    public String toString() {
        return name + " v" + version;
    }
}
