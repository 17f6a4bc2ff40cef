package io.hypersistence.optimizer.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * What the JDBC connection metadata tells of the database and its driver, with the driver
 * properties that the configuration checks collect.
 * </p>
 * When a metadata call fails, the version numbers stay 0 and the names stay null.
 */
public class DatabaseInfo implements Serializable {

    private final String databaseName;

    private final String databaseVersion;

    private final int databaseMajorVersion;

    private final int databaseMinorVersion;

    private final String driverName;

    private final int driverMajorVersion;

    private final int driverMinorVersion;

    private final String sqlKeywords;

    private final DatabaseType databaseType;

    private final Map<String, Object> driverProperties = new HashMap<String, Object>();

    public DatabaseInfo(String databaseName, int databaseMajorVersion, int databaseMinorVersion,
                        String driverName, int driverMajorVersion, int driverMinorVersion) {
        this(databaseName, null, databaseMajorVersion, databaseMinorVersion,
             driverName, driverMajorVersion, driverMinorVersion, null);
    }

    public DatabaseInfo(String databaseName, String databaseVersion, int databaseMajorVersion, int databaseMinorVersion,
                        String driverName, int driverMajorVersion, int driverMinorVersion, String sqlKeywords) {
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
        this.databaseMajorVersion = databaseMajorVersion;
        this.databaseMinorVersion = databaseMinorVersion;
        this.driverName = driverName;
        this.driverMajorVersion = driverMajorVersion;
        this.driverMinorVersion = driverMinorVersion;
        this.sqlKeywords = sqlKeywords;
        // An unknown database name gives UNKNOWN.
        this.databaseType = databaseName != null ? DatabaseType.of(databaseName) : DatabaseType.UNKNOWN;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public int getDatabaseMajorVersion() {
        return databaseMajorVersion;
    }

    public int getDatabaseMinorVersion() {
        return databaseMinorVersion;
    }

    public String getDriverName() {
        return driverName;
    }

    public int getDriverMajorVersion() {
        return driverMajorVersion;
    }

    public int getDriverMinorVersion() {
        return driverMinorVersion;
    }

    public String getSQLKeywords() {
        return sqlKeywords;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * The live map of the driver properties, filled by the configuration checks.
     */
    public Map<String, Object> getDriverProperties() {
        return driverProperties;
    }
}
