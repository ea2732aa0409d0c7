/*
 * Clickable menu row that reports the FACEBOOK id. It shows the ic_facebook icon and the
 * show_facebook_with_spaces label in the ordinary row layout.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu.items;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.SubMenuItem;

public class FacebookMenuItem extends SubMenuItem {
    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public int getId() {
        return FACEBOOK;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_facebook;
    }

    @Override
    public int getTextRes() {
        return R.string.show_facebook_with_spaces;
    }
}
