// Stand-in for the analytics SDK's logger of the analytics module.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val module = SharedLog.Module("Analytics")
    val SharedLog.analytics: SharedLog.Module get() = module
}
