/*
 * Keeps one video's segments in a list and adds segments for the bytes that no segment covers.
 * Callers add segments, then call fillGaps so the list spans 0 to byteLength, then look up a
 * segment by byte position. That lookup records currentIndex, which nextSegment and getNext read
 * to step onward from the found segment.
 */
package com.norlania.intellicache.proxy;

import com.norlania.intellicache.db.ISegment;
import com.norlania.intellicache.db.Segment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sorted list of the segments of one video
 */
public class VideoSegments extends ArrayList<Segment> implements IVideoSegments {
    private String link;
    private long byteLength;
    /**
     * Index of the last segment found by getVideoSegment; it is 0 before any lookup.
     */
    private int currentIndex = 0;

    public VideoSegments(String link, long byteLength) {
        this.link = link;
        this.byteLength = byteLength;
    }

    // Fill all gaps for segments
    public void fillGaps() {
        // Gaps are collected in a separate list and appended only after every check, so the
        // indices and size() used below don't shift during the loop.
        List<Segment> gaps = new ArrayList<>();
        // fill all gaps between
        for (int i = 0; i < size() - 1; i++) {
            Segment currentSegment = get(i);
            Segment nextSegment = get(i + 1);
            long end = currentSegment.getEnd();
            long nextStart = nextSegment.start;
            // Only a positive difference makes a gap, so overlapping or touching segments add
            // nothing. Example: one segment ends at 100 and the next starts at 150, so a segment
            // with start 100 and offset 50 is added.
            long gapLength = nextStart - end;
            if (gapLength > 0) {
                Segment segment = new Segment();
                segment.start = end;
                segment.offset = gapLength;
                segment.link = link;
                gaps.add(segment);
            }
        }
        // fill first gap
        if (size() > 0 && get(0).start > 0) {
            Segment segment = new Segment();
            segment.start = 0L;
            segment.offset = get(0).start;
            segment.link = link;
            gaps.add(segment);
        }
        // fill last gap
        if (size() > 0 && get(size() - 1).getEnd() < byteLength) {
            Segment segment = new Segment();
            segment.start = get(size() - 1).getEnd();
            segment.offset = byteLength - segment.start;
            segment.link = link;
            gaps.add(segment);
        }
        // if still no segments
        if (size() == 0) {
            Segment segment = new Segment();
            segment.start = 0L;
            segment.offset = byteLength;
            segment.link = link;
            gaps.add(segment);
        }
        addAll(gaps);
        Collections.sort(this);
    }

    public Segment getVideoSegment(long startPosition) {
        Segment segmentToFind = null;
        int i = 0;
        for (Segment segment : this) {
            // The end is inclusive, so a position equal to one segment's end and the next one's
            // start matches the earlier segment. When nothing matches, the method returns null and
            // leaves currentIndex unchanged.
            if (startPosition >= segment.start && startPosition <= segment.getEnd()) {
                segmentToFind = segment;
                currentIndex = i;
                break;
            }
            i++;
        }
        return segmentToFind;
    }

    /**
     * Moves currentIndex forward and returns that segment; at the end of the list it returns null
     * and does not move.
     */
    public Segment nextSegment() {
        Segment segment = null;
        if (currentIndex + 1 < size()) {
            currentIndex++;
            segment = get(currentIndex);
        }
        return segment;
    }

    /**
     * Makes the same bounds check as nextSegment but only peeks, so currentIndex stays unchanged.
     */
    public Segment getNext() {
        Segment segment = null;
        if (currentIndex + 1 < size()) {
            segment = get(currentIndex + 1);
        }
        return segment;
    }

    public void addSegments(List<Segment> segments) {
        this.addAll(segments);
        Collections.sort(this);
    }

    @Override
    public ISegment getSegment(long position) {
        return getVideoSegment(position);
    }
}
