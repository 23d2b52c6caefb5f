package org.openjfx.programmerfx.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A local SQLite database file.
 */
public class DataBase {
    private static final Logger log = LoggerFactory.getLogger(DataBase.class);
    private static final String JDBC_DRIVER = "org.sqlite.JDBC";

    private final String file;

    public DataBase(String file) {
        this.file = file;
    }

    /**
     * Opens the database, which creates the file when it is missing. No code reads tables from it,
     * so none are created.
     */
    public void createData() throws SQLException, ClassNotFoundException {
        // Loading the class registers the SQLite driver with DriverManager.
        Class.forName(JDBC_DRIVER);
        try (Connection conn = DriverManager.getConnection(String.format("jdbc:sqlite:%s", file))) {
            log.debug(String.format("Database (%s) opened.", file));
        }
    }
}
