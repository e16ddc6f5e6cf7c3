/*
 * Sends an export file to the system share chooser and settles the caller's Promise when sharing
 * ends. Callbacks run on the main thread. A DriftShareState keyed by request code holds the
 * pending promise: share registers it, and result, resume, finish or close take it out to resolve
 * or reject it.
 */
package expo.modules.sqlite

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import java.io.File
import java.net.URI

internal class DriftExportSharing(private val activity: () -> Activity?) {
    private val state = DriftShareState<Promise>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs the work inline on the main looper; from any other thread it posts the work to the main
     * handler.
     */
    private fun main(work: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) work() else handler.post { work() }
    }

    fun share(context: Context, job: String, uri: String, mime: String, title: String, promise: Promise) {
        var code: Int? = null
        try {
            val host = activity() ?: error("Open Raldatro before sharing.")
            if (host.isFinishing || host.isDestroyed) error("Open Raldatro before sharing.")
            // Both paths are canonical, so ".." segments and symlinks are resolved before the
            // prefix check. The appended separator stops a sibling directory with the same prefix
            // from matching.
            val file = File(URI(uri)).canonicalFile
            val cache = context.cacheDir.canonicalFile
            val allowed = listOf("raldatro-exports", "calibration-replay-v2")
                .any { file.path.startsWith(File(cache, it).path + File.separator) }
            check(allowed && file.isFile) { "The export file is unavailable." }
            // Any other type fails require and is rejected with its default message.
            require(mime in setOf("application/json", "application/vnd.sqlite3", "application/x-ndjson"))
            val shared = FileProvider.getUriForFile(context, "${context.packageName}.SharingFileProvider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, shared)
                // The ClipData and the read-grant flag let the chosen app open the content URI.
                clipData = ClipData.newRawUri(file.name, shared)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val request = state.begin(job, promise)
            // The code is saved before launching so that a launch failure still releases the
            // registration in the catch.
            code = request.code
            host.startActivityForResult(Intent.createChooser(intent, title), request.code)
        } catch (error: Exception) {
            // Release the pending share, if one was registered, before rejecting.
            code?.let { state.take(it) }
            promise.reject("EXPORT_SHARE_FAILED", error.message ?: "Sharing is unavailable.", error)
        }
    }

    fun result(code: Int) = main { state.take(code)?.value?.resolve(null) }

    fun leave() = main { state.leave() }

    fun resume() = main { state.resume()?.value?.resolve(null) }

    fun finish(job: String, dismiss: Boolean) = main {
        state.finish(job)?.let { registration ->
            // Closes the chooser started for this share; failures are ignored.
            if (dismiss) runCatching { activity()?.finishActivity(registration.code) }
            registration.value.resolve(null)
        }
    }

    fun close() = main {
        state.pending?.let { registration ->
            state.take(registration.code)?.value?.reject(
                "EXPORT_SHARE_CLOSED",
                "Sharing closed. Try exporting again.",
                null,
            )
        }
        // Also drops posted main-thread work that is still queued on this handler.
        handler.removeCallbacksAndMessages(null)
    }
}
