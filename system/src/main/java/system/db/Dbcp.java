/*
 * Hands out Conn objects from a lazily built BasicDataSource, one per DbConf subclass, keyed by
 * the class itself; synchronized, so two threads never build two pools for one class.
 */
package system.db;

import java.util.HashMap;

import org.apache.commons.dbcp2.BasicDataSource;

import system.status.Status;
import system.status.StatusItem;

/**
 * Pooled JDBC connections, one pool per DbConf class.
 */
public class Dbcp {

    private static final HashMap<Class<? extends DbConf>, BasicDataSource> pools = new HashMap<>();

    /**
     * Returns null with the error in st when no connection can be had.
     */
    public static synchronized Conn getCon(Class<? extends DbConf> confClass, Status st) {
        try {
            BasicDataSource ds = pools.get(confClass);
            if (ds == null) {
                // The conf is built and read only when its pool is made, so later calls use the
                // settings read then; a failure stores no pool, and the next call tries again.
                DbConf conf = confClass.getDeclaredConstructor().newInstance();
                ds = new BasicDataSource();
                ds.setUrl(conf.getUrl());
                ds.setUsername(conf.getUser());
                ds.setPassword(conf.getPassword());
                pools.put(confClass, ds);
            }
            return new Conn(ds.getConnection());
        } catch (Exception e) {
            st.addError(new StatusItem("DB-Verbindung fehlgeschlagen", confClass.getSimpleName(), null, e));
            return null;
        }
    }
}
