/*
 * Maps the two screen broadcasts to the collector's "on" and "off" events. Any other action that
 * reaches this receiver is silently ignored.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.systemevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Records the screen being turned on or off. Screen broadcasts reach only receivers registered at
 * runtime, which PrefetchingServiceCpuCycle does.
 */
public class ScreenEventsReceiver extends BroadcastReceiver {

	private SystemEventsCollector collector;

	public ScreenEventsReceiver(SystemEventsCollector collector) {
		this.collector = collector;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant is compared with the action, not the reverse, so an intent without an
		// action is ignored instead of throwing.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			collector.screenStatusChanged("on");
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			collector.screenStatusChanged("off");
		}
	}
}
