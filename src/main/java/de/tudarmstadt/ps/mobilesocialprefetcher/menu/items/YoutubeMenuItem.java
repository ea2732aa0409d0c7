/*
 * Clickable menu row that reports the YOUTUBE id. It shows the ic_youtube icon and the
 * show_youttube label in the ordinary row layout.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu.items;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.SubMenuItem;

public class YoutubeMenuItem extends SubMenuItem {
    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public int getId() {
        return YOUTUBE;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_youtube;
    }

    @Override
    public int getTextRes() {
        return R.string.show_youttube;
    }
}
