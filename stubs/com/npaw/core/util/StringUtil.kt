// Stand-in for the analytics SDK's string helpers.
package com.npaw.core.util

import java.util.Locale

object StringUtil {
    private val units = listOf("bps", "Kbps", "Mbps", "Gbps")

    /** "1920x1080", with the bitrate in readable units when it is above 0: "1920x1080@4.50Mbps". */
    fun rendition(width: Long, height: Long, bitrate: Double): String {
        val size = "${width}x$height"
        if (bitrate <= 0) return size
        var value = bitrate
        var unit = 0
        while (value >= 1000 && unit < units.lastIndex) {
            value /= 1000
            unit++
        }
        return "$size@${String.format(Locale.US, "%.2f", value)}${units[unit]}"
    }
}
