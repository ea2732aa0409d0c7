/*
 * Data holder for one watched video of a device. It has plain getters and setters with no
 * validation, and shares YouTubeDataModel as its base. Unset strings are null and unset times 0.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube;

/**
 * Holds one watch-history record. channel_id is stored in the table's playlistid column;
 * viewed_on and timestamp are epoch milliseconds.
 */
public class WatchHistoryObject extends YouTubeDataModel
{
    private String device_id;
    private String channel_id;
    private String channel_title;
    private String video_id;
    /**
     * Epoch milliseconds when the video was watched. timestamp records when the entry itself was
     * made.
     */
    private long viewed_on;
    private long timestamp;

    public WatchHistoryObject()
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

    public String getChannel_title()
    {
        return channel_title;
    }

    public void setChannel_title(String channel_title)
    {
        this.channel_title = channel_title;
    }

    public String getVideo_id()
    {
        return video_id;
    }

    public void setVideo_id(String video_id)
    {
        this.video_id = video_id;
    }

    public long getViewed_on()
    {
        return viewed_on;
    }

    public void setViewed_on(long viewed_on)
    {
        this.viewed_on = viewed_on;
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
