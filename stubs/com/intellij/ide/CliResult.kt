// Stand-in for the host: the outcome of a command line.
package com.intellij.ide

class CliResult(val returnCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}
