package system.db;

/**
 * Connection settings of one database. Dbcp keeps one pool per subclass.
 */
public abstract class DbConf {

    public enum DbType {
        Firebird, MySQL
    }

    protected abstract String getHost();

    protected abstract int getPort();

    protected abstract String getDbName();

    protected abstract String getUser();

    protected abstract String getPassword();

    /**
     * Appended to the JDBC URL; null for none.
     */
    protected abstract String getSuffix();

    public abstract DbType getDBType();

    protected String getUrl() {
        String url = getDBType() == DbType.Firebird
                ? "jdbc:firebirdsql://" + getHost() + ":" + getPort() + "/" + getDbName() + "?charSet=UTF-8"
                : "jdbc:mysql://" + getHost() + ":" + getPort() + "/" + getDbName();
        return getSuffix() == null ? url : url + getSuffix();
    }
}
