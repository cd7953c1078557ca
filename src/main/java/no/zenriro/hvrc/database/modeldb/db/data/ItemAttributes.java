/*
 * Maps rows of the ITEM_ATTRIBUTES table to a JPA entity whose descriptive values are all held as
 * strings, including price, polygons and file size. Because @Id sits on a getter, the provider
 * uses property access: it reads and writes through the getters and setters, and column names come
 * from the @Column annotations on the getters. The id is generated by the provider when the entity
 * is persisted, so a new instance has a null id until then.
 */
package no.zenriro.hvrc.database.modeldb.db.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ITEM_ATTRIBUTES")
public class ItemAttributes {

    private Long id;
    private String manufacturer;
    private String manufacturerModel;
    private String price;
    private String comments;
    private String dimension;
    private String boundingBox;
    private String owner;
    private String polygons;
    private String fileSize;

    @Id
    @Column(name = "ATTRIBUTES_ID")
    @GeneratedValue(generator = "increment")

    public Long getId() {
        return id;
    }

    /**
     * Private, so callers cannot assign the id; the provider still sets it through property
     * access.
     */
    private void setId(Long id) {
        this.id = id;
    }

    public void setManufacturer(String val) {
        manufacturer = val;
    }

    @Column(name = "MANUFACTURER")
    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturerModel(String val) {
        manufacturerModel = val;
    }

    @Column(name = "MANUFACTURER_MODEL")
    public String getManufacturerModel() {
        return manufacturerModel;
    }

    public void setPrice(String val) {
        price = val;
    }

    @Column(name = "PRICE")
    public String getPrice() {
        return price;
    }

    public void setComments(String val) {
        comments = val;
    }

    /**
     * Length 32672 gives this column room for long comment text, unlike the other columns, which
     * keep the default length.
     */
    @Column(length = 32672, name = "COMMENTS")
    public String getComments() {
        return comments;
    }

    public void setDimension(String val) {
        dimension = val;
    }

    @Column(name = "DIMENSION")
    public String getDimension() {
        return dimension;
    }

    public void setBoundingBox(String val) {
        boundingBox = val;
    }

    @Column(name = "BOUNDING_BOX")
    public String getBoundingBox() {
        return boundingBox;
    }

    @Column(name = "OWNER")
    public String getOwner() {
        return owner;
    }

    public void setOwner(String val) {
        this.owner = val;
    }

    @Column(name = "POLYGONS")
    public String getPolygons() {
        return polygons;
    }

    public void setPolygons(String val) {
        polygons = val;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String val) {
        fileSize = val;
    }
}
