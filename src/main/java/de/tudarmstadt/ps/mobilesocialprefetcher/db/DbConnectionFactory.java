/*
 * Maps an integer selector to a singleton connection: PREFETCHER yields the Facebook connection
 * and MONITOR the YouTube one, both built from the given Context.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db;

import android.content.Context;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;

public class DbConnectionFactory {

    public static final int MONITOR = -1;
    public static final int PREFETCHER = -2;

    public IDbConnection create(int db,Context initContext){
        if(db == PREFETCHER){
            return FacebookDbConnection.getInstance(initContext);
        }
        else if(db == MONITOR){
            return YouTubeDbConnection.getInstance(initContext);
        }
        else{
            // Any other value, including 0, raises an IllegalArgumentException with no message.
            throw new IllegalArgumentException();
        }
    }

}
