/*
 * Pairs an observation map, whose values may be null, with a sequence number.
 */
package com.elrania.raldatro.sensors

data class SequencedObservation(
    val sequence: Long,
    val observation: Map<String, Any?>,
)
