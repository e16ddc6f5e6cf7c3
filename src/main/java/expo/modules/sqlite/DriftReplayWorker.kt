/*
 * Builds a staged copy of a saved calibration replay that it reads from the app's SQLite database,
 * and returns that copy's receipt as a plain map. prepare opens the database with writes disabled
 * and checks the replay's sizes and sealed flag. It then fingerprints the content and options, and
 * either reuses a matching earlier stage directory or prunes old ones and streams chunks and
 * shared gyro payloads through DriftReplayFiles.prepare. cancel, close and prepare share
 * cancellation flags keyed by job id; prepare polls its flag between steps and removes it when it
 * finishes. A single-thread executor at background priority backs the public coroutine scope.
 */
package expo.modules.sqlite

import android.content.Context
import android.os.Process
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import org.json.JSONArray
import org.json.JSONObject

class DriftReplayWorker {
    /**
     * With one thread, work dispatched on scope runs one task at a time, and the thread lowers its
     * own priority before running anything.
     */
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            task.run()
        }, "DriftReplay")
    }
    val scope = CoroutineScope(executor.asCoroutineDispatcher())
    /**
     * cancel may create a flag before prepare starts, so a job canceled early stops at its first
     * paused check.
     */
    private val canceled = ConcurrentHashMap<String, AtomicBoolean>()

    fun cancel(job: String) {
        canceled.computeIfAbsent(job) { AtomicBoolean() }.set(true)
    }

    fun close() {
        // Setting every flag stops running preparations at their next check; shutdown still lets
        // queued tasks run but accepts no new ones.
        canceled.values.forEach { it.set(true) }
        executor.shutdown()
    }

    /**
     * Binds args 1-based and returns the first row's column values, or null when no row matches;
     * the finally block finalizes and closes the statement even when prepare or binding fails.
     */
    private fun row(db: NativeDatabaseBinding, sql: String, vararg args: Any?): List<Any?>? {
        val statement = NativeStatementBinding()
        return try {
            check(db.sqlite3_prepare_v2(sql, statement) == 0) { db.convertSqlLiteErrorToString() }
            args.forEachIndexed { index, value -> check(statement.bindStatementParam(index + 1, value) == 0) }
            when (val code = statement.sqlite3_step()) {
                100 -> statement.getColumnValues()
                101 -> null
                else -> error("SQLite replay read failed ($code): ${db.convertSqlLiteErrorToString()}")
            }
        } finally {
            statement.sqlite3_finalize()
            statement.close()
        }
    }

    fun prepare(
        context: Context,
        id: String,
        account: String?,
        environment: String?,
        job: String,
        export: Boolean,
        legacy: Boolean,
    ): Map<String, Any?> {
        // id and job are joined into a cache directory name, so each is limited to 1–128 letters,
        // digits and hyphens.
        require(Regex("[a-zA-Z0-9-]{1,128}").matches(id) && Regex("[a-zA-Z0-9-]{1,128}").matches(job))
        val cancellation = canceled.computeIfAbsent(job) { AtomicBoolean() }
        // Throws the REPLAY_PAUSED error once this job's flag is set or the thread is interrupted;
        // prepare calls it between steps and also passes it to chunk reading and file preparation.
        fun paused() {
            if (cancellation.get() || Thread.currentThread().isInterrupted) {
                error("REPLAY_PAUSED: Preparation paused.")
            }
        }
        val root = File(context.cacheDir, "calibration-replay-v2").apply { mkdirs() }
        val stage = File(root, "$id-$job")
        val db = NativeDatabaseBinding()
        var opened = false
        try {
            paused()
            val database = File(context.filesDir, "SQLite/raldatro-v1.db")
            if (!database.isFile) error("REPLAY_INVALID: Saved database unavailable.")
            if (db.sqlite3_open(database.canonicalPath) != 0) error(db.convertSqlLiteErrorToString())
            opened = true
            // query_only rejects writes on this connection, and the 50 ms busy timeout makes a
            // locked database fail quickly.
            check(db.sqlite3_exec("PRAGMA query_only=ON; PRAGMA busy_timeout=50;") == 0)
            // Byte lengths are read before the text itself, so an oversized header or checkpoint
            // is rejected before it is loaded. A row whose account is null matches any account.
            val metadata = row(
                db,
                "SELECT length(CAST(header AS BLOB)),coalesce(length(CAST(checkpoint AS BLOB)),0),sealed FROM calibration_replays WHERE attempt_id=? AND ((account_id=? AND environment=?) OR account_id IS NULL)",
                id,
                account,
                environment,
            ) ?: error("REPLAY_INVALID: No saved replay for this account.")
            if ((metadata[2] as Number).toInt() != 1) error("REPLAY_PAUSED: Capture is still being saved.")
            // coalesce counts a null checkpoint as 0, so the header length alone is compared with
            // the limit.
            if ((metadata[0] as Number).toInt() + (metadata[1] as Number).toInt() > DriftReplayFiles.METADATA_BYTES) {
                error("REPLAY_LIMIT: Replay metadata exceeds 1 MiB.")
            }
            // This lookup filters only by attempt_id, and the !! relies on the metadata query
            // having just found the row.
            val state = row(
                db,
                "SELECT header,checkpoint,finalized FROM calibration_replays WHERE attempt_id=?",
                id,
            )!!
            val header = state[0] as String
            val checkpoint = state.getOrNull(1) as? String
            // The fingerprint covers the header, checkpoint, finalized flag, account, environment
            // and both options, so a change in any of them forces a new stage. A null checkpoint
            // is hashed as the text "null".
            val fingerprint = DriftReplayFiles.hash(
                ("v4$header$checkpoint${state[2]}$account$environment$export$legacy").toByteArray(),
            )

            // Reuse an earlier staged copy whose receipt matches the current data and whose files are all present.
            root.listFiles().orEmpty()
                .filter { it.isDirectory && it.name.startsWith("$id-") }
                .forEach { directory ->
                    val receipt = File(directory, "receipt.json")
                    // A receipt larger than 512 KiB, or one that cannot be parsed, is skipped.
                    if (!receipt.isFile || receipt.length() > 512 * 1024) return@forEach
                    val prior = runCatching { JSONObject(receipt.readText()) }.getOrNull() ?: return@forEach
                    val valid = prior.optString("fingerprint") == fingerprint &&
                        File(directory, "manifest.json").isFile &&
                        (0 until prior.getJSONArray("parts").length()).all {
                            File(directory, "part-$it.json.gz").isFile
                        } &&
                        (!legacy || File(directory, "legacy.json").isFile) &&
                        (!export || File(directory, "calibration-$id.json").isFile)
                    // This return exits prepare itself; the finally block still closes the
                    // database and drops the job's flag.
                    if (valid) return map(prior)
                }
            // Keep only the four most recently modified staging directories.
            root.listFiles().orEmpty()
                .filter(File::isDirectory)
                .sortedByDescending(File::lastModified)
                .drop(4)
                .forEach { old ->
                    paused()
                    // For example, with six directories, the two least recently modified are
                    // deleted and four remain.
                    old.deleteRecursively()
                }

            // Chunks are read lazily: chunk(after) returns the next sequence above after, paired
            // with its hydrated text, or null when no chunks remain.
            val source = DriftReplayFiles.Source(
                header = header,
                checkpoint = checkpoint,
                finalized = (state[2] as Number).toInt() == 1,
                chunk = { after ->
                    paused()
                    row(
                        db,
                        "SELECT sequence,length(CAST(observations AS BLOB)) FROM calibration_replay_chunks WHERE attempt_id=? AND sequence>? ORDER BY sequence LIMIT 1",
                        id,
                        after,
                    )?.let { chunk ->
                        val sequence = (chunk[0] as Number).toInt()
                        // The size is checked before the observations text is fetched.
                        if ((chunk[1] as Number).toInt() > DriftReplayFiles.ROW_BYTES) {
                            error("REPLAY_LIMIT: A saved chunk exceeds the 2 MiB preparation limit.")
                        }
                        val text = (
                            row(
                                db,
                                "SELECT observations FROM calibration_replay_chunks WHERE attempt_id=? AND sequence=?",
                                id,
                                sequence,
                            ) ?: error("REPLAY_INVALID: A saved chunk disappeared.")
                            )[0] as String
                        // hydrate resolves payload ids through this lambda. Each payload is
                        // size-checked before it is loaded, and the lambda yields null if the
                        // second read finds no row or a non-string value.
                        sequence to DriftGyroPayloads.hydrate(text, DriftReplayFiles.ROW_BYTES) { payloadId ->
                            val size = row(
                                db,
                                "SELECT length(CAST(payload AS BLOB)) FROM sensor_gyro_payloads WHERE id=?",
                                payloadId,
                            ) ?: error("REPLAY_INVALID: Shared gyro evidence is missing.")
                            if ((size[0] as Number).toInt() > DriftReplayFiles.ROW_BYTES) {
                                error("REPLAY_LIMIT: Shared gyro evidence exceeds the preparation limit.")
                            }
                            row(
                                db,
                                "SELECT payload FROM sensor_gyro_payloads WHERE id=?",
                                payloadId,
                            )?.get(0) as? String
                        }
                    }
                },
            )
            // The fingerprint is added to the receipt so that a later call with identical data can
            // reuse this stage.
            val receipt = DriftReplayFiles.prepare(source, stage, export, legacy, ::paused)
                .put("fingerprint", fingerprint)
            // A final check before the receipt is written means a canceled job never leaves a
            // receipt; its stage is then deleted by the catch.
            paused()
            File(stage, "receipt.json").writeText(receipt.toString())
            return map(receipt)
        } catch (failure: Throwable) {
            // Any failure, including a pause, removes the partly written stage before the error is
            // rethrown.
            stage.deleteRecursively()
            throw failure
        } finally {
            // The database is closed only if it was opened. The flag is removed in every case, so
            // the job id can be used again.
            if (opened) db.sqlite3_close()
            db.close()
            canceled.remove(job)
        }
    }

    /**
     * Converts recursively: JSON null becomes null and nested objects become maps. Arrays are read
     * as lists of objects, so every array element must be an object.
     */
    private fun map(value: JSONObject): Map<String, Any?> = value.keys().asSequence().associateWith { key ->
        when (val item = value.get(key)) {
            JSONObject.NULL -> null
            is JSONObject -> map(item)
            is JSONArray -> (0 until item.length()).map { map(item.getJSONObject(it)) }
            else -> item
        }
    }
}
