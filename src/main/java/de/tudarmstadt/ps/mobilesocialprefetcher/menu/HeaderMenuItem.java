/*
 * Header rows use the menu_header layout and are never clickable. They report id -1 and no
 * drawable (0) unless a subclass overrides it, so subclasses need only supply a label.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

public abstract class HeaderMenuItem extends BasicMenuItem {

    @Override
    protected int defineMenuLayout() {
        return R.layout.menu_header;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public int getDrawableRes() {
        return 0;
    }
}
