/*
 * Entry point that reads a video's stored segments and wipes the cache, both through the Database
 * singleton for the given Context. getSegments opens the shared Cache, reads the Segment list for
 * a base URL and closes it, then wraps the list in a VideoSegments of the given length and calls
 * fillGaps. clearCache builds its own Cache over the same database.
 */
package com.norlania.intellicache;

import android.content.Context;

import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.db.ICache;
import com.norlania.intellicache.db.Segment;
import com.norlania.intellicache.proxy.IVideoSegments;
import com.norlania.intellicache.proxy.VideoSegments;

import java.util.List;

public class IntelliCache{
    private ICache cache;
    private Context context;

    public IntelliCache(Context context){
        this.context = context;
        this.cache = new Cache(Database.getInstance(context));
    }

    public void clearCache(){
        final Database db = Database.getInstance(context);
        Cache cache = new Cache(db);
        // The cache is bound and cleared before the database itself is bound, cleared and
        // released.
        cache.bind();
        cache.clearCache();
        db.bind();
        db.clear();
        db.release();
    }

    public IVideoSegments getSegments(String baseUrl, long length){
        // The cache is open only for the read; the VideoSegments work after close() runs on the
        // copied list.
        cache.open();
        List<Segment> segmentList = cache.getSegments(baseUrl);
        cache.close();

        VideoSegments videoSegments = new VideoSegments(baseUrl, length);
        videoSegments.addSegments(segmentList);
        videoSegments.fillGaps();
        return videoSegments;
    }

}
