package com.company.core.jdbc;

import com.company.product.exception.CommonException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * One session's access to its repository database: a single connection, used by every thread of
 * the job.
 * <p>
 * A job runs its work in worker threads while its handler holds a transaction open
 * ({@link TransactionalProvider}); the workers must see and extend what the handler wrote, so all
 * of them share the one connection (H2 serialises the statements of a connection). The
 * connection also holds the job's temporary tables ("_OutlookMessages" ...), which H2 keeps per
 * connection.
 */
public class RepositorySession implements AutoCloseable {

    private final Connection connection;
    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    /**
     * A concurrent set, since any thread of the job may add a table.
     */
    private final Set<String> temporaryTables = ConcurrentHashMap.newKeySet();

    public RepositorySession(Connection connection) {
        this.connection = connection;
        // Close is suppressed: Spring "releases" the connection after every statement, and the
        // connection must live as long as the session.
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource(connection, true);
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
    }

    public NamedParameterJdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    /**
     * Remembers a temporary table made on this connection, so that it is dropped before the
     * connection goes back to the pool and the next session does not find it.
     */
    public void addTemporaryTable(String tableName) {
        temporaryTables.add(tableName);
    }

    /**
     * Drops the session's temporary tables, undoes a transaction left open by a failed job and
     * hands the connection back to the repository's pool.
     */
    @Override
    public void close() {
        try (Statement statement = connection.createStatement()) {
            // Autocommit off means a transaction was left open; it is rolled back first so that
            // none of its writes are kept, and autocommit is restored for the pool's next user.
            if (!connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
            for (String tableName : temporaryTables) {
                // The name is quoted as given, so it must match the creating spelling exactly; IF
                // EXISTS keeps a table that is already gone from failing the close.
                statement.execute("DROP TABLE IF EXISTS \"" + tableName + "\"");
            }
            // Cleared so a repeated close does not try the same drops again.
            temporaryTables.clear();
        } catch (SQLException ex) {
            // The connection is still closed in finally when this cleanup fails.
            throw CommonException.build(ex, "Failed to release the repository connection");
        } finally {
            try {
                connection.close();
            } catch (SQLException ex) {
                // A failed close is ignored so it does not hide the cleanup error.
                CommonException.ignore(ex);
            }
        }
    }
}
