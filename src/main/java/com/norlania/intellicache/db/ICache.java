package com.norlania.intellicache.db;

import java.util.List;

/**
 * Read access to the cached segments of the videos.
 */
public interface ICache {
    /**
     * Called before getSegments and matched by close afterwards.
     */
    void open();

    List<Segment> getSegments(String baseUrl);

    void close();
}
