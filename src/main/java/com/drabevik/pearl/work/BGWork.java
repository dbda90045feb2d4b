/*
 * Runs as a WorkManager job that fetches the BatteryService2 instance through MPClient and calls
 * onUpdateBatteryStats(true) on it.
 */
package com.drabevik.pearl.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.drabevik.mpservice.MPClient;
import com.drabevik.mpservice.MPService;
import com.drabevik.pearl.service2.BatteryService2;

/**
 * The periodic work: has BatteryService2, started if it is not running, refresh its clients,
 * notification, widgets and stats.
 */
public class BGWork extends Worker {

	public BGWork(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		Context ctx = getApplicationContext();
		MPService service = new MPClient(BatteryService2.getServiceIntent(ctx), null).getServiceInstance(ctx);
		// Any other result, null included, skips the refresh.
		if (service instanceof BatteryService2) {
			((BatteryService2) service).onUpdateBatteryStats(true);
		}
		// Returns success in every case, so the job is never retried because the service was
		// missing.
		return Result.success();
	}

}
