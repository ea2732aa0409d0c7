/*
 * String keys for a resolved video's title, URI and base URL, plus a default title.
 */
package com.norlania.intellicache.convert;

public class Constants {

    public static final String TITLE = "title";
    public static final String URI = "uri";
    public static final String BASE_URL = "baseURL";
    public static final String FALLBACK_VIDEO_TITLE = "Video";

}
