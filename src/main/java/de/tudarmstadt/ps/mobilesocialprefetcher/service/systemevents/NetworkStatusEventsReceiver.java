/*
 * Forwards every connectivity broadcast to the collector as a single status string. The receiver
 * ignores the intent's content and asks ConnectivityStatus for the current state each time.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.systemevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.tudarmstadt.ps.mobilesocialprefetcher.util.ConnectivityStatus;

/**
 * Records the network the device is connected to whenever connectivity changes, as the status
 * string ConnectivityStatus gives (e.g. WIFI_CONNECTED or NO_NETWORK_CONNECTED).
 */
public class NetworkStatusEventsReceiver extends BroadcastReceiver {

	private SystemEventsCollector collector;

	public NetworkStatusEventsReceiver(SystemEventsCollector collector) {
		this.collector = collector;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Reading the state at delivery time means a late broadcast reports the network as it is
		// now, not as it was when the broadcast was sent.
		collector.networkStatusChanged(ConnectivityStatus.getStatus(context));
	}
}
