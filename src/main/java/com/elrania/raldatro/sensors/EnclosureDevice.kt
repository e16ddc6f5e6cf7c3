/*
 * Holds an enclosure's identity and IMU data format, built by parse from a UTF-8 JSON payload and
 * turned back into a key/value map by map. Parse accepts a payload only if every bound and pairing
 * rule holds. It fails with IllegalArgumentException from require, or with JSONException when a
 * required key is missing or has the wrong type. The map output uses the same key names that parse
 * reads.
 */
package com.elrania.raldatro.sensors

import org.json.JSONObject

data class EnclosureDevice(
    val deviceId: String,
    val bootId: String,
    val firmwareVersion: String,
    val tier: String,
    val gnss: Boolean,
    val frameVersion: String,
    val sampleRateHz: Double,
    val accelerationScale: Double,
    val rotationRateScale: Double,
    val timestampResolutionUs: Double = 1_000.0,
    val gyroCalibration: String = "none",
    val imuPacketVersion: Int = 1,
    val temperatureCalibration: Int = 0
) {
    /**
     * Capabilities.imu is always true here, because parse rejects any payload without it;
     * protocolVersion is always the single version parse accepts.
     */
    fun map(): Map<String, Any> = mapOf(
        "protocolVersion" to PROTOCOL_VERSION,
        "deviceId" to deviceId,
        "bootId" to bootId,
        "firmwareVersion" to firmwareVersion,
        "tier" to tier,
        "capabilities" to mapOf("imu" to true, "gnss" to gnss),
        "frameVersion" to frameVersion,
        "sampleRateHz" to sampleRateHz,
        "accelerationScale" to accelerationScale,
        "rotationRateScale" to rotationRateScale,
        "timestampResolutionUs" to timestampResolutionUs,
        "gyroCalibration" to gyroCalibration,
        "imuPacketVersion" to imuPacketVersion,
        "temperatureCalibration" to temperatureCalibration
    )

    companion object {
        private const val PROTOCOL_VERSION = 1

        fun parse(bytes: ByteArray): EnclosureDevice {
            // An empty payload, or one longer than 512 bytes, is rejected before any decoding.
            require(bytes.size in 1..MAX_PAYLOAD_BYTES)
            val root = JSONObject(bytes.toString(Charsets.UTF_8))
            val capabilities = root.getJSONObject("capabilities")
            // The protocol version and IMU capability are checked before any other field is read.
            require(root.getInt("protocolVersion") == PROTOCOL_VERSION && capabilities.getBoolean("imu"))
            // When optional keys are absent, they take the same values as the constructor
            // defaults.
            val device = EnclosureDevice(
                parseText(root, "deviceId"),
                parseText(root, "bootId"),
                parseText(root, "firmwareVersion"),
                parseText(root, "tier"),
                capabilities.getBoolean("gnss"),
                parseText(root, "frameVersion"),
                root.getDouble("sampleRateHz"),
                root.getDouble("accelerationScale"),
                root.getDouble("rotationRateScale"),
                root.optDouble("timestampResolutionUs", 1_000.0),
                root.optString("gyroCalibration", "none"),
                root.optInt("imuPacketVersion", 1),
                root.optInt("temperatureCalibration", 0)
            )
            require(device.tier in setOf("street", "semi-pro", "pro"))
            // Range checks are inclusive, so 50 and 500 Hz pass; a NaN rate fails because every
            // comparison with NaN is false.
            require(device.sampleRateHz in MINIMUM_SAMPLE_RATE_HZ..MAXIMUM_SAMPLE_RATE_HZ)
            require(device.accelerationScale.isFinite() && device.accelerationScale in MINIMUM_SCALE..MAXIMUM_SCALE)
            require(device.rotationRateScale.isFinite() && device.rotationRateScale in MINIMUM_SCALE..MAXIMUM_SCALE)
            require(device.frameVersion == "right-top-out-v1")
            // Timestamp resolution must lie between 1 and 1000 microseconds inclusive.
            require(device.timestampResolutionUs.isFinite() && device.timestampResolutionUs in 1.0..1_000.0)
            // Packet version 2 and the device-rest gyro calibration always come together.
            require(device.imuPacketVersion in 1..2 && (device.imuPacketVersion == 2) == (device.gyroCalibration == "device-rest-v1"))
            // Temperature calibration level 2 needs packet version 2; for example version 1 with
            // level 2 fails, while version 2 with "device-rest-v1" and level 2 passes.
            require(device.temperatureCalibration in 0..2 && (device.temperatureCalibration != 2 || device.imuPacketVersion == 2))
            return device
        }

        // Accepts only non-empty printable ASCII of bounded length.
        private fun parseText(json: JSONObject, key: String): String {
            // Length is counted in UTF-16 characters, and the range ' ' to '~' covers code points
            // 0x20 through 0x7E.
            val value = json.getString(key)
            require(value.length in 1..MAX_TEXT_CHARACTERS && value.all { it in ' '..'~' })
            return value
        }

        // The text limit is 80 characters per field, and both scales must lie between one
        // millionth and 1.
        private const val MAX_PAYLOAD_BYTES = 512
        private const val MAX_TEXT_CHARACTERS = 80
        private const val MINIMUM_SAMPLE_RATE_HZ = 50.0
        private const val MAXIMUM_SAMPLE_RATE_HZ = 500.0
        private const val MINIMUM_SCALE = 1e-6
        private const val MAXIMUM_SCALE = 1.0
    }
}
