package com.company.core.gate;

import com.company.core.data.SessionFactory;
import com.company.core.gate.model.TokenInfo;
import com.company.product.exception.CommonException;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gates of one session: each gate class is created once, with the session, and kept; the
 * OAuth2 gate that gives the bearer tokens of the session's requests is held here too.
 */
@SuppressWarnings("rawtypes")
public class GateFactory<S extends SessionFactory, T extends TokenInfo> {

    /**
     * Keyed by the requested class, so asking for a subclass and for its parent gives two separate
     * instances.
     */
    private final Map<Class<?>, Object> gates = new ConcurrentHashMap<>();
    private S sessionFactory;
    /**
     * Null until setOAuth2Gate is called. AbstractGate.authorize reads it for every request that
     * is not pre-authenticated.
     */
    private OAuth2Gate<T> oAuth2Gate;

    public GateFactory() {
    }

    /**
     * Binds the factory to the session; gates made for an earlier session are dropped.
     */
    public void setSessionFactory(S sessionFactory) {
        this.sessionFactory = sessionFactory;
        // Clearing keeps gates from holding a previous session.
        gates.clear();
    }

    /**
     * The gate of the class for this session, created on first use through its public
     * constructor that takes the session factory.
     */
    public <X> X getInstance(Class<X> gateClass) {
        // computeIfAbsent on a ConcurrentHashMap runs create at most once per class while the
        // entry stays.
        return gateClass.cast(gates.computeIfAbsent(gateClass, this::create));
    }

    private Object create(Class<?> gateClass) {
        // setSessionFactory has to be called before the first gate is asked for.
        if (Objects.isNull(sessionFactory)) {
            throw CommonException.build("No session factory to create \"%s\"", gateClass.getName());
        }
        // getConstructors has no fixed order, so when two constructors match, which one is used is
        // not fixed.
        for (Constructor<?> constructor : gateClass.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            // The test uses the actual session object, so a constructor taking a subtype of
            // SessionFactory matches only sessions of that subtype.
            if (parameters.length == 1 && parameters[0].isInstance(sessionFactory)) {
                try {
                    return constructor.newInstance(sessionFactory);
                } catch (ReflectiveOperationException ex) {
                    throw CommonException.build(ex, "Cannot create \"%s\"", gateClass.getName());
                }
            }
        }
        throw CommonException.build("\"%s\" has no public constructor taking \"%s\"",
                gateClass.getName(), sessionFactory.getClass().getName());
    }

    public OAuth2Gate<T> getOAuth2Gate() {
        return oAuth2Gate;
    }

    public void setOAuth2Gate(OAuth2Gate<T> oAuth2Gate) {
        this.oAuth2Gate = oAuth2Gate;
    }

    /**
     * A gate for single GETs of any answer type (Graph settings and the like).
     */
    public SystemGate getSystemGate() {
        // Cached like any other gate, so one SystemGate serves the whole session.
        return getInstance(SystemGate.class);
    }
}
