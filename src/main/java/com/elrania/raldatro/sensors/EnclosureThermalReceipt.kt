/*
 * Validates a fixed-layout, little-endian receipt and turns it into an EnclosureThermalReceipt.
 * The receipt is either 204 bytes (schema 1) or 240 bytes (schema 2). parse checks the length,
 * header, CRC32 and device identity before anything else. It then range-checks per-axis floats and
 * two 3x3 matrices through boundedAt and validMatrix, which both rely on the isWithin tolerance.
 * Schema 2 adds a temperature block, and any failed check throws IllegalArgumentException from
 * require.
 */
package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.CRC32
import kotlin.math.abs
import kotlin.math.max

data class EnclosureThermalReceipt(
    val hex: String,
    val revision: Long,
    val crc: Long,
    val minimum: Double?,
    val maximum: Double?
) {
    companion object {
        fun parse(bytes: ByteArray, deviceId: String): EnclosureThermalReceipt {
            require(bytes.size == 204 || bytes.size == 240) { "Invalid enclosure calibration receipt length" }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val schema = buffer.getShort(4).toInt()
            // The checksum covers everything except the stored CRC at offset 200.
            val crc = CRC32().apply {
                update(bytes, 0, 200)
                // For a 240-byte receipt the 36 bytes after the stored CRC are hashed too; a
                // 204-byte receipt ends at the CRC.
                if (bytes.size > 204) update(bytes, 204, bytes.size - 204)
            }.value
            // The declared length at offset 6 must equal the array size and the schema must match
            // it, so a 204-byte buffer claiming schema 2 is rejected.
            require(readUInt(buffer, 0) == 0x314C4344L &&
                ((schema == 1 && bytes.size == 204) || (schema == 2 && bytes.size == 240)) &&
                buffer.getShort(6).toInt() == bytes.size && crc == readUInt(buffer, 200)) { "Invalid enclosure calibration receipt checksum" }
            val deviceHigh = readUInt(buffer, 8)
            val deviceLow = readUInt(buffer, 12)
            // Each half becomes eight zero-padded hex digits, e.g. 0x1A and 0x2B give
            // street-0000001a0000002b, which must equal deviceId exactly.
            val device = String.format(Locale.US, "street-%08x%08x", deviceHigh, deviceLow)
            require(device == deviceId)
            // Only the low nibble may be set, and if bit 0x08 is set the whole byte must be 0x0D.
            val flags = bytes[30].toInt() and 255
            require(bytes[31].toInt() == 1 && bytes[28] in 0..2 && bytes[29] in 0..3 &&
                (flags and 0xF0) == 0 && ((flags and 0x08) == 0 || flags == 0x0D) &&
                (0..2).all { axis ->
                    val base = axis * 4
                    // Axis offsets step by 4 bytes, so axis 2 reads floats at 60 and 108.
                    boundedAt(buffer, base + 52, -1.0, 1.0) &&
                        boundedAt(buffer, base + 100, -0.174533, 0.174533)
                } && validMatrix(buffer, 64, true) && validMatrix(buffer, 112, false) &&
                boundedAt(buffer, 164, 9.70, 9.90))
            // The bounds are stored as hundredths, so a short of 2550 reads as 25.5.
            val lower = buffer.getShort(48) / 100.0
            val upper = buffer.getShort(50) / 100.0
            if (schema == 2) {
                // Schema 2 pins bytes 28 to 30 to their highest allowed values and requires the
                // two bounds to be at least 1.5 apart.
                require(bytes[204].toInt() == 1 && bytes[205].toInt() == 1 &&
                    buffer.getShort(206).toInt() == 0 && bytes[28] == 2.toByte() &&
                    bytes[29] == 3.toByte() && bytes[30] == 0x0D.toByte() &&
                    lower >= -40.0 && upper <= 85.0 && upper - lower >= 1.5 &&
                    boundedAt(buffer, 208, lower, upper) && boundedAt(buffer, 236, 0.0, 0.00087266463) &&
                    boundedAt(buffer, 152, 0.0, 0.04) &&
                    (0..2).all { axis ->
                        val base = axis * 4
                        boundedAt(buffer, base + 212, -0.10, 0.10) &&
                            boundedAt(buffer, base + 224, -0.017453293, 0.017453293) &&
                            listOf(lower, upper).all { temperature ->
                                (readFloat(buffer, base + 52) +
                                    (temperature - readFloat(buffer, 208)) * readFloat(buffer, base + 212)).isWithin(-1.0, 1.0) &&
                                (readFloat(buffer, base + 100) +
                                    (temperature - readFloat(buffer, 208)) * readFloat(buffer, base + 224)).isWithin(-0.174533, 0.174533)
                            }
                    })
            }
            // minimum and maximum stay null for schema 1; hex is the whole input in lowercase.
            return EnclosureThermalReceipt(
                bytes.joinToString("") { "%02x".format(it.toInt() and 255) }, readUInt(buffer, 16),
                crc, lower.takeIf { schema == 2 }, upper.takeIf { schema == 2 }
            )
        }
        private fun readUInt(buffer: ByteBuffer, offset: Int): Long =
            buffer.getInt(offset).toLong() and 0xFFFFFFFFL
        private fun readFloat(buffer: ByteBuffer, offset: Int): Double = buffer.getFloat(offset).toDouble()
        // Allows a small relative slack for float rounding at the range edges.
        private fun Double.isWithin(lower: Double, upper: Double): Boolean {
            // The tolerance is 2^-22 times the larger bound magnitude, about 2.4e-7 for ±1.0; NaN
            // and infinities fail isFinite.
            val tolerance = Math.scalb(1.0, -22) * max(abs(lower), abs(upper))
            return isFinite() && this >= lower - tolerance && this <= upper + tolerance
        }
        private fun boundedAt(buffer: ByteBuffer, offset: Int, lower: Double, upper: Double): Boolean =
            readFloat(buffer, offset).isWithin(lower, upper)
        private fun validMatrix(
            buffer: ByteBuffer,
            offset: Int,
            symmetric: Boolean
        ): Boolean {
            val values = (0..8).map { index -> readFloat(buffer, offset + index * 4) }
            if (!values.withIndex().all {
                // The nine floats are indexed row-major, so indices 0, 4 and 8 are the diagonal
                // and must lie near 1, while the rest lie near 0.
                val lower = if ((it.index % 4) == 0) 0.85 else -0.15
                val upper = if ((it.index % 4) == 0) 1.15 else 0.15
                it.value.isWithin(lower, upper)
            }) {
                return false
            }
            if (symmetric &&
                (abs(values[1] - values[3]) > 0.00001 || abs(values[2] - values[6]) > 0.00001 ||
                    abs(values[5] - values[7]) > 0.00001)) {
                return false
            }
            // Cofactor expansion along the first row, so an identity matrix gives 1.0, inside the
            // accepted range.
            val determinant = values[0] * (values[4] * values[8] - values[5] * values[7]) -
                values[1] * (values[3] * values[8] - values[5] * values[6]) +
                values[2] * (values[3] * values[7] - values[4] * values[6])
            return determinant > 0.40 && determinant < 1.70
        }
    }
}
