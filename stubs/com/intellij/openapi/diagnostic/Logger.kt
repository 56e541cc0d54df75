// Stand-in for the host: its log, written to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun info(message: String) = log("INFO", message, null)

  fun warn(message: String, throwable: Throwable? = null) = log("WARN", message, throwable)

  fun error(throwable: Throwable) = log("ERROR", throwable.message, throwable)

  fun error(message: String, throwable: Throwable) = log("ERROR", message, throwable)

  private fun log(level: String, message: String?, throwable: Throwable?) {
    // Prints only the throwable's toString, while the platform logger also records its stack
    // trace.
    System.err.println("$level [$category] $message" + (throwable?.let { " ($it)" } ?: ""))
  }
}
