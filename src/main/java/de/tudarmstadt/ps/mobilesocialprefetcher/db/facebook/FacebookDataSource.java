/*
 * Base for data sources on the Facebook database: each subclass names its table and reports
 * whether all of its entries are synced.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.AbsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;

public abstract class FacebookDataSource extends AbsDataSource {

  public static final int MAX_JSON_SIZE = 200;

  public FacebookDataSource(IDbConnection dbHelper) {
    super(dbHelper);
  }

  public abstract String getTableName();

  public abstract boolean allEntriesSynced();
}
