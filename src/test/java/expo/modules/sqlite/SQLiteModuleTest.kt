/*
 * Tests the SQLite module's batch writer, export jobs, the share sheet and replay staging against
 * a real database file on the simulated device. Batches run as one transaction, with guard
 * statements that check row counts and values before later statements commit. Exports and replay
 * preparation run on a background worker, so they are awaited, while progress, cancel and
 * re-register calls race them from the test thread. Shares stay pending until an activity result
 * arrives.
 */
package expo.modules.sqlite

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.elrania.raldatro.ModuleHost
import com.elrania.raldatro.Settled
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.io.File
import java.net.URI
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SQLiteModuleTest {
  private val host = ModuleHost(SQLiteModule())
  /**
   * Opens the app's database file through the device helper; every batch and count below uses it.
   */
  private val database = host.device.database("raldatro-v1.db")

  private fun batch(vararg statements: Map<String, Any?>) = host.call("writeBatchAsync", database, statements.toList())

  /**
   * Builds an INSERT with one placeholder per column and requires exactly one changed row.
   */
  private fun insert(table: String, values: Map<String, Any?>) = mapOf(
    "sql" to "INSERT INTO $table(${values.keys.joinToString(",")}) VALUES(${values.keys.joinToString(",") { "?" }})",
    "params" to values.values.toList(),
    "expectChanges" to 1.0,
  )

  /**
   * Reads a row count directly: prepare must return 0 (SQLITE_OK) and step 100 (SQLITE_ROW).
   */
  private fun count(table: String): Long {
    val statement = NativeStatementBinding()
    check(database.ref.sqlite3_prepare_v2("SELECT count(*) FROM $table", statement) == 0)
    check(statement.sqlite3_step() == 100)
    return (statement.getColumnValues()[0] as Long).also { statement.sqlite3_finalize() }
  }

  @Test
  fun batchCommitsOrRollsBackWhole() {
    // The SELECT is a guard: it must return one row whose value is "saved".
    val written = batch(
      insert("runs", mapOf("id" to "r1", "status" to "saved")),
      mapOf("sql" to "SELECT status FROM runs WHERE id=?", "params" to listOf("r1"), "expect" to mapOf("rows" to 1.0, "values" to listOf("saved"))),
    )
    assertEquals(2, written.map["statements"])
    // Inside this batch the table holds r1 and r2, so a count of 2 fails the guard expecting 5 and
    // the whole batch rolls back.
    val failed = batch(
      insert("runs", mapOf("id" to "r2", "status" to "saved")),
      mapOf("sql" to "SELECT count(*) FROM runs", "expect" to mapOf("rows" to 1.0, "values" to listOf(5.0)), "error" to "Run count changed."),
    )
    assertEquals("Run count changed.", failed.message)
    assertEquals(1L, count("runs"))
    // The writer still works after a rollback, through its cached statements.
    assertEquals(null, batch(insert("runs", mapOf("id" to "r3", "status" to "saved"))).code)
    assertEquals(2L, count("runs"))
  }

  @Test
  fun batchRefusesTransactionStatementsAndOptionalGuardSkips() {
    val refused = batch(mapOf("sql" to "PRAGMA journal_mode=WAL"))
    assertEquals("SQLite batches cannot change transaction or connection settings.", refused.message)
    // The guard finds no row, and whenEmpty "skip" stops the rest, so only the guard counts and
    // the insert does not run.
    val skipped = batch(
      mapOf("sql" to "SELECT id FROM runs WHERE id=?", "params" to listOf("missing"), "whenEmpty" to "skip", "expect" to mapOf("rows" to 1.0)),
      insert("run_shadow_evidence", mapOf("run_id" to "missing", "evidence" to "{}")),
    )
    assertEquals(1, skipped.map["statements"])
    assertEquals(0L, count("run_shadow_evidence"))
  }

  /**
   * Registers the job id before preparing it, then waits for the worker to settle.
   */
  private fun export(id: String, kind: String, sourceId: String = ""): Settled {
    host.call("registerExport", id)
    return host.await(host.call("prepareExportAsync", id, mapOf("kind" to kind, "sourceId" to sourceId)))
  }

  private fun savedRun(id: String, status: String = "saved", summary: String = "{\"distanceM\":1200}") {
    batch(
      insert("runs", mapOf("id" to id, "status" to status, "track_name" to "Ring", "summary" to summary)),
      insert("run_capture_evidence", mapOf("run_id" to id, "native_stopped_at_ms" to 1_700.0, "identity" to "{\"device\":\"p\"}")),
    )
  }

  @Test
  fun exportsLogsEvidenceAndRawFiles() {
    savedRun("r1")
    // A logs export is a standalone SQLite copy that can be queried like the source.
    val logs = File(URI(export("e1", "logs").value as String))
    assertTrue(logs.name.endsWith(".sqlite"))
    val copy = NativeDatabase(logs.path)
    val statement = NativeStatementBinding()
    copy.ref.sqlite3_prepare_v2("SELECT track_name FROM runs", statement)
    assertEquals(100, statement.sqlite3_step())
    assertEquals(listOf("Ring"), statement.getColumnValues())
    statement.close()

    val evidence = JSONObject(File(URI(export("e2", "evidence", "r1").value as String)).readText())
    assertEquals("r1", evidence.getJSONObject("run").getString("id"))
    assertEquals(1200, evidence.getJSONObject("run").getJSONObject("summary").getInt("distanceM"))
    assertEquals("p", evidence.getJSONObject("evidence").getJSONObject("identity").getString("device"))
    // No shadow evidence row exists for r1, so that field is JSON null.
    assertTrue(evidence.getJSONObject("evidence").isNull("shadow"))

    File(host.application.filesDir, "sensor-raw").mkdirs()
    File(host.application.filesDir, "sensor-raw/s1.jsonl").writeText("[1,0.5,0.6,3,[0.1,0.2,9.8]]\n")
    // A raw export copies the sensor file byte for byte, and its progress entry is gone once done.
    assertEquals("[1,0.5,0.6,3,[0.1,0.2,9.8]]\n", File(URI(export("e3", "raw", "sensor-raw/s1.jsonl").value as String)).readText())
    assertNull(host.call("getExportProgress", "e3").value)
  }

  @Test
  fun exportRefusesOversizedAndRecordingRuns() {
    // The summary alone is 9 MiB plus two quote bytes, just past the export limit.
    savedRun("big", summary = "\"" + "x".repeat(9 * 1024 * 1024) + "\"")
    assertEquals("This recording file exceeds the 9 MiB export limit.", export("e4", "evidence", "big").message)
    savedRun("live", status = "recording")
    val live = export("e5", "evidence", "live")
    assertEquals("EXPORT_FAILED", live.code)
    assertEquals("Finish recording before exporting diagnostics.", live.message)
    // A refused export leaves no folder in the export cache.
    assertFalse(File(host.application.cacheDir, "raldatro-exports/e5").exists())
  }

  @Test
  fun exportReportsProgressAndStopsWhenCancelled() {
    File(host.application.filesDir, "sensor-raw").mkdirs()
    // 32 MiB of zeros keeps p1 running long enough for the test to watch its progress and queue c1
    // behind it.
    val raw = File(host.application.filesDir, "sensor-raw/big.jsonl").apply { writeBytes(ByteArray(32 * 1024 * 1024)) }
    val source = mapOf("kind" to "raw", "sourceId" to "sensor-raw/big.jsonl")
    host.call("registerExport", "p1")
    val running = host.call("prepareExportAsync", "p1", source)
    // c1 waits behind p1; it is cancelled and its id registered again before it starts.
    host.call("registerExport", "c1")
    val queued = host.call("prepareExportAsync", "c1", source)
    host.call("cancelExport", "c1")
    // Registering c1 again does not revive the queued job; it still ends with EXPORT_FAILED.
    host.call("registerExport", "c1")
    var seen: Map<*, *>? = null
    // Busy-polls progress on the test thread until p1 settles; the last report must cover the
    // whole file.
    while (!running.done) host.call("getExportProgress", "p1").value?.let { seen = it as Map<*, *> }
    assertEquals(raw.length(), seen!!["total"])
    assertEquals(null, running.code)
    assertEquals("EXPORT_FAILED", host.await(queued).code)

    val cancelled = host.call("prepareExportAsync", "c1", source)
    // Spins while c1 reports a total of 0, then cancels.
    while ((host.call("getExportProgress", "c1").value as? Map<*, *>)?.get("total") == 0L) Thread.yield()
    host.call("cancelExport", "c1")
    // The id is registered again while the cancelled export is still stopping.
    host.call("registerExport", "c1")
    assertEquals("EXPORT_FAILED", host.await(cancelled).code)
    // The cancelled job's folder is removed, and a fresh export under the same id then succeeds.
    assertFalse(File(host.application.cacheDir, "raldatro-exports/c1").exists())
    assertEquals(null, host.await(host.call("prepareExportAsync", "c1", source)).code)
  }

  /**
   * Files under raldatro-exports are inside the export folders that sharing accepts.
   */
  private fun exportFile(name: String) = File(host.application.cacheDir, "raldatro-exports/x/$name").apply {
    parentFile!!.mkdirs()
    writeText("{}")
  }

  private fun share(job: String, file: File) = host.call(
    "shareExportAsync",
    job,
    mapOf("uri" to file.toURI().toString(), "mimeType" to "application/json", "title" to "Share recording"),
  )

  @Test
  fun shareStartsAChooserAndResolvesOnItsResult() {
    val sharing = share("s1", exportFile("recording-r1.json"))
    val started = shadowOf(host.activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
    val send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("content", uri.scheme)
    assertEquals("com.elrania.raldatro.SharingFileProvider", uri.authority)
    // While one chooser is open a second share is refused, and the first stays pending.
    assertEquals("Close the current Android share menu before sharing again.", share("s2", exportFile("other.json")).message)
    assertFalse(sharing.done)
    // Posting an activity result with the chooser's request code settles the first share.
    host.post("OnActivityResult", host.activity to OnActivityResultPayload(started.requestCode, Activity.RESULT_OK, null))
    assertTrue(sharing.done)
    assertEquals(null, sharing.code)
  }

  @Test
  fun shareRefusesFilesOutsideTheExportFolders() {
    // A file outside the export folders cannot be shared.
    val outside = File(host.application.filesDir, "secret.json").apply { writeText("{}") }
    val refused = share("s3", outside)
    assertEquals("EXPORT_SHARE_FAILED", refused.code)
    assertEquals("The export file is unavailable.", refused.message)
  }

  /**
   * Stores one replay header with a checkpoint and one chunk per sequence, each with two
   * observations.
   */
  private fun replay(id: String, sealed: Int = 1, chunks: List<Int> = listOf(0, 1)) {
    batch(
      insert("calibration_replays", mapOf(
        "attempt_id" to id,
        "header" to "{\"attemptId\":\"$id\",\"initialization\":{\"mount\":\"dash\"}}",
        "checkpoint" to "{\"outcome\":\"finished\",\"message\":\"ok\",\"endedAtMs\":5,\"observedObservationCount\":${chunks.size * 2}}",
        "sealed" to sealed,
        "finalized" to 1,
      )),
      *chunks.map { sequence ->
        insert("calibration_replay_chunks", mapOf(
          "attempt_id" to id,
          "sequence" to sequence,
          "observations" to "[{\"t\":${sequence}0},{\"t\":${sequence}1}]",
        ))
      }.toTypedArray(),
    )
  }

  private fun prepare(id: String, job: String) =
    host.await(host.call("prepareReplayAsync", id, mapOf("job" to job, "export" to true)))

  /**
   * Reads the manifest, parses its metadataJson string and returns its capture section.
   */
  private fun capture(receipt: Settled) =
    JSONObject(JSONObject(File(URI(receipt.map["manifestUri"] as String)).readText()).getString("metadataJson")).getJSONObject("capture")

  @Test
  fun replayPreparationWritesItsStageAndReusesIt() {
    replay("a1")
    val prepared = prepare("a1", "j1")
    // Two chunks with two observations each give 4.
    assertEquals(4L, (prepared.map["observationCount"] as Number).toLong())
    val stage = File(host.application.cacheDir, "calibration-replay-v2/a1-j1")
    assertTrue(File(stage, "receipt.json").isFile)
    val part = GZIPInputStream(File(stage, "part-0.json.gz").inputStream()).bufferedReader().readText()
    assertEquals(4, JSONArray(part).length())
    assertEquals(true, capture(prepared).getBoolean("complete"))
    // A second job for the same attempt returns the first stage's manifest and creates no new
    // stage folder.
    val again = prepare("a1", "j2")
    assertEquals(prepared.map["manifestUri"], again.map["manifestUri"])
    assertFalse(File(host.application.cacheDir, "calibration-replay-v2/a1-j2").exists())
  }

  @Test
  fun replayReportsGapsAndRefusesUnsealedOrCancelledWork() {
    // Chunks 0 and 2 leave sequence 1 missing, so capture is incomplete with a stored gap.
    replay("a2", chunks = listOf(0, 2))
    val gap = capture(prepare("a2", "j1"))
    assertEquals("stored_sequence_gap", gap.getJSONArray("lossReasons").getString(0))
    assertFalse(gap.getBoolean("complete"))
    replay("a3", sealed = 0)
    val unsealed = prepare("a3", "j1")
    assertEquals("REPLAY_PAUSED", unsealed.code)
    assertEquals("Capture is still being saved.", unsealed.message)
    replay("a4")
    // Cancelling job j9 before it is prepared makes its later preparation pause and write no
    // stage.
    host.call("cancelReplay", "j9")
    assertEquals("Preparation paused.", prepare("a4", "j9").message)
    assertFalse(File(host.application.cacheDir, "calibration-replay-v2/a4-j9").exists())
  }
}
