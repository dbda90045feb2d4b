// Stand-in for androidx.work (WorkManager, served only on Google's repository): a worker class
// to be run once per interval.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {

	final Class<? extends ListenableWorker> workerClass;
	final long intervalMillis;

	private PeriodicWorkRequest(Builder b) {
		workerClass = b.workerClass;
		intervalMillis = b.intervalMillis;
	}

	public static final class Builder {
		private final Class<? extends ListenableWorker> workerClass;
		private final long intervalMillis;

		public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit unit) {
			this.workerClass = workerClass;
			this.intervalMillis = unit.toMillis(repeatInterval);
		}

		public PeriodicWorkRequest build() {
			return new PeriodicWorkRequest(this);
		}
	}
}
