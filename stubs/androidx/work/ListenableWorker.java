// Stand-in for androidx.work (WorkManager, served only on Google's repository): the base of the
// workers WorkManager builds from their class.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

	private final Context appContext;

	public ListenableWorker(Context appContext, WorkerParameters workerParams) {
		this.appContext = appContext.getApplicationContext();
	}

	public final Context getApplicationContext() {
		return appContext;
	}

	/** The outcome of one run. A periodic work is run again at its next period whatever the outcome. */
	public static class Result {
		private Result() {}

		public static Result success() {
			return new Result();
		}
	}
}
