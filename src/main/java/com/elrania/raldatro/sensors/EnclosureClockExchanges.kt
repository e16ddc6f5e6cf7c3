/*
 * Tracks up to eight outstanding clock exchanges by 16-bit token and pairs each one with its reply
 * and, in acknowledged mode, its acknowledgement. start() registers a token after expiring entries
 * over 2 s old or sent later than the new start time. acknowledge() and receive() fill in their
 * part of the exchange. finish() returns a Result and removes the entry only once every required
 * part is present.
 */
package com.elrania.raldatro.sensors

/** Matches clock replies and acknowledgements to pending exchange tokens. */
internal class EnclosureClockExchanges {
    private data class Pending(
        val sent: Long,
        val acknowledgedMode: Boolean,
        var acknowledged: Long? = null,
        var notified: Long? = null,
        var reply: EnclosureProtocol.ClockReply? = null,
    )
    data class Result(val sent: Long, val notified: Long, val reply: EnclosureProtocol.ClockReply, val acknowledged: Long?)

    /**
     * Linked map, so entries are kept in insertion order.
     */
    private val pending = linkedMapOf<Int, Pending>()
    val size: Int get() = pending.size
    fun clear() = pending.clear()
    fun expire(now: Long) {
        pending.entries.removeAll { now < it.value.sent || now - it.value.sent > 2_000_000_000L }
    }
    fun start(token: Int, sent: Long, acknowledged: Boolean): Boolean {
        require(token in 0..0xffff); expire(sent)
        // At most eight exchanges are in flight.
        if (pending.size >= 8 || token in pending) return false
        pending[token] = Pending(sent, acknowledged); return true
    }

    /** The acknowledgement may arrive before the reply; the exchange completes once both are in. */
    fun acknowledge(token: Int, received: Long, succeeded: Boolean): Result? {
        val exchange = pending[token] ?: return null
        if (!exchange.acknowledgedMode || exchange.acknowledged != null) return null
        // A failed or out-of-window acknowledgement drops the exchange, so a later reply for it
        // returns null.
        if (!succeeded || received < exchange.sent || received - exchange.sent > 2_000_000_000L) { pending.remove(token); return null }
        exchange.acknowledged = received
        return exchange.finish(token)
    }

    fun receive(bytes: ByteArray, received: Long, acknowledged: Boolean): Result? {
        val reply = EnclosureProtocol.clockReply(bytes, acknowledged)
        val exchange = pending[reply.token] ?: return null
        // A reply in the wrong mode, or a second reply, is ignored and the exchange is kept.
        if (exchange.acknowledgedMode != acknowledged || exchange.reply != null) return null
        if (received < exchange.sent || received - exchange.sent > 2_000_000_000L) { pending.remove(reply.token); return null }
        exchange.reply = reply; exchange.notified = received
        return exchange.finish(reply.token)
    }

    private fun Pending.finish(token: Int): Result? {
        val reply = reply ?: return null
        if (acknowledgedMode && acknowledged == null) return null
        pending.remove(token)
        // notified is always set together with reply, so it is non-null here.
        return Result(sent, notified!!, reply, acknowledged)
    }
}
