/*
 * Expands shared gyro references in an observations JSON string. Each {"$gyro":"<64 hex>"} object
 * is replaced by the payload that load returns for that hash, after the payload's SHA-256 hex
 * digest is checked against the hash. The UTF-8 byte size is checked against limitBytes before
 * expansion and after each substitution.
 */
package expo.modules.sqlite

import java.security.MessageDigest

internal object DriftGyroPayloads {
  private val reference = Regex("""\{"\${'$'}gyro":"([0-9a-f]{64})"\}""")
  private val reservedKey = Regex("""\"\${'$'}gyro\"\s*:""")

  fun hydrate(
    observations: String,
    limitBytes: Int,
    load: (String) -> String?,
  ): String {
    val references = reference.findAll(observations).toList()
    // Every "$gyro" key must belong to an exact reference, so extra whitespace or a different
    // value form is rejected.
    require(reservedKey.findAll(observations).count() == references.size) {
      "REPLAY_INVALID: Malformed shared gyro reference."
    }
    var bytes = observations.toByteArray(Charsets.UTF_8).size
    require(bytes <= limitBytes) {
      "REPLAY_LIMIT: A saved chunk exceeds the preparation limit."
    }
    if (references.isEmpty()) return observations
    val output = StringBuilder(observations.length)
    var cursor = 0
    references.forEach { match ->
      val hash = match.groupValues[1]
      val payload = load(hash) ?: throw IllegalStateException(
        "REPLAY_INVALID: Shared gyro evidence is missing.",
      )
      val payloadBytes = payload.toByteArray(Charsets.UTF_8)
      val digest = MessageDigest.getInstance("SHA-256")
        .digest(payloadBytes)
        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
      require(digest == hash) {
        "REPLAY_INVALID: Shared gyro evidence does not match its hash."
      }
      // Reference text is ASCII, so its character length equals its byte length. A 76-character
      // reference replaced by a 1,000-byte payload adds 924.
      bytes += payloadBytes.size - match.value.length
      require(bytes <= limitBytes) {
        "REPLAY_LIMIT: An expanded saved chunk exceeds the preparation limit."
      }
      // Copies the text between the previous match and this one, then the payload. The cursor then
      // moves just past the match.
      output.append(observations, cursor, match.range.first).append(payload)
      cursor = match.range.last + 1
    }
    return output.append(observations, cursor, observations.length).toString()
  }
}
