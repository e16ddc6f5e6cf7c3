/*
 * Tests the enclosure's binary protocol decoding: little-endian IMU, position and clock-reply
 * packets, reassembly of two-part fragments, and counting of missed 16-bit sequence numbers.
 * Packets are built with ByteBuffer, so every field width and scale shows in the builders.
 * Decoders throw IllegalArgumentException on a wrong length, version or packet type. Fragments and
 * Sequences keep state between accept calls, so each test drives them in a fixed order and checks
 * each return.
 */
package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class EnclosureProtocolTest {
  /**
   * Builds a little-endian packet of exactly size bytes; unfilled bytes stay zero.
   */
  private fun packet(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
    ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

  /**
   * A 22-byte IMU packet: type 0x04, version, 16-bit sequence, flags, a pad byte, a 32-bit tick,
   * then three acceleration and three gyro shorts.
   */
  private fun imu(version: Int = 2, sequence: Int = 7, flags: Int = 0x30, tick: Long = 0xFFFF_FFF0L) = packet(22) {
    put(0x04).put(version.toByte()).putShort(sequence.toShort()).put(flags.toByte()).put(0)
    // 0xFFFF_FFF0 is stored as the int -16 and must come back unsigned.
    putInt(tick.toInt())
    putShort(100).putShort(-200).putShort(1000)
    putShort(10).putShort(0).putShort(-5)
  }

  /**
   * A 24-byte position packet: latitude 482,000,000 and longitude -163,700,000 at 1e-7 degrees,
   * accuracy 450 and speed 2500 at hundredths, 30, and course 35,999 written as a short.
   */
  private val fix = packet(24) {
    put(0x05).put(1).put(0x03).put(0).putInt(123_456)
    putInt(482_000_000).putInt(-163_700_000)
    putShort(450).putShort(2_500).putShort(30).putShort(35_999.toShort())
  }

  @Test
  fun decodesImuWithAWrappedTick() {
    // With scales 0.01 and 0.001, acceleration 100, -200, 1000 becomes 1.0, -2.0, 10.0 and gyro
    // 10, 0, -5 becomes 0.01, 0.0, -0.005.
    val sample = EnclosureProtocol.imu(imu(), 0.01, 0.001)
    assertEquals(2, sample.packetVersion)
    assertEquals(7, sample.sequence)
    assertEquals(0x30, sample.flags)
    assertEquals(0xFFFF_FFF0L, sample.tickUs)
    assertEquals(listOf(1.0, -2.0, 10.0), sample.acceleration)
    assertEquals(listOf(0.01, 0.0, -0.005), sample.gyro)
    assertEquals(sample.gyro, sample.rawGyro)
  }

  @Test
  fun decodesFixAndClockReplies() {
    val decoded = EnclosureProtocol.fix(fix)
    assertEquals(123_456L, decoded.tickUs)
    assertEquals(48.2, decoded.latitude, 1e-9)
    assertEquals(-16.37, decoded.longitude, 1e-9)
    assertEquals(4.5, decoded.accuracyMeters, 1e-9)
    assertEquals(25.0, decoded.speedMps!!, 1e-9)
    // 35,999 overflows into a negative short, so 359.99 proves the decoder reads it unsigned
    // before dividing by 100.
    assertEquals(359.99, decoded.courseDeg!!, 1e-9)
    // Sequence -1 reads back as 0xffff and tick -16 as 0xFFFF_FFF0; a plain reply has no
    // acknowledged time.
    val plain = EnclosureProtocol.clockReply(packet(12) { put(0x02).put(1).putShort(-1).putInt(-16).putInt(40) }, false)
    assertEquals(EnclosureProtocol.ClockReply(0xffff, 0xFFFF_FFF0L, 40L, null), plain)
    // Version 2 with acknowledgement adds a third int, so the packet is 16 bytes and 200 is the
    // acknowledged time.
    val acknowledged = EnclosureProtocol.clockReply(
      packet(16) { put(0x02).put(2).putShort(9).putInt(100).putInt(300).putInt(200) },
      true,
    )
    assertEquals(200L, acknowledged.acknowledgedUs)
  }

  @Test
  fun malformedPayloadsThrow() {
    // Two bytes short of the 22-byte IMU layout.
    assertThrows(IllegalArgumentException::class.java) { EnclosureProtocol.imu(imu().copyOf(20), 0.01, 0.001) }
    assertThrows(IllegalArgumentException::class.java) { EnclosureProtocol.imu(imu(version = 3), 0.01, 0.001) }
    // Right length but wrong type byte for a position packet.
    assertThrows(IllegalArgumentException::class.java) { EnclosureProtocol.fix(fix.copyOf(24).also { it[0] = 4 }) }
    // An acknowledged reply is four bytes longer than a plain one.
    assertThrows(IllegalArgumentException::class.java) {
      EnclosureProtocol.clockReply(packet(12) { put(0x02).put(2) }, true)
    }
  }

  /**
   * Header is a packet id byte, then one byte with the part index in the high nibble and the part
   * count in the low; index 1 of 2 gives 0x12.
   */
  private fun fragment(id: Int, index: Int, count: Int, bytes: ByteArray) =
    byteArrayOf(id.toByte(), ((index shl 4) or count).toByte()) + bytes

  @Test
  fun reassemblesFragmentsInAnyOrderAndDropsALostOne() {
    val fragments = EnclosureProtocol.Fragments()
    val first = fix.copyOfRange(0, 12)
    val second = fix.copyOfRange(12, 24)
    // The first half alone returns null; the second completes packet 1 and returns the original 24
    // bytes.
    assertNull(fragments.accept(fragment(1, 0, 2, first), 0L))
    assertArrayEquals(fix, fragments.accept(fragment(1, 1, 2, second), 10L))
    // Parts may arrive in reverse order and still reassemble.
    assertNull(fragments.accept(fragment(2, 1, 2, second), 20L))
    assertArrayEquals(fix, fragments.accept(fragment(2, 0, 2, first), 30L))
    // The second half of packet 3 never comes; packet 4 starts over without it.
    assertNull(fragments.accept(fragment(3, 0, 2, first), 40L))
    // Packet 4's part drops the unfinished packet 3, so packet 3's late second half finds nothing
    // to join.
    assertNull(fragments.accept(fragment(4, 1, 2, second), 50L))
    assertNull(fragments.accept(fragment(3, 1, 2, second), 60L))
    // A fragment half a second late belongs to a lost packet.
    assertNull(fragments.accept(fragment(5, 0, 2, first), 100L))
    // 600,000,001 time units after its first half, the second half is treated as late and dropped.
    assertNull(fragments.accept(fragment(5, 1, 2, second), 600_000_101L))
    // An index equal to the count is out of range and throws.
    assertThrows(IllegalArgumentException::class.java) { fragments.accept(fragment(6, 2, 2, first), 0L) }
  }

  @Test
  fun countsMissedSequences() {
    val sequences = EnclosureProtocol.Sequences()
    // The first sequence sets the baseline, so nothing is missed.
    assertEquals(0, sequences.accept(65_534))
    assertEquals(0, sequences.accept(65_535))
    // After 65,535 the counter wraps, so 2 means 0 and 1 were missed.
    assertEquals(2, sequences.accept(2))
    // A repeat or an older sequence returns null instead of a count.
    assertNull(sequences.accept(2))
    assertNull(sequences.accept(1))
    // restart = true takes 500 as a new baseline instead of counting a gap.
    assertEquals(0, sequences.accept(500, restart = true))
    assertEquals(0, sequences.accept(501))
    // clear() forgets the baseline, so the next sequence counts nothing missed.
    sequences.clear()
    assertEquals(0, sequences.accept(9))
  }
}
