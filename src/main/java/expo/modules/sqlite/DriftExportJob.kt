/*
 * Holds a shared cancellation flag and progress counters. Workers call check between steps, and it
 * throws once the job is cancelled or the thread is interrupted.
 */
package expo.modules.sqlite

import java.util.concurrent.atomic.AtomicBoolean

internal class DriftExportJob {
    val cancelled = AtomicBoolean()
    @Volatile
    var completed = 0L
    @Volatile
    var total = 0L

    fun check() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) {
            error("Export cancelled.")
        }
    }

    fun progress(done: Long, size: Long) {
        completed = done; total = size
    }
}
