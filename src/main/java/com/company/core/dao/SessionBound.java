package com.company.core.dao;

import com.company.core.data.SessionFactory;

/**
 * A DAO that works for one session; {@link DaoFactory} binds it when it creates it.
 */
public interface SessionBound {

    /**
     * DaoFactory calls this when it creates the DAO, before the DAO is used.
     */
    void setSessionFactory(SessionFactory<?, ?> sessionFactory);
}
