/*
 * Sets up a screen around a navigation drawer: after the base setup it inflates the subclass's
 * layout, finds the drawer fragment in it and hands it the subclass's menu and this activity as
 * listener. Option items go to the drawer first, and only those it leaves fall through to the base
 * class. Subclasses use showDialogs and openAboutActivity from their drawer handlers.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.AboutActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.RethinkDialog;
import de.tudarmstadt.ps.mobilesocialprefetcher.fragments.ContentViewFragment;
import de.tudarmstadt.ps.mobilesocialprefetcher.fragments.NavigationDrawerFragment;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.BasicMenuItem;

import java.util.List;

/**
 * Screen with a navigation drawer. The subclass names the layout, which holds the drawer_layout
 * with the navigation_drawer fragment, fills the drawer and handles the selected entries.
 */
public abstract class NavigationDrawerActivity extends BaseActivity implements NavigationDrawerFragment.OnNavigationDrawerItemSelectedListener, ContentViewFragment.OnUpdateContentIdListener {

    /**
     * Available to subclasses once onCreate has run.
     */
    protected NavigationDrawerFragment navigationDrawerFragment;

    /**
     * The layout resource set as content view.
     */
    protected abstract int defineContentView();

    /**
     * The drawer entries, in the order shown.
     */
    public abstract List<BasicMenuItem> onPopulateDrawerMenu();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the fragment lookup, or navigation_drawer and
        // drawer_layout are not found.
        setContentView(defineContentView());

        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The menu is built once, here; later changes to what onPopulateDrawerMenu returns do not
        // reach the drawer.
        navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), onPopulateDrawerMenu(), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer instead of leaving the screen.
        if (navigationDrawerFragment.onOptionsItemSelected(item)) {
            // Taken by the drawer, so the base class never treats it as up navigation.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the questionnaire, whose first dialog leads to the next ones.
     */
    protected void showDialogs() {
        RethinkDialog rethinkDialog = new RethinkDialog();
        // The class name is the fragment tag.
        rethinkDialog.show(getSupportFragmentManager(), RethinkDialog.class.getCanonicalName());
    }

    protected void openAboutActivity() {
        startActivity(new Intent(this, AboutActivity.class));
    }
}
