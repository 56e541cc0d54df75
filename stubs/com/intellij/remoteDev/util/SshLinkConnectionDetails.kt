// Stand-in for the host: what a client needs to reach the host over SSH.
package com.intellij.remoteDev.util

class SshLinkConnectionDetails(
  val hostPath: String,
  val projectPath: String,
  val host: String,
  val port: Int,
  val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("hostPath" to hostPath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}
