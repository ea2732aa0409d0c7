/*
 * Callback taking a success flag, resolved URL and title.
 */
package com.norlania.intellicache.convert;

public interface OnLinkResolvedListener {
    public void onLinkResolved(boolean success, String url, String title);
}
