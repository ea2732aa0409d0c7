/*
 * Base of the navigation menu rows: each row supplies a layout, icon, label, id and clickability,
 * and the id constants identify the clickable rows.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.menu;

public abstract class BasicMenuItem {

    public static final int ABOUT = 101;
    public static final int TOUR = 102;
    public static final int FACEBOOK = 103;
    public static final int YOUTUBE = 104;
    public static final int TUTORIAL = 105;
    public static final int SETTINGS = 106;

    private int layoutRes;

    public BasicMenuItem() {
        // Called from the constructor, so an override must not depend on subclass fields, which
        // are not set yet.
        layoutRes = defineMenuLayout();
    }

    public int getLayoutRes() {
        return layoutRes;
    }


    protected abstract int defineMenuLayout();

    public abstract int getDrawableRes();

    public abstract int getTextRes();

    public abstract int getId();

    public abstract boolean isClickable();
}
