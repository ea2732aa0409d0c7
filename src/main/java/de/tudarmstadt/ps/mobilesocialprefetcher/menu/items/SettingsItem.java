/*
 * Clickable menu row that reports the SETTINGS id. It shows the ic_settings icon and the
 * show_settings_with_spaces label in the ordinary row layout.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu.items;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.SubMenuItem;

public class SettingsItem extends SubMenuItem {
    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public int getId() {
        return SETTINGS;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_settings;
    }

    @Override
    public int getTextRes() {
        return R.string.show_settings_with_spaces;
    }
}
