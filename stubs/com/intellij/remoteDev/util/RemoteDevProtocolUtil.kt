// Stand-in for the host: builds the links that carry the SSH details to a client.
package com.intellij.remoteDev.util

import java.net.URLEncoder

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://remote-dev.example/connect?" + query(params)

  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev-client://connect?" + query(params)

  private fun query(params: Map<String, String>) =
    params.entries.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
}
