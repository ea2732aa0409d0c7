/*
 * Header row labelled show_further_information. It replaces the header's default of no drawable
 * with ic_info_128, which appears only if the header layout has an image view.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu.items;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.HeaderMenuItem;

public class FurtherInfosMenuItem extends HeaderMenuItem {
    @Override
    public int getTextRes() {
        return R.string.show_further_information;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_info_128;
    }
}
