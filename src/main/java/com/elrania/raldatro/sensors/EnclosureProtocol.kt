package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes the enclosure's notification payloads. All fields are little-endian; ticks are 32-bit
 * device microseconds that wrap.
 *
 * - IMU, 22 bytes: type 0x04, packet version (1 or 2), u16 sequence, u8 flags (bit 0 clipped,
 *   bit 1 discontinuity, bits 2-3 thermal state, bits 4-7 calibration epoch), reserved byte,
 *   u32 tick, then i16 acceleration x/y/z and i16 rotation rate x/y/z in device counts.
 * - Fix, 24 bytes: type 0x05, version 1, u8 flags (bit 0 speed present, bit 1 course present),
 *   reserved byte, u32 tick, i32 latitude and i32 longitude in 1e-7 degrees, u16 horizontal
 *   accuracy, u16 speed and u16 speed accuracy in centimetres (per second), u16 course in
 *   hundredths of a degree. It arrives in fragments: u8 packet id, u8 fragment index (high
 *   nibble) and count (low nibble, 1 to 15), then the fragment's bytes.
 * - Clock reply, 12 or 16 bytes: type 0x02, the request's command (1 plain, 2 acknowledged),
 *   u16 token, u32 receive tick, u32 send tick, and for command 2 the u32 acknowledgement tick.
 */
object EnclosureProtocol {
    data class Imu(
        val packetVersion: Int,
        val sequence: Int,
        val flags: Int,
        val tickUs: Long,
        val acceleration: List<Double>,
        val gyro: List<Double>,
        val rawGyro: List<Double>,
        val calibration: Map<String, Any?>? = null,
    )

    data class Fix(
        val tickUs: Long,
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Double,
        val speedMps: Double?,
        val speedAccuracyMps: Double?,
        val courseDeg: Double?,
    )

    data class ClockReply(
        val token: Int,
        val receivedUs: Long,
        val sentUs: Long,
        val acknowledgedUs: Long?,
    )

    private fun payload(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    private fun ByteBuffer.u16(offset: Int) = getShort(offset).toInt() and 0xffff

    private fun ByteBuffer.u32(offset: Int) = getInt(offset).toLong() and 0xffff_ffffL

    fun imu(bytes: ByteArray, accelerationScale: Double, rotationRateScale: Double): Imu {
        require(bytes.size == 22 && bytes[0].toInt() == 0x04 && bytes[1].toInt() in 1..2)
        val data = payload(bytes)
        // The header takes bytes 0-9, acceleration bytes 10-15, rotation rate bytes 16-21. A count
        // of 1000 at scale 0.001 gives 1.0.
        val gyro = (0 until 3).map { data.getShort(16 + it * 2) * rotationRateScale }
        return Imu(
            packetVersion = bytes[1].toInt(),
            sequence = data.u16(2),
            flags = bytes[4].toInt() and 0xff,
            tickUs = data.u32(6),
            acceleration = (0 until 3).map { data.getShort(10 + it * 2) * accelerationScale },
            gyro = gyro,
            rawGyro = gyro,
        )
    }

    fun fix(packet: ByteArray): Fix {
        require(packet.size == 24 && packet[0].toInt() == 0x05 && packet[1].toInt() == 1)
        val data = payload(packet)
        val flags = packet[2].toInt() and 0xff
        // Bits 2-7 of the flags must be zero.
        require(flags and 0xfc == 0)
        val fix = Fix(
            tickUs = data.u32(4),
            latitude = data.getInt(8) / 1e7,
            longitude = data.getInt(12) / 1e7,
            accuracyMeters = data.u16(16) / 100.0,
            speedMps = (data.u16(18) / 100.0).takeIf { flags and 0x01 != 0 },
            speedAccuracyMps = (data.u16(20) / 100.0).takeIf { flags and 0x01 != 0 },
            courseDeg = (data.u16(22) / 100.0).takeIf { flags and 0x02 != 0 },
        )
        // Checked after scaling, since an i32 reaches about ±214.7°.
        require(fix.latitude in -90.0..90.0 && fix.longitude in -180.0..180.0)
        // 35999 gives 359.99° and passes; anything from 36000 up fails.
        require(fix.courseDeg == null || fix.courseDeg < 360.0)
        return fix
    }

    fun clockReply(bytes: ByteArray, acknowledged: Boolean): ClockReply {
        val command = if (acknowledged) 2 else 1
        require(bytes.size == (if (acknowledged) 16 else 12) && bytes[0].toInt() == 0x02 && bytes[1].toInt() == command)
        val data = payload(bytes)
        return ClockReply(
            token = data.u16(2),
            receivedUs = data.u32(4),
            sentUs = data.u32(8),
            acknowledgedUs = if (acknowledged) data.u32(12) else null,
        )
    }

    /** Reassembles one fix packet at a time; a fragment of a newer packet drops an unfinished one. */
    class Fragments {
        private var packetId: Int? = null
        private var parts = arrayOfNulls<ByteArray>(0)
        private var startedNanos = 0L

        fun accept(bytes: ByteArray, receivedNanos: Long): ByteArray? {
            // A fragment needs its two header bytes and at least one data byte.
            require(bytes.size > 2)
            val id = bytes[0].toInt() and 0xff
            // 0x23 is fragment 2 of 3.
            val index = (bytes[1].toInt() and 0xf0) shr 4
            val count = bytes[1].toInt() and 0x0f
            require(count >= 1 && index < count)
            // Fragments of one packet arrive within half a second; an older set was lost.
            if (packetId != id || parts.size != count || receivedNanos - startedNanos > MAX_SPAN_NANOS) {
                packetId = id
                parts = arrayOfNulls(count)
                startedNanos = receivedNanos
            }
            // A copy is stored. A repeated index overwrites the earlier copy.
            parts[index] = bytes.copyOfRange(2, bytes.size)
            if (parts.any { it == null }) return null
            // Joined in index order, whatever order the fragments arrived in.
            val packet = parts.fold(ByteArray(0)) { joined, part -> joined + part!! }
            clear()
            return packet
        }

        fun clear() {
            packetId = null
            parts = arrayOfNulls(0)
        }

        private companion object {
            const val MAX_SPAN_NANOS = 500_000_000L
        }
    }

    /** Counts IMU packets missed between 16-bit sequence numbers. */
    class Sequences {
        private var last: Int? = null

        /** Returns the packets missed before [sequence], or null for a repeated or older one. */
        fun accept(sequence: Int, restart: Boolean = false): Int? {
            require(sequence in 0..0xffff)
            val previous = last
            // A restart takes the sequence as the new baseline and reports nothing missed.
            if (previous == null || restart) {
                last = sequence
                return 0
            }
            // The step wraps at 65536. From 65534 to 1 the step is 3, so 2 packets were missed.
            val step = (sequence - previous) and 0xffff
            // A step of 0 is a repeat; a step of half the range or more is taken as an older
            // packet.
            if (step == 0 || step >= 0x8000) return null
            last = sequence
            return step - 1
        }

        fun clear() {
            last = null
        }
    }
}
