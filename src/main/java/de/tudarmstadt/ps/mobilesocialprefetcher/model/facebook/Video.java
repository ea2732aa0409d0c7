/*
 * Plain data holder for one entry of the video prefetch queue, with no logic and no checks. The
 * four-argument constructor leaves id, videoId and status at 0 and null, so whoever builds one
 * that way must set them afterwards. fileName has no setter and stays as it was passed to the
 * constructor, or null after the empty one.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook;

/**
 * A video in the prefetch queue: the row id of PREFETCHED_VIDEOS, the Facebook video id, the link,
 * the local file URI once prefetched, the title, the priority and the status.
 */
public class Video {

    /**
     * Stays 0 until setId is called, for example after the row has been read back from the table.
     */
    private int id;
    private String videoId;
    private String link;
    private String fileName;
    private String title;
    private int priority;
    private String status;

    public Video() {

    }

    public Video(String link, String fileName, String title, int priority) {
        this.link = link;
        this.fileName = fileName;
        this.title = title;
        this.priority = priority;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
