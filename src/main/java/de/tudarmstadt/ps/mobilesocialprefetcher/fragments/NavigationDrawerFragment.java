/*
 * Shows the menu entries in the drawer and turns clicks into menu ids for a listener. The host
 * must call setUp after onCreateView has created the list: it stores the drawer layout, the drawer
 * view, the entries and the listener, fills the list, and ties an ActionBarDrawerToggle to the
 * action bar's home button. A click goes from the list to selectItem, which ignores non-clickable
 * entries, checks the clicked row, closes the drawer and passes the entry's id on.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.BasicMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.MenuAdapter;

import java.util.List;

/**
 * The drawer's list of menu entries. A click on a clickable entry closes the drawer and reports
 * the entry's id to the listener.
 */
public class NavigationDrawerFragment extends Fragment {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerListView;
    /**
     * The drawer's own view, found by the id given to setUp; opening, closing and the open check
     * all act on it.
     */
    private View fragmentContainerView;
    /**
     * The same list the adapter shows, so a list position indexes it directly.
     */
    private List<BasicMenuItem> menuItems;
    private OnNavigationDrawerItemSelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.navigation_drawer_list, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return drawerListView;
    }

    /**
     * Wires the drawer to the action bar's home button and fills the list.
     *
     * @param fragmentId   the id of this fragment in the layout
     * @param drawerLayout the layout holding the drawer
     * @param menuItems    the entries, in the order shown
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, List<BasicMenuItem> menuItems, OnNavigationDrawerItemSelectedListener listener) {
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.menuItems = menuItems;
        // The listener receives the entry's id from getId, not its position in the list.
        this.listener = listener;
        drawerListView.setAdapter(new MenuAdapter(getActivity(), menuItems));

        ActionBarActivity activity = (ActionBarActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the toggle's indicator with whether the drawer is currently open.
        drawerToggle.syncState();
    }

    private void selectItem(int position) {
        BasicMenuItem menuItem = menuItems.get(position);
        // Headers are not clickable; a click on them changes nothing.
        if (!menuItem.isClickable()) {
            // Returning before setItemChecked and closeDrawer keeps the previously checked row and
            // leaves the drawer open.
            return;
        }
        drawerListView.setItemChecked(position, true);
        // Closed before the listener runs, so the drawer is already closing when the new content
        // is chosen.
        closeDrawer();
        listener.onNavigationDrawerItemSelected(menuItem.getId());
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, while there is no drawer layout yet.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void openDrawer() {
        // Needs setUp to have run first; drawerLayout is null until then.
        drawerLayout.openDrawer(fragmentContainerView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its state for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The home button opens and closes the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the toggle does not handle fall through to the fragment's default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public interface OnNavigationDrawerItemSelectedListener {
        /**
         * Receives BasicMenuItem ids, such as BasicMenuItem.FACEBOOK, which FacebookFragment
         * returns from defineId.
         */
        void onNavigationDrawerItemSelected(int id);
    }
}
