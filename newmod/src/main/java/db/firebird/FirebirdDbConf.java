/*
 * Supplies Firebird connection settings to the DbConf base class: host, database name, user and
 * password are read from AppPaths on each call, the port is fixed at 3050, and the suffix is null.
 */
package db.firebird;

import Control.AppPaths;

import system.db.DbConf;

public class FirebirdDbConf extends DbConf {

    @Override
    protected String getHost() {
        return AppPaths.getDbHost();
    }

    @Override
    protected int getPort() {
        return 3050;
    }

    @Override
    protected String getDbName() {
        return AppPaths.getDbName();
    }

    @Override
    protected String getUser() {
        return AppPaths.getDbUser();
    }

    @Override
    protected String getPassword() {
        return AppPaths.getDbPassword();
    }

    @Override
    public DbType getDBType() {
        return DbType.Firebird;
    }

    @Override
    protected String getSuffix() {
        return null;
    }
    
}
