/*
 * Records motion sensor samples to a JSON Lines file. Callers pass each sample to append, which
 * formats it as a text row and offers it to a queue that holds at most 2048 rows. A daemon thread
 * started at construction writes one header line and then drains the queue into the file. That
 * thread and the callers share the written count, the drop count and the failure message, which
 * snapshot reports. close only clears the running flag: the worker keeps writing until the queue
 * is empty, then closes the file.
 */
package com.elrania.raldatro.sensors

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class RawMotionRecording(
    directory: File,
    sessionId: String,
    epochMs: Double,
    private val originNanos: Long,
    private val source: Map<String, String>? = null,
) {
    val relativePath = "sensor-raw/$sessionId.jsonl"
    private val queue = ArrayBlockingQueue<String>(2048)
    private val drops = AtomicLong()
    private val written = AtomicLong()
    @Volatile private var running = true
    @Volatile private var failure: String? = null
    // Drains queued lines to disk; any failure stops recording and counts pending lines as dropped.
    private val worker = Thread({
        // A line polled but not yet written when recording fails is lost too.
        var unwritten = 0L
        try {
            directory.mkdirs()
            val file = File(directory, "$sessionId.jsonl")
            BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 8192).use { writer ->
                val sourceField = source?.let { ",\"source\":${JSONObject(it)}" } ?: ""
                // The columns list the fields of each row in the order that append writes them.
                val header = """{"version":"raw-motion-v1","sessionId":"$sessionId","epochMs":$epochMs,"columns":["androidSensorType","acquisitionMsSinceOrigin","callbackMsSinceOrigin","accuracy","values"]$sourceField}"""
                writer.write(header + "\n")
                written.addAndGet(header.length.toLong() + 1)
                // After close, the loop still runs until every queued row is written.
                while (running || queue.isNotEmpty()) {
                    // The timeout makes the loop check running again at least every 250 ms while
                    // the queue stays empty.
                    val line = queue.poll(250, TimeUnit.MILLISECONDS) ?: continue
                    unwritten = 1
                    // This is checked before every row. Less than 64 MiB free throws, and the
                    // catch block then ends recording.
                    if (directory.usableSpace < 64L * 1024L * 1024L) throw IOException("Low storage")
                    writer.write(line)
                    unwritten = 0
                    written.addAndGet(line.length.toLong())
                    // The writer flushes only when the queue is empty, so a burst of rows is
                    // written in one batch.
                    if (queue.isEmpty()) writer.flush()
                }
            }
        } catch (_: Exception) {
            failure = "Raw sensor recording could not continue."
            // Lines still queued at failure, and the one it lost, are counted as dropped samples.
            drops.addAndGet(queue.size.toLong() + unwritten)
            queue.clear()
        }
    }, "drift-raw-sensors").apply { isDaemon = true; start() }

    fun append(type: Int, measured: Long, received: Long, accuracy: Int, values: List<Double>) {
        // Samples are ignored after close or after the worker has failed.
        if (!running || failure != null) return
        // Times become milliseconds since originNanos. For example, measured = originNanos +
        // 2_500_000 gives 2.5.
        val line = "[$type,${(measured-originNanos)/1_000_000.0},${(received-originNanos)/1_000_000.0},$accuracy,[${values.joinToString(",")}]]\n"
        // offer never blocks. When the queue is full, the sample is lost and counted as dropped.
        if (!queue.offer(line)) drops.incrementAndGet()
    }

    fun snapshot() = mapOf("path" to relativePath, "bytes" to written.get(), "droppedSamples" to drops.get(), "error" to failure)
    fun close() { running = false }
}
