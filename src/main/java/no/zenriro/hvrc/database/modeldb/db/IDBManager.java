/*
 * Declares the storage contract that DBManager implements: creating, listing, versioning and
 * deleting items and categories, copying an item's stored binary and text values to a file or
 * stream by numeric id, and keeping string properties per item. shutdown and commitTransaction end
 * the work that the other calls leave open.
 */
package no.zenriro.hvrc.database.modeldb.db;

import java.io.File;
import java.io.InputStream;
import java.sql.Blob;
import java.util.Date;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.database.modeldb.db.data.Category;
import no.zenriro.hvrc.database.modeldb.db.data.Item;

public interface IDBManager {
    public boolean checkConnection();
    public Item createAndStoreItem(String name, Date date, Category category, Date dateTag, Blob icon, InputStream data, long dataSize, String metaDescription, InputStream metaData, long metaDataSize, String metaCharData);
    public List<Item> listItems();
    public void deleteItem(Item item);
    /**
     * versionOnly selects whether dateTag takes part in choosing the latest version of each item.
     */
    public List<Item> getLastVersionOfItems(Set<Item> items, boolean versionOnly);
    public void saveItemIconToFile(long id, File file);
    public void saveItemDataToFile(long id, File file);
    public void saveItemMetaDataToFile(long id, File file);
    public void saveItemMetaCharDataToFile(long id, File file);
    public InputStream getItemDataInputStream(long id);
    public Item getItem(long id);
    public Item setItemProperty(long id, String key, String property);
    public List<Item> findItemWithProperty(String key, String property);
    public Category createAndStoreCategory(String name, int type, Date date, Category parent);
    public List<Category> listCategories();
    public void deleteCategory(Category root);
    public Category getRootCategory(String name);
    public void shutdown();
    public void commitTransaction();
}
