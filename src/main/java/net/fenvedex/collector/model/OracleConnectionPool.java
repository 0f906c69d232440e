/*
 * Opens one JDBC connection on the first request and returns that same instance on every later
 * call. Its public connection field is shared by every caller, including the test's count and
 * polling helpers.
 */
package net.fenvedex.collector.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.fenvedex.collector.util.Configuration;

/**
 * The one Oracle connection that the collector shares, opened from oracle_url, oracle_user and
 * oracle_password.
 */
public class OracleConnectionPool {
    private static OracleConnectionPool oracleConnectionInstance;
    /**
     * Nothing here reopens this connection, so if one caller closes it, every later caller gets
     * the closed connection.
     */
    public Connection connection;

    private OracleConnectionPool() throws SQLException {
        connection = DriverManager.getConnection(Configuration.getProperty("oracle_url"), Configuration.getProperty("oracle_user"), Configuration.getProperty("oracle_password"));
    }

    /**
     * synchronized keeps two threads that arrive together from both opening a connection; if the
     * constructor throws, the instance stays null and the next call tries again.
     */
    public static synchronized OracleConnectionPool getOracleConnectionInstance() throws SQLException {
        if (oracleConnectionInstance == null) {
            oracleConnectionInstance = new OracleConnectionPool();
        }
        return oracleConnectionInstance;
    }
}
