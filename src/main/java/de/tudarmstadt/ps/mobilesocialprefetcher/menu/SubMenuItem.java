/*
 * Rows drawn with the menu_item layout; subclasses decide everything else.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

public abstract class SubMenuItem extends BasicMenuItem {

    @Override
    protected int defineMenuLayout() {
        return R.layout.menu_item;
    }
}
