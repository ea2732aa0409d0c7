/*
 * Lets the user into MainActivity only after the terms have been accepted. The acceptance is a
 * boolean in the default shared preferences. When it is already set, onCreate forwards at once
 * without setting a layout. Otherwise it shows the agreement in a web view with two accept
 * buttons, and either button stores the flag, starts MainActivity and finishes. A show-dialog
 * extra on the incoming intent is passed on to MainActivity.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

public class TosActivity extends BaseActivity implements View.OnClickListener {

    private Button[] acceptButtons = new Button[2];

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.tos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // On this path proceedToMainActivity writes the flag again and finishes before any layout
        // or button exists.
        if (userHasAcceptedTos()) {
            proceedToMainActivity();
        } else {
            setContentView(R.layout.tos_layout);
            findViews();
            setTermsOfServicesAcceptedListener();
        }
    }

    private boolean userHasAcceptedTos() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPreferences.getBoolean(getString(R.string.tos_accepted), false);
    }

    private void setTermsOfServicesAcceptedListener() {
        // findViews must run first, or both array slots are still null when the listener is set.
        for (Button acceptButton : acceptButtons) {
            acceptButton.setOnClickListener(this);
        }
    }

    private void findViews() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl(getString(R.string.agreement_asset_file_location));

        acceptButtons[0] = (Button) findViewById(R.id.tos_accept_button);
        acceptButtons[1] = (Button) findViewById(R.id.tos_accept_button2);
    }

    @Override
    public void finish() {
        // This covers every finish, including the one after forwarding, so the screen leaves with
        // no closing animation.
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void proceedToMainActivity() {
        // The flag is stored before MainActivity starts, so later launches skip this screen.
        saveUserAcceptedTos();
        Intent intent = createMainActivityIntent();
        startActivity(intent);
        finish();
    }

    private Intent createMainActivityIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // Any activities above an existing MainActivity in the task are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String intentShowDialogsKey = getString(R.string.key_intent_show_dialog);
        // The extra is copied only when it is true, and MainActivity reads it in onCreate or
        // onNewIntent to decide whether to show its dialogs.
        if (getIntent() != null && getIntent().getBooleanExtra(intentShowDialogsKey, false)) {
            intent.putExtra(intentShowDialogsKey, true);
        }
        return intent;
    }

    private void saveUserAcceptedTos() {
        // commit() writes synchronously, so the flag is saved before the activity switch.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(getString(R.string.tos_accepted), true).commit();
    }

    @Override
    public void onClick(View v) {
        proceedToMainActivity();
    }
}
