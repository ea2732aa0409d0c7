/*
 * Describes one byte range of a video: Cache fills the public fields straight from its rows, and
 * the loaders read start, getEnd and link to serve or download the range.
 */
package com.norlania.intellicache.db;

/**
 * A byte range of one video. For a cached segment, link is the path of the file holding its
 * bytes; for a missing one, it is the video's link.
 */
public class Segment implements ISegment, Comparable<Segment> {
    public long start;
    /**
     * The length of the range, so it ends just before start + offset.
     */
    public long offset;
    public String link;
    public boolean isCached;

    @Override
    public long getStart() {
        return start;
    }

    @Override
    public long getEnd() {
        return start + offset;
    }

    @Override
    public boolean isCached() {
        return isCached;
    }

    @Override
    public int compareTo(Segment another) {
        // Orders by start alone, so two segments with equal starts compare as equal whatever their
        // lengths.
        return Long.compare(start, another.start);
    }
}
