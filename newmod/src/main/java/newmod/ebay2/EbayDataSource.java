package newmod.ebay2;

import db.firebird.FirebirdDbConf;

/**
 * The database of the eBay module.
 */
public final class EbayDataSource {

    public static final Class<FirebirdDbConf> DB_CONF = FirebirdDbConf.class;
}
