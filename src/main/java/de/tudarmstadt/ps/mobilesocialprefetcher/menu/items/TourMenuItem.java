/*
 * Clickable menu row that reports the TOUR id. It shows the ic_camera_128 icon and the
 * show_tour_with_spaces label in the ordinary row layout.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu.items;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.SubMenuItem;

public class TourMenuItem extends SubMenuItem {
    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public int getId() {
        return TOUR;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_camera_128;
    }

    @Override
    public int getTextRes() {
        return R.string.show_tour_with_spaces;
    }
}
