/*
 * Data holder for one YouTube playlist record of a device. Every field has a plain getter and
 * setter with no validation, and the type shares YouTubeDataModel as its base with the other
 * YouTube records. Which fields carry meaning depends on the kind of record. An item record fills
 * video_id and add_time, while a status-change record mainly sets playlist_status. Unset long
 * times stay 0 and unset strings stay null, so a reader cannot tell an unset time from the epoch
 * itself.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube;

/**
 * Holds one playlist item, or one playlist status change (created/deleted) when only
 * playlist_status is set besides the ids. Times are epoch milliseconds.
 */
public class UserPlaylistsObject extends YouTubeDataModel
{
    private String device_id;
    private String channel_id;
    private String playList_id;
    private String playList_title;
    private String privacy_status;
    /**
     * Epoch milliseconds when the playlist was created. It is 0 if never set.
     */
    private long create_time;
    private String video_id;
    /**
     * Epoch milliseconds when video_id was added to the playlist. It has no meaning for a
     * status-change record.
     */
    private long add_time;
    private String playlist_status;
    /**
     * Epoch milliseconds of the record itself, kept apart from create_time and add_time.
     */
    private long timestamp;

    public UserPlaylistsObject()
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

    public String getPlayList_id()
    {
        return playList_id;
    }

    public void setPlayList_id(String playList_id)
    {
        this.playList_id = playList_id;
    }

    public String getPlayList_title()
    {
        return playList_title;
    }

    public void setPlayList_title(String playList_title)
    {
        this.playList_title = playList_title;
    }

    public String getPrivacy_status()
    {
        return privacy_status;
    }

    public void setPrivacy_status(String privacy_status)
    {
        this.privacy_status = privacy_status;
    }

    public long getCreate_time()
    {
        return create_time;
    }

    public void setCreate_time(long create_time)
    {
        this.create_time = create_time;
    }

    public String getVideo_id()
    {
        return video_id;
    }

    public void setVideo_id(String video_id)
    {
        this.video_id = video_id;
    }

    public long getAdd_time()
    {
        return add_time;
    }

    public void setAdd_time(long add_time)
    {
        this.add_time = add_time;
    }

    public String getPlaylist_status()
    {
        return playlist_status;
    }

    public void setPlaylist_status(String playlist_status)
    {
        this.playlist_status = playlist_status;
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
