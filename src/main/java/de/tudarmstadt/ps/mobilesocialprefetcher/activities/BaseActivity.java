/*
 * Gives every screen the same action bar setup and screen-change slides. onCreate sets the title
 * from the subclass and turns on up navigation; the home button then behaves like back, so leaving
 * a screen by either route plays the same closing slide.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

/**
 * Base of the app's screens: sets the action bar title the subclass defines, offers up
 * navigation and slides between screens.
 */
public abstract class BaseActivity extends ActionBarActivity {

    /**
     * The text shown as the action bar title.
     */
    protected abstract String defineActionBarTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate of subclasses, so defineActionBarTitle must not rely on
        // fields a subclass sets later in its own onCreate.
        setTitle(defineActionBarTitle());
        // Up navigation; screens that must not be left this way switch it off after this call.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Slides the started screen in from the right. Called right after a screen is started.
     */
    public void applyActivityAnimation() {
        // Must follow startActivity or finish to affect that transition.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routing home through onBackPressed gives the up button the same slide as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The override follows super.onBackPressed so that it applies to the transition the back
        // press starts.
        super.onBackPressed();
        // The screen left slides out to the right.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }
}
