package datasource;

import db.firebird.FirebirdDbConf;

/**
 * The program's database.
 */
public class DbConfig extends FirebirdDbConf {
}
