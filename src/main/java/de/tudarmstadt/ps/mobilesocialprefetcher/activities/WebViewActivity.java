/*
 * Base for screens that share one options menu with refresh, share and home actions. Subclasses
 * supply the URL to share and the refresh and home handling, and they can switch the menu off.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

public abstract class WebViewActivity extends BaseActivity {

    /**
     * Read only when the options menu is created, so setMenuEnabled affects only menus created
     * afterwards.
     */
    private boolean menuEnabled = true;

    protected void setMenuEnabled(boolean enabled) {
        this.menuEnabled = enabled;
    }

    protected boolean getIsMenuEnabled() {
        return menuEnabled;
    }

    protected abstract String getUrlForShareIntent();
    protected abstract void onRefreshRequested();
    protected abstract boolean onHomeButtonClicked();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (getIsMenuEnabled()) {
            getMenuInflater().inflate(R.menu.webview, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.menuRefresh) {

            onRefreshRequested();
        } else if (item.getItemId() == R.id.menuShare) {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Shares whatever URL the subclass returns, as plain text through a system chooser.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getUrlForShareIntent());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_url)));
        } else if (item.getItemId() == android.R.id.home) {

            // The subclass may consume the home press; otherwise the activity closes with the
            // slide-out animation.
            boolean isHandled = onHomeButtonClicked();

            if (!isHandled) {

                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        } else {
            // Unknown items go to the base class; all items handled above return true.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
