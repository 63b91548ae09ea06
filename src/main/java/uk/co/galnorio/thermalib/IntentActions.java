/*
 * Builds one static IntentFilter holding seventeen action strings and registers listeners for all
 * of them with LocalBroadcastManager, which delivers broadcasts only within the app's own process.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

class IntentActions {

	private static IntentFilter actionFilter = new IntentFilter();

	static {
		actionFilter.addAction("uk.co.galnorio.thermalib.dnew");
		actionFilter.addAction("uk.co.galnorio.thermalib.ddel");
		actionFilter.addAction("uk.co.galnorio.thermalib.dscncmplt");
		actionFilter.addAction("uk.co.galnorio.thermalib.dcnxchng");
		actionFilter.addAction("uk.co.galnorio.thermalib.dmsg");
		actionFilter.addAction("uk.co.galnorio.thermalib.dupd");
		actionFilter.addAction("uk.co.galnorio.thermalib.drfrcmplt");
		actionFilter.addAction("uk.co.galnorio.thermalib.dnot");
		actionFilter.addAction("uk.co.galnorio.thermalib.dscnerr");
		actionFilter.addAction("uk.co.galnorio.thermalib.drssi");
		actionFilter.addAction("uk.co.galnorio.thermalib.dbat");
		actionFilter.addAction("uk.co.galnorio.thermalib.drdy");
		actionFilter.addAction("uk.co.galnorio.thermalib.unxdscn");
		actionFilter.addAction("uk.co.galnorio.thermalib.svrqcmpl");
		actionFilter.addAction("uk.co.galnorio.thermalib.dvrqaccmpl");
		actionFilter.addAction("uk.co.galnorio.thermalib.dvrvaccmpl");
		actionFilter.addAction("uk.co.galnorio.thermalib.remotesc");
	}



	static void registerReceiver(Context context, BroadcastListener receiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, actionFilter);
	}

	static void unregisterReceiver(Context context, Object receiver) {
		// Objects that are not BroadcastReceivers are ignored, so callers can pass any listener
		// object.
		if(receiver instanceof BroadcastReceiver) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver((BroadcastReceiver)receiver);
		}
	}

}
