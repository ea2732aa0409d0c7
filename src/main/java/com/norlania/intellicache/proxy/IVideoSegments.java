/*
 * Contract for one video's list of segments: find a segment by byte position or by index, clear
 * the list, and check its emptiness or size.
 */
package com.norlania.intellicache.proxy;

import com.norlania.intellicache.db.ISegment;

public interface IVideoSegments {
    ISegment getSegment(long position);

    ISegment get(int index);

    void clear();

    boolean isEmpty();

    int size();
}
