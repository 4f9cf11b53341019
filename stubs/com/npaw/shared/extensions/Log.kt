// Stand-in for the analytics SDK's shared logger: each module's logger prints its debug lines.
package com.npaw.shared.extensions

object Log {
    class Module(private val tag: String) {
        fun debug(message: String) = println("D/$tag: $message")
    }
}
