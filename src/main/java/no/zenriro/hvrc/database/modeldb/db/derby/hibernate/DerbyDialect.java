/*
 * Extends Hibernate's Derby 10.7 dialect so the JDBC types JAVA_OBJECT, LONGVARBINARY and
 * VARBINARY all map to Derby blob columns.
 */
package no.zenriro.hvrc.database.modeldb.db.derby.hibernate;

import java.sql.Types;

import org.hibernate.dialect.DerbyTenSevenDialect;

public class DerbyDialect extends DerbyTenSevenDialect {

    public DerbyDialect() {
        super();
        registerColumnType(Types.JAVA_OBJECT, "blob");
        registerColumnType(Types.LONGVARBINARY, "blob");
        registerColumnType(Types.VARBINARY, "blob");
    }
}
