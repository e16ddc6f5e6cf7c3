/*
 * Holds one gyroscope's reported properties. sanitized rejects negative or non-finite numbers and
 * strips control characters from the text fields, capping each at 160 characters. snapshot
 * flattens the description into a string-keyed map for the diagnostics entry.
 */
package com.elrania.raldatro.sensors

/** Android sensor metadata for one gyroscope. */
data class GyroSensorDescription(
    val name: String,
    val vendor: String,
    val version: Int,
    val type: Int,
    val resolution: Double,
    val maximumRange: Double,
    val minDelayUs: Int,
) {
    /** Boundary normalization for manufacturer-controlled metadata. */
    fun sanitized(): GyroSensorDescription? =
        takeIf { version >= 0 && type >= 0 && minDelayUs >= 0 && resolution.isFinite() && resolution >= 0.0 && maximumRange.isFinite() && maximumRange >= 0.0 }?.copy(
            name = name.filterNot(Char::isISOControl).take(160),
            vendor = vendor.filterNot(Char::isISOControl).take(160),
        )

    /**
     * The keys match the property names, and every field is always present.
     */
    fun snapshot(): Map<String, Any> =
        mapOf(
            "name" to name,
            "vendor" to vendor,
            "version" to version,
            "type" to type,
            "resolution" to resolution,
            "maximumRange" to maximumRange,
            "minDelayUs" to minDelayUs,
        )
}
