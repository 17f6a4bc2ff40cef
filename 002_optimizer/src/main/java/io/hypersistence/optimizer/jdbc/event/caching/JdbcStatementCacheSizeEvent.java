/*
 * Builds the advice text for a critical event about the JDBC statement cache, using the cache's
 * enabled flag and size plus the database type from the inherited DatabaseInfo. getDescription
 * tries the disabled case first, then an enabled cache smaller than the recommended size, and
 * appends a shared note on memory only when one of those branches added text. Otherwise the
 * description is empty.
 */
package io.hypersistence.optimizer.jdbc.event.caching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.jdbc.event.JdbcDriverEvent;
import io.hypersistence.optimizer.util.DatabaseInfo;

public class JdbcStatementCacheSizeEvent extends JdbcDriverEvent {

    /**
     * The size recommended in every suggestion, and the threshold below which an enabled cache is
     * still reported.
     */
    public static final int DEFAULT_STATEMENT_CACHE_SIZE = 256;

    private final boolean statementCacheEnabled;
    private final int statementCacheSize;

    public JdbcStatementCacheSizeEvent(
            DatabaseInfo databaseInfo,
            boolean statementCacheEnabled,
            int statementCacheSize) {

        super(databaseInfo);
        this.statementCacheEnabled = statementCacheEnabled;
        this.statementCacheSize = statementCacheSize;
    }

    public boolean isStatementCacheEnabled() {
        return statementCacheEnabled;
    }

    public int getStatementCacheSize() {
        return statementCacheSize;
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        StringBuilder descriptionBuilder = new StringBuilder();

        // A disabled cache takes precedence, so the size is ignored here. With the cache enabled,
        // a size of 100 goes to the resize branch because 100 < 256, while a size of 256 adds
        // nothing.
        if(!statementCacheEnabled) {
            descriptionBuilder.append("The JDBC statement cache is disabled. ")
                .append("You should consider enabling it, as follows. ");

            // MARIADB and UNKNOWN fall to default. In this branch the "disabled" text has already
            // been added, so they still get that text and the memory note, but no property to set.
            switch (getDatabaseInfo().getDatabaseType()) {
                case ORACLE:
                    descriptionBuilder.append(String.format(
                        "You should set the [oracle.jdbc.implicitStatementCacheSize] JDBC " +
                        "configuration property to the value of [%d]. ",
                        DEFAULT_STATEMENT_CACHE_SIZE
                    ));
                    break;
                case SQLSERVER:
                    descriptionBuilder.append(String.format(
                        "You should set the [disableStatementPooling] JDBC " +
                        "configuration property to the value of [false] and the [statementPoolingCacheSize] property to the value of [%d]. ",
                        DEFAULT_STATEMENT_CACHE_SIZE
                    ));
                    break;
                case POSTGRESQL:
                    descriptionBuilder.append(String.format(
                        "You should set the [preparedStatementCacheQueries] JDBC " +
                        "configuration property to the value of [%d]. ",
                        DEFAULT_STATEMENT_CACHE_SIZE
                    ));
                    break;
                // MySQL needs two settings here: cachePrepStmts to turn caching on, and
                // prepStmtCacheSize to size it.
                case MYSQL:
                    descriptionBuilder.append(String.format(
                        "You should set the [cachePrepStmts] JDBC " +
                        "configuration property to the value of [true] " +
                        "and the [prepStmtCacheSize] property to the value of [%d] . ",
                        DEFAULT_STATEMENT_CACHE_SIZE
                    ));
                    break;
                default:
                    break;
            }
        }
        else if(statementCacheSize < DEFAULT_STATEMENT_CACHE_SIZE) {
            // Unlike the disabled branch, nothing has been appended yet. MARIADB and UNKNOWN
            // therefore leave the builder empty, and the whole description comes out as an empty
            // string.
            switch (getDatabaseInfo().getDatabaseType()) {
                case ORACLE:
                    descriptionBuilder.append(String.format(
                        "You should set the [oracle.jdbc.implicitStatementCacheSize] JDBC " +
                        "configuration property to the value of [%d]. ",
                        DEFAULT_STATEMENT_CACHE_SIZE
                    ));
                    break;
                case SQLSERVER:
                    descriptionBuilder.append(String.format(
                        "You should set the [statementPoolingCacheSize] JDBC " +
                        "configuration to the value of [%d]. ",
                        DEFAULT_STATEMENT_CACHE_SIZE
                    ));
                    break;
                case POSTGRESQL:
                    descriptionBuilder.append(String.format(
                        "You should set the [preparedStatementCacheQueries] JDBC " +
                        "configuration property to the value of [%d]. ",
                        DEFAULT_STATEMENT_CACHE_SIZE
                    ));
                    break;
                case MYSQL:
                    descriptionBuilder.append(String.format(
                        "You should set the [prepStmtCacheSize] JDBC " +
                        "configuration property to the value of [%d]. ",
                        DEFAULT_STATEMENT_CACHE_SIZE
                    ));
                    break;
                default:
                    break;
            }
        }

        // The builder is non-empty only if a branch wrote advice, so the memory note never appears
        // on its own.
        if(descriptionBuilder.length() > 0) {
            descriptionBuilder
               .append("Consider lowering the statement cache size if you don't have enough memory ")
               .append("and increasing it if you have plenty of memory and need ")
               .append("to execute lots of distinct SQL statements.");
        }

        return descriptionBuilder.toString();
    }
}
