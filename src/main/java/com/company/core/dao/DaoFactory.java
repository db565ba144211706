package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.data.SessionFactory;
import com.company.core.jdbc.RepositorySession;
import com.company.product.exception.CommonException;

import java.lang.ref.Cleaner;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DAOs of one session. SessionFactory.setDaoFactory binds the factory to its session; every
 * DAO the factory makes works on that session's repository, through the one connection the
 * factory opens there on first use.
 * <p>
 * The bound is raw because SessionFactory's own bound is this class: the module declares
 * {@code SessionFactory<?, ?>} and raw session factories alike.
 */
@SuppressWarnings("rawtypes")
public class DaoFactory<S extends SessionFactory> {

    // Closes the connection of a factory that nobody closed once the factory is unreachable.
    private static final Cleaner CLEANER = Cleaner.create();

    /**
     * One instance per implementation class; computeIfAbsent keeps concurrent first requests from
     * making two.
     */
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    private S sessionFactory;
    private volatile RepositorySession repository;
    private Cleaner.Cleanable cleanable;

    public DaoFactory() {
    }

    /**
     * Call before the first DAO is requested: a DAO gets the session factory when it is made and
     * keeps that one.
     */
    public void setSessionFactory(S sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The one instance of the class for this factory, made on first request and bound to the
     * factory's session.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getInstance(Class<T> implClass) {
        return (T) instances.computeIfAbsent(implClass, type -> {
            try {
                // Needs an accessible no-argument constructor; a failure stores nothing, so a
                // later request tries again.
                Object instance = type.getDeclaredConstructor().newInstance();
                if (instance instanceof SessionBound bound) {
                    // Set before the instance is stored, so no other caller sees it unbound.
                    bound.setSessionFactory(sessionFactory);
                }
                return instance;
            } catch (ReflectiveOperationException ex) {
                throw CommonException.build(ex, "Cannot create %s", type.getName());
            }
        });
    }

    public PointDao getPointDao() {
        return getInstance(PointDao.class);
    }

    public PointAttributeDao getPointAttributeDao() {
        return getInstance(PointAttributeDao.class);
    }

    public ObjectDao getObjectDao() {
        return getInstance(ObjectDao.class);
    }

    public SystemDao getSystemDao() {
        return getInstance(SystemDao.class);
    }

    public FileDao getFileDao() {
        return getInstance(FileDao.class);
    }

    /**
     * The session's connection to its repository, opened on first use.
     */
    public RepositorySession getRepository() {
        // Read once into a local, because close() may clear the volatile field between the check
        // and the return.
        RepositorySession current = repository;
        if (Objects.nonNull(current)) {
            return current;
        }
        synchronized (this) {
            if (Objects.isNull(repository)) {
                if (Objects.isNull(sessionFactory)) {
                    throw CommonException.build("The DAO factory is not bound to a session");
                }
                RepositorySession opened = ApplicationContextProvider.getBean(RepositoryProvider.class)
                        .openSession(sessionFactory);
                // The action captures the connection, not this factory; capturing the factory
                // would keep it reachable and the cleaner would never run.
                cleanable = CLEANER.register(this, opened::close);
                repository = opened;
            }
            return repository;
        }
    }

    /**
     * Ends the session's use of the repository: its temporary tables are dropped, an open
     * transaction is rolled back and the connection goes back to the pool. Call it when the job
     * ends; a later DAO call opens a new connection.
     */
    public synchronized void close() {
        if (Objects.nonNull(repository)) {
            repository = null;
            // Runs the close at most once and unregisters it, so the cleaner does not close the
            // connection again.
            cleanable.clean();
        }
    }
}
