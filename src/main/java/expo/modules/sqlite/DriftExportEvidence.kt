/*
 * Builds an export document as an ordered list of string pieces that concatenate into one JSON
 * object with a run section and an evidence section. Scalars go through a helper that writes
 * numbers bare and quotes everything else. Columns named in the two maps are inserted as
 * already-serialized JSON text, not reparsed.
 */
package expo.modules.sqlite

import org.json.JSONObject

internal object DriftExportEvidence {
    /**
     * Maps run columns to output keys; linkedMapOf keeps this order in the output, and each
     * present value must be a String holding valid JSON.
     */
    val runJson = linkedMapOf(
        "summary" to "summary",
        "car_snapshot" to "carSnapshot",
        "pose_session" to "poseSession",
        "heading_acquisition" to "headingAcquisition",
        "recording_context" to "recordingContext",
        "track_session" to "trackSession",
        "tuning" to "tuning",
        "mount_context" to "mountContext",
        "gps_preparation" to "gpsPreparation",
        "calibration" to "calibration",
        "heading_recovery_seed" to "headingRecoverySeed",
        "heading_estimator_seed" to "headingEstimatorSeed",
        "travel_gravity" to "travelGravity",
        "capture_profile" to "captureProfile",
    )
    val evidenceJson = mapOf(
        "identity" to "identity",
        "stop_intent" to "stopIntent",
        "final_summary" to "finalSummary",
    )

    fun pieces(
        id: String,
        run: Map<String, Any?>,
        evidence: Map<String, Any?>,
        shadow: String?,
        active: String?,
    ): List<String> = mutableListOf<String>().apply {
        add("{\"schemaVersion\":1,\"observationsIncluded\":false,\"run\":{")
        field("id", id)
        field("trackId", run["track_id"])
        field("trackName", run["track_name"])
        // A missing attempt id leaves the key out, while trackId and trackName are written as
        // null.
        if (run["calibration_attempt_id"] != null) {
            field("calibrationAttemptId", run["calibration_attempt_id"])
        }
        runJson.forEach { (sql, key) ->
            if (run[sql] != null) {
                add("${JSONObject.quote(key)}:")
                add(run[sql] as String)
                add(",")
            }
        }
        // Every field and raw entry ends with a comma, so this strips the last one before the
        // brace closes, e.g. `"trackName":"Oval",` becomes `"trackName":"Oval"`.
        this[lastIndex] = last().removeSuffix(",")
        add("},\"evidence\":{")
        field("version", "capture-evidence-v1")
        mapOf(
            "native_stopped_at_ms" to "nativeStoppedAtMs",
            "durable_delivery_at_ms" to "durableDeliveryAtMs",
            "durable_acquisition_at_ms" to "durableAcquisitionAtMs",
            "finalization" to "finalization",
        ).forEach { (sql, key) -> field(key, evidence[sql]) }
        // Unlike runJson, these keys are always written, and a missing or non-String value becomes
        // null. The comma after the last entry is consumed by the shadow key.
        evidenceJson.forEach { (sql, key) ->
            add("${JSONObject.quote(key)}:")
            add(evidence[sql] as? String ?: "null")
            add(",")
        }
        add("\"shadow\":")
        add(shadow ?: "null")
        if (active != null) {
            add(",\"activeEngine\":")
            add(active)
        }
        add("}}")
    }

    /**
     * For example, field("id", "r1") adds `"id":"r1",` and the value 12 adds
     * `"nativeStoppedAtMs":12,`.
     */
    private fun MutableList<String>.field(name: String, value: Any?) {
        val rendered = when (value) {
            null -> "null"
            is Number -> JSONObject.numberToString(value)
            else -> JSONObject.quote(value.toString())
        }
        add("${JSONObject.quote(name)}:$rendered,")
    }
}
