/*
 * Base thread for turning a page URL into a video link, either on the caller's thread or
 * asynchronously through the listener registered here.
 */
package com.norlania.intellicache.convert;

public abstract class SocialNetworkLinkResolver extends Thread{
    protected String url;
    protected OnLinkResolvedListener listener;

    public SocialNetworkLinkResolver(String url) {
        this.url = url;
    }

    public void setOnLinkResolvedListener(OnLinkResolvedListener listener) {
        this.listener = listener;
    }

    public abstract String resolveSynchrononusly();
    public abstract void resolveAsynchronously();
}
