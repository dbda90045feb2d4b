// Stand-in for androidx.work (WorkManager, served only on Google's repository): keeps unique
// periodic work by name in this process and runs it on the main looper, the first time at once and
// then once per interval, each run building the worker from its class.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class WorkManager {

	private static WorkManager instance;

	private final Context ctx;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, Runnable> uniqueWork = new HashMap<>();

	private WorkManager(Context ctx) {
		this.ctx = ctx;
	}

	/** One instance per application. */
	public static synchronized WorkManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.ctx != app) {
			instance = new WorkManager(app);
		}
		return instance;
	}

	public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName,
			ExistingPeriodicWorkPolicy policy, final PeriodicWorkRequest request) {
		Runnable existing = uniqueWork.get(uniqueWorkName);
		if (existing != null) {
			if (policy == ExistingPeriodicWorkPolicy.KEEP) return;
			handler.removeCallbacks(existing);
		}

		Runnable run = new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(this, request.intervalMillis);
				runWorker(request.workerClass);
			}
		};
		uniqueWork.put(uniqueWorkName, run);
		handler.post(run);
	}

	private void runWorker(Class<? extends ListenableWorker> workerClass) {
		Worker worker;
		try {
			worker = (Worker) workerClass.getConstructor(Context.class, WorkerParameters.class)
					.newInstance(ctx, new WorkerParameters());
		} catch (ReflectiveOperationException e) {
			Log.e("WorkManager", "Could not create worker " + workerClass.getName(), e);
			return;
		}
		worker.doWork();
	}
}
