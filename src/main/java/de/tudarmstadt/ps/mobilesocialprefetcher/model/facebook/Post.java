/*
 * A post that adds a link, a name, like and comment counts and a video id to the base fields. It
 * is built by copying a SimplePost, and the remaining fields are filled in through the setters.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook;

import com.google.gson.annotations.Expose;

public class Post extends SimplePost {

    @Expose
    private String url;
    @Expose
    private String name;
    @Expose
    private int likes;
    @Expose
    private int friendLikes;
    @Expose
    private int comments;
    @Expose
    private int friendComments;

    private String videoId;

    public Post(SimplePost p){
        this.post_id = p.post_id;
        this.message = p.message;
        this.created_time = p.created_time;
        // The From object is shared rather than copied, so setActor_id on either post changes
        // both. updated_time is not copied and stays null here.
        this.from = p.from;
        this.type = p.type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getFriendLikes() {
        return friendLikes;
    }

    public void setFriendLikes(int friendLikes) {
        this.friendLikes = friendLikes;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getFriendComments() {
        return friendComments;
    }

    public void setFriendComments(int friendComments) {
        this.friendComments = friendComments;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

}
