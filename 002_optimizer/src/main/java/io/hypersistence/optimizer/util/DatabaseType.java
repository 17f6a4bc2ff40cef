package io.hypersistence.optimizer.util;

/**
 * <p>
 * Enumeration that describes the database type used by the currently analyzed persistence unit.
 * </p>
 */
public enum DatabaseType {

    /**
     * Oracle
     */
    ORACLE,

    /**
     * MySQL
     */
    MYSQL,

    /**
     * SQL Server
     */
    SQLSERVER,

    /**
     * PostgreSQL
     */
    POSTGRESQL,

    /**
     * MariaDB
     */
     MARIADB,

    /**
     * Unknown
     */
    UNKNOWN;

    /**
     * <p>
     * Return database type based on the JDBC connection {@link java.sql.DatabaseMetaData#getDatabaseProductName()}.
     * </p>
     *
     * @param databaseName database name of the {@link java.sql.DatabaseMetaData#getDatabaseProductName()}.
     * @return {@link DatabaseType}
     */
    public static DatabaseType of(String databaseName) {
        // Matching is case-sensitive on the product name and never yields MARIADB; a null name
        // throws NullPointerException, and unmatched names give UNKNOWN.
        if (databaseName.contains("PostgreSQL")) {
            return POSTGRESQL;
        } else if (databaseName.contains("MySQL")) {
            return MYSQL;
        } else if (databaseName.contains("Oracle")) {
            return ORACLE;
        } else if (databaseName.contains("SQL Server")) {
            return SQLSERVER;
        }
        return UNKNOWN;
    }
}
