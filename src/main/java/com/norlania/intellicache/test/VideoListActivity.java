/*
 * Lists a fixed set of video page links, prefetches some of them on demand, clears the cache, and
 * opens a chosen link for playback. A tap shows a blocking progress dialog and resolves the page
 * link to a direct one in a task. That task's callback then cancels all prefetching and starts
 * DebugActivity with both links. The preload button feeds links to the shared Prefetcher, whose
 * listener reports each finished loader.
 */
package com.norlania.intellicache.test;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.norlania.intellicache.IntelliCache;
import com.norlania.intellicache.R;
import com.norlania.intellicache.convert.ExternalLinkResolverTask;
import com.norlania.intellicache.convert.LinkResolverTask;
import com.norlania.intellicache.convert.OnLinkResolvedListener;
import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.prefetcher.Loader;
import com.norlania.intellicache.prefetcher.OnTaskStateChangedListener;
import com.norlania.intellicache.prefetcher.Prefetcher;

public class VideoListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * These links are shown in the list and used by index by the preload button; entries 4 and 5
     * can only be reached by tapping them.
     */
    private static final String[] videoLinks = new String[]{
            "https://www.youtube.com/watch?v=heJBwBUStXU",
            "https://www.youtube.com/watch?v=Uw00Pdxfj2U",
            "http://www.dailymotion.com/video/x1a8jvl_das-geheime-leben-der-katzen-doku-dokumentation-hd_animals",
            "http://www.dailymotion.com/video/x6bbyl_best-short-videos-on-dailymotion_news",
            "http://player.vimeo.com/video/125791075?player_id=player&title=0&byline=0&portrait=0&autoplay=1&api=1",
            "https://theeditpool.s3.amazonaws.com/test-client/foo/videos/2011-10-06-asdf.mp4",
    };

    private ArrayAdapter<String> adapter;
    private Prefetcher prefetcher;
    private Button performPreloadButton;
    private Button clearCacheButton;

    private ListView listView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videolist);

        // Prefetched data goes under the external cache directory, with its records kept through
        // the Database singleton. Each finished loader is reported by a toast showing its base
        // URL.
        prefetcher = new Prefetcher(getExternalCacheDir().getPath(), new Cache(Database.getInstance(getApplicationContext())), new OnTaskStateChangedListener() {
            @Override
            public void onPreloadTaskFinished(Loader task) {
                Toast.makeText(VideoListActivity.this, String.format("Loader with url: %s completed", task.getBaseUrl()), Toast.LENGTH_SHORT).show();
            }
        });
        performPreloadButton = (Button) findViewById(R.id.preloadButton);
        performPreloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only entry 3 is checked against earlier prefetching; entries 0 to 2 below are
                // started on every press.
                if (prefetcher.isAlreadyPrefetched(videoLinks[3])) {
                    Toast.makeText(VideoListActivity.this, "Prefetched", Toast.LENGTH_SHORT).show();
                } else {
                    prefetcher.startPreloadJob(videoLinks[3]);
                }
                prefetcher.startPreloadJob(videoLinks[0]);
                prefetcher.startPreloadJob(videoLinks[1]);
                prefetcher.startPreloadJob(videoLinks[2]);
            }
        });
        clearCacheButton = (Button) findViewById(R.id.clearCacheButton);
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new IntelliCache on the application context does the clearing; no instance is
                // kept.
                new IntelliCache(getApplicationContext()).clearCache();
                Toast.makeText(VideoListActivity.this, "Cleared", Toast.LENGTH_SHORT).show();
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // Built on the application context with the list_item layout, so each row shows one link
        // string.
        adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.list_item, videoLinks);
        listView.setAdapter(adapter);
    }

    // On video link click
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // show progress dialog
        progressDialog = ProgressDialog.show(this, null, null, true, false);
        // get selected link
        final String baseUrl = adapter.getItem(position);
        // resolve the direct video link through the external resolver
        ExternalLinkResolverTask resolver = new ExternalLinkResolverTask(System.getProperty("intellicache.linkservice.url", "http://203.0.113.10:8089/?url="), baseUrl);
        // The dialog shown above is indeterminate and not cancelable, so it stays up until this
        // callback dismisses it. The resolver service URL comes from the
        // intellicache.linkservice.url system property, with a fixed fallback.
        LinkResolverTask linkResolverTask = new LinkResolverTask(new OnLinkResolvedListener() {
            // stop all loaders, hide progress dialog, open video view with url
            @Override
            public void onLinkResolved(boolean isOk, String linkRedirect, String title) {
                // All loaders are cancelled whether or not resolution succeeded, before any
                // playback opens.
                prefetcher.cancelAll();
                // The dialog is dismissed only if it is still showing, and the field is then reset
                // to null.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
                // On failure nothing opens; the dialog is already gone and the list can be used
                // again.
                if (isOk) {
                    Intent intent = new Intent(VideoListActivity.this, DebugActivity.class);
                    // DebugActivity reads these two extras under the same keys: the list link as
                    // baseURL for segment lookup and the resolved link as uri for playback.
                    intent.putExtra("baseURL", baseUrl);
                    intent.putExtra("uri", linkRedirect);
                    startActivity(intent);
                }
            }
        });
        // runAsync hands off the resolution, and the result arrives later through onLinkResolved.
        linkResolverTask.runAsync(resolver);
    }

}
