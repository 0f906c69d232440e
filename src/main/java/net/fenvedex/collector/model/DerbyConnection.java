/*
 * Each call opens a fresh JDBC connection that the caller must close; ReadFromDerby and
 * WriteToDerby each hold one for their whole loop.
 */
package net.fenvedex.collector.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.fenvedex.collector.util.Configuration;

/**
 * Opens the embedded Derby archive database named by derby_database, creating it when missing.
 */
public class DerbyConnection {

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:derby:" + Configuration.getProperty("derby_database") + ";create=true");
    }
}
