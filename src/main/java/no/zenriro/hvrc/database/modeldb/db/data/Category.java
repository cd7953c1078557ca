package no.zenriro.hvrc.database.modeldb.db.data;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A node of the category tree. A category without parent is a root. Children and items belong to
 * their category: deleting it, or removing them from its collections, deletes them. Mapped through
 * property access like ItemAttributes.
 */
@Entity
@Table(name = "CATEGORY")
public class Category {

    private Long id;
    private String name;
    private int type;
    private Date date;
    private Category parent;
    private Set<Category> children = new HashSet<>();
    private Set<Item> items = new HashSet<>();

    @Id
    @Column(name = "CATEGORY_ID")
    @GeneratedValue(generator = "increment")
    public Long getId() {
        return id;
    }

    private void setId(Long id) {
        this.id = id;
    }

    @Column(name = "NAME")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Model type of the category: 1 normal, 2 manikin, 4 room (see Model).
     */
    @Column(name = "CATEGORY_TYPE")
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CATEGORY_DATE")
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @ManyToOne
    @JoinColumn(name = "PARENT_ID")
    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
    public Set<Category> getChildren() {
        return children;
    }

    private void setChildren(Set<Category> children) {
        this.children = children;
    }

    @OneToMany(mappedBy = "category", cascade = CascadeType.ALL, orphanRemoval = true)
    public Set<Item> getItems() {
        return items;
    }

    private void setItems(Set<Item> items) {
        this.items = items;
    }
}
