/*
 * Plays one resolved video link and, once playback starts, redraws a bar of its cached and
 * uncached segments every few seconds. onCreate wires the listeners and starts playback. The start
 * callback then schedules a repeating task that asks IntelliCache for the segments of the base URL
 * and hands them to LineView. onStop stops both playback and that task.
 */
package com.norlania.intellicache.test;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.MediaController;
import android.widget.Toast;

import com.norlania.intellicache.IntelliCache;
import com.norlania.intellicache.R;
import com.norlania.intellicache.view.IntelliVideoView;

public class DebugActivity extends Activity {
    private String baseUrl;
    private String videoUrl;
    private IntelliVideoView videoView;
    private LineView lineView;
    private IntelliCache intelliCache;

    private Handler handler;
    private Runnable updateRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug);

        // Reading base URL and video url from the intent
        baseUrl = getIntent().getStringExtra("baseURL");
        videoUrl = getIntent().getStringExtra("uri");

        intelliCache = new IntelliCache(getApplicationContext());
        videoView = (IntelliVideoView) findViewById(R.id.videoView);
        // if error occurs on video load
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(DebugActivity.this, String.format("what:%s extra:%s", what, extra), Toast.LENGTH_LONG).show();
                // Returning false leaves the error unhandled by this listener, which only shows
                // the what and extra codes.
                return false;
            }
        });
        // on ready - start video
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
        // schedule to update line view
        videoView.setVideoStateChangedListener(new IntelliVideoView.OnVideoStateChangedListener() {
            @Override
            public void onVideoStarted(MediaPlayer mp) {
                handler = new Handler();
                updateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Segments are fetched under the base URL, not the resolved link, and
                        // sized by the content length that the view reports.
                        long byteLength = videoView.getVideoContentLength();
                        lineView.setSegments(intelliCache.getSegments(baseUrl, byteLength));
                        lineView.invalidate();
                        // The task reposts itself, so after the first run at 1 s the bar refreshes
                        // every 3 s until onStop removes it.
                        handler.postDelayed(this, 3000);
                    }
                };
                handler.postDelayed(updateRunnable, 1000);
            }
        });
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(baseUrl, Uri.parse(videoUrl));
        videoView.requestFocus();
        videoView.start();
        // This view is looked up after playback starts; the refresh task first reads it only after
        // its 1 s delay.
        lineView = (LineView) findViewById(R.id.lineView);
    }

    @Override
    protected void onStop() {
        videoView.stopPlayback();
        // handler stays null if the video never started, in which case nothing was scheduled.
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
