/*
 * Builds file exports one at a time on a single background-priority thread, each tracked by a
 * caller-chosen id. A caller registers the id first, then prepare writes into a per-id cache
 * folder one of three things: a SQLite backup of the log database, a JSON evidence document for
 * one recording, or a copy of a raw sensor file. Each output is written as a ".partial" file,
 * renamed, and then marked finished with a ".complete" file. Progress and cancellation pass
 * through the DriftExportJob stored in jobs. Cancel and close set that job's cancelled flag, and
 * prepare calls job.check between steps. Database reads run inside a read-only transaction on the
 * saved database.
 */
package expo.modules.sqlite

import android.content.Context
import android.os.Process
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

internal class DriftExportWorker {
  /**
   * Keyed by export id. Register adds an entry; cancel removes it and sets its flag; prepare
   * removes only its own entry when it ends.
   */
  val jobs = ConcurrentHashMap<String, DriftExportJob>()
  /**
   * With only one thread, coroutines launched on scope run one after another rather than in
   * parallel.
   */
  private val executor = Executors.newSingleThreadExecutor { runnable ->
    Thread({
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
      runnable.run()
    }, "DriftExport")
  }
  val scope = CoroutineScope(executor.asCoroutineDispatcher())

  fun register(id: String) {
    // The id becomes a folder name under the export root, so it may only use letters, digits and
    // hyphens, from 1 to 128 characters.
    require(id.matches(Regex("[a-zA-Z0-9-]{1,128}")))
    // Using putIfAbsent makes a second register for a live id throw instead of replacing the
    // running job.
    check(jobs.putIfAbsent(id, DriftExportJob()) == null) { "Export already exists." }
  }

  /**
   * Returns null for an unknown id, and also once prepare has finished or failed, because prepare
   * removes the job.
   */
  fun progress(id: String): Map<String, Long>? = jobs[id]?.let {
    mapOf("completed" to it.completed, "total" to it.total)
  }

  /**
   * The entry is removed before the flag is set, so the same id can be registered again while the
   * old export stops.
   */
  fun cancel(id: String) { jobs.remove(id)?.cancelled?.set(true) }

  /**
   * Shutdown lets queued work run, but every registered job is flagged, so each stops at its next
   * check.
   */
  fun close() { jobs.values.forEach { it.cancelled.set(true) }; executor.shutdown() }

  /**
   * Runs with the job registered when the export was asked for, not whichever job holds the id
   * once the export starts.
   */
  fun prepare(context: Context, id: String, kind: String, sourceId: String, registered: DriftExportJob?): String {
    val job = registered ?: throw IllegalStateException("Export was not registered.")
    val root = File(context.cacheDir, "raldatro-exports")
    val destination = File(root, id)
    return try {
      job.check()
      // mkdirs returns false when the folder already exists, so leftover output for this id also
      // fails here.
      check(destination.mkdirs()) { "Could not create an export. Check available storage." }
      // Keep the five newest finished exports; older finished ones go once they are a day old.
      root.listFiles().orEmpty()
        .filter { it.isDirectory && it != destination && File(it, ".complete").exists() }
        .sortedByDescending(File::lastModified).drop(5)
        .filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
        .forEach { old -> job.check(); old.deleteRecursively() }
      val file = when (kind) {
        "evidence" -> {
          require(sourceId.matches(Regex("[a-zA-Z0-9-]{1,128}")))
          "recording-$sourceId.json"
        }
        "logs" -> "raldatro-logs-$id.sqlite"
        "raw" -> sourceId.substringAfter('/').also {
          // Raw sources must be a .jsonl file directly under sensor-raw/. The exported name is the
          // part after the slash.
          require(sourceId.matches(Regex("sensor-raw/[a-zA-Z0-9-]{1,128}\\.jsonl")))
        }
        else -> error("Unknown export type.")
      }
      // Writing under a ".partial" name means an interrupted export never leaves a file with the
      // final name.
      val partial = File(destination, "$file.partial")
      when (kind) {
        "logs" -> snapshot(context, partial, job)
        "evidence" -> evidence(context, sourceId, partial, job)
        else -> {
          val source = File(context.filesDir, sourceId)
          check(source.isFile) { "This raw sensor file is no longer on this phone." }
          val length = source.length()
          source.inputStream().use { input ->
            partial.outputStream().buffered().use { output -> DriftExportFiles.copy(input, output, length, job) }
          }
        }
      }
      job.check()
      val final = File(destination, file)
      check(partial.renameTo(final)) { "The export could not be finalized." }
      // The marker is written only after the rename, so cleanup treats a folder as finished only
      // when the final file is in it.
      File(destination, ".complete").writeText("")
      job.check()
      final.toURI().toString()
    } catch (error: Throwable) {
      // Any failure, cancellation included, removes the whole destination folder and forgets its
      // own job, never one registered again under the same id; the error is then rethrown.
      destination.deleteRecursively()
      jobs.remove(id, job)
      throw error
    }.also { jobs.remove(id, job) }
  }

  /**
   * Opens the saved database and runs work with the binding as receiver. The transaction is rolled
   * back and the handle closed afterwards, whether work succeeds or throws.
   */
  private fun <T> source(context: Context, work: NativeDatabaseBinding.() -> T): T {
    val source = File(context.filesDir, "SQLite/raldatro-v1.db")
    check(source.isFile) { "The saved database is unavailable." }
    val binding = NativeDatabaseBinding()
    var opened = false
    return try {
      // opened is set as soon as open returns, whatever its code, so the finally block still
      // closes the handle when the result check throws.
      val result = binding.sqlite3_open(source.canonicalPath).also { opened = true }
      check(result == 0) { "The saved database could not be opened ($result)." }
      // Hold a read-only transaction so the work sees one consistent snapshot.
      val began = binding.sqlite3_exec("PRAGMA query_only=ON; PRAGMA busy_timeout=50; BEGIN; SELECT rootpage FROM sqlite_master LIMIT 1;")
      check(began == 0) { "The saved database could not be read ($began)." }
      binding.work()
    } finally {
      // ROLLBACK runs inside runCatching so that a failed rollback cannot skip the close.
      if (opened) { runCatching { binding.sqlite3_exec("ROLLBACK") }; binding.sqlite3_close() }
      binding.close()
    }
  }

  /**
   * Copies the open saved database (the receiver passed to drift_backup_init) into file using the
   * backup step calls, with job controlling the loop.
   */
  private fun snapshot(context: Context, file: File, job: DriftExportJob) = source(context) {
    val target = NativeDatabaseBinding()
    var opened = false
    try {
      val result = target.sqlite3_open(file.canonicalPath).also { opened = true }
      check(result == 0) { "The export database could not be opened ($result)." }
      // DELETE journal mode keeps the exported database as a single file with no WAL sidecar.
      target.sqlite3_exec("PRAGMA journal_mode=DELETE; PRAGMA busy_timeout=50;")
      check(target.drift_backup_init(this) == 0) { "Phone log backup could not start." }
      DriftExportFiles.backup(object : DriftExportFiles.Backup {
        override fun step(pages: Int) = target.drift_backup_step(pages)
        override fun remaining() = target.drift_backup_remaining()
        override fun pageCount() = target.drift_backup_pagecount()
        override fun finish() = target.drift_backup_finish()
      }, job)
    } finally {
      if (opened) target.sqlite3_close()
      target.close()
    }
  }

  /**
   * Returns the first row as a map of column name to value, or null when no row matches. 100 and
   * 101 are SQLite's row and done codes. The statement is finalized in every case.
   */
  private fun row(db: NativeDatabaseBinding, sql: String, id: String): Map<String, Any?>? {
    val statement = NativeStatementBinding()
    return try {
      check(db.sqlite3_prepare_v2(sql, statement) == 0) { "Check failed." }
      check(statement.bindStatementParam(1, id) == 0) { "Check failed." }
      when (val result = statement.sqlite3_step()) {
        100 -> statement.columnNames.zip(statement.columnValues).toMap()
        101 -> null
        else -> throw IllegalStateException("Saved diagnostics could not be read ($result).")
      }
    } finally { statement.sqlite3_finalize(); statement.close() }
  }

  private fun evidence(context: Context, id: String, file: File, job: DriftExportJob) = source(context) {
    val runKeys = DriftExportEvidence.runJson.keys
    val receiptKeys = DriftExportEvidence.evidenceJson.keys
    // The sizes are checked before any row is loaded. For each table, the total byte length of the
    // exported columns is added to a running sum, and the sum must stay within MAX_EVIDENCE_BYTES.
    // For example, if runs sums to 4,000,000 bytes and the capture row to 6,000,000, a limit below
    // 10,000,000 fails at the second table.
    listOf(
      "runs" to runKeys, "run_capture_evidence" to receiptKeys,
      "run_shadow_evidence" to setOf("evidence"), "run_active_engine_evidence" to setOf("evidence"),
    ).fold(0L) { used, (table, keys) ->
      job.check()
      // CAST to BLOB makes length count bytes, not characters. coalesce turns NULL columns into 0.
      // A missing row yields null and adds 0.
      val size = row(this, "SELECT ${keys.joinToString("+") { "coalesce(length(CAST($it AS BLOB)),0)" }} AS size FROM $table WHERE ${if (table == "runs") "id" else "run_id"}=?", id)
      (used + ((size?.get("size") as? Number)?.toLong() ?: 0L)).also {
        check(it <= DriftExportFiles.MAX_EVIDENCE_BYTES) { "This recording file exceeds the 9 MiB export limit." }
      }
    }
    val run = row(this, "SELECT * FROM runs WHERE id=?", id) ?: error("The saved recording is missing.")
    check(run["status"] != "recording") { "Finish recording before exporting diagnostics." }
    val evidence = row(this, "SELECT * FROM run_capture_evidence WHERE run_id=?", id)
      ?: error("This older recording has no lifecycle diagnostics.")
    val pieces = DriftExportEvidence.pieces(id, run,
      evidence,
      row(this, "SELECT evidence FROM run_shadow_evidence WHERE run_id=?", id)?.get("evidence") as? String,
      row(this, "SELECT evidence FROM run_active_engine_evidence WHERE run_id=?", id)?.get("evidence") as? String,
    )
    file.outputStream().buffered().use { output ->
      DriftExportFiles.json(pieces, output, job)
    }
  }
}
