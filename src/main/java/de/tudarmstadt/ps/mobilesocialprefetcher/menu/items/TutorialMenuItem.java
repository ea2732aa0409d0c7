/*
 * Clickable menu row that reports the TUTORIAL id. It shows the ic_help_128 icon and the
 * show_tutorial label in the ordinary row layout.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu.items;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.SubMenuItem;

public class TutorialMenuItem extends SubMenuItem {
    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public int getId() {
        return TUTORIAL;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_help_128;
    }

    @Override
    public int getTextRes() {
        return R.string.show_tutorial;
    }
}
