/*
 * Turns a stored replay capture into gzip part files, manifests and an optional single artifact.
 * The capture is a JSON header, an optional terminal checkpoint and sequenced chunks of
 * observation arrays. prepare pulls chunks from Source.chunk in rising sequence order and splits
 * each stored array with observations. It packs the raw objects into parts capped by PART_BYTES
 * and PART_OBSERVATIONS, then builds metadata carrying a capture summary. assemble re-reads the
 * parts to stream the whole artifact through a SHA-256 digest, and again for the legacy wrapper.
 * Errors throw IllegalStateException prefixed REPLAY_INVALID or REPLAY_LIMIT, and check runs
 * between steps so the caller can abort.
 */
package expo.modules.sqlite

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

object DriftReplayFiles {
  const val ROW_BYTES = 2 * 1024 * 1024
  /**
   * Compared against the UTF-8 size of the spliced metadata text in prepare.
   */
  const val METADATA_BYTES = 1024 * 1024
  /**
   * Counts the uncompressed part text, including its enclosing brackets and separating commas.
   */
  const val PART_BYTES = 512 * 1024
  const val PART_OBSERVATIONS = 1024

  /**
   * chunk receives the last sequence seen, starting at -1, and returns the next stored row as its
   * sequence plus JSON array text, or null when there are no more rows.
   */
  data class Source(
    val header: String,
    val checkpoint: String?,
    val finalized: Boolean,
    val chunk: (afterSequence: Int) -> Pair<Int, String>?,
  )

  internal fun bytes(value: String): ByteArray = value.toByteArray(Charsets.UTF_8)

  /**
   * Lowercase hex, two characters per byte, so 64 characters for SHA-256.
   */
  fun hash(value: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

  internal fun fail(message: String): Nothing = throw IllegalStateException("REPLAY_INVALID: $message")

  private fun limit(message: String): Nothing = throw IllegalStateException("REPLAY_LIMIT: $message")

  private fun skipWhitespace(json: String, start: Int): Int {
    var index = start
    while (index < json.length && json[index].isWhitespace()) {
      index += 1
    }
    return index
  }

  // Splits a stored JSON array of objects into the raw text of each object without parsing it.
  fun observations(json: String, check: () -> Unit): Sequence<String> = sequence {
    var index = skipWhitespace(json, 0)
    // The post-increment consumes the opening bracket, so scanning continues after it.
    if (index >= json.length || json[index++] != '[') fail("Invalid stored observation array.")
    index = skipWhitespace(json, index)
    // Handles an empty array such as "[ ]"; reaching the end here means the closing bracket is
    // missing.
    if (index >= json.length || json[index] == ']') {
      if (index >= json.length) fail("Invalid stored observation boundary.")
      index += 1
      index = skipWhitespace(json, index)
      if (index != json.length) fail("Unexpected stored observation suffix.")
      return@sequence
    }

    while (true) {
      check()
      index = skipWhitespace(json, index)
      val start = index
      if (index >= json.length || json[index] != '{') fail("Invalid stored observation.")
      // Only brackets and string boundaries are tracked, so object contents are not validated.
      // Braces inside strings are ignored, and an escaped quote does not end a string. For
      // {"a":"}"}, the inner } falls inside a string, so depth returns to 0 only at the last
      // brace.
      var depth = 0
      var inString = false
      var escaped = false
      do {
        if (index >= json.length) fail("Truncated stored observation.")
        val character = json[index++]
        if (inString) {
          if (escaped) {
            escaped = false
          } else if (character == '\\') {
            escaped = true
          } else if (character == '"') {
            inString = false
          }
        } else if (character == '"') {
          inString = true
        } else if (character == '{' || character == '[') {
          depth += 1
        } else if (character == '}' || character == ']') {
          depth -= 1
        }
      } while (depth > 0 || inString)
      yield(json.substring(start, index))
      index = skipWhitespace(json, index)
      // Each object must be followed by a comma or the closing bracket. A trailing ",]" fails on
      // the next pass because '{' is expected.
      when {
        index < json.length && json[index] == ',' -> index += 1
        index < json.length && json[index] == ']' -> {
          index += 1
          break
        }
        else -> fail("Invalid stored observation boundary.")
      }
    }
    index = skipWhitespace(json, index)
    if (index != json.length) fail("Unexpected stored observation suffix.")
  }

  /**
   * Holds everything in memory and fails once the running total would pass maximum; exactly
   * maximum bytes is accepted.
   */
  fun readBounded(input: InputStream, maximum: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(16 * 1024)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) return output.toByteArray()
      if (output.size() + read > maximum) fail("Prepared part exceeds its byte limit.")
      output.write(buffer, 0, read)
    }
  }

  // Streams the metadata object with the observations of all parts spliced in as one array.
  fun assemble(metadata: String, parts: List<File>, output: OutputStream, check: () -> Unit): Long {
    // metadata must be object text ending in '}'. Dropping that brace lets the observations key be
    // appended, e.g. {"a":1} becomes {"a":1,"observations":[.
    val prefix = bytes(metadata.trimEnd().dropLast(1) + ",\"observations\":[")
    output.write(prefix)
    var total = prefix.size.toLong()
    var wroteObservation = false
    for (part in parts) {
      check()
      val raw = GZIPInputStream(part.inputStream()).use { readBounded(it, PART_BYTES) }
      // Each part is "[...]" as written by prepare. An empty "[]" is skipped, and otherwise the
      // outer brackets are stripped so objects join into one array.
      if (raw.size > 2) {
        if (wroteObservation) {
          output.write(','.code)
          total += 1
        }
        output.write(raw, 1, raw.size - 2)
        total += raw.size - 2L
        wroteObservation = true
      }
    }
    output.write(bytes("]}"))
    // The returned count matches the bytes written, including the final "]}".
    return total + 2
  }

  fun prepare(source: Source, directory: File, export: Boolean, legacy: Boolean = false, check: () -> Unit): JSONObject {
    check()
    val header = JSONObject(source.header)
    val terminal = source.checkpoint?.let(::JSONObject)
    val retainedBytes = terminal?.optLong("retainedBytes", 0L) ?: 0L
    val retainedObservationCount = terminal?.optLong("retainedObservationCount", 0L) ?: 0L
    // Runs before any files are written, using the checkpoint's own figures; 33,554,432 is 32 ×
    // 1,048,576.
    if (legacy && (retainedBytes > 33_554_432L || retainedObservationCount > 32_000L)) {
      limit("Saved locally: %.2f MiB, %d observations; the legacy server allows 32 MiB and 32,000 observations.".format(Locale.ROOT, retainedBytes / 1_048_576.0, retainedObservationCount))
    }
    directory.mkdirs()
    val parts = JSONArray()
    val files = mutableListOf<File>()
    val current = ByteArrayOutputStream(PART_BYTES)
    var currentCount = 0
    var retainedObservations = 0L
    var expectedSequence = -1
    var sequenceGap = false
    current.write('['.code)

    // Closes the array, gzips it to part-N and records the SHA-256 and size of the uncompressed
    // text. It then restarts the buffer with '['. It does nothing when the part is empty, so an
    // empty source yields no parts.
    fun flushPart() {
      if (currentCount == 0) return
      check()
      current.write(']'.code)
      val observationBytes = current.toByteArray()
      val file = File(directory, "part-${parts.length()}.json.gz")
      GZIPOutputStream(FileOutputStream(file).buffered()).use { it.write(observationBytes) }
      parts.put(JSONObject().put("sequence", parts.length()).put("sha256", hash(observationBytes)).put("bytes", observationBytes.size).put("observationCount", currentCount))
      files.add(file)
      current.reset()
      current.write('['.code)
      currentCount = 0
    }

    var after = -1
    while (true) {
      check()
      val row = source.chunk(after) ?: break
      // Guards against a chunk source that keeps returning the same or an older row, which would
      // otherwise loop forever.
      if (row.first <= after) fail("Stored sequence did not advance.")
      // Sequences 0, 1, 3 mark a gap at 3 because 2 was expected; a first row other than 0 also
      // counts as a gap.
      if (row.first != expectedSequence + 1) sequenceGap = true
      expectedSequence = row.first
      after = row.first
      for (observation in observations(row.second, check)) {
        val observationBytes = bytes(observation)
        // The +2 leaves room for the brackets, so any single observation fits in an empty part.
        if (observationBytes.size + 2 > PART_BYTES) limit("A saved observation exceeds the 512 KiB part limit.")
        // Flushes before adding. The +2 covers the comma and the closing bracket. With 524,000
        // bytes buffered, a 300-byte observation gives 524,302 > 524,288, so a new part starts.
        if (currentCount == PART_OBSERVATIONS || current.size() + observationBytes.size + 2 > PART_BYTES) flushPart()
        if (currentCount > 0) current.write(','.code)
        current.write(observationBytes)
        currentCount += 1
        retainedObservations += 1
      }
    }
    flushPart()
    check()
    // Keeps insertion order and drops reasons repeated from the checkpoint.
    val losses = linkedSetOf<String>()
    terminal?.optJSONArray("lossReasons")?.let { array -> for (index in 0 until array.length()) losses.add(array.getString(index)) }
    if (sequenceGap) losses.add("stored_sequence_gap")
    if (!source.finalized) losses.add("not_finalized")
    if (header.isNull("initialization")) losses.add("initialization_missing")
    // Defaults to the retained count, so a missing field never reports a mismatch.
    val observedCount = terminal?.optLong("observedObservationCount", retainedObservations) ?: retainedObservations
    if (observedCount != retainedObservations) losses.add("observation_count_mismatch")
    // The checkpoint counts as complete only if it has all three keys.
    val terminalComplete = terminal?.has("outcome") == true && terminal.has("message") && terminal.has("endedAtMs")
    val capture = JSONObject()
      .put("scope", if (header.optBoolean("researchCaptureEnabled")) "estimator-and-research-stream" else "estimator-ingest-stream")
      .put("complete", source.finalized && !header.isNull("initialization") && losses.isEmpty() && terminalComplete)
      .put("finalized", source.finalized)
      .put("observedObservationCount", observedCount)
      .put("retainedObservationCount", retainedObservations)
      .put("omittedObservationCount", maxOf(0L, observedCount - retainedObservations))
      .put("lossReasons", JSONArray(losses.toList()))
    terminal?.optJSONObject("research")?.let { capture.put("research", it) }
    // Splices the capture summary and the original checkpoint into the header object, the same way
    // assemble appends observations.
    val headerWithoutObject = source.header.trimEnd().dropLast(1)
    // The raw checkpoint text is embedded only when complete; otherwise original is JSON null.
    val original = if (terminalComplete) source.checkpoint else "null"
    val metadata = headerWithoutObject + ",\"capture\":" + capture + ",\"original\":" + original + "}"
    if (bytes(metadata).size > METADATA_BYTES) limit("Saved replay metadata exceeds 1 MiB. Measurements remain local.")
    val digest = MessageDigest.getInstance("SHA-256")
    // org.json getString throws when attemptId is absent.
    val artifactFile = if (export) File(directory, "calibration-${header.getString("attemptId")}.json") else null
    // Without an exported artifact the bytes are only hashed and counted.
    val total = DigestOutputStream(artifactFile?.outputStream()?.buffered() ?: object : OutputStream() {
      override fun write(value: Int) = Unit
      override fun write(bytes: ByteArray, offset: Int, length: Int) = Unit
    }, digest).use { output -> assemble(metadata, files, output, check) }
    val sha = digest.digest().joinToString("") { "%02x".format(it) }

    var legacyFile: File? = null
    if (legacy) {
      // Checked again on the assembled size; 34,603,008 is 33 × 1,048,576.
      if (total > 34_603_008L || retainedObservations > 32_000L) limit("Legacy replay upload allows 33 MiB and 32,000 observations. Measurements remain local.")
      val wrapper = File(directory, "legacy.json")
      legacyFile = wrapper
      wrapper.outputStream().buffered().use { output ->
        output.write(bytes("{\"artifactJson\":\""))
        // Escapes the artifact so it can be embedded as a JSON string value.
        val escaped = object : OutputStream() {
          override fun write(value: Int) {
            if (value == '"'.code || value == '\\'.code) {
              output.write('\\'.code)
              output.write(value)
            } else if (value >= 0 && value < 0x20) {
              output.write(bytes("\\u%04x".format(value)))
            } else {
              output.write(value)
            }
          }

          override fun write(source: ByteArray, offset: Int, length: Int) {
            for (index in offset until offset + length) write(source[index].toInt() and 0xff)
          }
        }
        // Re-reads and decompresses every part a second time to write the wrapped copy.
        assemble(metadata, files, escaped, check)
        output.write(bytes("\"}"))
      }
    }

    // The manifest lists the part entries, while the stream manifest carries only partCount and an
    // empty parts array.
    val manifest = JSONObject().put("metadataJson", metadata).put("parts", parts).put("bytes", total).put("sha256", sha).put("observationCount", retainedObservations)
    val manifestFile = File(directory, "manifest.json").also { it.writeText(manifest.toString()) }
    val streamManifest = JSONObject().put("metadataJson", metadata).put("parts", JSONArray()).put("partCount", parts.length()).put("bytes", total).put("sha256", sha).put("observationCount", retainedObservations)
    val streamManifestFile = File(directory, "stream-manifest.json").also { it.writeText(streamManifest.toString()) }

    val wirePartMetadata = JSONArray()
    for (index in 0 until parts.length()) {
      // A copy, so adding uri leaves the parts array used in the manifests unchanged.
      val part = JSONObject(parts.getJSONObject(index).toString())
      part.put("uri", files[index].toURI().toString())
      wirePartMetadata.put(part)
    }
    // The results are file URIs; artifactUri and legacyUri are JSON null when those files were not
    // written.
    return JSONObject()
      .put("streamManifestUri", streamManifestFile.toURI().toString())
      .put("manifestUri", manifestFile.toURI().toString())
      .put("artifactUri", artifactFile?.toURI()?.toString() ?: JSONObject.NULL)
      .put("legacyUri", legacyFile?.toURI()?.toString() ?: JSONObject.NULL)
      .put("sha256", sha)
      .put("bytes", total)
      .put("observationCount", retainedObservations)
      .put("parts", wirePartMetadata)
  }
}
