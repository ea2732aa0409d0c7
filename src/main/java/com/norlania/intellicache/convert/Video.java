/*
 * Holds a video's link and title; the constructor also takes a file and a priority but drops them,
 * so only the two getters expose anything.
 */
package com.norlania.intellicache.convert;

/**
 * A video as the link service describes it. Only its link and title are kept; the library has no
 * use for a file or priority.
 */
public class Video {
    private String link;
    private String title;

    public Video(String link, String file, String title, int priority) {
        this.link = link;
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }
}
