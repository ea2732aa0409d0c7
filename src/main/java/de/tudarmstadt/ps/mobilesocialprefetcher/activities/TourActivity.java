/*
 * Offers two kinds of tour from one screen. One is a walkthrough dialog built from a bundle of
 * title, picture, description and two flags. The other is a PDF tutorial. The first time it is
 * opened, the PDF is copied from the app's assets into the app directory from Storage. It is then
 * handed to whatever activity can view that MIME type. A failed copy deletes the partial file, so
 * the next tap copies again.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough.WalkthroughSelectFacebookFeed;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TourActivity extends BaseActivity {

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.tour);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_layout);
        updateTourText();
    }

    private void updateTourText() {
        // full tour
        Button buttonFullTour = (Button) findViewById(R.id.full_tour_button);
        // Both click listeners only delegate, so each button's behaviour lives in startTour or
        // openPdfTutorial.
        buttonFullTour.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTour();
            }
        });

        Button buttonTutorial = (Button) findViewById(R.id.tutorial_button);
        buttonTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPdfTutorial();
            }
        });
    }

    public void startTour() {
        // The values are passed under plain string keys, with isfirst true and islast false.
        Bundle arguments = new Bundle();
        arguments.putString("title", getString(R.string.howto_walk_through));
        arguments.putInt("howToPic", R.drawable.facebook_feed);
        arguments.putString("description", getString(R.string.howto_facebook_feed));
        arguments.putBoolean("isfirst", true);
        arguments.putBoolean("islast", false);
        WalkthroughSelectFacebookFeed walkThrougDialog = WalkthroughSelectFacebookFeed.createInstance(arguments);
        // The dialog's canonical class name serves as its fragment tag.
        walkThrougDialog.show(getSupportFragmentManager(), WalkthroughSelectFacebookFeed.class.getCanonicalName());
    }

    private void openPdfTutorial() {
        File file = new File(Storage.getPrefetchingAppDir(), "tutorial.pdf");
        // A complete earlier copy is reused. The directories are created first, so the
        // FileOutputStream has a parent to write into.
        if (!file.exists()) {
            Storage.createAllDirectories();
            copyAssetFileToSd("tutorial.pdf");
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type comes from a string resource. If no installed app handles it,
            // startActivity throws ActivityNotFoundException and a long toast is shown.
            intent.setDataAndType(Uri.fromFile(file), getString(R.string.pdf_app_type));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.pdf_app_missing), Toast.LENGTH_LONG).show();
        }
    }

    private boolean copyAssetFileToSd(String fileName) {
        AssetManager assetManager = getAssets();
        File file = new File(Storage.getPrefetchingAppDir(), fileName);
        // The method returns true only when the whole stream was copied and both streams closed
        // without an exception.
        boolean result = false;
        // Any failure while opening or copying is logged, the partial copy is removed so the next
        // open copies again, and false is returned.
        try {
            InputStream in = assetManager.open(fileName);
            // The nested try/finally blocks close each stream even when copying throws. The output
            // is closed before the input.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    copyFile(in, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            result = true;
        } catch (Exception e) {
            Logger.log(TourActivity.class.getName(), LogLevel.ERROR, e.getMessage());
            file.delete();
        }

        return result;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // The buffer holds 1024 bytes. Only the count actually read is written, because the last
        // chunk is usually short. For example, a 2500-byte file is written as 1024, 1024 and 452
        // bytes, and then read returns -1.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
