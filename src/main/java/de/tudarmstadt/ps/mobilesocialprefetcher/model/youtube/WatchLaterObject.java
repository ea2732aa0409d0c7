/*
 * Plain data holder for one video entry tied to a channel, playlist and device, with a status
 * string and two long time values. Every field is public and is also reachable through a getter
 * and setter pair.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube;

public class WatchLaterObject extends YouTubeDataModel
{
    public String video_id;
    public String channel_title;
    public long timestamp;
    public String device_id;
    public String playList_id;
    public String video_status;
    public long checked_on;

    /**
     * Leaves the strings null and the longs zero until setters or direct field writes fill them.
     */
    public WatchLaterObject()
    {

    }


    public String getVideo_status()
    {
        return video_status;
    }

    public void setVideo_status(String video_status)
    {
        this.video_status = video_status;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getDevice_id()
    {
        return device_id;
    }

    public void setDevice_id(String device_id)
    {
        this.device_id = device_id;
    }

    public String getPlayList_id()
    {
        return playList_id;
    }

    public void setPlayList_id(String playList_id)
    {
        this.playList_id = playList_id;
    }

    public String getVideo_id()
    {
        return video_id;
    }

    public void setVideo_id(String video_id)
    {
        this.video_id = video_id;
    }

    public String getChannel_title()
    {
        return channel_title;
    }

    public void setChannel_title(String channel_title)
    {
        this.channel_title = channel_title;
    }

    public long getChecked_on()
    {
        return checked_on;
    }

    public void setChecked_on(long checked_on)
    {
        this.checked_on = checked_on;
    }

}
