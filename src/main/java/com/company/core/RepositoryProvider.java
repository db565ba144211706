package com.company.core;

import com.company.core.data.SessionFactory;
import com.company.core.jdbc.RepositorySession;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Component;

/**
 * The repository of a session: the folder its request names. The folder holds an H2 database
 * ("repository.mv.db") with the rows, and the blob store of {@link com.company.core.dao.FileDao}.
 * <p>
 * A folder repository is local and keeps every point in full ("SaaS" kind); nothing is piped out
 * as a stream.
 */
@Component
public class RepositoryProvider {

    /**
     * Creates every table of the repository; run once, when a folder's database is first made.
     */
    public static final String SCHEMA_SCRIPT = "com/company/core/schema.sql";

    // A table the schema script creates, to tell a new database from an existing one.
    private static final String SCHEMA_MARKER_TABLE = "Points";

    // More than the sessions that may work on one folder at a time: each holds one connection.
    private static final int MAX_CONNECTIONS = 64;

    /**
     * Keyed by the normalized absolute path, so "a/../b" and "b" share one pool and the database
     * file is opened once.
     */
    private final Map<Path, JdbcConnectionPool> pools = new ConcurrentHashMap<>();

    public boolean isStream(SessionFactory<?, ?> sessionFactory) {
        // Constant: every repository here is a local folder, whatever the session.
        return false;
    }

    public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
        return true;
    }

    /**
     * The repository folder named by the session's request.
     */
    public File getFolder(SessionFactory<?, ?> sessionFactory) {
        String repository = sessionFactory.getRequest().getRepository();
        if (StringUtils.isEmpty(repository)) {
            throw CommonException.build("The request names no repository folder");
        }
        // A relative name resolves against the working directory of the process.
        return new File(repository).getAbsoluteFile();
    }

    /**
     * A connection of its own for the session, from the pool of the session's repository folder.
     * The caller closes it when the session ends.
     */
    public RepositorySession openSession(SessionFactory<?, ?> sessionFactory) {
        Path folder = getFolder(sessionFactory).toPath().normalize();
        try {
            // computeIfAbsent creates at most one pool per folder; when openPool throws, nothing
            // is stored and the next session tries again.
            return new RepositorySession(pools.computeIfAbsent(folder, this::openPool).getConnection());
        } catch (SQLException ex) {
            throw CommonException.build(ex, "Failed to connect to the repository \"%s\"", folder);
        }
    }

    /**
     * Shuts the databases down with the application context, so their files are complete and
     * unlocked.
     */
    @PreDestroy
    public void close() {
        pools.values().forEach(JdbcConnectionPool::dispose);
        // After close, the next openSession opens a fresh pool.
        pools.clear();
    }

    private JdbcConnectionPool openPool(Path folder) {
        if (!folder.toFile().isDirectory() && !folder.toFile().mkdirs()) {
            throw CommonException.build("Failed to create the repository folder \"%s\"", folder);
        }
        // H2 adds ".mv.db" to this name, giving "repository.mv.db" in the folder.
        JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:file:" + folder.resolve("repository"), "sa", "");
        pool.setMaxConnections(MAX_CONNECTIONS);
        try (Connection connection = pool.getConnection()) {
            // Runs only for a new database, one without the marker table.
            if (!hasSchema(connection)) {
                ScriptUtils.executeSqlScript(connection, new ClassPathResource(SCHEMA_SCRIPT));
            }
        } catch (SQLException ex) {
            // Released before throwing, since no map entry will hold the pool to dispose of it
            // later.
            pool.dispose();
            throw CommonException.build(ex, "Failed to open the repository \"%s\"", folder);
        }
        return pool;
    }

    private static boolean hasSchema(Connection connection) throws SQLException {
        try (ResultSet tables = connection.getMetaData().getTables(null, "PUBLIC", SCHEMA_MARKER_TABLE, null)) {
            return tables.next();
        }
    }
}
