/*
 * Extends the ExpoSQLite module with batch writes through a writer kept per open database, and
 * with export, replay and sharing work handed to DriftExportWorker, DriftReplayWorker and
 * DriftExportSharing. Export and replay preparation run on their worker's coroutine scope and
 * settle the promise there, and failures become rejections through reject(). Activity results and
 * foreground and background changes go to the sharing helper, and destruction closes all three
 * helpers.
 */
package expo.modules.sqlite

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.WeakHashMap
import kotlinx.coroutines.launch

/** The Drift additions to expo-sqlite: batch writes, exports, sharing and replay preparation. */
class SQLiteModule : Module() {
  // One writer per open database, so its statement cache lives with the connection.
  private val batchWriters = WeakHashMap<NativeDatabase, DriftSqlBatchWriter>()
  private val exports = DriftExportWorker()
  private val replays = DriftReplayWorker()
  private val sharing = DriftExportSharing { appContext.currentActivity }

  private fun context(): Context = appContext.reactContext
    ?: throw IllegalStateException("The application context is unavailable.")

  // The workers name a failure's code at the start of its message, as in "REPLAY_PAUSED: …".
  private fun reject(promise: Promise, fallback: String, failure: Throwable) {
    val message = failure.message ?: "The operation failed."
    // For example "REPLAY_PAUSED: Waiting" is rejected with code REPLAY_PAUSED and message
    // "Waiting"; a message without the prefix keeps the fallback code and its full text.
    val code = Regex("^([A-Z_]+): ").find(message)
    promise.reject(code?.groupValues?.get(1) ?: fallback, code?.let { message.substring(it.range.last + 1) } ?: message, failure)
  }

  override fun definition() = ModuleDefinition {
    Name("ExpoSQLite")

    AsyncFunction("writeBatchAsync") { database: NativeDatabase, statements: List<Map<String, Any?>> ->
      synchronized(batchWriters) {
        // The map is locked because calls may arrive on several threads; the write itself runs
        // outside the lock. Weak keys drop a writer once its database is no longer referenced.
        batchWriters.getOrPut(database) { DriftSqlBatchWriter(database.ref) }
      }.write(statements)
    }

    Function("registerExport") { id: String -> exports.register(id) }
    AsyncFunction("prepareExportAsync") { id: String, source: Map<String, Any?>, promise: Promise ->
      val job = exports.jobs[id]
      exports.scope.launch {
        try {
          // A missing sourceId becomes an empty string; a kind that is not a string throws here
          // and is rejected as EXPORT_FAILED.
          promise.resolve(exports.prepare(context(), id, source["kind"] as String, source["sourceId"] as? String ?: "", job))
        } catch (failure: Throwable) {
          reject(promise, "EXPORT_FAILED", failure)
        }
      }
    }
    Function("getExportProgress") { id: String -> exports.progress(id) }
    Function("cancelExport") { id: String -> exports.cancel(id) }

    AsyncFunction("shareExportAsync") { job: String, file: Map<String, Any?>, promise: Promise ->
      sharing.share(context(), job, file["uri"] as String, file["mimeType"] as String, file["title"] as String, promise)
    }
    Function("finishShare") { job: String, dismiss: Boolean -> sharing.finish(job, dismiss) }

    AsyncFunction("prepareReplayAsync") { id: String, options: Map<String, Any?>, promise: Promise ->
      replays.scope.launch {
        try {
          promise.resolve(
            replays.prepare(
              context(),
              id,
              options["accountId"] as? String,
              options["environment"] as? String,
              options["job"] as String,
              options["export"] == true,
              options["legacy"] == true,
            )
          )
        } catch (failure: Throwable) {
          reject(promise, "REPLAY_FAILED", failure)
        }
      }
    }
    Function("cancelReplay") { job: String -> replays.cancel(job) }

    // Only the request code is passed on, so the sharing helper matches results by request.
    OnActivityResult { _, payload -> sharing.result(payload.requestCode) }
    OnActivityEntersBackground { sharing.leave() }
    OnActivityEntersForeground { sharing.resume() }
    OnDestroy {
      sharing.close()
      exports.close()
      replays.close()
    }
  }
}
