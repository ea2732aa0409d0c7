/*
 * Clickable menu row that reports the ABOUT id. It shows the ic_info icon and the
 * show_about_with_spaces label in the ordinary row layout.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu.items;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.SubMenuItem;

public class AboutMenuItem extends SubMenuItem {
    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public int getId() {
        return ABOUT;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_info;
    }

    @Override
    public int getTextRes() {
        return R.string.show_about_with_spaces;
    }
}
