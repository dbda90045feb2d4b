// Stand-in for androidx.work (WorkManager, served only on Google's repository): the parameters
// WorkManager hands to a worker it builds; the app reads none of them.
package androidx.work;

public final class WorkerParameters {

	WorkerParameters() {}
}
