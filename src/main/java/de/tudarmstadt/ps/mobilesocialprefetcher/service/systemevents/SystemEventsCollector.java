/*
 * Sits between the broadcast receivers and SystemEventsDataSource. The battery, screen and network
 * receivers each call their own method here. Every method runs the same three steps in a fixed
 * order: open, insert one row, close. Because of that, a new method must also open before and
 * close after its insert.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.systemevents;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.SystemEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

/**
 * Records system events (traffic, battery, screen, network and boot) into the SYSTEM_EVENTS
 * table. Each call opens and closes the database around a single insert, so no connection is held
 * between calls.
 */
public class SystemEventsCollector {

	private SystemEventsDataSource dataSource;

	public SystemEventsCollector(SystemEventsDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @param mobileTrafficBytes
	 *            cellular bytes sent and received since boot
	 * @param totalTrafficBytes
	 *            all bytes sent and received since boot
	 */
	public void trafficStats(long mobileTrafficBytes, long totalTrafficBytes) {
		// Only traffic figures are also written to the log, before the insert.
		Logger.log(SystemEventsCollector.class.getName(), LogLevel.INFO, "Traffic: cellular "
				+ mobileTrafficBytes + ", total " + totalTrafficBytes);
		// Both figures are cumulative since boot, so the traffic between two rows is the
		// difference of their values.
		dataSource.openDatabase();
		dataSource.insertTrafficStats(mobileTrafficBytes, totalTrafficBytes);
		dataSource.closeDatabase();
	}

	public void batteryStatusChanged(int batteryPercentage, String chargingStatus, String powerSource) {
		dataSource.openDatabase();
		dataSource.insertBatChangedStatus(batteryPercentage, chargingStatus, powerSource);
		dataSource.closeDatabase();
	}

	public void screenStatusChanged(String screenStatus) {
		dataSource.openDatabase();
		dataSource.insertScreenChangedStatus(screenStatus);
		dataSource.closeDatabase();
	}

	public void networkStatusChanged(String networkStatus) {
		dataSource.openDatabase();
		dataSource.insertNetworkStatusChangeEvent(networkStatus);
		dataSource.closeDatabase();
	}

	public void bootEvent(String bootEvent) {
		dataSource.openDatabase();
		dataSource.insertBootEvent(bootEvent);
		dataSource.closeDatabase();
	}
}
