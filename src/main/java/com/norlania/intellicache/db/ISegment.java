package com.norlania.intellicache.db;

/**
 * A byte range of one video, either held in the cache or still missing.
 */
public interface ISegment {
    /**
     * Start is inclusive and the end returned by getEnd is exclusive.
     */
    long getStart();

    long getEnd();

    boolean isCached();
}
