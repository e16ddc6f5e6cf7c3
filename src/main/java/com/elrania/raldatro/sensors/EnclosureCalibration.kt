/*
 * Parses a fixed 20-byte little-endian record into flags, epoch, effective tick, three gyro bias
 * counts and temperature figures, and fails through require on any out-of-range field. apply adds
 * each bias count times scale to its gyro axis and attaches metadata, or returns null when the
 * sample does not qualify. When thermal and receipt are both given, thermal.matches takes the
 * place of the ready and matches checks.
 */
package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Strict parser for the device's 20-byte rest calibration record, which also applies the
 * calibrated gyro bias to matching IMU samples.
 */
internal data class EnclosureCalibration(
    val flags: Int,
    val epoch: Int,
    val effectiveUs: Long,
    val biasCounts: List<Int>,
    val temperatureCelsius: Double,
    val fittedTemperatureCelsius: Double,
    val residualDps: Double,
) {
    /**
     * Needs bits 0x01 and 0x08 set and bit 0x04 clear, so flags 0x09 is ready and 0x0D is not.
     */
    val ready: Boolean get() = flags and 0x01 != 0 && flags and 0x04 == 0 && flags and 0x08 != 0

    /**
     * The tick difference is taken modulo 2^32 and must be below 2^31, so a wrapped tick still
     * counts as at or after effectiveUs. For example, effectiveUs 0xFFFFFFF0 and tickUs 0x10
     * differ by 0x20.
     */
    fun matches(sample: EnclosureProtocol.Imu) = sample.packetVersion == 2 &&
        sample.flags shr 4 == (epoch and 0x0f) &&
        ((sample.tickUs - effectiveUs) and UInt.MAX_VALUE.toLong()) < 0x8000_0000L

    fun apply(
        sample: EnclosureProtocol.Imu,
        scale: Double,
        thermal: EnclosureThermal? = null,
        receipt: EnclosureThermalReceipt? = null,
    ): EnclosureProtocol.Imu? {
        if (thermal != null && receipt != null) {
            if (!thermal.matches(sample, this, receipt)) return null
            if (sample.flags and 0x03 != 0) return null
            // The right-hand map wins in +, so its version key replaces the one from
            // metadata(scale).
            val metadata = metadata(scale) + mapOf(
                "version" to "device-rest-v2",
                "thermal" to thermal.metadata(receipt),
            )
            return sample.copy(
                gyro = sample.gyro.mapIndexed { i, value -> value + biasCounts[i] * scale },
                calibration = metadata,
            )
        }
        if (!ready || !matches(sample) || sample.flags and 0x0f != 0) return null
        return sample.copy(
            gyro = sample.gyro.mapIndexed { i, value -> value + biasCounts[i] * scale },
            calibration = metadata(scale),
        )
    }

    fun metadata(scale: Double) = mapOf(
        "version" to "device-rest-v1",
        "epoch" to epoch,
        "ready" to ready,
        "collecting" to (flags and 0x02 != 0),
        "temperatureStale" to (flags and 0x04 != 0),
        "effectiveTickUs" to effectiveUs,
        "appliedBiasRadPerSecond" to biasCounts.map { it * scale },
        "temperatureCelsius" to temperatureCelsius.takeIf { flags and 0x08 != 0 },
        "calibrationTemperatureCelsius" to fittedTemperatureCelsius.takeIf { flags and 0x01 != 0 },
        "empiricalResidualDps" to residualDps.takeIf { flags and 0x01 != 0 },
    )

    companion object {
        fun parse(bytes: ByteArray): EnclosureCalibration {
            require(bytes.size == 20 && bytes[0].toInt() == 0x01)
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val flags = buffer.get(1).toInt() and 0xff
            require(flags and 0xf0 == 0)
            // Temperatures are signed hundredths, so raw 2550 gives 25.5. The residual is unsigned
            // thousandths, so raw 1500 gives 1.5.
            val calibration = EnclosureCalibration(
                flags = flags,
                epoch = buffer.getShort(2).toInt() and 0xffff,
                effectiveUs = buffer.getInt(4).toLong() and 0xffff_ffffL,
                biasCounts = (0 until 3).map { buffer.getShort(8 + it * 2).toInt() },
                temperatureCelsius = buffer.getShort(14) / 100.0,
                fittedTemperatureCelsius = buffer.getShort(16) / 100.0,
                residualDps = (buffer.getShort(18).toInt() and 0xffff) / 1000.0,
            )
            require(calibration.biasCounts.all { it in -143..143 })
            // Ranges are checked only when the flag marks the value present, and the same bits
            // gate those fields in metadata.
            if (flags and 0x08 != 0) require(calibration.temperatureCelsius in -40.0..85.0)
            if (flags and 0x01 != 0)
                require(
                    calibration.fittedTemperatureCelsius in -40.0..85.0 &&
                        calibration.residualDps > 0.0,
                )
            return calibration
        }
    }
}
