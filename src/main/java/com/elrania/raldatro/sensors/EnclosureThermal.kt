/*
 * Decodes a 20-byte little-endian thermal record and checks it against an IMU sample, calibration
 * and receipt. parse rejects a wrong size or first byte, set high flag bits, a status above 4, or
 * a valid temperature outside -40..85 °C. Temperature is a signed value in hundredths of a degree.
 * matches requires epoch, revision, CRC and flag bits to agree, and the sample tick must not be
 * before effectiveUs.
 */
package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal data class EnclosureThermal(
    val flags: Int,
    val epoch: Int,
    val effectiveUs: Long,
    val revision: Long,
    val crc: Long,
    val temperature: Double,
    val zeroObservations: Int
) {
    /**
     * The low three flag bits index this list, and parse limits them to 0..4.
     */
    val temperatureStatus: String
        get() = listOf("valid", "missing", "stale", "out_of_hardware_range", "invalid_model")[flags and 7]

    companion object {
        fun parse(bytes: ByteArray): EnclosureThermal {
            require(bytes.size == 20 && bytes[0].toInt() == 0x02)
            fun u32(offset: Int) = ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN)
                .int.toUInt().toLong()
            val flags = bytes[1].toInt() and 0xff
            require(flags and 0xe0 == 0 && flags and 7 <= 4)
            return EnclosureThermal(
                flags = flags,
                epoch = ByteBuffer.wrap(bytes, 2, 2).order(ByteOrder.LITTLE_ENDIAN)
                    .short.toInt().and(0xffff),
                effectiveUs = u32(4),
                revision = u32(8),
                crc = u32(12),
                temperature = ByteBuffer.wrap(bytes, 16, 2).order(ByteOrder.LITTLE_ENDIAN)
                    .short / 100.0,
                zeroObservations = ByteBuffer.wrap(bytes, 18, 2).order(ByteOrder.LITTLE_ENDIAN)
                    .short.toInt().and(0xffff)
            ).also {
                require(it.temperatureStatus != "valid" || it.temperature in -40.0..85.0)
            }
        }
    }

    fun matches(
        sample: EnclosureProtocol.Imu,
        calibration: EnclosureCalibration,
        receipt: EnclosureThermalReceipt
    ): Boolean = epoch == calibration.epoch && calibration.matches(sample) &&
        revision == receipt.revision && crc == receipt.crc &&
        (sample.flags and 0x04 != 0) == (calibration.flags and 0x01 == 0) &&
        (sample.flags and 0x08 != 0) == (calibration.flags and 0x04 != 0) &&
        // Temperature equality is enforced only for a valid status.
        (temperatureStatus != "valid" || (calibration.flags and 0x08 != 0 &&
            calibration.flags and 0x04 == 0 && temperature == calibration.temperatureCelsius)) &&
        ((sample.tickUs - effectiveUs) and 0xFFFFFFFFL) < 0x80000000L

    fun metadata(receipt: EnclosureThermalReceipt): Map<String, Any?> = mapOf(
        "policy" to "bounded-linear-v2", "receiptHex" to receipt.hex,
        "temperatureStatus" to temperatureStatus,
        "observedTemperatureCelsius" to if (temperatureStatus == "missing") null else temperature,
        "measuredRange" to receipt.minimum?.let { it <= temperature && temperature <= receipt.maximum!! },
        "zeroRefreshRecommended" to (flags and 0x10 != 0),
        "zeroObservations" to zeroObservations
    )
}
