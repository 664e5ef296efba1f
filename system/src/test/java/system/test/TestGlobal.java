/*
 * Supplies the Global that the library tests run under, with fixed database settings, debug mode
 * and paths. init creates it only when Global.get() is still null. The working folder is derived
 * from the current directory.
 */
package system.test;

import java.nio.file.Path;
import java.nio.file.Paths;

import system.db.DbConf;
import system.global.Global;

/**
 * The Global of the library tests: the program folder newmod is the working directory.
 */
public class TestGlobal extends Global {

    /**
     * Connection settings for a Firebird database named newmod, with no suffix. Tests pass this
     * class to Dbcp.getCon and XTable.
     */
    public static class TestDbConf extends DbConf {
        protected String getHost() { return "localhost"; }
        protected int getPort() { return 3050; }
        protected String getDbName() { return "newmod"; }
        protected String getUser() { return "SYSDBA"; }
        protected String getPassword() { return "masterkey"; }
        protected String getSuffix() { return null; }
        public DbType getDBType() { return DbType.Firebird; }
    }

    public static void init() {
        if (Global.get() == null) {
            new TestGlobal();
        }
    }

    /**
     * The relative path is made absolute and normalized, so a current directory of /x/system gives
     * /x/newmod.
     */
    public Path getWorkingDir() { return Paths.get("../newmod").toAbsolutePath().normalize(); }
    public String getVersion() { return "test"; }
    public boolean isDebug() { return true; }
    protected String getWindowIconString() { return null; }
    public Path getLogFilePath() { return Paths.get("target/log.txt"); }
    public Class getPropertyDbConf() { return null; }
}
