// Stand-in for androidx.work (WorkManager, served only on Google's repository): a worker whose
// work is one doWork call.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

	public Worker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	public abstract Result doWork();
}
