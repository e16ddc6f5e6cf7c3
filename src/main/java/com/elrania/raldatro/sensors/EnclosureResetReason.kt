package com.elrania.raldatro.sensors

/** Why an enclosure acquisition was restarted; [code] is what the acquisition reports. */
internal enum class EnclosureResetReason(val code: String) {
    /**
     * These codes are the reported strings, so changing one changes what the acquisition reports.
     */
    STREAM_STARTED("stream_started"),
    CONNECTION_CLOSED("connection_closed"),
    CONNECTED("connected"),
    PACKET_LOSS("packet_loss"),
    SAMPLE_CLIPPED("sample_clipped"),
    FIRMWARE_DISCONTINUITY("firmware_discontinuity"),
    INVALID_PACKET("invalid_packet"),
    CLOCK_CONTRADICTION("clock_contradiction"),
}
