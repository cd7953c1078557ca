/*
 * Lists three protocol constants, FILE, HTTP and MODELDB, with no behavior.
 */
package no.zenriro.hvrc.database.modeldb.db;

public enum ModelDatabaseProtocol {

    FILE, HTTP, MODELDB
}
