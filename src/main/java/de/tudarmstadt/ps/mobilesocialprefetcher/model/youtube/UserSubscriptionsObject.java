/*
 * Data holder for one YouTube subscription record of a device, with plain getters and setters and
 * no validation. Like the playlist record, it serves two kinds of entries. A video entry fills
 * video_id, publish_time and the three counts, and a status-change entry mainly sets
 * subscription_status. The counts are reference types, so null marks "not known" apart from a real
 * zero. The long times, however, default to 0 when unset.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube;

import java.math.BigInteger;

/**
 * Holds one video of a subscribed channel, or one subscription status change
 * (subscribed/unsubscribed). The counts are BigInteger as the YouTube API's VideoStatistics
 * gives them and stay null until set. Times are epoch milliseconds.
 */
public class UserSubscriptionsObject extends YouTubeDataModel
{
    private String device_id;
    private String channel_id;
    private String subscription_id;
    private String channel_name;
    private String privacy_status;
    /**
     * Epoch milliseconds when the channel was subscribed to. It is 0 if never set.
     */
    private long subscribe_time;
    private String video_id;
    /**
     * Epoch milliseconds when video_id was published on the channel.
     */
    private long publish_time;
    /**
     * BigInteger has no upper bound, so large counts need no narrowing here. Any code that turns a
     * count into a long or int must handle null first.
     */
    private BigInteger likeCount;
    private BigInteger commentCount;
    private BigInteger viewCount;
    private String subscription_status;
    /**
     * Epoch milliseconds of the record itself, separate from subscribe_time and publish_time.
     */
    private long timestamp;

    public UserSubscriptionsObject()
    {

    }

    public String getDevice_id()
    {
        return device_id;
    }

    public void setDevice_id(String device_id)
    {
        this.device_id = device_id;
    }

    public String getChannel_id()
    {
        return channel_id;
    }

    public void setChannel_id(String channel_id)
    {
        this.channel_id = channel_id;
    }

    public String getSubscription_id()
    {
        return subscription_id;
    }

    public void setSubscription_id(String subscription_id)
    {
        this.subscription_id = subscription_id;
    }

    public String getChannel_name()
    {
        return channel_name;
    }

    public void setChannel_name(String channel_name)
    {
        this.channel_name = channel_name;
    }

    public String getPrivacy_status()
    {
        return privacy_status;
    }

    public void setPrivacy_status(String privacy_status)
    {
        this.privacy_status = privacy_status;
    }

    public long getSubscribe_time()
    {
        return subscribe_time;
    }

    public void setSubscribe_time(long subscribe_time)
    {
        this.subscribe_time = subscribe_time;
    }

    public String getVideo_id()
    {
        return video_id;
    }

    public void setVideo_id(String video_id)
    {
        this.video_id = video_id;
    }

    public long getPublish_time()
    {
        return publish_time;
    }

    public void setPublish_time(long publish_time)
    {
        this.publish_time = publish_time;
    }

    public BigInteger getLikeCount()
    {
        return likeCount;
    }

    public void setLikeCount(BigInteger likeCount)
    {
        this.likeCount = likeCount;
    }

    public BigInteger getCommentCount()
    {
        return commentCount;
    }

    public void setCommentCount(BigInteger commentCount)
    {
        this.commentCount = commentCount;
    }

    public BigInteger getViewCount()
    {
        return viewCount;
    }

    public void setViewCount(BigInteger viewCount)
    {
        this.viewCount = viewCount;
    }

    public String getSubscription_status()
    {
        return subscription_status;
    }

    public void setSubscription_status(String subscription_status)
    {
        this.subscription_status = subscription_status;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

}
