/*
 * Pairs an actor id, kept as a decimal string, with a video count, and orders instances by count
 * from highest to lowest.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook;

import android.support.annotation.NonNull;

public class VideoPublisherStatistic implements Comparable<VideoPublisherStatistic> {

    private String actorId;
    private int numberOfVideos;

    public VideoPublisherStatistic(String actorId, int numberOfVideos) {
        this.actorId = actorId;
        this.numberOfVideos = numberOfVideos;

    }

    public VideoPublisherStatistic(long actorId, int numberOfVideos) {
        this(String.valueOf(actorId), numberOfVideos);
    }

    public String getActorId() {
        return actorId;
    }

    public int getNumberOfVideos() {
        return numberOfVideos;
    }


    @Override
    public int compareTo(@NonNull VideoPublisherStatistic another) {
        // The comparison is reversed. With counts 5 and 3, the item with 5 returns -1, so it sorts
        // first. Equal counts return 0 and keep their order in a stable sort.
        if (this.getNumberOfVideos() > another.getNumberOfVideos()) {
            return -1;
        } else if (this.getNumberOfVideos() < another.getNumberOfVideos()) {
            return 1;
        }
        return 0;
    }
}
