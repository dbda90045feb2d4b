// Stand-in for androidx.work (WorkManager, served only on Google's repository): what to do when
// unique periodic work of the same name is already scheduled.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
	/** The scheduled work stays and the new request is dropped. */
	KEEP,
	/** The scheduled work is cancelled and the new request takes its place. */
	CANCEL_AND_REENQUEUE
}
