package com.elrania.raldatro.sensors

/**
 * Generation-gated ownership of one registered host.
 *
 * Callbacks captured under an older generation, or for a different host, are rejected by [accepts].
 */
internal class EnclosureCallbacks<T : Any> {
    var host: T? = null
        private set
    var generation: Int = 0
        private set

    fun attach(value: T) {
        // A second host cannot attach until invalidate detaches the first.
        check(host == null)
        host = value
    }

    /** Advances the generation, detaches the current host and returns it. */
    fun invalidate(): T? {
        // Incrementing the generation makes callbacks captured earlier fail accepts, even if the
        // same host is attached again.
        generation++
        return host.also { host = null }
    }

    fun accepts(expected: Int, value: T): Boolean = generation == expected && host === value
}
