/*
 * A video view that reports playback events to a VideoSessionTraceCollector. Before any event is
 * recorded, the caller must set both a collector and a session id greater than zero. Start, pause,
 * seek, completion, buffering and rotation each become one collector call that carries the current
 * playback position. Seeks are rate-limited, so only one is recorded per SEEKING_TRACE_SENSITIVITY
 * window. Every overridden control still calls the superclass, whether or not tracing is active.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.videoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;

import com.norlania.intellicache.view.IntelliVideoView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession.VideoSessionTraceCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Time;

public class TraceableVideoView extends IntelliVideoView implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener {
	/**
	 * The minimum gap between recorded seeks, compared against differences of Time.currentTime().
	 */
	private static final int SEEKING_TRACE_SENSITIVITY = 400;
    /**
     * Starts at 0, so the first seek is recorded as long as the current time is at least the
     * sensitivity away from 0.
     */
    private long lastSeeking = 0;

	private VideoSessionTraceCollector traceCollector;
	/**
	 * The default of 0 disables tracing, because every trace call checks for an id greater than
	 * zero.
	 */
	private int videoSessionId;

	public TraceableVideoView(Context context) {
		super(context);
		init();
	}

	public TraceableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TraceableVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setTraceCollector(VideoSessionTraceCollector traceCollector) {
		this.traceCollector = traceCollector;
	}

	public void setVideoSessionId(int videoSessionId) {
		this.videoSessionId = videoSessionId;
	}

	private void init() {
		super.setOnCompletionListener(this);
        // The info listener is registered only on API 17 and later, so buffering start and end
        // traces occur only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    super.setOnInfoListener(this);
        }
	}

	@Override
	public void pause() {
		super.pause();
		if (videoSessionId > 0 && traceCollector != null) {
			// A pause is recorded only if playback really stopped after super.pause(). A start is
			// recorded only if playback is running after super.start().
			if (!isPlaying()) {
				traceCollector.videoPaused(videoSessionId, getCurrentPosition());
				Logger.log(TraceableVideoView.class.getName(), LogLevel.INFO, getContext()
						.getString(R.string.pausing));
			}
		}
	}

	@Override
	public void start() {
		super.start();
		if (videoSessionId > 0 && traceCollector != null) {
			if (isPlaying()) {
				traceCollector.videoPlayed(videoSessionId, getCurrentPosition());
				Logger.log(TraceableVideoView.class.getName(), LogLevel.INFO, getContext()
						.getString(R.string.start));
			}
		}
	}

	/**
	 * Records a skip trace only if the previous one was recorded at least
	 * SEEKING_TRACE_SENSITIVITY milliseconds ago.
	 */
	@Override
	public void seekTo(int msec) {
		if (videoSessionId > 0 && traceCollector != null) {
            long currentSeeking = Time.currentTime();
            // The source position is read before super.seekTo runs, so it is the position before
            // the jump.
            int seekFrom = getCurrentPosition();
            int seekTo = msec;
            // For example, seeks at 1000 ms and 1300 ms differ by 300, so the second is not traced
            // but still performs the seek. lastSeeking moves only when a seek is recorded, so a
            // steady drag is traced about every 400 ms. Math.abs also lets a clock step backwards
            // count as a gap.
            if (Math.abs(currentSeeking - lastSeeking) >= SEEKING_TRACE_SENSITIVITY) {
                lastSeeking = currentSeeking;
                traceCollector.videoSkipped(videoSessionId, seekFrom, seekTo);
                Logger.log(TraceableVideoView.class.getName(), LogLevel.INFO, getContext()
                        .getString(R.string.seeking_to) + String.valueOf(seekTo));
            }
		}

		super.seekTo(msec);
	}

	public void traceRotate(boolean horizontal) {
		if (videoSessionId > 0 && traceCollector != null) {
			traceCollector.deviceRotated(videoSessionId, getCurrentPosition(), horizontal);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (videoSessionId > 0 && traceCollector != null) {
			traceCollector.videoFinished(videoSessionId, getCurrentPosition());
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (videoSessionId > 0 && traceCollector != null) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                traceCollector.videoBufferingStart(videoSessionId, getCurrentPosition());
                // Returning true marks the buffering event as handled. Any other event, or an
                // inactive trace, returns false.
                return true;
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                traceCollector.videoBufferingEnd(videoSessionId, getCurrentPosition());
                return true;
            }
        }
		return false;
	}
}
