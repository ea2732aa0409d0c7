/*
 * Turns each battery broadcast into the collector's battery event. The raw level is scaled to a
 * percent, and the status and plug codes are mapped to fixed lowercase strings. Codes the switches
 * do not know, including a missing extra read as -1, become "unknown".
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.systemevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Records the battery level in percent, the charging status and the power source each time the
 * battery status changes.
 */
public class BatteryStatusEventsReceiver extends BroadcastReceiver {

	private SystemEventsCollector collector;

	public BatteryStatusEventsReceiver(SystemEventsCollector collector) {
		this.collector = collector;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// -1 when the broadcast carries no level or scale.
		int batteryPercentage = (level < 0 || scale <= 0) ? -1 : level * 100 / scale;

		collector.batteryStatusChanged(batteryPercentage,
				getChargingStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)),
				getPowerSource(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)));
	}

	private String getChargingStatus(int status) {
		switch (status) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			return "charging";
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			return "discharging";
		case BatteryManager.BATTERY_STATUS_FULL:
			return "full";
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			return "not charging";
		default:
			return "unknown";
		}
	}

	/**
	 * 0 in EXTRA_PLUGGED means the device runs on its battery.
	 */
	private String getPowerSource(int plugged) {
		switch (plugged) {
		case 0:
			// 0 is checked as a literal because BatteryManager has no constant for "not plugged".
			return "battery";
		case BatteryManager.BATTERY_PLUGGED_AC:
			return "ac";
		case BatteryManager.BATTERY_PLUGGED_USB:
			return "usb";
		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			return "wireless";
		default:
			return "unknown";
		}
	}
}
