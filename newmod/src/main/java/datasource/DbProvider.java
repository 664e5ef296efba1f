/*
 * Hands out a new DbCursor for a database configuration class; get and open do the same.
 */
package datasource;

import Control.database.DbCursor;

import system.db.DbConf;

public class DbProvider {

    public static DbCursor get(Class<? extends DbConf> conf) {
        return new DbCursor(conf);
    }

    public static DbCursor open(Class<? extends DbConf> conf) {
        return get(conf);
    }
}
