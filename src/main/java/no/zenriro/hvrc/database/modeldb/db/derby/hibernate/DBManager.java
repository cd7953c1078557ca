/*
 * Stores and reads items and categories through Hibernate: most operations take the current
 * session from ModelDBHibernateUtil's session factory, begin a transaction unless one is already
 * active, run HQL or a criteria query and commit. Items are versioned per name, category and
 * dateTag, so createAndStoreItem reads the highest existing version before inserting and
 * getLastVersionOfItems narrows a collection to the latest ones. Blob and clob columns are copied
 * to files or exposed as a stream by id. Several reads, such as listCategories, getRootCategory
 * and findItemWithProperty, leave their transaction open for a later commit, and shutdown commits
 * what is active before closing the session and factory. When the mode is NETWORK_MODE_LOCALHOST
 * the constructor first starts a Derby network server.
 */
package no.zenriro.hvrc.database.modeldb.db.derby.hibernate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import no.zenriro.hvrc.database.modeldb.db.IDBManager;
import no.zenriro.hvrc.database.modeldb.db.data.Category;
import no.zenriro.hvrc.database.modeldb.db.data.Item;

import org.apache.derby.drda.NetworkServerControl;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.c3p0.internal.C3P0ConnectionProvider;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.query.Query;
import org.hibernate.resource.transaction.spi.TransactionStatus;

public class DBManager implements IDBManager {

    /**
     * Controls the Derby network server; assigned only in startNetworkServer, so it stays null
     * unless the mode is NETWORK_MODE_LOCALHOST.
     */
    private NetworkServerControl nsc;

    /**
     * Construction can block for up to about 30 seconds while a local server is started and
     * pinged.
     */
    public DBManager() {
        // mode 2: database is served through the Derby network server
        if (ModelDBHibernateUtil.getMode() == ModelDBHibernateUtil.NETWORK_MODE_LOCALHOST) {
            startNetworkServer();
        }
    }

    @Override
    public boolean checkConnection() {
        return ModelDBHibernateUtil.connectToDB();
    }

    @Override
    public Item createAndStoreItem(String name, Date date, Category category, Date dateTag, Blob icon, InputStream data, long dataSize, String metaDescription, InputStream metaData, long metaDataSize, String metaCharData) {
        // getCurrentSession turns a HibernateException into null, so a missing session makes this
        // method return null without storing anything.
        Session session = getCurrentSession();
        if (session == null) {
            return null;
        }
        // An active transaction left open by an earlier call is reused rather than begun again.
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        // The new version is the highest existing version of items with the same name, category
        // and dateTag, plus one. Earlier versions 1 and 2 give version 3. A null dateTag needs IS
        // null because "= null" matches no row.
        String query;
        if (dateTag != null) {
            // The name is matched exactly.
            query = "SELECT MAX(version) FROM Item WHERE name = :theName AND category = :theCategory AND dateTag = :theDateTag";
        } else {
            query = "SELECT MAX(version) FROM Item WHERE name = :theName AND category = :theCategory AND dateTag IS null";
        }
        Query q = session.createQuery(query);
        q.setParameter("theName", name);
        q.setParameter("theCategory", category);
        if (dateTag != null) {
            q.setParameter("theDateTag", dateTag);
        }
        // MAX over no matching rows yields null, so the first item of a name, category and dateTag
        // gets version 0 + 1 = 1.
        Number maxVersion = (Number) q.uniqueResult();
        long version = (maxVersion == null ? 0 : maxVersion.longValue()) + 1;
        System.out.println("VERSION FOR NEW ITEM: " + name + ": " + version);
        // The version query and the insert run in separate transactions.
        session.getTransaction().commit();

        // The session is fetched again after the commit because it may no longer be the current
        // one; the LOBs below are created by this second session, which also saves the item.
        Session session2 = getCurrentSession();
        if (session2 == null) {
            return null;
        }
        if (session2.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session2.beginTransaction();
        }
        Item item = new Item();
        item.setDate(date);
        item.setName(name);
        item.setDateTag(dateTag);
        item.setDisplayName(name);
        item.setCategory(category);
        item.setIcon(icon);
        // A null stream leaves the item's data unset; otherwise dataSize gives the length the blob
        // reads from the stream.
        if (data != null) {
            item.setData(session2.getLobHelper().createBlob(data, dataSize));

        }
        item.setVersion(version);
        item.setMetaDescription(metaDescription);
        if (metaData != null) {
            item.setMetaData(session2.getLobHelper().createBlob(metaData, metaDataSize));
        }
        if (metaCharData != null) {
            item.setMetaCharData(session2.getLobHelper().createClob(metaCharData));

        }
        // save assigns the generated id to item, so the returned instance carries it after the
        // commit.
        session2.save(item);
        session2.getTransaction().commit();
        return item;
    }

    @Override
    public List<Item> listItems() {
        Session session = getCurrentSession();
        if (session == null) {
            return null;
        }
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        // Lists every Item without any ordering and commits before returning.
        List<Item> result = session.createQuery("from Item").list();
        session.getTransaction().commit();
        return result;
    }

    @Override
    public void deleteItem(Item item) {
        if (item == null) {
            return;
        }
        Session session = getCurrentSession();
        if (session == null) {
            return;
        }
        try {
            // The item must have a category; its id locates the owning category, which is reloaded
            // in this session.
            long categoryId = item.getCategory().getId();
            long itemId = item.getId();
            if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
                session.beginTransaction();
            }
            // Both objects are reloaded in this session, and getItem with close false keeps the
            // transaction open. The item is taken out of the category's items and the category
            // saved, instead of calling delete on the item.
            Category cat = session.get(Category.class, categoryId);
            Item it = getItem(itemId, false);
            cat.getItems().remove(it);
            session.saveOrUpdate(cat);
            session.getTransaction().commit();
        } catch (HibernateException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            if (session.getTransaction().getStatus().canRollback()) {
                session.getTransaction().rollback();
            }
            throw ex;
        }
    }

    @Override
    public List<Item> getLastVersionOfItems(Set<Item> items, boolean versionOnly) {
        // No transaction is begun here, so the filter runs in whatever transaction the current
        // session has open.
        Session session = getCurrentSession();

        if (session == null) {
            return null;
        }
        String query = null;
        // Keeps an item when its version is the highest among items with the same name, category
        // and dateTag, treating two null dateTags as equal. Example: A v1 and A v2 with one
        // dateTag give only A v2.
        if (versionOnly) {
            query = "WHERE this.version = (SELECT MAX(version) FROM Item i2 WHERE i2.name = this.name AND i2.category = this.category AND (i2.dateTag = this.dateTag OR (i2.dateTag IS NULL AND this.dateTag IS NULL)))";
        } else {
            // Otherwise a dated item is kept only when its dateTag is the latest for its name and
            // category and its version is the highest within that dateTag, while an undated item
            // is kept when it has the highest undated version. Example: X at D1 v1, D1 v2, D2 v1
            // and undated v1, v2, with D2 later than D1, keeps D2 v1 and undated v2.
            query = "WHERE (this.dateTag = (SELECT MAX(dateTag) FROM Item i2 WHERE i2.name = this.name AND i2.category = this.category AND this.version = (SELECT MAX(version) FROM Item i3 WHERE i3.name = this.name AND i3.category = this.category AND i3.dateTag = this.dateTag))) OR (this.dateTag IS NULL AND this.version = (SELECT MAX(version) FROM Item i2 WHERE i2.name = this.name AND i2.category = this.category AND i2.dateTag IS NULL))";
        }
        // createFilter runs the HQL over the given collection, which Hibernate requires to be a
        // persistent collection of this session.
        return session.createFilter(items, query).list();
    }

    @Override
    public void saveItemIconToFile(long id, File file) {
        // A null file returns before any session is used; the other three save methods do the
        // same.
        if (file == null) {
            return;
        }
        // The long id is concatenated as a numeric literal; a missing row leaves the file
        // untouched.
        String query = "SELECT icon FROM Item WHERE id = " + id;
        saveBlobToFile(query, file);
    }

    @Override
    public void saveItemDataToFile(long id, File file) {
        if (file == null) {
            return;
        }
        String query = "SELECT data FROM Item WHERE id = " + id;
        saveBlobToFile(query, file);
    }

    @Override
    public void saveItemMetaDataToFile(long id, File file) {
        if (file == null) {
            return;
        }
        String query = "SELECT metaData FROM Item WHERE id = " + id;
        saveBlobToFile(query, file);
    }

    @Override
    public void saveItemMetaCharDataToFile(long id, File file) {
        if (file == null) {
            return;
        }
        String query = "SELECT metaCharData FROM Item WHERE id = " + id;
        // metaCharData is character data, so it is copied through saveClobToFile instead of
        // saveBlobToFile.
        saveClobToFile(query, file);
    }

    @Override
    public InputStream getItemDataInputStream(long id) {
        // The transaction begun for this query stays open after returning, since
        // getBlobInputStream does not commit; the stream is read from the blob of that session.
        String query = "SELECT data FROM Item WHERE id = " + id;
        return getBlobInputStream(query);
    }

    @Override
    public Item getItem(long id) {
        // close true makes getItem commit and close the current session, so the returned item is
        // detached.
        return getItem(id, true);
    }

    @Override
    public Item setItemProperty(long id, String key, String value) {
        Session session = getCurrentSession();
        if (session == null) {
            return null;
        }
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        // close false keeps the session and transaction open, so the item stays attached and the
        // change to its properties is part of the commit below. A missing id commits and returns
        // null.
        Item item = getItem(id, false);
        if (item != null) {
            if (item.getProperties() != null) {
                item.getProperties().put(key, value);
            } else {
                Properties prop = new Properties();
                prop.put(key, value);
                item.setProperties(prop);
            }
        }
        session.getTransaction().commit();
        return item;
    }

    @Override
    public List<Item> findItemWithProperty(String key, String value) {
        // A null key or value gives null, not an empty list.
        if (key == null || value == null) {
            return null;
        }
        Session session = getCurrentSession();
        if (session == null) {
            return null;
        }
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        List<Item> itemsMatchingProperty = new ArrayList<>();
        // Every Item is loaded and filtered in memory; an item matches only when the string stored
        // under key equals value exactly. The transaction is not committed here.
        CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaQuery<Item> cr = builder.createQuery(Item.class);
        Root root = cr.from(Item.class);
        cr.select(root);
        org.hibernate.query.Query q = session.createQuery(cr);
        List<Item> allItems = q.getResultList();
        System.out.println("NUM ITEMS: " + allItems.size());
        allItems.forEach((item) -> {
            if (item.getProperties() != null) {
                if (value.equals(item.getProperties().get(key))) {
                    itemsMatchingProperty.add(item);
                }
            }
        });
        return itemsMatchingProperty;
    }

    @Override
    public Category createAndStoreCategory(String name, int type, Date date, Category parent) {
        Session session = getCurrentSession();
        if (session == null) {
            return null;
        }
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        Category category = new Category();
        category.setDate(date);
        category.setName(name);
        category.setType(type);
        category.setParent(parent);

        session.save(category);
        session.getTransaction().commit();
        return category;
    }

    @Override
    public List<Category> listCategories() {
        Session session = getCurrentSession();
        if (session == null) {
            return null;
        }
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        // Returns all categories with the transaction still open, to be ended by a later commit
        // through this or another method.
        return session.createQuery("FROM no.zenriro.hvrc.database.modeldb.db.data.Category").list();
    }

    @Override
    public void deleteCategory(Category category) {
        if (category == null) {
            return;
        }
        Session session = getCurrentSession();
        if (session == null) {
            return;
        }
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        // A category with a parent leaves its parent's children before the delete.
        if (category.getParent() != null) {
            category.getParent().getChildren().remove(category);
        }
        session.delete(category);
        session.getTransaction().commit();
    }

    @Override
    public Category getRootCategory(String name) {
        Session session = getCurrentSession();
        if (session == null) {
            return null;
        }
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        // LIKE treats % and _ in name as wildcards, and uniqueResult gives null when no root
        // matches and throws when more than one does. The transaction is left open.
        return (Category) session.createQuery("FROM Category WHERE name LIKE :theName AND parent IS null").setParameter("theName", name).uniqueResult();
    }

    @Override
    public void shutdown() {

        // Runs only while the factory is open, so a second call does nothing. Order: commit an
        // active transaction, close the current session, stop a C3P0 connection pool if one is in
        // use, then close the factory.
        if (!ModelDBHibernateUtil.getSessionFactory().isClosed()) {
            try {
                if (ModelDBHibernateUtil.getSessionFactory().getCurrentSession().isOpen()) {
                    if (ModelDBHibernateUtil.getSessionFactory().getCurrentSession().getTransaction() != null
                            && ModelDBHibernateUtil.getSessionFactory().getCurrentSession().getTransaction().getStatus() == TransactionStatus.ACTIVE) {
                        try {
                            commitTransaction();
                        } catch (HibernateException e) {
                            e.printStackTrace();
                        }
                    }
                    ModelDBHibernateUtil.getSessionFactory().getCurrentSession().close();
                }
                // The connection provider is looked up through the service registry, and only a
                // C3P0 provider is stopped.
                if (ModelDBHibernateUtil.getSessionFactory() instanceof SessionFactoryImpl) {
                    ConnectionProvider cp = ((SessionFactoryImpl) ModelDBHibernateUtil.getSessionFactory()).getSessionFactoryOptions().getServiceRegistry().getService(ConnectionProvider.class);
                    if (cp instanceof C3P0ConnectionProvider) {
                        ((C3P0ConnectionProvider) cp).stop();
                    }
                }
                ModelDBHibernateUtil.getSessionFactory().close();
            } catch (HibernateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void commitTransaction() {
        try {
            // Only an active transaction is committed, so calling this with nothing open does
            // nothing.
            if (ModelDBHibernateUtil.getSessionFactory().getCurrentSession().getTransaction().getStatus() == TransactionStatus.ACTIVE) {
                ModelDBHibernateUtil.getSessionFactory().getCurrentSession().getTransaction().commit();
            }
        } catch (HibernateException e) {
            e.printStackTrace();
            // A failed commit is rolled back when its status allows, then rethrown.
            if (ModelDBHibernateUtil.getSessionFactory().getCurrentSession().getTransaction().getStatus().canRollback()) {
                ModelDBHibernateUtil.getSessionFactory().getCurrentSession().getTransaction().rollback();
            }
            throw e;
        }

    }

    private void startNetworkServer() {
        // A successful ping means a server already answers, so no new one is started.
        boolean pingable = true;
        try {
            // The no-argument NetworkServerControl uses Derby's default host and port settings.
            nsc = new NetworkServerControl();
            nsc.ping();
        } catch (Exception e) {
            pingable = false;
        }

        if (!pingable) {
            // The server starts on a separate thread, and this thread polls every 10 ms until ping
            // succeeds, the start fails or 30 seconds have passed.
            final AtomicBoolean startFailed = new AtomicBoolean(false);
            final long deadline = System.currentTimeMillis() + 30000;
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        // A failure sets startFailed so the polling loop below stops early.
                        nsc.start(new PrintWriter(System.out));
                    } catch (Exception e) {
                        startFailed.set(true);
                        System.err.println("ERROR starting up Derby Network Server!");
                        e.printStackTrace();
                    }
                }
            };
            (new Thread(r)).start();
            // With a 10 ms sleep per attempt the 30000 ms deadline allows roughly 3000 pings;
            // reaching it ends the loop without reporting anything.
            while (!pingable && !startFailed.get() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(10);
                    // A ping that throws skips setting pingable, and polling continues.
                    nsc.ping();
                    pingable = true;

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Synchronized on this manager. With close true the transaction is committed, a commit failure
     * only logged, and the session closed in every case; with close false the caller owns the open
     * transaction.
     */
    public synchronized Item getItem(long id, boolean close) {
        Session session = ModelDBHibernateUtil.getSessionFactory().getCurrentSession();
        String query = "FROM Item WHERE id = " + id;
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        // uniqueResult gives null when no item has this id.
        Item item = (Item) session.createQuery(query).uniqueResult();

        if (close) {
            try {

                session.getTransaction().commit();
            } catch (HibernateException e) {
                Logger.getLogger(DBManager.class.getName()).log(Level.SEVERE, null, e);
            } finally {
                session.close();

            }
        }
        return item;
    }

    /**
     * Copies the one blob selected by query to file byte by byte. A null result returns with the
     * transaction still open, unlike saveClobToFile.
     */
    private void saveBlobToFile(String query, File file) {
        if (query == null || file == null) {
            return;
        }
        Session session = ModelDBHibernateUtil.getSessionFactory().getCurrentSession();

        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        Blob blob = (Blob) session.createQuery(query).uniqueResult();
        if (blob == null) {
            return;
        }
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // FileNotFoundException is caught before IOException, which it extends, so an unopenable
        // file leaves written true and nothing is deleted; only other I/O errors mark the copy as
        // failed.
        boolean written = true;
        try {
            inputStream = blob.getBinaryStream();
            try {
                outputStream = new FileOutputStream(file);
                int i;
                while ((i = inputStream.read()) != -1) {
                    outputStream.write(i);
                }
                outputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A partly written file is removed, so callers see it missing and fetch it again.
                if (!written) {
                    file.delete();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The commit in this finally also runs after an SQLException or a failed write.
            session.getTransaction().commit();
        }
    }

    /**
     * Returns null when the query is null, no blob is found or its stream cannot be opened.
     */
    private InputStream getBlobInputStream(String query) {
        if (query == null) {
            return null;
        }
        InputStream inputStream = null;
        Session session = ModelDBHibernateUtil.getSessionFactory().getCurrentSession();
        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        Blob blob = (Blob) session.createQuery(query).uniqueResult();
        if (blob != null) {
            try {
                inputStream = blob.getBinaryStream();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    /**
     * Writes the characters as UTF-8. A null result commits
     * before returning.
     */
    private void saveClobToFile(String query, File file) {
        if (query == null || file == null) {
            return;
        }
        Session session = ModelDBHibernateUtil.getSessionFactory().getCurrentSession();

        if (session.getTransaction().getStatus() != TransactionStatus.ACTIVE) {
            session.beginTransaction();
        }
        Clob clob = (Clob) session.createQuery(query).uniqueResult();
        if (clob == null) {
            session.getTransaction().commit();
            return;
        }
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean written = true;
        try {
            // The whole clob is read into memory: getSubString is 1-based and takes a length cast
            // to int, so a 5-character clob is read as getSubString(1, 5).
            inputStream = new ByteArrayInputStream(clob.getSubString(1, (int) clob.length()).getBytes(StandardCharsets.UTF_8));
            try {
                outputStream = new FileOutputStream(file);
                int i;
                while ((i = inputStream.read()) != -1) {
                    outputStream.write(i);
                }
                outputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A partly written file is removed, so callers see it missing and fetch it again.
                if (!written) {
                    file.delete();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Commits in every case that reached the clob, matching the commit on a null result
            // above.
            session.getTransaction().commit();
        }
    }

    // Returns null instead of throwing when no current session can be obtained
    private Session getCurrentSession() {
        try {
            return ModelDBHibernateUtil.getSessionFactory().getCurrentSession();
        } catch (HibernateException ex) {
            System.err.println("WARNING: Failed to get current session in " + getClass());
            return null;
        }
    }
}
